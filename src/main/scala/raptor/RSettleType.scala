/*
 * Settlement type, new or settle, keyed by code; parse maps "1" to NEW and "2" to SETTLE, and
 * returns null for empty input or any other number.
 */
package raptor

/**
  * 決済区分（RSettleType）
  */
sealed abstract class RSettleType(val code: Int, val text: String) extends RValue {
  override def toString(): String = text
}

object RSettleType {

  case object NEW extends RSettleType(code = 1, text = "新規")

  case object SETTLE extends RSettleType(code = 2, text = "決済")

  val values = Array(NEW, SETTLE).toSeq

  def getByCode(code: Int) = values.find(_.code == code) match {
    case Some(a) => a
    case None    => null
  }

  def parse(v: String): RSettleType = {
    if (v.isEmpty)
      return null
    getByCode(v.toInt)
  }
}
