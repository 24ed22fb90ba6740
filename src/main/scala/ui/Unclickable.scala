/*
 * Makes a compo transparent to the pointer: hit tests skip it but still find its children, and
 * mouse events go to children only, so anything they leave unconsumed returns to the parent.
 */
package ui

//--------------------
// Behavior: Unclickable
//--------------------

trait Unclickable extends Compo {
  override private[ui] def getCompoAt(x:Int,y:Int) : Option[Compo] = super.getCompoAt(x,y) match {
    case None => None
    case Some(a) if a eq this => None
    case Some(a) => Some(a)
  }

  override private[ui] def processMouseEvent(me:MouseEvent) : Unit = {
    val (cx,cy) = me.pos

    children
      .withFilter(_.isVisible)
      .withFilter(_.client.contains(cx,cy))
      .find(c => {c.processMouseEvent(me); me.isConsume})
  }
}
