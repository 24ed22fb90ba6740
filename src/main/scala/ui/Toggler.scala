/*
 * Shared checked state for toggle items, starting checked. toggle and setCheck fire an onToggle
 * event carrying the new state, but assigning isCheck fires nothing.
 */
package ui

trait Toggler extends Compo {
  private var _isCheck: Boolean = true
  def isCheck: Boolean = _isCheck
  def isCheck_= (f: Boolean) {
    _isCheck = f
  }
  
  def toggle() {
    _isCheck = !_isCheck
    fireEvent(Event('onToggle, this, isCheck))
  }
  
  def setCheck() {
    _isCheck = true
    fireEvent(Event('onToggle, this, isCheck))
  }
  
  def onToggle(f: Boolean=>Unit) = on('onToggle) { e=>f(e.detail.asInstanceOf[Boolean]) }
}
