/*
 * Tracks a drag of a risk-reward line and paints where the line would land. On each mouse event it
 * rebuilds a moved copy from the original line. The copy is painted as a ghost only while the
 * chart's risk-reward tool is visible. Until setMoveTo runs, paint shows the unmoved line.
 */
package chart

import chart.ChartDecoratorView.ClientPos
import chart.trendline.HitPlace
import contents.RiskRewardLine
import ui.MouseEvent
import ui.UI.Graph

/**
  *
  * @param line the hit risk-reward line
  */
case class RiskRewardMoveAction(
    from: MoveFrom,
    line: Option[RiskRewardLine]
) extends ChartDecoratorAction {

  var isShiftDown                           = false
  /**
   * Starts as the hit line, so paint draws it unmoved before the first move event.
   */
  var movedLine: Option[RiskRewardLine]     = line
  def isRolloverCommandButton: Boolean      = line.exists(_.isRolloverCommandButton)
  // x of the rect under the cursor when the move started, 0 if none
  val startRectMoveX: Int                   = line.flatMap { x =>
    x.rollover match {
      case Some(HitPlace.Rect1) => x.topRectOptX
      case Some(HitPlace.Rect2) => x.entryRectOptX
      case Some(HitPlace.Rect3) => x.bottomRectOptX
      case _                    => None
    }
  }.getOrElse(0)

  override def setMoveTo(p: ClientPos, evtSrc: MouseEvent)(view: ChartDecoratorView): Unit = {
    from.moveTo = p
    isShiftDown = evtSrc.src.isShiftDown
    // With shift held, the move keeps to one axis: getDistanceEither yields either dx or dy, and
    // the other offset is passed as 0.
    if (isShiftDown)
      from.getDistanceEither(p).fold(
        dx => {
          movedLine = line.map(_.move(startRectMoveX, dx, 0)(view))
        },
        dy => movedLine = line.map(_.move(startRectMoveX, 0, dy)(view))
      )
    else from.getDistanceTo.foreach { case (x, y) =>
      // The move is applied to the original line, not to movedLine, so each event replaces the
      // previous result instead of adding to it.
      movedLine = line.map(_.move(startRectMoveX, x, y)(view))
    }
  }

  override def paint(graph: Graph)(view: ChartDecoratorView): Unit = {
    if (view.chartView.chart.riskRewardTool.riskRewardIsVisible)
      movedLine.foreach(_.paint(graph, isGhost = true)(view))
  }
}
