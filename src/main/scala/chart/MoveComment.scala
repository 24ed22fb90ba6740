/*
 * Works out where a comment being dragged on a chart would land, and paints that preview
 * semi-transparently. `moved` returns a copy of the target `CommentData` shifted by the drag
 * recorded in `MoveFrom`, and the rule depends on the comment's location type. Rate comments get a
 * new time and price. Fixed comments get clamped fractional chart coordinates. Repeat comments get
 * a tick time kept within a window. Any other type gets a new time only. `paint` draws the copy
 * only when `moved` yields one.
 */
package chart

import app.CommentData
import contents.CommentDisplayType
import contents.CommentLocationType
import chart.ChartDecoratorView.CommentOps
import chart.ChartDecoratorView.balloonFootHeight
import chart.ChartDecoratorView.balloonMinWidth
import chart.ChartDecoratorView.balloonTextPadding
import raptor.ChartDB
import raptor.RCAshiType
import raptor.RCNMinAshi
import raptor.RDateTime
import ui.UI

case class MoveComment(val target: CommentData)(val from: MoveFrom) extends ChartDecoratorAction {

  def paint(g: UI.Graph)(view: ChartDecoratorView) {
    // Nothing is drawn when `moved` returns None, for example when the dragged x maps to no chart
    // time.
    moved(view) foreach { comment =>
      g.transparent { g => comment.paint(g)(view) }
    }
  }

  def moved(view: ChartDecoratorView): Option[CommentData] = {
    import view._
    // Tick charts map x straight to a time and drop the offset, while other bar types go through
    // the bar coordinate. Wrapping in Option turns a null time into None.
    def getNewTime(newX: Int): Option[RDateTime] = {
      val time = if (chartAshiType == RCAshiType.TICK) {
        val (time, offset) = clientToTimeAndOffset(newX)
        time
      } else {
        val ashiCoord = clientToAshiCoordinate(newX)
        chartModel.timeAxis.computeChartTimeBy(ashiCoord)
      }
      Option(time)
    }

    target.location match {
      case CommentLocationType.Rate => {
        // With no recorded distance the offset is zero, so the comment keeps its current x.
        val (dx, dy) = from.getDistanceTo getOrElse (0, 0)
        val x = target.pos(view) map (_._1) getOrElse 0
        val newX = x - dx
        val newTime = getNewTime(newX)
        newTime map { t =>
          // The price is shifted through pixel space by converting the current rate to y, moving
          // it by dy and converting back, so the vertical drag follows screen pixels whatever the
          // price scale.
          val nowY = priceToClientPosY(target.rate)
          val newRate = clientToPrice(nowY - dy)
          target.copy(time = t, rate = newRate)
        }
      }
      case CommentLocationType.Fixed => {
        val (srcX, srcY) = from.base
        val (destX, destY) = from.moveTo getOrElse from.base
        // Fixed comments store chartX and chartY as fractions of the view, so pixel deltas are
        // divided by its size: 100 px on an 800 px wide view gives 0.125.
        val dx = (destX - srcX).toDouble / width
        val dy = (destY - srcY).toDouble / height
        def getMinMax_xy: (Double, Double, Double, Double) = {
          val font = target.commentAttr.commentFont
          val fontMetrics = tool.getFontMetrics(font)
          val w = (tool.stringWidth(fontMetrics, target.comment)
            + balloonTextPadding.left_right) max
            balloonMinWidth
          val h = (fontMetrics.height
            + balloonTextPadding.top_bottom
            + balloonFootHeight)
          // A balloon may hang off either side until only 20 px of it stays visible. With width
          // 800 and w 120, minX is -0.125 and maxX is 0.975.
          val minX = (20.0 - w) / width
          val maxX = (width - 20.0) / width
          val minY = 32.0 / height
          val maxY = (height + h - 20.0) / height
          (minX, maxX, minY, maxY)
        }
        val (chartX, chartY) = target.display match {
          case _: CommentDisplayType.Icon => {
            // Icons are kept fully within the 0 to 1 range.
            val x = (target.chartX + dx) min 1.0 max 0.0
            val y = (target.chartY + dy) min 1.0 max 0.0
            (x, y)
          }
          case _ => {
            val (minX, maxX, minY, maxY) = getMinMax_xy
            val x = (target.chartX + dx) min maxX max minX
            val y = (target.chartY + dy) min maxY max minY
            (x, y)
          }
        }
        Option(target.copy(chartX = chartX, chartY = chartY))
      }
      case CommentLocationType.Repeat => {
        // A missing distance, a missing position or a null chart time yields None at any step, and
        // then no preview is produced.
        for {
          (dx, dy) <- from.getDistanceTo
          x <- target.pos(view) map (_._1)
          newTime <- {
            def getMaxTime(currentDate: RDateTime): RDateTime = {
              val tomorrow = currentDate.afterDays(1)
              view.chartModel.ashiType match {
                case t: RCNMinAshi => ChartDB.roundTime(tomorrow, t.nmin, view.tool.raptor.getNYCLTime())
                case _ => tomorrow
              }
            }

            def getMinTime(currentDate: RDateTime): RDateTime = {
              view.chartModel.ashiType match {
                case t: RCNMinAshi => ChartDB.roundTime(currentDate.afterMinutes(t.nmin), t.nmin, view.tool.raptor.getNYCLTime())
                case _ => currentDate
              }
            }

            val newX = x - dx
            val coord = clientToAshiCoordinate(newX)
            val newDateTime = view.chartModel.timeAxis computeChartTimeBy coord
            val currentDate = tool.raptor.nowOnServerTime()
            if (newDateTime == null) {
              None
            } else {
              // keep the time between the next bar and one day ahead
              val minDateTime = getMinTime(currentDate)
              val maxDateTime = getMaxTime(currentDate)
              // Example: on n-minute bars, a drag earlier than now plus one bar snaps to that
              // rounded minimum.
              if (newDateTime < minDateTime) {
                Option(minDateTime.toRTime)
              } else if (newDateTime > maxDateTime) {
                Option(maxDateTime.toRTime)
              } else {
                Option(newDateTime.toRTime)
              }
            }
          }
        } yield {
          // Only tickTime changes. The comment's time and rate stay as they were.
          target.copy(tickTime = newTime)
        }
      }
      // Other location types move only horizontally. The vertical delta and the offset are
      // ignored.
      case _ => {
        for {
          (dx, dy) <- from.getDistanceTo
          (x, y) <- target.pos(view)
          (newTime, offset) = clientToTimeAndOffset(x - dx)
        } yield {
          target.copy(time = newTime)
        }
      }
    }
  }
}
