/*
 * A chart measuring tool that records a start point when created, follows the mouse to an end
 * point, and paints a box between the two with the measured figures. The constructor turns
 * `from.base` into an ashi coordinate, a time and a price. Each `setMoveTo` call clears and then
 * rebuilds `endPoint`, and also writes the end position into `from.moveTo`. `paint` reads both of
 * these and draws nothing until `moveTo`, `endPoint` and the start time string are all present.
 */
package chart

import java.awt.{ Polygon, Graphics2D }

import raptor._
import ui.{ Geom, MouseEvent, Style, UI }

case class MeasureAction(from: MoveFrom)(view: ChartDecoratorView) extends ChartDecoratorAction {
  import ChartDecoratorView._

  /**
   * `ashiCount` is the start coordinate minus the end coordinate, and `pipsCount` is the raw
   * difference of rate values; `paint` later converts it to pips.
   */
  case class EndPointInformation(toCoord: Int, toRateString: String, toRate: RDecimal, toTimeString: String,
                                 ashiCount: Int, pipsCount: Long, ratioString: Option[String], timeInterval: Option[String])

  val fromCoord = view.clientToAshiCoordinate(from.base._1)
  /**
   * Wrapped in `Option` so a null time from the axis becomes `None`, which stops any drawing.
   */
  val fromTime = Option(view.chartModel.timeAxis.computeChartTimeBy(fromCoord))
  val fromRate = view.clientToPrice(from.base._2)
  val fromTimeString = fromTime.map(createPointTimeString(_, view.chartAshiType))
  val fromRateString = fromRate.formatString
  var endPoint: Option[EndPointInformation] = None

  /**
   * Bars of a day or longer show only the date, minute bars show month, day, hour and minute, and
   * every other type shows only the time.
   */
  private def createPointTimeString(time: RDateTime, ashiType: RCAshiType) = {
    ashiType match {
      case RCAshiType.MONTH | RCAshiType.WEEK | RCAshiType.DAY => time.toRDate.toStringYMD
      case _: RCNMinAshi => time.toMDHM
      case _ => time.toRTime.toFormatString
    }
  }

  private def calculateTimeInterval(from: RDateTime, to: RDateTime) = {
    val List(dt1, dt2) = List(from, to)
      .map(_.longTime)
    // For a difference of 90061000 ms, this gives 90061 s, which becomes 1 day, 1 hour, 1 minute
    // and 1 second, shown as "1日1時間1分1秒". Zero parts are left out, and a zero difference gives
    // `None`.
    val diffSec = (dt2 - dt1) / 1000

    if (diffSec == 0) {
      None
    } else {
      val day = diffSec / 86400
      val hour = diffSec % 86400 / 3600
      val min = diffSec % 3600 / 60
      val sec = diffSec % 60
      val ss = Array(
        if (day != 0) "%s日".format(day) else "",
        if (hour != 0) "%s時間".format(hour) else "",
        if (min != 0) "%s分".format(min) else "",
        if (sec != 0) "%s秒".format(sec) else "")

      Some(Seq(ss: _*)
        .filter(_.nonEmpty)
        .mkString(""))
    }
  }

  override def setMoveTo(pos: ClientPos, evtSrc: MouseEvent)(view: ChartDecoratorView) {
    // Cleared first so that the TICK case, or a missing time, leaves no stale figures from an
    // earlier move.
    endPoint = None
    view.chartModel.ashiType match {
      case RCAshiType.TICK =>
      case _ =>
        val coord = view.clientToAshiCoordinate(pos._1)

        // With snap turned on, the end point jumps to a snap point, and its price is rounded to
        // the currency pair's effective decimal digits.
        val (time, rate) = view.settingModel.measureToolOptions.get("snap") match {
          case Some(true) =>
            val p = view.clientToSnapPoint(pos)
            (Option(p.time), RDecimal.fromDoubleByRound(p.price, view.tool.raptor.cpMap(view.chartModel.cpCode).decimalEffectiveDigit))
          case _ =>
            val time = view.chartModel.timeAxis.computeChartTimeBy(coord)
            val rate = view.clientToPrice(pos._2)
            (Option(time), rate)
        }

        // The y position is recomputed from the rate so the stored end position matches the
        // snapped or rounded price rather than the raw mouse y.
        val newYpos = view.priceToClientPosY(rate)
        from.moveTo = (pos._1, newYpos)

        endPoint = for {
          t1 <- fromTime
          t2 <- time
        } yield {
          val ratioString =
            // A zero start rate is skipped to avoid dividing by zero. For example, a move from 100
            // to 101 gives "1.00%".
            if (fromRate.value == 0) {
              None
            } else {
              Some(f"${(rate.value - fromRate.value).toDouble / fromRate.value * 100}%.2f%%")
            }

          EndPointInformation(coord,
            rate.formatString, rate, createPointTimeString(t2, view.chartAshiType),
            fromCoord - coord, rate.value - fromRate.value, ratioString, calculateTimeInterval(t1, t2))
        }
    }
  }

  def paint(g: UI.Graph)(view: ChartDecoratorView): Unit = {
    import g._

    for {
      to <- from.moveTo
      EndPointInformation(toCoord, toRateString, toRate, toTimeString, ashiCount,
        pipsCount, ratioString, timeInterval) <- endPoint
      fromTimeString <- fromTimeString
    } {
      val fromPt = (view.ashiCoordinateToClientPosX(fromCoord), view.priceToClientPosY(fromRate))
      val toPt = (view.ashiCoordinateToClientPosX(toCoord), view.priceToClientPosY(toRate))

      // `x` and `y` become the top-left corner whatever way the drag went, and the width and
      // height are taken as absolute values below.
      val w = toPt._1 - fromPt._1
      val h = toPt._2 - fromPt._2
      val x = if (w < 0) fromPt._1 + w else fromPt._1
      val y = if (h < 0) fromPt._2 + h else fromPt._2

      val fill =
        // A smaller y at the end means the price went up on screen, so the up fill settings apply.
        if (fromPt._2 > toPt._2) (view.design.measureUpIsFill, view.design.measureUpFill)
        else (view.design.measureDownIsFill, view.design.measureDownFill)

      if (fill._1) {
        g.g2.setColor(fill._2)
        g.g2.fillRect(x, y, Math.abs(w), Math.abs(h))
      }

      // 長方形表示
      g.g2.setColor(view.design.measureLineColor)
      g.g2.drawRect(x, y, Math.abs(w), Math.abs(h))

      // 角に点表示
      def drawPoint(p: (Int, Int), r: Int = 6) {
        val h = r / 2
        g.g2.fillOval(p._1 - h, p._2 - h, r, r)
      }

      drawPoint(fromPt)
      // A dot goes on each of the four corners, starting at the start point and going around the
      // box.
      drawPoint((fromPt._1, toPt._2))
      drawPoint(toPt)
      drawPoint((toPt._1, fromPt._2))

      // 矢印付き表示
      val line = Geom.LineD(Geom.PointD(fromPt._1, fromPt._2), Geom.PointD(toPt._1, toPt._2))
      drawArrowLine(g.g2, fromPt._1, fromPt._2, toPt._1, toPt._2)

      // 複数の点を表示
      def drawRatioPoint(ratio: Double, r: Int) {
        val h = r / 2
        val p = line.atRatio(ratio)
        g.g2.fillOval(p.X.toInt - h, p.Y.toInt - h, r, r)
      }

      // The quarter points get small dots and the midpoint gets a larger one.
      List((0.25, 5), (0.5, 7), (0.75, 5)).foreach(p => drawRatioPoint(p._1, p._2))

      // 各頂点に日時とレートを表示
      g.color = view.design.measureLineColor
      g.font = view.design.measureFont
      val fm = view.tool.getFontMetrics(view.design.measureFont)
      val textHeight = fm.height
      // One label box size serves all four corners. Its width comes from the start time string
      // plus 2 px, and its height is two text lines.
      val rateW = fm.fm.stringWidth(fromTimeString) + 2
      val rateH = textHeight * 2
      val marginPoint = 4

      def drawPointString(p: (Int, Int), texts: String*) {
        val textX =
          // Labels for the leftmost corners go to the left of the point; all others go to the
          // right.
          if (p._1 <= Math.min(fromPt._1, toPt._1)) (p._1 - rateW) - marginPoint
          else p._1 + marginPoint

        val texty = {
          val tmpy =
            // Top corners hang their labels below the point and bottom corners place them above.
            // The result is then clamped to the view height.
            if (p._2 <= Math.min(fromPt._2, toPt._2)) p._2
            else p._2 - rateH

          if (tmpy < 0) 2 // 画面外に出さない　多少重なってもよしとする
          else if (view.height < tmpy + rateH) (view.height - rateH)
          else tmpy
        }

        texts.zipWithIndex.foreach {
          case (s, i) =>
            draw(s, textX, texty + i * textHeight, rateW, textHeight, Style.CENTER, Style.CENTER)
        }
      }

      drawPointString(fromPt, fromTimeString, fromRateString)
      drawPointString((fromPt._1, toPt._2), fromTimeString, toRateString)
      drawPointString(toPt, toTimeString, toRateString)
      drawPointString((toPt._1, fromPt._2), toTimeString, fromRateString)

      // 計測情報を表示
      val texts = (for {
        // The items keep this fixed order. `ashi` is left out when the count is zero, and `term`
        // and `ratio` are left out when they are `None`.
        key <- Seq("pips", "ashi", "term", "ratio")
        if view.settingModel.measureToolItems.getOrElse(key, false)
        text <- key match {
          case "pips" => Some(view.tool.raptor.fmtForUI.diffToPips(pipsCount, view.cp) + " pips")
          case "ashi" if ashiCount != 0 => Some(ashiCount + "本")
          case "term" => timeInterval
          case "ratio" => ratioString
          case _ => None
        }
      } yield text)

      val marginInterval = 4
      val diffTextHeight = textHeight * texts.length
      val topTexty = Math.min(fromPt._2, toPt._2) - diffTextHeight - marginInterval
      val bottomTexty = Math.max(fromPt._2, toPt._2) + marginInterval
      // Text is right-aligned within a box that ends 8 px left of the rectangle's right edge.
      val textx = Math.max(fromPt._1, toPt._1) - 8

      val texty =
        // Figures go above the box when the price rose and there is room; otherwise they go below,
        // unless that would run past the bottom edge.
        if (fromPt._2 > toPt._2 && topTexty >= 0) topTexty
        else if (view.height < bottomTexty + diffTextHeight) topTexty
        else bottomTexty

      texts.zipWithIndex.foreach {
        case (s, i) =>
          draw(s, 0, texty + i * textHeight, textx, textHeight, Style.RIGHT, Style.TOP)
      }
    }
  }

  private def drawArrowLine(g: Graphics2D, x1: Int, y1: Int, x2: Int, y2: Int, arrowLength: Int = 12, arrowWidth: Int = 8) {
    g.drawLine(x1, y1, x2, y2)

    val dx = x2 - x1
    val dy = y2 - y1
    val length = Math.hypot(dx, dy)
    // A zero-length line has no direction, so only the line call is made and no head is drawn.
    if (length == 0) return

    val unitX = dx / length
    val unitY = dy / length

    val arrowX = x2
    val arrowY = y2 + 1

    // Each base corner sits `arrowLength` back along the line from the tip, moved sideways by half
    // of `arrowWidth`.
    val leftX = (arrowX - arrowLength * unitX + arrowWidth * unitY / 2).toInt
    val leftY = (arrowY - arrowLength * unitY - arrowWidth * unitX / 2).toInt

    val rightX = (arrowX - arrowLength * unitX - arrowWidth * unitY / 2).toInt
    val rightY = (arrowY - arrowLength * unitY + arrowWidth * unitX / 2).toInt

    val arrowHead = new Polygon()
    arrowHead.addPoint(arrowX, arrowY)
    arrowHead.addPoint(leftX, leftY)
    arrowHead.addPoint(rightX, rightY)
    g.fillPolygon(arrowHead)
  }
}
