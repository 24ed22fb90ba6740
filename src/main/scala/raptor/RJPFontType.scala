/*
 * Three font choices keyed by integer code; the companion maps codes or decimal strings back to a
 * case object.
 */
package raptor

sealed abstract class RJPFontType(val code: Int, val text: String, val family: String, val name: String) extends RValue {
  override def toString: String = text
}

object RJPFontType {
  case object MEIRYO_UI extends RJPFontType(1, "Meiryo UI", "Meiryo UI", "Meiryo UI")
  case object NOTO_SANS_JP extends RJPFontType(2, "Noto Sans JP", "Noto Sans JP Medium", "Noto Sans JP Medium")
  case object BIZ_UDPGOTHIC extends RJPFontType(3, "BIZ UDPGothic", "BIZ UDPGothic", "BIZ UDPGothic")

  val values = Array(MEIRYO_UI, NOTO_SANS_JP, BIZ_UDPGOTHIC).toSeq

  /**
   * Unmatched codes return null, not an exception.
   */
  def getByCode(code: Int): RJPFontType = values.find(_.code == code).orNull

  def parse(v: String): RJPFontType = {
    // Empty text short-circuits to null, since toInt would throw.
    if (v.isEmpty) null else getByCode(v.toInt)
  }
}
