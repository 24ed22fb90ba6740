/*
 * Closed set of when a comment is shown, mapping code "0" or "1" to a case object.
 */
package contents

sealed abstract class CommentTimingType(val code: String, val text: String)
object CommentTimingType {
  val values: Seq[CommentTimingType] = Seq(Always, MouseOver)
  /**
   * Unknown codes throw here; use get to receive an Option.
   */
  def apply(code: String): CommentTimingType = codeToType(code)
  def get(code: String): Option[CommentTimingType] = codeToType.get(code)
  private val codeToType: Map[String, CommentTimingType] = values.map(a => a.code -> a).toMap
  case object Always extends CommentTimingType("0", "常に")
  case object MouseOver extends CommentTimingType("1", "マウスオーバー")
}
