/*
 * Closed set of order sub-kinds, each pairing a numeric code with display text; parse turns a
 * numeric string into a code, and getByCode finds it by a linear scan over values, returning null
 * for unknown codes.
 */
package raptor

/**
  * 注文サブ種別（ROrderSubId）
  */
sealed abstract class ROrderSubId(val code: Int, val text: String) extends RValue {
  override def toString(): String = text
}

object ROrderSubId {

  case object NORMAL extends ROrderSubId(code = 1, text = "通常")

  case object STREAM extends ROrderSubId(code = 2, text = "ストリーミング")

  case object IFD1 extends ROrderSubId(code = 4, text = "IF")

  case object IFD2 extends ROrderSubId(code = 10, text = "done")

  case object OCOA extends ROrderSubId(code = 11, text = "OCO1")

  case object OCOB extends ROrderSubId(code = 12, text = "OCO2")

  case object IFO1 extends ROrderSubId(code = 13, text = "IF")

  case object IFO2A extends ROrderSubId(code = 14, text = "IF-OCO1")

  case object IFO2B extends ROrderSubId(code = 15, text = "IF-OCO2")

  case object IFDSTR extends ROrderSubId(code = 7, text = "IF")

  case object IFOSTR extends ROrderSubId(code = 8, text = "IF")

  val values = Array(NORMAL, STREAM, IFD1, IFD2, OCOA, OCOB, IFO1, IFO2A, IFO2B, IFDSTR, IFOSTR).toSeq

  def getByCode(code: Int) = values.find(_.code == code) match {
    case Some(a) => a
    case None    => null
  }

  /**
   * Null gives an empty string; STREAM is shown with NORMAL's text, and every other kind with its
   * own.
   */
  def getDoneSignText(orderSubId: ROrderSubId): String = {
    if (orderSubId == null)
      return ""

    orderSubId match {
      case STREAM => NORMAL.text
      case _      => orderSubId.text
    }
  }

  /**
   * Empty input gives null; "10" yields IFD2, "3" yields null, and non-numeric text makes toInt
   * throw NumberFormatException.
   */
  def parse(v: String): ROrderSubId = {
    if (v.isEmpty)
      return null
    getByCode(v.toInt)
  }
}
