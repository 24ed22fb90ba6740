/*
 * Two straddle options with codes 1 and 2; parse returns null for empty text or an unknown code,
 * and "2" yields NASI.
 */
package raptor

sealed abstract class RStraddle(val code: Int, val text: String) extends RValue {
  override def toString = text
}

object RStraddle {
  case object ARI extends RStraddle(1, "両建あり")
  case object NASI extends RStraddle(2, "両建なし")

  val values = Array(ARI, NASI).toSeq
  def getByCode(code: Int) = values.find(_.code == code).orNull
  def parse(v: String): RStraddle = if (v.isEmpty) null else getByCode(v.toInt)
}
