/*
 * A check box that draws an on or off icon at the left and its text after a 5-pixel gap, with a
 * rectangle around the text while it has focus; icons and the focus color come from the 'checkbox
 * style.
 */
package ui
import app._
import java.awt.Color

class CheckBox(_id: Symbol, attr: Attr) extends ToggleButton(attr) {
  id = _id
  styleId = 'checkbox
  
  private var iconOn, iconOff: Icon = _
  private var focus_border: Color = _

  var text = attr.asString('text, "")
  padding.left = 5
  
  // This reads iconOn, so it needs onChangeStyle to have run first; width is the text plus
  // horizontal padding, the icon width and the 5-pixel gap.
  onMeasure = () => {
    val w = tool.stringWidth(fm, text) + padding.left_right + iconOn.getIconWidth + 5
    (w, fm.height + padding.top_bottom)
  }
  
  override def onChangeStyle() {
    super.onChangeStyle()
    iconOn = style.asImage('icon_on)
    iconOff = style.asImage('icon_off)
    focus_border = style.asColor('focus_border, null)
  }

  override def paint(g: UI.Graph) {
    val y = padding.top
    val x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    val tx = padding.left + iconOn.getIconWidth + 5
    val tw = client.w - padding.left_right - (iconOff.getIconWidth + 5)
    val icon = if (isCheck) iconOn else iconOff
    g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)
    g.color = getTextColor
    g.font = font
    g.draw(text, tx, y, tw, h, Style.LEFT, Style.CENTER)
    if ( isFocus ) {
      g.color = focus_border
      g.sg.drawRect(tx, y, tw - 1, h - 1)
    }
  }
}
