/*
 * Closed set of comment placement kinds, each pairing a stored code with a Japanese display label.
 */
package contents

sealed abstract class CommentLocationType(val code: String, val text: String)
object CommentLocationType {
  val values: Seq[CommentLocationType] = Seq(Candle, Rate, Fixed, Repeat)
  /**
   * apply throws NoSuchElementException on an unknown code: apply("2") is Fixed, but apply("9")
   * throws, while get returns None instead.
   */
  def apply(code: String): CommentLocationType = codeToType(code)
  def get(code: String): Option[CommentLocationType] = codeToType.get(code)
  private val codeToType: Map[String, CommentLocationType] = values.map(a => a.code -> a).toMap
  case object Candle extends CommentLocationType("0", "ローソク足")
  case object Rate extends CommentLocationType("1", "レート")
  case object Fixed extends CommentLocationType("2", "チャートに固定")
  case object Repeat extends CommentLocationType("3", "時間(毎日繰返し)")
}
