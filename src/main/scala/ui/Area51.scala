/*
 * Turns a compo into a watched area. While attached, it is registered with the Swing host's
 * moveWatcher, which calls onAreaChanged with the compo under the pointer. The area fires
 * 'onAreaEntered or 'onAreaExited when that compo moves into or out of its subtree. Plain enter
 * and exit of the compo itself are fired again as 'entered and 'exited events.
 */
package ui

//--------------------
// Behavior: Area51
//--------------------

trait Area51 extends Compo {

  override def onAttached() = {
    super.onAttached()
    tool.swing.moveWatcher += this
  }

  override def onDetached() = {
    if(isAttached) {
      tool.swing.moveWatcher -= this
    }
    super.onDetached()
  }

  override protected[ui] def onMouseExited(e:MouseEvent): Unit = {
    super.onMouseExited(e)
    fireEvent(new Event('exited,this,e))
  }

  override protected[ui] def onMouseEntered(e:MouseEvent): Unit = {
    super.onMouseEntered(e)
    fireEvent(new Event('entered,this,e))
  }

  final def onEntered(f: Event=>Unit): ListenerHandler =
    on('entered){ x => f(x);x.consume }

  final def onExited(f: Event=>Unit): ListenerHandler =
    on('exited){ x => f(x);x.consume }

  var isAreaEntering : Boolean = false

  private[ui] def onAreaChanged(e:MouseEvent,rollover:Compo) : Unit = {
    val oldFlag = isAreaEntering
    var b = rollover
    // Walks up from the rollover compo; b ends as this when the pointer is over this compo or any
    // descendant, and null otherwise.
    while(b != null && (b ne this)) b = b.parent
    isAreaEntering = if(b != null) true else false

    if(isAreaEntering && (oldFlag == false))  {
      fireEvent(new Event('onAreaEntered,this,e.src))
    }
    if( (isAreaEntering == false) && oldFlag)  {
      fireEvent(new Event('onAreaExited,this,e.src))
    }
  }

  def onAreaEntered: (Event=>Unit) => ListenerHandler = on('onAreaEntered)

  def onAreaExited: (Event=>Unit) => ListenerHandler = on('onAreaExited)
}
