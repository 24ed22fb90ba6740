/*
 * Enumerates two close options, each a numeric code with a Japanese display label, and resolves a
 * code or numeric string back to its option.
 */
package raptor

sealed abstract class RCloseOption(val code: Int, val text: String) extends RValue {
  override def toString() = text
}

object RCloseOption {
  case object NOTHING extends RCloseOption(1, "なし")
  case object ATOMAWASI extends RCloseOption(2, "後回し")

  val values = Array(NOTHING, ATOMAWASI).toSeq

  def getByCode(code: Int) = values.find(p => p.code == code) match {
    case Some(a) => a
    case None => null
  }

  /**
   * Empty input gives null, an unknown code such as 3 also gives null, and non-numeric text makes
   * toInt throw.
   */
  def parse(v: String): RCloseOption = v match {
    case _ if (v.isEmpty) => null
    case _ => getByCode(v.toInt)
  }
}
