/*
 * Three font choices keyed by integer code, each adding a height multiplier and an anti flag; the
 * companion maps codes or decimal strings back to a case object.
 */
package raptor

sealed abstract class RNewsDetailFontType(val code: Int, val text: String, val family: String, val name: String,
                                          val heightMultiply: Double, val needAnti: Boolean) extends RValue {
  override def toString: String = text
}

object RNewsDetailFontType {
  case object MS_GOTHIC extends RNewsDetailFontType(1, "ＭＳ ゴシック", "ＭＳ ゴシック", "MS Gothic", 1.0, false)
  case object BIZ_UDGOTHIC_BOLD extends RNewsDetailFontType(2, "BIZ UDGothic Bold", "BIZ UDGothic", "BIZ UDGothic Bold", 1.25, true)
  case object BIZ_UDMINCHO extends RNewsDetailFontType(3, "BIZ UD明朝", "BIZ UDMincho", "BIZ UDMincho", 1.25, true)

  val values = Array(MS_GOTHIC, BIZ_UDGOTHIC_BOLD, BIZ_UDMINCHO).toSeq

  /**
   * Unknown codes such as 4 return null.
   */
  def getByCode(code: Int): RNewsDetailFontType = values.find(_.code == code).orNull

  def parse(v: String): RNewsDetailFontType = {
    // Empty gives null; "3" resolves to BIZ_UDMINCHO.
    if (v.isEmpty) null else getByCode(v.toInt)
  }
}
