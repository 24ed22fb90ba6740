/*
 * Maps integer codes or decimal strings to one of two font choices, with null for empty or unknown
 * codes.
 */
package raptor

object RFontType {
  def getByCode(code: Int): RFontType = values.find(_.code == code) match {
    case Some(value) => value
    case None => null
  }

  def parse(v: String): RFontType = {
    if(v.isEmpty) return null;
    getByCode(v.toInt)
  }

  case object DEFAULT extends RFontType(1, "デフォルト")
  case object CUSTOM extends RFontType(2, "カスタム")

  /**
   * Code 0 matches neither entry, so getByCode returns null.
   */
  val values: Seq[RFontType] = Array(DEFAULT, CUSTOM).toSeq
}

sealed abstract class RFontType(val code: Int, val text: String) extends RValue {
  override def toString(): String = text
}
