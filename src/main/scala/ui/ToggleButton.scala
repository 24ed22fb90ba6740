/*
 * A focusable button that keeps its own checked flag, starting from the 'isCheck attribute. It
 * flips the flag on any click event or on the space key, and fills its area red when checked and
 * blue otherwise.
 */
package ui
import java.awt.event.KeyEvent

class ToggleButton(attr: Attr) extends FullStyle with Focusable {
  private var _isCheck: Boolean = attr.asBoolean('isCheck, false)
  def isCheck = _isCheck
  def isCheck_= (f: Boolean) {
    _isCheck = f
  }
  
  override def fireEvent(event: Event) {
    event.name match {
      case Symbol("click") =>
        _isCheck = !_isCheck
      case _=>
    }
    super.fireEvent(event)
  }
  
  /**
   * This calls super.fireEvent and so skips the override above, which keeps the flag from being
   * flipped a second time.
   */
  def toggle(e: MouseEvent) {
    _isCheck = !_isCheck
    super.fireEvent(Event.clickEvent(this, e))
  }
  
  onMeasure = () => {
    (30, 30)
  }
  
  override def onKeyPressed(e: KeyEvent) {
    super.onKeyPressed(e)
    e.getKeyCode match {
      case java.awt.event.KeyEvent.VK_SPACE =>
        toggle(null)
        repaint()
      case _=>
    }
  }

  override def paint(g: UI.Graph) {
    super.paint(g)
    if ( isCheck ) {
      g.sg.setColor(java.awt.Color.red)
    } else {
      g.sg.setColor(java.awt.Color.blue)
    }
    g.sg.fillRect(0, 0, client.w, client.h)
  }
}
