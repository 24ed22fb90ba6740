/*
 * Base for togglers that lay out an icon, a searchable text label and any visible children in a
 * row, separated by hgap. Measuring caches the text width, which layout then uses to place the
 * children after the label, so measure must run before layout. When disabled, the off icon and
 * gray text are drawn whatever the check state.
 */
package ui
import app._
import java.awt.Color

trait IconLabelToggler extends SearchLabel with Toggler {
  def text: String

  padding.left = 0
  var hgap = 5
  private var iconOn: Icon = _
  private var iconOff: Icon = _
  /**
   * Set by onMeasure and read by onLayout; it stays 0 until the first measure.
   */
  private var textWidth = 0
  onMeasure = () => {
    children.withFilter(_.isVisible).foreach(_.doMeasure)
    textWidth = tool.stringWidth(fm, text)+2
    var w = textWidth + iconOn.getIconWidth + hgap
    var h = (fm.height).max(iconOn.getIconHeight)
    if ( !children.isEmpty ) {
      val ow = w
      // reduce(_ + _ + hgap) puts one hgap between each pair of child widths. For example, widths
      // 20 and 30 with hgap 5 give 55, and the next line adds one more gap before the first child.
      w += children.withFilter(_.isVisible).map(_.scroll.w).reduce(_ + _ + hgap)
      w += hgap
      h = h.max(children.withFilter(_.isVisible).map(_.scroll.h).max)
    }
    (w + padding.left_right, h+padding.top_bottom)
  }
  
  onLayout = () => {
    val y = padding.top
    val x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    var cx = x + iconOn.getIconWidth + hgap + textWidth + hgap
    children.withFilter(_.isVisible).foreach { c =>
      c.doLayoutWith(-1, h)
      c.offset(cx, y)
      cx += c.scroll.w + hgap
    }
  }

  override def onChangeStyle() {
    super.onChangeStyle()
    iconOn = style.asImage('icon_on)
    iconOff = style.asImage('icon_off)
  }

  def labelX = padding.left + iconOn.getIconWidth + hgap
  
  override def paint(g: UI.Graph) {
    val y = padding.top
    val x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    val tx = padding.left + iconOn.getIconWidth + hgap
    val tw = client.w - padding.left_right - (iconOff.getIconWidth + hgap)

    if (isEnabled) {
      val icon = if (isCheck) iconOn else iconOff
      g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)
      g.font = font
      paintSearchLabel(text, Style.LEFT, Style.CENTER, g, tx, color)
    } else {
      val icon = if (isCheck) iconOff else iconOff
      g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)
      g.font = font
      paintSearchLabel(text, Style.LEFT, Style.CENTER, g, tx, Color.GRAY)
    }
  }
}
