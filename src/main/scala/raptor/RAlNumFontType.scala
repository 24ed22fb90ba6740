/*
 * Closed set of font choices keyed by integer code; toString shows the display text, and lookups
 * return null for unknown codes.
 */
package raptor

sealed abstract class RAlNumFontType(val code: Int, val text: String, val family: String, val name: String) extends RValue {
  override def toString: String = text
}

object RAlNumFontType {

  case object ARIAL extends RAlNumFontType(1, "Arial", "Arial", "Arial")
  case object IBM_PLEX_SANS extends RAlNumFontType(2, "IBM Plex Sans", "IBM Plex Sans Medium", "IBM Plex Sans Medium")

  val values = Array(
    ARIAL,
    IBM_PLEX_SANS
  ).toSeq

  def getByCode(code: Int): RAlNumFontType = values.find(_.code == code).orNull

  def parse(v: String): RAlNumFontType = {
    // Empty gives null; "2" yields IBM_PLEX_SANS, "x" throws NumberFormatException from toInt.
    if (v.isEmpty) null else getByCode(v.toInt)
  }

}
