/*
 * Resolves integer codes, or their decimal string forms, to one of two CSV output choices,
 * yielding null for empty or unmatched input.
 */
package raptor

object RCsvOutputType {
  def getByCode(code: Int): RCsvOutputType = values.find(_.code == code) match {
    case Some(value) => value
    case None => null
  }

  def parse(v: String): RCsvOutputType = {
    if(v.isEmpty) return null
    // Non-numeric text makes toInt throw NumberFormatException.
    getByCode(v.toInt)
  }

  case object DISPLAYING extends RCsvOutputType(1, "画面に表示している項目のみ出力する")
  case object ALL extends RCsvOutputType(2, "画面に表示していない項目も全て出力する")

  val values: Seq[RCsvOutputType] = Array(DISPLAYING, ALL).toSeq
}

sealed abstract class RCsvOutputType(val code: Int, val text: String) extends RValue {
  override def toString(): String = text
}
