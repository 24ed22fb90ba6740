/*
 * A radio-styled item that, on click while enabled, sets itself checked and fires onToggle, and
 * paints its own icon and text. Unlike DisableCheckItem, it draws the text in the style color
 * whether or not it is enabled. It keeps private on and off icons that are reloaded on each style
 * change.
 */
package ui
import app._

class DisableRadioItem(_id: Symbol, _text: String) extends IconLabelToggler with RadioToggler {
  id = _id
  styleId = 'radio
  
  private var iconOn: Icon = _
  private var iconOff: Icon = _
  def text = _text
  
    override def onChangeStyle() {
        super.onChangeStyle()
        iconOn = style.asImage('icon_on)
        iconOff = style.asImage('icon_off)
    }

  /**
   * disable 处理
   */
  override def onMouseClick(e: MouseEvent) {
    super.onMouseClick(e)
    if ( isEnabled ) {
        setCheck()
    }
  }
  
  override def paint(g: UI.Graph) {
    val y = padding.top
    val x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    val tx = padding.left + iconOn.getIconWidth + hgap
    val tw = client.w - padding.left_right - (iconOff.getIconWidth + hgap)
    val icon = if (isCheck) iconOn else iconOff
    g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)
    g.color = color
    g.font = font
    g.draw(text, tx, y, tw, h, Style.LEFT, Style.CENTER)
  }
}
