/*
 * Handles the mouse wheel. The event descends only into visible Wheeler children under the
 * pointer. If none consumes it, an enabled Wheeler passes the wheel's units to scroll to onWheel
 * and consumes it.
 */
package ui

import java.awt.event.MouseWheelEvent

//====================
// Behavior
//====================

trait Wheeler extends Compo {

  override private[ui] def processWheelEvent(me:MouseEvent) : Unit = {
    val (cx,cy) = me.pos

    children
      .filter(_.isVisible)
      .filter(_.client.contains(cx,cy))
      .collect { case c:Wheeler => c }
      .find(c => {
        c.processWheelEvent(me)
        me.isConsume
      }) match {
      case Some(consumer) => ()
      case None =>
        if(isEnabled) {
          // Assumes the underlying Swing event is a MouseWheelEvent.
          val amount = me.src.asInstanceOf[MouseWheelEvent].getUnitsToScroll
          onWheel(me, amount)
          me.consume(this)
        }
    }
  }

  def onWheel(me:MouseEvent,amount:Int)
}
