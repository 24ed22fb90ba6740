/*
 * Enumerates six orders for closing positions, each a numeric code with a display label that
 * toString returns, and maps a code or numeric string back to its order.
 */
package raptor

sealed abstract class RCloseSeq(val code: Int, val text: String) extends RValue {
  override def toString() = text
}

object RCloseSeq {

  case object FIFO extends RCloseSeq(1, "FIFO")
  case object LIFO extends RCloseSeq(2, "LIFO")
  case object DECREASEPL extends RCloseSeq(3, "損益少ない順")
  case object INCREASEPL extends RCloseSeq(4, "損益多い順")
  case object DECREASEPIPPL extends RCloseSeq(5, "pip損益少ない順")
  case object INCREASEPIPPL extends RCloseSeq(6, "pip損益多い順")

  val values = Array(FIFO, LIFO, DECREASEPL, INCREASEPL, DECREASEPIPPL, INCREASEPIPPL).toSeq

  /**
   * Searches values in declaration order; an unmatched code such as 0 or 7 gives null, not None.
   */
  def getByCode(code: Int) = values.find(p => p.code == code) match {
    case Some(a) => a
    case None => null
  }

  def parse(v: String): RCloseSeq = v match {
    case _ if (v.isEmpty) => null
    case _ => getByCode(v.toInt)
  }
}
