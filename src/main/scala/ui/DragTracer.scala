/*
 * Suppresses small drags. onStart runs once when util.RMath.scale of the offset exceeds
 * dragPlayForStart. From then on every move, including that one, reaches onDrag until
 * onMouseDragExited resets the state and calls onExit.
 */
package ui

import util.RMath._

//--------------------
// Drag
//--------------------

trait DragTracer {
  private[this] var _hasStart = false
  var dragPlayForStart = 0

  final def onMouseDragging(dx:Int,dy:Int) : Unit = {
    if(_hasStart == false) {
      if(math.abs(scale(dx,dy)) > dragPlayForStart) {
        onStart()
        _hasStart = true
      }
    }
    if(_hasStart) onDrag(dx,dy)
  }

  final def onMouseDragExited() : Unit = if(_hasStart) {
    _hasStart = false
    onExit()
  }

  def onStart():Unit
  def onDrag(dx:Int,dy:Int) : Unit
  def onExit():Unit
}
