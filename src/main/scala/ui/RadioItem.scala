/*
 * A radio-styled icon label item that, on mouse click while enabled, sets itself checked and fires
 * onToggle.
 */
package ui

class RadioItem(_id: Symbol, _text: String) extends IconLabelToggler with RadioToggler  {
  id = _id
  styleId = 'radio

  def text = _text
  
  /**
   * disable 处理
   */
  override def onMouseClick(e: MouseEvent) {
    super.onMouseClick(e)
    if ( isEnabled ) {
    	setCheck()
    }
  }
}
