/*
 * A checkbox-styled icon label item that toggles on mouse click, but only while enabled.
 */
package ui

class CheckItem(_id: Symbol, _text: String) extends IconLabelToggler {
  id = _id
  styleId = 'checkbox
  
  def text = _text
  
  /**
   * disable 处理
   */
  override def onMouseClick(e: MouseEvent) {
    super.onMouseClick(e)
    if ( isEnabled ) {
    	toggle()
    }
  }
}
