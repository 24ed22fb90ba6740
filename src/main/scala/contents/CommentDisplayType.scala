/*
 * Maps each string code to one fixed comment display style, each carrying a code and a Japanese
 * label; the Icon subclass groups the picture styles, which leave out Text and RateLabel.
 */
package contents

object CommentDisplayType {

  val values: Seq[CommentDisplayType] = Seq(
    Text, SmileIcon, CryIcon, HeartIcon, StarIcon, SunIcon, RateLabel, ClockIcon)

  /**
   * Uses a Map lookup, so an unknown code throws NoSuchElementException; use get when the code may
   * be absent.
   */
  def apply(code: String) =
    codeToType(code)

  def get(code: String): Option[CommentDisplayType] =
    codeToType.get(code)

  private val codeToType: Map[String, CommentDisplayType] =
    (values map {a => a.code -> a}).toMap

  case object Text extends CommentDisplayType("0", "テキスト")
  sealed abstract class Icon(code: String, text: String) extends CommentDisplayType(code, text)
  case object SmileIcon extends Icon("1", "笑顔")
  case object CryIcon extends Icon("2", "泣き顔")
  case object HeartIcon extends Icon("3", "ハート")
  case object StarIcon extends Icon("4", "星")
  case object SunIcon extends Icon("5", "太陽")
  case object RateLabel extends CommentDisplayType("6", "価格ラベル")
  case object ClockIcon extends Icon("7", "時計")
}

sealed abstract class CommentDisplayType(val code: String, val text: String)
