/*
 * Extends press and click handling to the right mouse button: a right press fires 'onPressContext
 * and a right click fires 'context, while the left button keeps the normal press and click events.
 * It replaces the base press handler without calling it, so recording the press and focusing are
 * repeated here. processMouseEvent lets any button reach it.
 */
package ui

import javax.swing.SwingUtilities

//--------------------
// Behavior: RightClickable
//--------------------

trait RightClickable extends Compo {

  override protected[ui] def onMousePress(e:MouseEvent): Unit = {

    isPress = true
    lastPressPositionOpt = Some(Position(e.posOnScreen))
    repaint()

    e.src match {
      case src if SwingUtilities.isRightMouseButton(src) => fireEvent(new Event('onPressContext,this,e))
      case src if SwingUtilities.isLeftMouseButton(src)  => fireEvent(Event.pressEvent(this,e))
      case _ => //nop
    }
    this match {
      case f:Focusable => f.focus()
      case _ =>
    }
  }

  override protected[ui] def onMouseClick(e:MouseEvent): Unit = {
    if(lastPressPositionOpt.isDefined) {
      e.src match {
        case src if SwingUtilities.isRightMouseButton(src) => fireEvent(new Event('context,this,e))
        case src if SwingUtilities.isLeftMouseButton(src)  => fireEvent(Event.clickEvent(this,e))
        case _ => //nop
      }
      isPress = false
      repaint()
    }
  }

  def onContext(f: Event=>Unit): ListenerHandler =
    on('context){ x => f(x);x.consume }

}
