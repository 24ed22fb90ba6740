/*
 * Maps integer codes 1 to 3, or their decimal strings, to three size categories, giving null for
 * empty or out-of-range input.
 */
package raptor

object RLargeDiscernment {
  def getByCode(code: Int): RLargeDiscernment = values.find(_.code == code) match {
    case Some(value) => value
    case None => null
  }

  def parse(v: String): RLargeDiscernment = {
    // A null argument throws NullPointerException here; only the empty string yields null.
    if(v.isEmpty) return null
    getByCode(v.toInt)
  }

  case object NORMAL extends RLargeDiscernment(1, "通常")
  case object MINI extends RLargeDiscernment(2, "ミニ")
  case object LARGE extends RLargeDiscernment(3, "大口")

  val values: Seq[RLargeDiscernment] = Array(NORMAL, MINI, LARGE).toSeq
}

sealed abstract class RLargeDiscernment(val code: Int, val text: String) extends RValue {
  override def toString(): String = text
}
