/*
 * Drag actions on chart decorations: setMoveTo stores the pointer in the shared MoveFrom, and
 * paint draws a preview from it; MoveAlert previews a shifted copy of its alert.
 */
package chart

import raptor.Alert
import ui.MouseEvent
import ui.UI.Graph

abstract class ChartDecoratorAction {
  import ChartDecoratorView._
  val from: MoveFrom
  def setMoveTo(p: ClientPos, evtSrc: MouseEvent)(view: ChartDecoratorView) {
    from.moveTo = p
  }
  def paint(graph: Graph)(view: ChartDecoratorView)
}

// Moving Alert

case class MoveAlert(target: Alert)(val from: MoveFrom) extends ChartDecoratorAction {
  def moved(view: ChartDecoratorView): Option[Alert] =
    // Left shifts only x and Right only y, so the copy moves along one axis; with no distance,
    // nothing is painted.
    from.getDistanceEitherTo map {
      case Left(dx) ⇒ AlertDeco.createMovedAlert(target, view, dx, 0)
      case Right(dy) ⇒ AlertDeco.createMovedAlert(target, view, 0, dy)
    }

  def paint(g: Graph)(view: ChartDecoratorView) {
    moved(view) foreach { newAlert ⇒
      AlertDeco.paintAsFloating(g, view, newAlert)
    }
  }
}
