/*
 * Registers the compo in the host's directKeyWatchers while attached; the key handlers do nothing
 * unless overridden.
 */
package ui

import java.awt.event.KeyEvent

trait DirectKeyWatcher extends Compo {
  override def onAttached() = {
    super.onAttached()
    tool.swing.directKeyWatchers += this
  }
  override def onDetached() = {
    if(isAttached) {
      tool.swing.directKeyWatchers -= this
    }
    super.onDetached()
  }
  def onKeyPressed(e:KeyEvent) : Unit = ()
  def onKeyReleased(e:KeyEvent) : Unit = ()
}
