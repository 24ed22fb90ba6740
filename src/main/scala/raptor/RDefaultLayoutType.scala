/*
 * Resolves integer codes or decimal strings to one of two layout choices, each with display text
 * and a note; toString shows only the text.
 */
package raptor

object RDefaultLayoutType {
  def getByCode(code: Int): RDefaultLayoutType = values.find(_.code == code) match {
    case Some(value) => value
    case None => null
  }

  def parse(v: String): RDefaultLayoutType = {
    if(v.isEmpty) return null
    getByCode(v.toInt)
  }
  case object DESKTOP extends RDefaultLayoutType(1, "デスクトップPCレイアウト", "フルHD(1920x1080)に最適化")
  case object NOTEBOOK extends RDefaultLayoutType(2, "ノートPCレイアウト", "フルWXGA(1366x768)に最適化")

  /**
   * getByCode searches this sequence in order, so "2" yields NOTEBOOK.
   */
  val values: Seq[RDefaultLayoutType] = Array(DESKTOP, NOTEBOOK).toSeq
}

sealed abstract class RDefaultLayoutType(val code: Int, val text: String, val desc: String) extends RValue {
  override def toString(): String = text
}
