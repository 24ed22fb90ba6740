package app

import java.awt.Color

/** Look of a comment balloon on a chart: text colour, size and style, frame and fill. */
class CommentAttr(val fontColor: Color, val fontSize: Int, val isBold: Boolean, val isItalic: Boolean,
                  val isBordered: Boolean, val borderColor: Color, val isFilled: Boolean, val fillColor: Color) {
  private def styleSuffix = (if (isBold) "B" else "") + (if (isItalic) "I" else "")

  /** Font of the comment text (the Japanese UI family). */
  def commentFont: FontInfo = Fonts(Symbol("M" + fontSize + styleSuffix))

  /** Font of a rate label (the numeric family). */
  def rateFont: FontInfo = Fonts(Symbol("A" + fontSize + styleSuffix))
}

object CommentAttr {
  /** Mouse-over tooltip of trend lines and comments. */
  val tooltipInstance = new CommentAttr(Color.BLACK, 10, false, false, true, Color.GRAY, true, new Color(255, 255, 232))
  /** Default of a new comment. */
  val commentInstance = new CommentAttr(Color.BLACK, 10, false, false, true, Color.GRAY, true, Color.WHITE)
  /** Default of a new comment's rate label. */
  val rateLabelInstance = new CommentAttr(Color.WHITE, 10, true, false, false, Color.GRAY, true, new Color(47, 107, 170))
}
