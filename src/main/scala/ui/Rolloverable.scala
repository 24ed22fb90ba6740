/*
 * Repaints on pointer enter and exit so the rollover state set by Compo shows at once.
 */
package ui

//--------------------
// Behavior: Rollover
//--------------------

trait Rolloverable extends Compo {
  override protected[ui] def onMouseExited(e:MouseEvent): Unit = {
    super.onMouseExited(e)
    repaint()
  }

  override protected[ui] def onMouseEntered(e:MouseEvent): Unit = {
    super.onMouseEntered(e)
    repaint()
  }
}
