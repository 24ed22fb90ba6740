/*
 * A CheckItem that paints its own icon and text, drawing the text gray when disabled and in the
 * style color otherwise. It keeps its own copies of the on and off icons, which are reloaded from
 * the style on every style change.
 */
package ui
import app._
import java.awt.Color

class DisableCheckItem(_id: Symbol, _text: String) extends CheckItem(_id, _text) {
  private var iconOn: Icon = _
  private var iconOff: Icon = _
  override def onChangeStyle() {
    super.onChangeStyle()
    iconOn = style.asImage('icon_on)
    iconOff = style.asImage('icon_off)
  }
  
  override def paint(g: UI.Graph) {
    val y = padding.top
    val x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // Text begins after the on-icon and hgap, so it never overlaps the icon.
    val tx = padding.left + iconOn.getIconWidth + hgap
    val tw = client.w - padding.left_right - (iconOff.getIconWidth + hgap)
    val icon = if (isCheck) iconOn else iconOff
    g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)
    if (isEnabled) {
      g.color = color
      g.font = font
      g.draw(text, tx, y, tw, h, Style.LEFT, Style.CENTER)
    } else {
      g.color = Color.GRAY
      g.font = font
      g.draw(text, tx, y, tw, h, Style.LEFT, Style.CENTER)
    }
  }
}
