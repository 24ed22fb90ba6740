/*
 * Draws the layers of a price chart onto a Graph: candles, OHLC bars, lines, histograms, parabolic
 * dots, filled bands, pivot and zigzag lines, time-axis separators, price and crosshair labels,
 * tooltips and market-session boxes. The candle, bar, line, histogram and dot renderers take an
 * iterator and a right-hand start x. They step left one slot per item until they pass the left
 * edge, so items are read in right-to-left order and a null item leaves an empty slot. Values
 * become y pixels through valueToClient, using the chartHeight, min and max the caller passes.
 * Small helpers such as drawLine, drawRoundRectDisplayArea and drawTextOnChart are shared by the
 * larger renderers. They leave the Graph's color and font as last set, and only drawHorizontalLine
 * puts the previous stroke back.
 */
package chart

import java.awt._
import java.awt.geom._
import app.FontInfo
import ui._
import UI._
import Style._
import raptor._
import ui.Position
import scala.collection.mutable.ListBuffer
import chart.ChartCalculator.valueToClient
import chart.design._
import chart.technical.Result
import chart.technical.CDecimal

/**
 * The drawing code here treats a larger value as a smaller y: a falling candle's body starts at
 * open_y and extends down to close_y, and a negative histogram bar hangs below the zero line.
 */
object ChartRender {
  import ChartUtil._

  // enum like
  sealed abstract class DrawTimeLineType
  /**
   * Keys of the lastAutoLineX map in drawTimeLine: each separator kind remembers the x of its own
   * last line, so year, month, week, day and automatic (N) lines are spaced independently of each
   * other.
   */
  object DrawTimeLineType {
    case object Year extends DrawTimeLineType
    case object Month extends DrawTimeLineType
    case object Week extends DrawTimeLineType
    case object Day extends DrawTimeLineType
    case object N extends DrawTimeLineType
  }

  /**
   * Draws candles at integer positions, one slot of candleWidth + candleGap per item. x is the
   * candle's centre: it starts half a slot left of startX, and the loop stops once x is a whole
   * slot past the left edge, so a partly visible candle is still drawn. Example: startX 500, width
   * 7 and gap 3 give centres 495, 485, 475 and so on.
   */
  def drawCandleChart(g:Graph, 
                      ashiIt:AshiIterator, 
                      candleWidth:Int, 
                      candleGap:Int,
                      chartHeight:Int, 
                      startX:Int,
                      min:Double, 
                      max:Double, 
                      candleDesign:CandleDesignInfo) {
    var x = startX - (candleWidth + candleGap) / 2
    if (! ashiIt.hasNext) return
    while (ashiIt.hasNext && x > - (candleWidth + candleGap)) {
      val candleData = ashiIt.next
      // A null entry draws nothing, but x still moves on, so later candles keep their own slots.
      if (candleData != null) {
        val open_y = valueToClient(chartHeight, min, max, candleData.open.toDouble)
        val high_y = valueToClient(chartHeight, min, max, candleData.high.toDouble)
        val low_y  = valueToClient(chartHeight, min, max, candleData.low.toDouble)
        val close_y = valueToClient(chartHeight, min, max, candleData.close.toDouble)
        // draw candle
        ChartCalculator.judgeChartForm(candleData) match {
          // judgeChartForm's result picks the shape, and only -1, 0 and 1 are matched. Because
          // larger values sit higher, open_y is the body's top edge for a falling candle.
          case -1 => // 始値＞終値 → 黒ローソク足
            val starty = open_y
            // The height is at least 1, so a body whose open and close map to the same row still
            // shows one pixel.
            val height = math.abs(close_y - open_y).max(1)
            // draw inside
            if (candleDesign.blackCandleVisible) {
              g.color = candleDesign.blackCandleFillColor
              g.sg.fillRect(x - candleWidth / 2, starty, candleWidth, height)
            }
            // draw frame
            g.color = candleDesign.blackCandleDrawColor
            // The frame width is candleWidth - 1 because drawRect covers width + 1 pixels, so the
            // outline lands on the same columns as the fill. For width 7 at centre 495, both span
            // x 492 to 498.
            g.sg.drawRect(x - candleWidth / 2, starty, candleWidth - 1, height)
          case 0 => // 始値＝終値 → 十字線
            val starty = close_y
            val end_y = starty
            g.color = candleDesign.crossCandleDrawColor
            // The cross is a flat line at close_y from x - w/2 to x + w/2. For width 7 at centre
            // 495, it runs from 492 to 498.
            g.sg.drawLine(x - candleWidth / 2, starty, x + candleWidth / 2, end_y)
          case 1 => // 始値＜終値 → 白ローソク足
            val height = math.abs(open_y - close_y).max(1)
            val starty = close_y
            if (candleDesign.whiteCandleVisible) {
              g.color = candleDesign.whiteCandleFillColor
              g.sg.fillRect(x - candleWidth / 2, starty, candleWidth, height)
            }
            // draw frame
            g.color = candleDesign.whiteCandleDrawColor
            g.sg.drawRect(x - candleWidth / 2, starty, candleWidth - 1, height)
        }
        // draw upper line
        val hasUpperLine = ChartCalculator.hasUpperLine(candleData)
        // Wicks use whatever color the body step set last: the body frame color or the cross
        // color. The upper wick runs from high_y to the body's top edge, which is the smaller of
        // open_y and close_y.
        if (hasUpperLine) {
          val starty = high_y
          val endy = open_y.min(close_y)
          g.sg.drawLine(x, starty, x, endy)
        }
        // draw lower line
        val hasLowerLine = ChartCalculator.hasLowerLine(candleData)
        // The lower wick runs from low_y up to the body's bottom edge, which is the larger of
        // open_y and close_y.
        if (hasLowerLine) {
          val starty = low_y
          val endy = open_y.max(close_y)
          g.sg.drawLine(x, starty, x, endy)
        }
      }
      x = x - (candleWidth + candleGap)
    }
  }

  /**
   * Print variant. The centre cx is kept as a double so that a fractional ashiGap does not build
   * up rounding from slot to slot, and each candle's edges are truncated separately. Example:
   * startX 600 and ashiGap 10 give cx 594.5, m1 5 and m2 1.5, so left is 591, right is 597, the
   * width is 7 and the wick x is 594.
   */
  def drawCandleChartForPrint(g:Graph, 
                              ashiIt:AshiIterator, 
                              ashiGap:Double, 
                              chartHeight:Int, 
                              startX:Int,
                              min:Double, 
                              max:Double, 
                              candleDesign:CandleDesignInfo) {
    var cx = startX - (ashiGap + 1) / 2
    val m1 = ashiGap / 2
    // m2 is taken off both sides of each slot, so the body is narrower than ashiGap.
    val m2 = ashiGap * 0.15
    if (! ashiIt.hasNext) return
    while (ashiIt.hasNext && cx > - (ashiGap + 1)) {
      val x = cx.toInt
      val left = (cx - m1 + m2).toInt
      // right is one less than the truncated right edge, so right - left + 1 is the pixel count.
      // max(0) keeps a tiny ashiGap from producing a negative width.
      val right = ((cx + m1) - m2).toInt - 1
      val candleWidth = (right - left + 1).max(0)
      val candleData = ashiIt.next
      if (candleData != null) {
        val open_y = valueToClient(chartHeight, min, max, candleData.open.toDouble)
        val high_y = valueToClient(chartHeight, min, max, candleData.high.toDouble)
        val low_y  = valueToClient(chartHeight, min, max, candleData.low.toDouble)
        val close_y = valueToClient(chartHeight, min, max, candleData.close.toDouble)
        // draw candle
        ChartCalculator.judgeChartForm(candleData) match {
          case -1 => // 始値＞終値 → 黒ローソク足
            val starty = open_y
            val height = math.abs(close_y - open_y).max(1)
            // draw inside
            if (candleDesign.blackCandleVisible) {
              g.color = candleDesign.blackCandleFillColor
              g.sg.fillRect(left, starty, candleWidth, height)
            }
            // draw frame
            g.color = candleDesign.blackCandleDrawColor
            g.sg.drawRect(left, starty, candleWidth, height)
          case 0 => // 始値＝終値 → 十字線
            val starty = close_y
            val end_y = starty
            g.color = candleDesign.crossCandleDrawColor
            // The line ends at right + 1, so the cross spans the whole truncated slot.
            g.sg.drawLine(left, starty, right + 1, end_y)
          case 1 => // 始値＜終値 → 白ローソク足
            val height = math.abs(open_y - close_y).max(1)
            val starty = close_y
            if (candleDesign.whiteCandleVisible) {
              g.color = candleDesign.whiteCandleFillColor
              g.sg.fillRect(left, starty, candleWidth, height)
            }
            // draw frame
            g.color = candleDesign.whiteCandleDrawColor
            g.sg.drawRect(left, starty, candleWidth, height)
        }
        // draw upper line
        val hasUpperLine = ChartCalculator.hasUpperLine(candleData)
        if (hasUpperLine) {
          val starty = high_y
          val endy = open_y.min(close_y)
          g.sg.drawLine(x, starty, x, endy)
        }
        // draw lower line
        val hasLowerLine = ChartCalculator.hasLowerLine(candleData)
        if (hasLowerLine) {
          val starty = low_y
          val endy = open_y.max(close_y)
          g.sg.drawLine(x, starty, x, endy)
        }
      }
      cx = cx - ashiGap
    }
  }

  /**
   * OHLC-bar counterpart of drawCandleChart with the same slot stepping and null handling. The
   * ticks reach half of candleWidth - 1 to each side: width 7 gives half 3, with left at x - 3 and
   * right at x + 3. drawBar does the drawing.
   */
  def drawBarChart(g:Graph, 
                   ashiIt:AshiIterator, 
                   candleWidth:Int, 
                   candleGap:Int,
                   chartHeight:Int, 
                   startX:Int, 
                   min:Double, max:Double, 
                   candleDesign:CandleDesignInfo,
                   withOpen:Boolean) {
    var x = startX - (candleWidth + candleGap) / 2
    if (! ashiIt.hasNext) return 
    while (ashiIt.hasNext && x > - (candleWidth + candleGap)) {
      val candleData = ashiIt.next
      if (candleData != null) {
        val half = (candleWidth - 1) / 2
        val left = x - half
        val right = x + half
        drawBar(g, candleData, x, left, right, chartHeight, min, max, candleDesign, withOpen)
      }
      x = x - (candleWidth + candleGap)
    }
  }

  /**
   * Print variant. cx stays a double, and the tick length is ashiGap / 2 - ashiGap * 0.15,
   * truncated; ashiGap 10 gives 3.5, which truncates to 3.
   */
  def drawBarChartForPrint(g:Graph, 
                           ashiIt:AshiIterator, 
                           ashiGap:Double, 
                           chartHeight:Int, 
                           startX:Int, 
                           min:Double, 
                           max:Double, 
                           candleDesign:CandleDesignInfo,
                           withOpen:Boolean) {
    var cx = startX - (ashiGap + 1) / 2
    if (! ashiIt.hasNext) return 
    while (ashiIt.hasNext && cx > - (ashiGap + 1)) {
      val x = cx.toInt
      val half = (ashiGap / 2 - ashiGap * 0.15).toInt
      val left = x - half
      val right = x + half
      val candleData = ashiIt.next
      if (candleData != null) {
        drawBar(g, candleData, x, left, right, chartHeight, min, max, candleDesign, withOpen)
      }
      cx = cx - ashiGap
    }
  }

  /**
   * Draws one OHLC bar in a single color chosen by judgeChartForm: a vertical line from high to
   * low, an optional open tick to the left of x, and a close tick to the right. Only the results
   * -1, 0 and 1 are matched.
   */
  private def drawBar(g:Graph, 
                      candleData:RCPrice4, 
                      x:Int, 
                      left:Int, 
                      right:Int,
                      chartHeight:Int, 
                      min:Double, 
                      max:Double, 
                      candleDesign:CandleDesignInfo,
                      withOpen:Boolean) {
    val open_y = valueToClient(chartHeight, min, max, candleData.open.toDouble)
    val high_y = valueToClient(chartHeight, min, max, candleData.high.toDouble)
    val low_y  = valueToClient(chartHeight, min, max, candleData.low.toDouble)
    val close_y = valueToClient(chartHeight, min, max, candleData.close.toDouble)
    // draw candle
    val color = ChartCalculator.judgeChartForm(candleData) match {
      case -1 => candleDesign.blackCandleDrawColor
      case 0  => candleDesign.crossCandleDrawColor
      case 1  => candleDesign.whiteCandleDrawColor
    }
    g.color = color
    g.sg.drawLine(x, high_y, x, low_y)
    if (withOpen) {
      g.sg.drawLine(left, open_y, x, open_y)
    }
    g.sg.drawLine(x, close_y, right, close_y)
  }

  /**
   * Joins the f values of the items into one antialiased polyline. x starts half an ashiGap left
   * of startX. The loop runs while x > endX - ashiGap, so the last point may lie left of endX and
   * the line reaches the edge. Null items are skipped, so the line joins straight across them. The
   * stroke stays set on g afterwards.
   */
  def drawLineChart(g:Graph, 
                    it:PriceIterator, 
                    ashiGap:Double,
                    chartHeight:Int, 
                    startX:Int, 
                    min:Double, 
                    max:Double, 
                    lineStroke:BasicStroke, 
                    lineColor:Color,
                    endX:Int = 0) {
    var x = startX - ashiGap / 2
    if (! it.hasNext) return 
    // Each y is clamped to the range -chartHeight to 2 * chartHeight. A value far outside min..max
    // therefore still gives a point within one chart height above or below the chart.
    val minLimitY = -chartHeight
    val maxLimitY = chartHeight * 2
    val xPoints = new ListBuffer[Int]
    val yPoints = new ListBuffer[Int]
    while (it.hasNext && x > endX - ashiGap) {
      val cur = it.next
      if (cur != null) {
        val close1_x = x
        val close1_y = valueToClient(chartHeight, min, max, cur.f)
        xPoints += close1_x.toInt
        yPoints += close1_y.max(minLimitY).min(maxLimitY)
      }
      x = x - ashiGap
    }
    // Nothing is drawn when every item was null or the loop never ran.
    if (! xPoints.isEmpty) {
      g.color = lineColor
      g.g2.setStroke(lineStroke)
      g.antiOn
      g.sg.drawPolyline(xPoints.toArray, yPoints.toArray, xPoints.size)
      g.antiOff
    }
  }

  /**
   * Works like drawLineChart but without y clamping, and then fills the area under the line with a
   * vertical gradient.
   */
  def drawLineChartUnderFill(g:Graph, 
                    it:PriceIterator, 
                    ashiGap:Double,
                    chartHeight:Int, 
                    startX:Int, 
                    min:Double, 
                    max:Double, 
                    lineStroke:BasicStroke, 
                    lineColor:Color,
                    topFillColor:Color,
                    bottomFillColor:Color,
                    endX:Int = 0) {
    var x = startX - ashiGap / 2
    if (! it.hasNext) return 
    val xPoints = new ListBuffer[Int]
    val yPoints = new ListBuffer[Int]
    while (it.hasNext && x > endX - ashiGap) {
      val cur = it.next
      if (cur != null) {
        val close1_x = x
        val close1_y = valueToClient(chartHeight, min, max, cur.f)
        xPoints += close1_x.toInt
        yPoints += close1_y
      }
      x = x - ashiGap
    }
    if (! xPoints.isEmpty) {
      g.color = lineColor
      g.g2.setStroke(lineStroke)
      g.antiOn
      g.sg.drawPolyline(xPoints.toArray, yPoints.toArray, xPoints.size)
      g.antiOff
      // Closes the polygon. The line points run right to left, so the code adds the bottom under
      // the leftmost point (xPoints.last) and then the bottom under the rightmost point
      // (xPoints.head). Example: points (95,40) and (85,30) become (95,40), (85,30),
      // (85,chartHeight), (95,chartHeight).
      xPoints += xPoints.last
      yPoints += chartHeight
      xPoints += xPoints.head
      yPoints += chartHeight
      // The gradient runs from topFillColor at y 0 to bottomFillColor at chartHeight, wherever the
      // line lies. The fill is painted after the line.
      val gradient = new GradientPaint(0, 0, topFillColor, 0, chartHeight, bottomFillColor)
      g.g2.setPaint(gradient)
      g.sg.fillPolygon(xPoints.toArray, yPoints.toArray, xPoints.size)
    }
  }

  /**
   * Draws each run of equal consecutive rates as one horizontal segment, with an optional
   * title:rate label. Runs are built right to left: a new PivotLineInfo spans one ashiGap left of
   * x, and each further equal rate moves its left end through update. Example: startX 100, gap 10
   * and rates 1.5, 1.5, 1.6 give 1.5 from 80 to 100 and 1.6 from 70 to 80.
   */
  def drawLineChartForPivot(g:Graph, 
                                it:PriceIterator, 
                                ashiGap:Double,
                                chartHeight:Int, 
                                startX:Int, 
                                min:Double, 
                                max:Double, 
                                lineStroke:BasicStroke, 
                                lineColor:Color,
                                title:String,
                                design:DesignItem, 
                                tool:UITool,
                                showPrice:Boolean,
                                showPriceTerm:String) {
    var lastPrice:Option[PivotLineInfo] = None
    val lines = new ListBuffer[PivotLineInfo]
    var x = startX.toDouble
    while (it.hasNext && x > 0) {
      val cur = it.next
      if (cur != null) {
        lastPrice match {
          case Some(p) => 
            // Rates are compared through their r field. A null item leaves the open run untouched,
            // so an equal rate after it extends the run across the gap.
            if (p.rate.r != cur.r) {
              lines.append(p)
              lastPrice = Some(new PivotLineInfo(cur, x, ashiGap))
            } else {
              p.update(x)
            }
          case None => 
            lastPrice = Some(new PivotLineInfo(cur, x, ashiGap))
        }
      }
      x -= ashiGap
    }
    // The run still open when the loop ends is appended here; without this the leftmost segment
    // would not be drawn.
    lastPrice.foreach{lines.append(_)}
    lastPrice = None

    g.font = design.crossLineFont
    val fm = tool.getFontMetrics(design.crossLineFont)
    var isFirst = true
    for (l <- lines) {
      val y = valueToClient(chartHeight, min, max, l.rate.f)
      if (showPrice) {
        g.antiOff()
        g.color = lineColor
        val priceStr = title + ":" + l.rate.toString
        val labelWidth = tool.stringWidth(fm, priceStr)
        val labelHeight = fm.height
        // The first segment, the one that reaches startX, gets its label right-aligned 4 px left
        // of startX. Later segments get theirs 4 px right of their left end, but never left of x
        // 2. Each label sits just above its line, bottom-aligned to y.
        if (isFirst) {
          g.draw(priceStr, startX - labelWidth - 4, y - labelHeight, 
                 labelWidth, labelHeight, RIGHT, BOTTOM)
        } else {
          g.draw(priceStr, Math.max(l.x1.toInt + 4, 2), y - labelHeight, 
                 labelWidth, labelHeight, LEFT, BOTTOM)
        }
      }
      // drawLine turns antialiasing on, and the next label calls antiOff again before drawing
      // text.
      drawLine(g, l.x1, y, l.x2, y, lineStroke, lineColor)
      isFirst = false
    }
  }

  /**
   * Histogram from the zero line. Each bar fills the right part of its slot, from x - ashiGap +
   * candleGap to x, leaving candleGap px empty on the left. x starts at startX itself, not half a
   * slot in. Example: x 300, ashiGap 10 and candleGap 2 give a bar at x 292 that is 8 wide.
   */
  def drawBarChartByZero(g:Graph, it:PriceIterator,
                         ashiGap:Double,
                         candleGap:Int,
                         chartHeight:Int, 
                         startX:Int, 
                         min:Double, max:Double, 
                         plusBarRect:Color, plusBarFill:Color,
                         minusBarRect:Color, minusBarFill:Color) {
    var x = startX.toDouble
    if (! it.hasNext) return 
    var d1:CDecimal = null
    while (it.hasNext && x > 0) {
      d1 = it.next
      if (d1 != null) {
        // A negative value hangs below zero, starting one pixel under the zero line. In this
        // branch both the height and the width are at least 1.
        if (d1.f < 0) {
          val barX = (x - ashiGap) + candleGap
          val barY = valueToClient(chartHeight, min, max, 0)
          val barWidth = (ashiGap - candleGap).max(1)
          val barHeight = (valueToClient(chartHeight, min, max, d1.f) - barY).max(1)
          g.color = minusBarFill
          g.sg.fillRect(barX.toInt, barY + 1, barWidth.toInt, barHeight)
          g.color = minusBarRect
          // drawRect gets width - 1 and height - 1, so the frame covers the same pixels as the
          // fill.
          g.sg.drawRect(barX.toInt, barY + 1, barWidth.toInt - 1, barHeight - 1)
        } else {
          val barX = (x - ashiGap) + candleGap
          val barY = valueToClient(chartHeight, min, max, d1.f)
          val barWidth = ashiGap - candleGap
          val barHeight = (valueToClient(chartHeight, min, max, 0) - barY).max(1)
          g.color = plusBarFill
          g.sg.fillRect(barX.toInt, barY, barWidth.toInt, barHeight)
          g.color = plusBarRect
          g.sg.drawRect(barX.toInt, barY, barWidth.toInt - 1, barHeight - 1)
        }
      }
      x -= ashiGap
    }
  }

  /**
   * Uses the same bar geometry as drawBarChartByZero, but picks colors by comparing each value
   * with the matching item of prevIt. A strictly greater value uses the plus colors; an equal or
   * smaller one uses the minus colors. Both iterators advance together on every step, so they stay
   * aligned even past null items.
   */
  def drawBarChartByUpDown(g:Graph, it:PriceIterator, prevIt:PriceIterator,
                           ashiGap:Double,
                           candleGap:Int,
                           chartHeight:Int, 
                           startX:Int, 
                           min:Double, max:Double, 
                           plusBarRect:Color, plusBarFill:Color,
                           minusBarRect:Color, minusBarFill:Color) {

    var x = startX.toDouble
    if (! it.hasNext || ! prevIt.hasNext) return
    var d1:CDecimal = null
    var d2 = 0.0
    while (it.hasNext && x > 0) {
      d1 = it.next
      // When prevIt runs out or yields null, the comparison value is 0.0 and the bar is colored by
      // its sign. A NaN comparison value skips the bar.
      d2 = if (prevIt.hasNext) {
        val prev = prevIt.next
        if (prev == null) 0.0 else prev.f
      } else {
        0.0
      }
      if (d1 != null && !d2.isNaN) {
        var frameColor:Color = null
        var fillColor:Color = null
        if (d1.f > d2) {
          frameColor = plusBarRect
          fillColor = plusBarFill
        } else {
          frameColor = minusBarRect
          fillColor = minusBarFill
        }
        if (d1.f < 0) {
          val barX = (x - ashiGap) + candleGap
          val barY = valueToClient(chartHeight, min, max, 0)
          val barWidth = (ashiGap - candleGap).max(1)
          val barHeight = (valueToClient(chartHeight, min, max, d1.f) - barY).max(1)
          g.color = fillColor
          g.sg.fillRect(barX.toInt, barY + 1, barWidth.toInt, barHeight)
          g.color = frameColor
          g.sg.drawRect(barX.toInt, barY + 1, barWidth.toInt - 1, barHeight - 1)
        } else {
          val barX = (x - ashiGap) + candleGap
          val barY = valueToClient(chartHeight, min, max, d1.f)
          val barWidth = ashiGap - candleGap
          val barHeight = (valueToClient(chartHeight, min, max, 0) - barY).max(1)
          g.color = fillColor
          g.sg.fillRect(barX.toInt, barY, barWidth.toInt, barHeight)
          g.color = frameColor
          g.sg.drawRect(barX.toInt, barY, barWidth.toInt - 1, barHeight - 1)
        }
      }
      x -= ashiGap
    }
  }

  /**
   * Print variant. The bar is centred in its slot like the print candles and trimmed by ashiGap *
   * 0.15 on each side, with bx kept as a double. Example: startX 600 and ashiGap 10 give bx 594.5,
   * left 591 and width 7. The loop stops once bx reaches 0.
   */
  def drawBarChartByZeroForPrint(g:Graph, it:PriceIterator,
                                 ashiGap:Double,
                                 chartHeight:Int, 
                                 startX:Int, 
                                 min:Double, 
                                 max:Double, 
                                 plusBarRect:Color, 
                                 plusBarFill:Color,
                                 minusBarRect:Color, 
                                 minusBarFill:Color) {
    var bx = startX - (ashiGap + 1) / 2
    if (! it.hasNext) return 
    var d1:CDecimal = null
    while (it.hasNext && bx > 0) {
      val left = (bx - ashiGap / 2 + ashiGap * 0.15).toInt
      val right = ((bx +  ashiGap / 2) - ashiGap * 0.15).toInt - 1
      val barWidth = (right - left + 1).max(0)
      d1 = it.next
      if (d1 != null) {
        if (d1.f < 0) {
          val barY = valueToClient(chartHeight, min, max, 0)
          val barHeight = (valueToClient(chartHeight, min, max, d1.f) - barY).max(1)
          g.color = minusBarFill
          g.sg.fillRect(left, barY + 1, barWidth, barHeight)
          g.color = minusBarRect
          g.sg.drawRect(left, barY + 1, barWidth - 1, barHeight - 1)
        } else {
          val barY = valueToClient(chartHeight, min, max, d1.f)
          val barHeight = (valueToClient(chartHeight, min, max, 0) - barY).max(1)
          g.color = plusBarFill
          g.sg.fillRect(left, barY, barWidth, barHeight)
          g.color = plusBarRect
          g.sg.drawRect(left, barY, barWidth, barHeight - 1)
        }
      }
      bx -= ashiGap
    }
  }

  /**
   * Print variant of drawBarChartByUpDown. It uses the centred geometry of
   * drawBarChartByZeroForPrint and the same comparison rules for prevIt.
   */
  def drawBarChartByUpDownForPrint(g:Graph, it:PriceIterator, prevIt:PriceIterator,
                                   ashiGap:Double,
                                   chartHeight:Int, 
                                   startX:Int, 
                                   min:Double, 
                                   max:Double, 
                                   plusBarRect:Color, 
                                   plusBarFill:Color,
                                   minusBarRect:Color, minusBarFill:Color) {

    var bx = startX - (ashiGap + 1) / 2
    if (! it.hasNext || ! prevIt.hasNext) return
    var d1:CDecimal = null
    var d2 = 0.0
    while (it.hasNext && bx > 0) {
      val left = (bx - ashiGap / 2 + ashiGap * 0.15).toInt
      val right = ((bx +  ashiGap / 2) - ashiGap * 0.15).toInt - 1
      val barWidth = (right - left + 1).max(0)
      d1 = it.next
      d2 = if (prevIt.hasNext) {
        val prev = prevIt.next
        if (prev == null) 0.0 else prev.f
      } else {
        0.0
      }
      if (d1 != null && !d2.isNaN) {
        var frameColor:Color = null
        var fillColor:Color = null
        if (d1.f > d2) {
          frameColor = plusBarRect
          fillColor = plusBarFill
        } else {
          frameColor = minusBarRect
          fillColor = minusBarFill
        }
        if (d1.f < 0) {
          val barY = valueToClient(chartHeight, min, max, 0)
          val barHeight = (valueToClient(chartHeight, min, max, d1.f) - barY).max(1)
          g.color = fillColor
          g.sg.fillRect(left, barY + 1, barWidth, barHeight)
          g.color = frameColor
          g.sg.drawRect(left, barY + 1, barWidth - 1, barHeight - 1)
        } else {
          val barY = valueToClient(chartHeight, min, max, d1.f)
          val barHeight = (valueToClient(chartHeight, min, max, 0) - barY).max(1)
          g.color = fillColor
          g.sg.fillRect(left, barY, barWidth, barHeight)
          g.color = frameColor
          g.sg.drawRect(left, barY, barWidth, barHeight - 1)
        }
      }
      bx -= ashiGap
    }
  }


  /**
   * Draws a dense series whose slots may be narrower than a pixel by merging all points that
   * truncate to the same x column. Each column keeps its top-most y (highY), its bottom-most y
   * (lowY) and its last y (closeY). When the next column starts, it emits up to three points: the
   * high if it lies above the close, the low if it lies below it, and then the close.
   */
  def drawPolyLineForWholeChart(g:Graph, 
                                it:PriceIterator, 
                                ashiGap:Double,
                                chartHeight:Int, 
                                startX:Int, 
                                min:Double, 
                                max:Double, 
                                lineStroke:BasicStroke, 
                                lineColor:Color) {
    var x = startX.toDouble
    // Both arrays are allocated with 3000 entries, and i counts the entries in use. Each finished
    // column adds at most three.
    val xPoints:Array[Int] = Array.fill(3000)(0)
    val yPoints:Array[Int] = Array.fill(3000)(0)
    var posX = 0 
    var openY,highY,lowY,closeY = 0
    var i = 0
    if (it.hasNext) {
      val d0 = it.next
      val valueX = x.toInt
      val valueY = valueToClient(chartHeight, min, max, d0.f)
      posX = valueX
      openY = valueY
      highY = valueY
      lowY  = valueY
      closeY = valueY
      x = x - ashiGap
    }
    while (it.hasNext) {
      val d1 = it.next
      val valueX = x.toInt
      val valueY = valueToClient(chartHeight, min, max, d1.f)
      // Example: column 99 receives y 40, 30 and 45 in turn. high becomes 30, low 45 and close 45,
      // so on leaving it emits (99,30) and (99,45). The low is left out because it equals the
      // close.
      if (posX != valueX) {
        if (highY < closeY) {
          xPoints(i) = posX; yPoints(i) = highY; i += 1
        }
        if (lowY > closeY) {
          xPoints(i) = posX; yPoints(i) = lowY; i += 1 
        }
        xPoints(i) = posX; yPoints(i) = closeY; i += 1
        // next
        posX   = valueX
        openY  = valueY
        highY  = valueY
        lowY   = valueY
        closeY = valueY
      } else {
        if (valueY < highY) highY = valueY 
        if (valueY > lowY) lowY = valueY 
        closeY = valueY
      }
      x = x - ashiGap
    }
    // The column still open is written as one point at x 1 carrying its close y, not at posX, and
    // without its high or low.
    xPoints(i) = 1
    yPoints(i) = closeY
    i += 1

    g.color = lineColor
    g.g2.setStroke(lineStroke)
    g.antiOn
    g.sg.drawPolyline(xPoints, yPoints, i)
    g.antiOff
  }

  /**
   * Draws one filled antialiased dot per non-null item, centred on its slot as in drawCandleChart.
   * The diameter is candleWidth * 0.8, truncated, with a minimum of 1: width 7 gives 5, so the
   * dot's box starts at x - 2 and value_y - 2. The loop continues until x passes one slot left of
   * endX.
   */
  def drawParabolicChart(g:Graph, 
                         it:PriceIterator, 
                         candleWidth:Int, 
                         candleGap:Int, 
                         chartHeight:Int, 
                         startX:Int, 
                         min:Double, max:Double, 
                         color:Color,
                         endX:Int = 0) {
    var x = startX - (candleWidth + candleGap) / 2
    if (! it.hasNext) return 
    val calcEnd = endX - (candleWidth + candleGap)
    while (it.hasNext && x > calcEnd) {
      val data = it.next
      if (data != null) {
        val value_y = valueToClient(chartHeight, min, max, data.f)
        g.color = color
        val circleD = (candleWidth * 0.8).toInt.max(1)
        val arcX = x - circleD / 2
        val argY = value_y - circleD / 2
        val arcW = circleD
        val arcH = circleD
        g.antiOn
        g.sg.fillArc(arcX, argY, arcW, arcH, 0, 360)
        g.antiOff
      }
      x = x - (candleWidth + candleGap)
    }
  }

  /**
   * Print variant with cx kept as a double. The diameter is ashiGap * 0.8, truncated, with a
   * minimum of 1.
   */
  def drawParabolicChartForPrint(g:Graph, 
                                 it:PriceIterator, 
                                 ashiGap:Double, 
                                 chartHeight:Int, 
                                 startX:Int, 
                                 min:Double, 
                                 max:Double, 
                                 color:Color,
                                 endX:Int = 0) {
    var cx = startX - (ashiGap + 1) / 2
    if (! it.hasNext) return 
    val calcEnd = endX - ashiGap
    while (it.hasNext && cx > calcEnd) {
      val data = it.next
      if (data != null) {
        val value_y = valueToClient(chartHeight, min, max, data.f)
        val x = cx.toInt
        val circleD = (ashiGap * 0.8).toInt.max(1)
        val arcX = x - circleD / 2
        val argY = value_y - circleD / 2
        val arcW = circleD
        val arcH = circleD
        g.color = color
        g.antiOn
        g.sg.fillArc(arcX, argY, arcW, arcH, 0, 360)
        g.antiOff
      }
      cx = cx - ashiGap
    }
  }

  /**
   * Fills the triangle between the two spans and their crossing point. color1 is used when spanA
   * lies above spanB (smaller y) at this end; otherwise color2 is used, which includes equal y.
   */
  private def drawTriangleCloud(spanA:Point, spanB:Point, 
                                interSection:Point, g:Graph, 
                                color1:Color, color2:Color) {
    val xPoints:Array[Int] = Array(spanA.getX.toInt, spanB.getX.toInt, interSection.getX.toInt)
    val yPoints:Array[Int] = Array(spanA.getY.toInt, spanB.getY.toInt, interSection.getY.toInt)
    g.color = if (spanA.getY < spanB.getY) color1 else color2
    g.sg.fillPolygon(xPoints, yPoints, 3)
  }

  /**
   * Fills the quadrilateral between two consecutive span pairs. The points go A, B, then B and A
   * of the other pair, so the outline runs round without crossing itself. The color follows
   * drawTriangleCloud's rule, judged at spanA and spanB.
   */
  private def drawRectangleCloud(spanA:Point, spanB:Point, 
                                 preSpanB:Point, preSpanA:Point, g:Graph, color1:Color, color2:Color) {
    val xPoints:Array[Int] = Array(spanA.getX.toInt, spanB.getX.toInt, preSpanB.getX.toInt, preSpanA.getX.toInt)
    val yPoints:Array[Int] = Array(spanA.getY.toInt, spanB.getY.toInt, preSpanB.getY.toInt, preSpanA.getY.toInt)
    g.color = if (spanA.getY < spanB.getY) color1 else color2
    g.sg.fillPolygon(xPoints, yPoints, 4)
  }

  /**
   * Turns an iterator into screen points from right to left. Each null item keeps a null entry, so
   * two series converted with the same arguments stay index-aligned. The stepping matches
   * drawLineChart, including one point past endX.
   */
  private def toPoints(it:PriceIterator, ashiGap:Double, chartHeight:Int, 
          startX:Int, 
          vmin:Double, vmax:Double, endX:Int):Seq[Point] = {
    val r = new ListBuffer[Point]()
    var x = startX - ashiGap / 2
    while (it.hasNext && x > endX - ashiGap) {
      r += Option(it.next()).map{d => 
        new Point(x.toInt, valueToClient(chartHeight, vmin, vmax, d.f))
      }.getOrElse(null)
      x -= ashiGap
    }
    r.toSeq
  }

  /**
   * Fills the band between two series step by step, colored by which series is on top. Each step
   * takes the current pair and the next pair to its left. If A and B keep the same order at both,
   * one quadrilateral is filled. Otherwise the two segments are intersected, and the triangles on
   * either side of the crossing each get their own color. Steps with a null on either side are
   * skipped unless isSkipNullData is set.
   */
  def drawAndFill(g:Graph, 
                  itA:PriceIterator, 
                  itB:PriceIterator, 
                  ashiGap:Double,
                  chartHeight:Int, 
                  startX:Int, 
                  vmin:Double, vmax:Double,
                  color1:Color, 
                  color2:Color,
                  endX:Int = 0, 
                  isSkipNullData:Boolean = false) {

    // zip stops at the shorter sequence, so extra points of the longer series are ignored.
    val croudData = toPoints(itA, ashiGap, chartHeight, 
            startX, vmin, vmax, endX).zip(toPoints(itB, ashiGap, chartHeight, 
            startX, vmin, vmax, endX))
    val i = croudData.iterator

    if (!i.hasNext) return
    val a1 = i.next
    var currentA = a1._1
    var currentB = a1._2
    while(i.hasNext) {
      val a2 = i.next
      val (previousA, previousB) = {
        // With isSkipNullData, a null in the next pair is replaced by the current point. That
        // step's polygon collapses, and the carried point is later joined to the next real point,
        // which bridges the gap.
        if (isSkipNullData) {
          (if (a2._1 == null) currentA else a2._1,
           if (a2._2 == null) currentB else a2._2)
        } else {
          (a2._1, a2._2)
        }
      }
      if (currentA != null && currentB != null && 
        previousA != null && previousB != null) {
        // Equal y at either end fails both tests, so that step goes to the intersection path.
        if ((currentA.getY > currentB.getY && previousA.getY > previousB.getY) || 
            (currentA.getY < currentB.getY && previousA.getY < previousB.getY)) {
          drawRectangleCloud(currentA, currentB, previousB, previousA, g, color1, color2)
        } else {
          // クロスポイント計算
          val lineSpanA = new Line(currentA.x, currentA.y, previousA.x, previousA.y)
          val lineSpanB = new Line(currentB.x, currentB.y, previousB.x, previousB.y)
          ChartUtil.getInterSection(lineSpanA, lineSpanB)  match {
            case Some(a) => 
              drawTriangleCloud(currentA, currentB, a, g, color1, color2)
              drawTriangleCloud(previousA, previousB, a, g, color1, color2)
            // When no intersection is found, the step is filled as a quadrilateral instead.
            case None => 
              drawRectangleCloud(currentA, currentB, previousB, previousA, g, color1, color2)
          }
        }
      }
      // The next pair becomes the current one. When skipping is off this can be a null, which also
      // skips the following step.
      currentA = previousA
      currentB = previousB
    }
  }

  /**
   * Draws bid and ask lines plus an optional band between them. Both iterators advance together,
   * and a step is recorded only when both values are non-null. The two point lists therefore
   * always have the same length and the same x positions.
   */
  def drawBidAndAskChart(g:Graph, 
                         bidAshiIt:PriceIterator, 
                         askAshiIt:PriceIterator, 
                         ashiGap:Double,
                         chartHeight:Int, 
                         startX:Int, 
                         min:Double, 
                         max:Double, 
                         design:DesignItem) {
    var x = startX - ashiGap / 2
    if (! bidAshiIt.hasNext || ! askAshiIt.hasNext) return 
    val xPointsBid = new ListBuffer[Int]
    val yPointsBid = new ListBuffer[Int]
    val xPointsAsk = new ListBuffer[Int]
    val yPointsAsk = new ListBuffer[Int]

    while (bidAshiIt.hasNext && askAshiIt.hasNext && x > - ashiGap) {
      val bid = bidAshiIt.next
      val ask = askAshiIt.next
      if (bid != null && ask != null) {
        xPointsBid += x.toInt
        yPointsBid += valueToClient(chartHeight, min, max, bid.f)
        xPointsAsk += x.toInt
        yPointsAsk += valueToClient(chartHeight, min, max, ask.f)
      }
      x = x - ashiGap
    }

    // draw fill
    if (design.bidaskFillVisible  && 
        ! xPointsBid.isEmpty && 
        ! xPointsAsk.isEmpty) {
      // The band polygon walks the bid points right to left, then the ask points back from left to
      // right, enclosing the area between the lines. Example: bid (95,40),(85,42) and ask
      // (95,30),(85,31) give (95,40), (85,42), (85,31), (95,30).
      val xPoints = (xPointsBid ++ xPointsAsk.reverse)
      val yPoints = (yPointsBid ++ yPointsAsk.reverse)
      g.color = design.bidaskFillColor
      g.sg.fillPolygon(xPoints.toArray, yPoints.toArray, xPoints.size)
    }

    // The lines are drawn after the fill, so they show on top of it.
    if (! xPointsBid.isEmpty) {
      g.color = design.bidColor
      g.g2.setStroke(design.bidStroke)
      g.antiOn
      g.sg.drawPolyline(xPointsBid.toArray, yPointsBid.toArray, xPointsBid.size)
      g.antiOff
    }

    if (! xPointsAsk.isEmpty) {
      g.color = design.askColor
      g.g2.setStroke(design.askStroke)
      g.antiOn
      g.sg.drawPolyline(xPointsAsk.toArray, yPointsAsk.toArray, xPointsAsk.size)
      g.antiOff
    }

  }

  /**
   * Writes each item's high as a label centred over x just above its y, and each low as a label
   * starting at its y. It steps like drawCandleChart. high and low are checked separately, so an
   * item may carry only one of them.
   */
  def drawTenkanChart(g:Graph, 
                      ashiIt:AshiIterator, 
                      candleWidth:Int, 
                      candleGap:Int,
                      chartHeight:Int, 
                      startX:Int, 
                      min:Double, 
                      max:Double, 
                      design:DesignItem,
                      tool:UITool) {
    var x = startX - (candleWidth + candleGap) / 2
    if (! ashiIt.hasNext) return 
    // The font is set once before the loop; only the color switches between high and low labels.
    g.font = design.tenkanFont
    val fm = tool.getFontMetrics(design.tenkanFont)
    while (ashiIt.hasNext && x > - (candleWidth + candleGap)) {
      val candleData = ashiIt.next
      if (candleData != null) {
        if (candleData.high != null) {
          val high_y = valueToClient(chartHeight, min, max, candleData.high.toDouble)
          g.antiOff
          g.color = design.tenkanYama
          val yamaStr = candleData.high.toString
          val labelWidth = tool.stringWidth(fm, yamaStr)
          val labelHeight = fm.height
          g.draw(yamaStr, x - labelWidth / 2, high_y - labelHeight, 
                 labelWidth, labelHeight, LEFT, BOTTOM)
        }
        if (candleData.low  != null) {
          val low_y  = valueToClient(chartHeight, min, max, candleData.low.toDouble)
          g.antiOff
          g.color = design.tenkanTani
          val taniStr = candleData.low.toString
          val labelWidth = tool.stringWidth(fm, taniStr)
          val labelHeight = fm.height
          g.draw(taniStr, x - labelWidth / 2, low_y, 
                 labelWidth, labelHeight, LEFT, BOTTOM)
        }
      }
      x = x - (candleWidth + candleGap)
    }
  }

  /**
   * Print variant. x is kept as a double and truncated for each label.
   */
  def drawTenkanChartForPrint(g:Graph, 
                              ashiIt:AshiIterator, 
                              ashiGap:Double, 
                              chartHeight:Int, 
                              startX:Int,
                              min:Double, 
                              max:Double, 
                              design:DesignItem,
                              tool:UITool) {
    var x = startX - ashiGap / 2
    if (! ashiIt.hasNext) return 
    g.font = design.tenkanFont
    val fm = tool.getFontMetrics(design.tenkanFont)
    while (ashiIt.hasNext && x > -ashiGap) {
      val candleData = ashiIt.next
      if (candleData != null) {
        if(candleData.high != null) {
          val high_y = valueToClient(chartHeight, min, max, candleData.high.toDouble)
          g.antiOff
          g.color = design.tenkanYama
          val yamaStr = candleData.high.toString
          val labelWidth = tool.stringWidth(fm, yamaStr)
          val labelHeight = fm.height
          g.draw(yamaStr, x.toInt - labelWidth / 2, high_y - labelHeight, 
                 labelWidth, labelHeight, LEFT, BOTTOM)
        }
        if (candleData.low  != null) {
          val low_y  = valueToClient(chartHeight, min, max, candleData.low.toDouble)
          g.antiOff
          g.color = design.tenkanTani
          val taniStr = candleData.low.toString
          val labelWidth = tool.stringWidth(fm, taniStr)
          val labelHeight = fm.height
          g.draw(taniStr, x.toInt - labelWidth / 2, low_y, 
                 labelWidth, labelHeight, LEFT, BOTTOM)
        }
      }
      x = x - ashiGap
    }
  }

  /**
   * Joins the non-null, non-NaN values of result.data, indexed by bar position, with straight
   * segments. Index coord maps to half a slot left of startX, and larger indices lie further left.
   * A segment is drawn when its index range touches the visible range. So a segment whose ends are
   * both off-screen but which crosses the view is still drawn, clipped by Geom.clipLineByRect.
   */
  def drawLineChartForZigZag(g:Graph, 
                             result:Result, 
                             coord:Int,
                             ashiGap:Double, 
                             chartHeight:Int, 
                             startX:Int, 
                             min:Double, max:Double, 
                             lineStroke:BasicStroke, 
                             lineColor:Color) {
    val x = startX - ashiGap / 2
    val data = result.data

    // The visible index range, widened by one index on each side. Example: coord 100, startX 500
    // and ashiGap 10 give Range(99, 151).
    val fromCoord = coord - 1
    val toCoord   = coord + (startX / ashiGap).toInt + 1
    val displayRange = Range(fromCoord, toCoord, 1)
    // Example: with Range(99, 151), a segment from index 40 to 160 overlaps and is drawn, while
    // one from 10 to 60 is not.
    def containsRange(coord1:Int, coord2:Int) = {
      val r = Range(coord1, coord2, 1)
      (displayRange intersect r).nonEmpty
    }
    def coordToX(c:Int) = x - ((c - coord) * ashiGap)

    var d1:CDecimal = null
    var lastCoord = 0
    for (i <- 0 until data.length) {
      val d2 = data(i)
      if (d2 != null && ! d2.f.isNaN) {
        if (d1 != null) {
          if (containsRange(lastCoord, i)) {
            val close1_x = coordToX(lastCoord)
            val close1_y = valueToClient(chartHeight, min, max, d1.f)
            val close2_x = coordToX(i)
            val close2_y = valueToClient(chartHeight, min, max, d2.f)
            val s = new Line2D.Double(close1_x, close1_y, close2_x, close2_y)
            val lineOpt = Geom.clipLineByRect(s, startX, chartHeight)
            lineOpt foreach { l => drawLine(g, l.getX1, l.getY1, l.getX2, l.getY2, lineStroke, lineColor) }
          }
        }
        // Only valid points become the next segment start, so NaN and null entries are bridged by
        // one longer segment.
        lastCoord = i
        d1 = d2
      }
    }
  }

  /**
   * Draws one line with the given stroke and color, with antialiasing turned on. The hint stays on
   * after return.
   */
  def drawLine(g:Graph, 
               x1:Double, y1:Double, x2:Double, y2:Double, 
               basicStroke:BasicStroke, 
               color:Color) {
    g.g2.setStroke(basicStroke)
    g.color = color
    g.g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.g2.draw(new Line2D.Double(x1, y1, x2, y2))
  }

  /**
   * Draws from x 0 to width at height y, but only when y is greater than 0, and puts back the
   * stroke it found.
   */
  def drawHorizontalLine(g:Graph, width:Int, y:Int, 
               basicStroke:BasicStroke, 
               color:Color) {
    if (y > 0) {
      g.color = color
      val oldStroke = g.g2.getStroke
      g.g2.setStroke(basicStroke)
      g.g2.draw(new Line2D.Double(0.0, y, width, y))
      g.g2.setStroke(oldStroke)
    }
  }

  /**
   * Draws from y 0 to height at x, but only when x is greater than 0. Unlike drawHorizontalLine,
   * it leaves the new stroke set.
   */
  def drawVerticalLine(g:Graph, height:Int, x:Int, 
               basicStroke:BasicStroke, 
               color:Color) {
    if (x > 0) {
      g.color = color
      g.g2.setStroke(basicStroke)
      g.g2.draw(new Line2D.Double(x, 0.0, x, height))
    }
  }

  /**
   * Draws a horizontal line at the price's height, shifted down by margin.top, only when that y
   * lies strictly between the top and bottom margins. The label text is measured but not drawn:
   * its box width decides where the line stops, at the left edge of a box centred in the right
   * margin. Example: w 800, margin.right 80 and a 60-wide box give a line ending at 730.
   */
  def drawPriceLine(g:Graph, h:Int, w:Int,
                    chartHeight:Int, margin:Border, min:Double, max:Double, 
                    tool:UITool, design:PriceLineDesignInfo,
                    prefixText:String, paddingSide:Int, price:RDecimal) {
    val close_y = valueToClient(chartHeight, min, max, price.toDouble) + margin.top

    if (close_y > margin.top && close_y < h - margin.bottom) {
      val priceText = prefixText + price.formatString

      val fm = tool.getFontMetrics(design.font)
      val padding = Border(paddingSide, 0, paddingSide, 0)
      val rateRoundRectWidth = tool.stringWidth(fm, priceText) + padding.left_right
      val rateRoundRectHeight = fm.height + padding.top_bottom
      drawHorizontalLine(g, w-margin.right + (margin.right - rateRoundRectWidth )/ 2, close_y, 
        design.lineStroke, design.lineColor)
    }
  }

  /**
   * Draws the box behind a BID or ASK price label as a seven-point polygon with cut right corners,
   * inside an area opened by g.create and closed by g.restore. For BID the box hangs below y. For
   * ASK, top and bottom are swapped and the area is raised by the box height, so the box sits
   * above y. Any other source leaves top and bottom at 0.
   */
  private def drawHFrameBidOrAsk(dataSec:RCDataSrc, x:Int, y:Int, w:Int,
                                 g:Graph, design:PriceLineDesignInfo, rateRoundRectHeight:Int) {
    val roundRectWidth = w - 5
    val roundRectHeight = rateRoundRectHeight
    var top = 0
    var bottom = 0
    var yOffset = 0
    dataSec match {
      case RCDataSrc.BID =>
        top = 0
        bottom = roundRectHeight
      case RCDataSrc.ASK =>
        top = roundRectHeight
        bottom = 0
        yOffset = -roundRectHeight
      case _ =>
    }
    val p1 = new Point(0                         , top)
    val p2 = new Point(4                         , top)
    val p3 = new Point(4 + roundRectWidth - 1    , top)
    val p4 = new Point(4 + roundRectWidth        , top + 1)
    val p5 = new Point(4 + roundRectWidth        , bottom - 1)
    val p6 = new Point(4 + roundRectWidth - 1    , bottom)
    val p7 = new Point(4                         , bottom)
    val xPoints:Array[Int] = Seq(p1, p2, p3, p4, p5, p6, p7).map{ p => p.getX.toInt}.toArray
    val yPoints:Array[Int] = Seq(p1, p2, p3, p4, p5, p6, p7).map{ p => p.getY.toInt}.toArray
    g.create(x, y + yOffset, w, roundRectHeight + 1)
    g.color = design.fillColor
    g.sg.fillPolygon(xPoints, yPoints, 7)
    g.color = design.lineColor
    g.sg.drawPolygon(xPoints, yPoints, 7)
    g.restore
  }

  /**
   * Draws the price label in the right margin at the price's height, optionally with a time line
   * under it, and skips prices outside the margins. The box is as wide as the longer of the two
   * texts plus padding, and one or two lines tall. With a data source the BID/ASK frame is used;
   * otherwise a round rectangle centred on the price.
   */
  def drawPriceValue(g:Graph, h:Int, w:Int,
                    chartHeight:Int, margin:Border, min:Double, max:Double, 
                    tool:UITool, design:PriceLineDesignInfo,
                    prefixText:String, paddingSide:Int, price:RDecimal, 
                    dataSrc:Option[RCDataSrc] = None,
                    timeString:Option[String] = None) {
    val close_y = valueToClient(chartHeight, min, max, price.toDouble) + margin.top

    if (close_y > margin.top && close_y < h - margin.bottom) {
      val priceText = prefixText + price.formatString
      val fm = tool.getFontMetrics(design.font)
      val padding = Border(paddingSide, 0, paddingSide, 0)
      val timeW = timeString.map{ts => tool.stringWidth(fm, ts)}.getOrElse(0)
      val rateRoundRectWidth = math.max(tool.stringWidth(fm, priceText), timeW) + padding.left_right
      val lines = if (timeString.isDefined) 2 else 1
      val rateRoundRectHeight = fm.height * lines + padding.top_bottom

      dataSrc match {
        case Some(src:RCDataSrc) => 
          // draw Bid or Ask Icon
          drawHFrameBidOrAsk(src, 
            w-margin.right + (margin.right - rateRoundRectWidth )/ 2, close_y,
            rateRoundRectWidth,
            g, design, rateRoundRectHeight)
          

          // draw right balloon
          val y = if (src == RCDataSrc.ASK) 
            close_y - rateRoundRectHeight else close_y
          // For ASK, the text starts one box height above close_y to match the raised frame. Each
          // text line is centred in a row fm.height tall.
          g.font = design.font
          g.color = design.fontColor
          g.draw(priceText, w - margin.right, y, margin.right, fm.height, CENTER, CENTER)

          timeString.foreach{ times => 
            g.draw(times, w - margin.right, y + fm.height, margin.right,
                fm.height, CENTER, CENTER)
          }
        case _ => 
          g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
          drawRoundRectDisplayArea(g, w-margin.right + (margin.right - rateRoundRectWidth )/ 2, 
            close_y, rateRoundRectWidth, rateRoundRectHeight, 
            design.fillColor, design.lineColor)

          // With a time line, the price is raised half a line so that the two rows straddle
          // close_y. Example: fm.height 14 puts the price centre at close_y - 7 and the time
          // centre at close_y + 7.
          val y = if (timeString.isDefined) 
              close_y - (fm.height / 2) else close_y
          drawTextOnChart(g, w-margin.right, y, margin.right, fm.height, 
            priceText, design.font, design.fontColor)

          timeString.foreach{ times => 
            drawTextOnChart(g, w-margin.right, y + fm.height, margin.right, fm.height, 
              times, design.font, design.fontColor)
          }
      }
    }
  }

  /**
   * Two-line variant of drawPriceValue that always adds the timeString row and pads 2 px above and
   * below. The price row is centred half a line above close_y, and the time row half a line below.
   */
  def drawPriceValueWithCountDown(g:Graph, h:Int, w:Int,
                    chartHeight:Int, margin:Border, min:Double, max:Double, 
                    tool:UITool, design:PriceLineDesignInfo,
                    prefixText:String, paddingSide:Int, price:RDecimal, 
                    timeString:String) {
    val close_y = valueToClient(chartHeight, min, max, price.toDouble) + margin.top

    if (close_y > margin.top && close_y < h - margin.bottom) {
      val priceText = prefixText + price.formatString

      val fm = tool.getFontMetrics(design.font)
      val padding = Border(paddingSide, 2, paddingSide, 2)
      val rateRoundRectWidth = math.max(tool.stringWidth(fm, priceText), 
                                        tool.stringWidth(fm, timeString)) + padding.left_right
      val rateRoundRectHeight = fm.height + fm.height + padding.top_bottom

      g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
      drawRoundRectDisplayArea(g, w-margin.right + (margin.right - rateRoundRectWidth )/ 2, 
        close_y, rateRoundRectWidth, rateRoundRectHeight, 
        design.fillColor, design.lineColor)
      drawTextOnChart(g, w-margin.right, close_y - (fm.height/2), margin.right, fm.height, 
        priceText, design.font, design.fontColor)
      drawTextOnChart(g, w-margin.right, close_y + (fm.height/2), margin.right, fm.height, 
        timeString, design.font, design.fontColor)
    }
  }

  /**
   * Draws vertical separators and date labels along the time axis. Items are read in pairs from
   * the right: chartData1 at x and chartData2 one slot to its left. When a calendar field differs
   * between them, a line is drawn at x. Year, month, week and day are tested in that order and the
   * first match wins. MONTH, WEEK and DAY ashi types stop after year, month and week respectively.
   * Other changes draw intraday lines according to horizontalScaleGapType.
   */
  def drawTimeLine(g:Graph, 
                   ashiIt:AshiIterator, 
                   ashiGap:Double,
                   h:Int, 
                   w:Int, 
                   chartWidth:Int, 
                   chartHeight:Int, 
                   margin:Border, 
                   design:DesignItem, 
                   tool:UITool,
                   ashiType:RCAshiType,
                   isDrawLabel:Boolean = true,
                   settingModel:SettingModel) {
    var x = chartWidth - ashiGap / 2

    // Acts as a cooldown for labels. After a label is drawn it holds the label width plus 10,
    // shrinks by ashiGap each step, and no new label is drawn until it is back to 0. Example: a 50
    // px label with ashiGap 12 stores 60 and blocks the next four steps.
    var dateLabelWidth = 0.0

    // The last x of each separator kind. A new line of a kind must be at least minPixelInterval
    // (24 px) left of the previous one. Absent keys read as Double.MaxValue, so the first line of
    // each kind always passes.
    val lastAutoLineX = scala.collection.mutable.Map[DrawTimeLineType, Double]()

    // draw date info label
    if (! ashiIt.hasNext) return
    val minPixelInterval = 24.0
    // chartData1 holds the right-hand item of the current pair.
    var chartData1 = ashiIt.next
    var chartData2:RCPrice4 = null

    // Separate calendar objects are kept for the left time, the right time and the fixed-gap
    // arithmetic.
    val jstCalForLhv = new RConverter().jstCal
    val jstCalForRhv = new RConverter().jstCal
    val jstCalForGapLine = new RConverter().jstCal

    // Formats two numbers, draws them centred on x in the top margin, and returns the label width
    // plus 10 for the cooldown. When x is 0 or less, nothing is drawn and 0 is returned.
    def drawDateTimeInfoLabel(x:Int, formatString:String, value1:Int, value2:Int):Int = {
      val fm = tool.getFontMetrics(design.timeLineFont)
      val dateLabel = formatString.format(value1, value2)
      val labelWidth = tool.stringWidth(fm, dateLabel)
      val labelHeight = fm.height
      if (x > 0) {
        g.color = design.timeLineColor
        g.font  = design.timeLineFont
        g.draw(formatString.format(value1, value2), x - (labelWidth-1)/2, 
                   (margin.top-labelHeight)/2, 
              labelWidth, labelHeight, CENTER, CENTER)
        labelWidth + 10
      } else {
        0
      }
    }
    // Automatic intraday separator. It uses the N key for spacing and labels hour and minute from
    // chartData1.
    def drawAutoLine() {
      if (lastAutoLineX.getOrElse(DrawTimeLineType.N, Double.MaxValue) - x >= minPixelInterval) {
        // 縦線描画
        g.create(0, margin.top + 1, chartWidth, chartHeight-1)
        drawVerticalLine(g, chartHeight, x.toInt, design.autoStroke, design.autoColor)
        g.restore
        lastAutoLineX += (DrawTimeLineType.N -> x)
      }
      if (dateLabelWidth == 0 && isDrawLabel) {
        dateLabelWidth = drawDateTimeInfoLabel(x.toInt, "%02d:%02d", 
                    chartData1.logTime.hour, chartData1.logTime.minute)
      }
    }
    // lhv is chartData1's time, at x, and rhv is the time one slot to its left. Each flag below
    // tells whether that calendar field differs between them.
    def drawLineWithLabel(lhv:RDateTime, rhv:RDateTime, needFixedGapLine:Boolean) {
      val lhvCalendar = lhv.toCalendar(jstCalForLhv)
      val rhvCalendar = rhv.toCalendar(jstCalForRhv)
      val yearChanged = lhvCalendar.get(java.util.Calendar.YEAR) != 
                        rhvCalendar.get(java.util.Calendar.YEAR)
      val monthChanged = lhvCalendar.get(java.util.Calendar.MONTH) != 
                        rhvCalendar.get(java.util.Calendar.MONTH)
      val weekChanged = lhvCalendar.get(java.util.Calendar.WEEK_OF_YEAR) != 
                        rhvCalendar.get(java.util.Calendar.WEEK_OF_YEAR)
      val dayChanged  = lhvCalendar.get(java.util.Calendar.DAY_OF_MONTH) != 
                        rhvCalendar.get(java.util.Calendar.DAY_OF_MONTH)
      val hourChanged = lhvCalendar.get(java.util.Calendar.HOUR_OF_DAY) != 
                        rhvCalendar.get(java.util.Calendar.HOUR_OF_DAY)
      val minuteChanged = lhvCalendar.get(java.util.Calendar.MINUTE) != 
                        rhvCalendar.get(java.util.Calendar.MINUTE)

      if (design.yearVisible && yearChanged) {
        if (lastAutoLineX.getOrElse(DrawTimeLineType.Year, Double.MaxValue) - x >= minPixelInterval) {
          // 縦線描画
          g.create(0, margin.top + 1, chartWidth, chartHeight-1)
          drawVerticalLine(g, chartHeight, x.toInt, design.yearStroke, design.yearColor)
          g.restore
          lastAutoLineX += (DrawTimeLineType.Year -> x)
        }
        if (dateLabelWidth == 0 && isDrawLabel) {
          dateLabelWidth = drawDateTimeInfoLabel(x.toInt, "%04d/%02d", 
                        chartData1.logTime.year, chartData1.logTime.month)
        }
      } else if (ashiType == RCAshiType.MONTH) {
        // MONTHの場合、これ以降の処理はしない
      } else if (design.monthVisible && monthChanged) {
        if (lastAutoLineX.getOrElse(DrawTimeLineType.Month, Double.MaxValue) - x >= minPixelInterval) {
          // 縦線描画
          g.create(0, margin.top + 1, chartWidth, chartHeight-1)
          drawVerticalLine(g, chartHeight, x.toInt, design.monthStroke, design.monthColor)
          g.restore
          lastAutoLineX += (DrawTimeLineType.Month -> x)
        }
        if (dateLabelWidth == 0 && isDrawLabel) {
          dateLabelWidth = drawDateTimeInfoLabel(x.toInt, "%04d/%02d", 
                        chartData1.logTime.year, chartData1.logTime.month)
        }
      } else if (ashiType == RCAshiType.WEEK) {
        // WEEKの場合、これ以降の処理はしない
      } else if (design.weekVisible && weekChanged) {
        if (lastAutoLineX.getOrElse(DrawTimeLineType.Week, Double.MaxValue) - x >= minPixelInterval) {
          // 縦線描画
          g.create(0, margin.top + 1, chartWidth, chartHeight-1)
          drawVerticalLine(g, chartHeight, x.toInt, design.weekStroke, design.weekColor)
          g.restore
          lastAutoLineX += (DrawTimeLineType.Week -> x)
        }
        if (dateLabelWidth == 0 && isDrawLabel) {
          dateLabelWidth = drawDateTimeInfoLabel(x.toInt, "%02d/%02d", 
                        chartData1.logTime.month, chartData1.logTime.day)
        }
      } else if (ashiType == RCAshiType.DAY) {
        // DAYの場合、これ以降の処理はしない
      } else if (design.dayVisible && dayChanged) {
        if (lastAutoLineX.getOrElse(DrawTimeLineType.Day, Double.MaxValue) - x >= minPixelInterval) {
          // 縦線描画
          g.create(0, margin.top + 1, chartWidth, chartHeight-1)
          drawVerticalLine(g, chartHeight, x.toInt, design.dayStroke, design.dayColor)
          g.restore
          lastAutoLineX += (DrawTimeLineType.Day -> x)
        }
        if (dateLabelWidth == 0 && isDrawLabel) {
          dateLabelWidth = drawDateTimeInfoLabel(x.toInt, "%02d/%02d", 
                        chartData1.logTime.month, chartData1.logTime.day)
        }
      } else {
        // Intraday case. With 'auto, a change of hour draws lines at a spacing tied to the ashi
        // type, and SEC10 also draws a line at every tenth minute of the day. With 'fixed, lines
        // follow needFixedGapLine. Ashi types of 120 minutes and longer draw no automatic lines.
        val gapType = settingModel.horizontalScaleGapType
        if (design.autoVisible) {
          gapType match {
            case 'auto if hourChanged => 
              ashiType match {
                case RCAshiType.N120 |
                     RCAshiType.N240 |
                     RCAshiType.N480 |
                     RCAshiType.N720 =>
                case RCAshiType.N30 |
                     RCAshiType.N60 =>
                  // Example: on 30- and 60-minute bars, a line is drawn only where chartData1's
                  // hour is 0, 8 or 16.
                  if (chartData1.logTime.hour % 8 == 0) drawAutoLine()
                case RCAshiType.N10 |
                     RCAshiType.N15 => 
                  if (chartData1.logTime.hour % 4 == 0) drawAutoLine()
                case RCAshiType.TICK |
                     RCAshiType.SEC10 |
                     RCAshiType.N1 |
                     RCAshiType.N5 => 
                  drawAutoLine()
              }
            case 'auto if minuteChanged =>
              ashiType match {
                case RCAshiType.SEC10 =>
                  // Checks that the minute of the day is divisible by 10; for example, 09:30 is
                  // minute 570.
                  if ((chartData1.logTime.hour * 60 + chartData1.logTime.minute) % 10 == 0) drawAutoLine()
                case _ =>
              }
            case 'fixed if needFixedGapLine =>
              drawAutoLine()
            case _ =>
          }
        }
      }
    }

    // Fixed-gap lines apply to second-based ashi, to minute-based ashi shorter than 1440 minutes,
    // and to ticks.
    def isTargetFixedGapLine(ashiType:RCAshiType):Boolean = {
      ashiType match {
        case RCNSecAshi(sec) => true
        case RCNMinAshi(min) if min < 1440 => true
        case RCAshiType.TICK => true
        case _ => false
      }
    }
    // The difference of the two longTime values divided by 60000, truncated to whole minutes.
    def getOffsetMin(right:RDateTime, stdDateTime:RDateTime):Int = {
      ((right.longTime - stdDateTime.longTime) / 60000).toInt
    }
    // Looks for multiples of the gap setting, counted in minutes from leftTime's zero hour, that
    // lie between leftTime and rightTime. It returns (false, false) when none lies between them
    // and (true, true) when more than one does. For exactly one, it tells whether that mark is
    // nearer the left time, or at least as near the right time. Example: gap 30 and offsets 55 and
    // 62 give mark 60, dLeft 5 and dRight 2, so the result is (false, true).
    def checkNeeds(leftTime:RDateTime, rightTime:RDateTime):(Boolean, Boolean) = {
      val gapMinutes = settingModel.horizontalScaleGapValue

      val stdDateTime = leftTime.getZeroHour

      // 右nearPointの取得
      val rightOffset = getOffsetMin(rightTime, stdDateTime)
      // This value is rounded down to a gap multiple, while leftNearPoint is rounded up. With gap
      // 30, 62 becomes 60 and 55 also becomes 60.
      val rightNearPoint = rightOffset / gapMinutes * gapMinutes
      // 左nearPointの取得
      val leftOffset = getOffsetMin(leftTime, stdDateTime)
      val leftNearPoint = (leftOffset + (gapMinutes - 1) ) / gapMinutes  * gapMinutes
      if (rightNearPoint < leftOffset || rightOffset < leftNearPoint) 
        return (false, false)
      if (leftNearPoint == rightNearPoint) {
        val dLeft = (leftNearPoint - leftOffset)
        val dRight = (rightOffset - rightNearPoint)
        (dLeft < dRight, dLeft >= dRight)
      } else {
        (true, true)
      }
    }

    // Decides whether a fixed-gap line belongs at ashiTime's bar, given nextTime one slot to its
    // left. It checks for a date change, a mark between the two bars that is nearer ashiTime, and
    // a mark between ashiTime and the bar to its right that is nearer ashiTime. futureAshiTime
    // remembers that right-hand bar between calls. On the first call it is estimated as ashiTime
    // plus n minutes for minute ashi, and the check is skipped for other ashi. Other gap types or
    // ashi types always answer false.
    val checkFixedGapLine:(RDateTime, RDateTime) => Boolean = settingModel.horizontalScaleGapType match {
      case 'fixed if design.autoVisible && isTargetFixedGapLine(ashiType) =>
        var futureAshiTime:RDateTime = null
        (ashiTime, nextTime) => {
          var check = false
          check |= nextTime.toRDate != ashiTime.toRDate // Any change date
          check |= checkNeeds(nextTime, ashiTime)._2
          val fAshi = Option(futureAshiTime).getOrElse{
            ashiType match {
              case RCNMinAshi(n) => 
                ashiTime.afterMinutes(n, jstCalForGapLine)
              case _ => 
                null
            }
          }
          if (fAshi != null) 
            check |= checkNeeds(ashiTime, fAshi)._1
          futureAshiTime = ashiTime
          check
        }
      case _ =>
        (_, _) => false
    }

    // The fixed-gap check runs only when the pair differs in whole minutes, so bars within the
    // same minute never get a fixed line.
    while (ashiIt.hasNext && x > 0) {
      chartData2 = ashiIt.next
      // A pair with a null on either side draws nothing, but the loop still moves one slot left.
      if (chartData1 != null && chartData2 != null) {
        val needFixedGapLine = if (chartData1.logTime.longTime / 60000 != 
              chartData2.logTime.longTime / 60000) 
                checkFixedGapLine(chartData1.logTime, chartData2.logTime)
              else 
                false
        drawLineWithLabel(chartData1.logTime, chartData2.logTime, needFixedGapLine)
      }
      // next
      chartData1 = chartData2
      x = x - ashiGap
      if (dateLabelWidth != 0) {
        dateLabelWidth -= ashiGap
        dateLabelWidth = dateLabelWidth.max(0)
      }
    }
  }

  /**
   * Draws a seven-point tag with its point on the left at mid-height and cut corners on the right,
   * filled with the cross-line area color. The area is opened at x and centred on y, and the tag
   * is one font line plus padding tall.
   */
  def drawCrossLineHFrame(g:Graph, x:Int, w:Int, y:Int,
                          design:DesignItem, tool:UITool, str:String) {
    val fm = tool.getFontMetrics(design.crossLineFont)
    val padding = Border(4, 0, 4, 0)
    val roundRectWidth = w - 5
    val roundRectHeight = fm.height + padding.top_bottom

    val p1 = new Point(    0                          , roundRectHeight/2)
    val p2 = new Point(    8                          , 0)
    val p3 = new Point(    4 + roundRectWidth - 1     , 0)
    val p4 = new Point(    4 + roundRectWidth         , 1)
    val p5 = new Point(    4 + roundRectWidth         , roundRectHeight - 1)
    val p6 = new Point(    4 + roundRectWidth - 1     , roundRectHeight)
    val p7 = new Point(    8                          , roundRectHeight)

    val xPoints:Array[Int] = Seq(p1, p2, p3, p4, p5, p6, p7).map{ p => p.getX.toInt}.toArray
    val yPoints:Array[Int] = Seq(p1, p2, p3, p4, p5, p6, p7).map{ p => p.getY.toInt}.toArray
    g.create(x, y - roundRectHeight / 2, w, roundRectHeight + 1)
    g.color = design.crossLineAreaFillColor
    g.sg.fillPolygon(xPoints, yPoints, 7)
    g.color = design.crossLineColor
    g.sg.drawPolygon(xPoints, yPoints, 7)
    g.restore
  }

  /**
   * Draws the horizontal crosshair line at once, ending 3 px left of the right margin. It returns
   * the price tag as a closure so the caller can paint it later. It returns None when the mouse y
   * is not strictly inside the chart margins.
   */
  def drawCrossLineH(g:Graph, 
                     mousePositionY:Int, 
                     h:Int,
                     w:Int,
                     margin:Border,
                     design:DesignItem, 
                     tool:UITool,
                     rateStr:String):Option[() => Unit] = {
    if (mousePositionY > margin.top && mousePositionY < h - margin.bottom) {
      val pentaStartX = w - margin.right - 3

      // draw dotted line
      g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
      // drawHorizontalLine restores this solid stroke after drawing with the cross-line stroke.
      drawHorizontalLine(g, pentaStartX, mousePositionY, design.crossLineStroke, design.crossLineColor)

      val fm = tool.getFontMetrics(design.crossLineFont)

      // The closure draws on g with the values captured here.
      val anotation = () => {
        g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
        drawCrossLineHFrame(g, pentaStartX, margin.right, mousePositionY, design, tool, rateStr)

        drawTextOnChart(g, w-margin.right, mousePositionY, margin.right, fm.height, 
            rateStr, design.crossLineFont, design.crossLineFontColor)
      }

      Some(anotation)
    } else {
      None
    }
  }

  /**
   * Mirror image of drawCrossLineHFrame with the point on the right, used for a tag at the left
   * side of the chart.
   */
  def drawCrossLineOtherCPHFrame(g:Graph, x:Int, w:Int, y:Int,
                          design:DesignItem, tool:UITool) {
    val fm = tool.getFontMetrics(design.crossLineFont)
    val padding = Border(4, 0, 4, 0)
    val roundRectWidth = w - 5

    val roundRectHeight = fm.height + padding.top_bottom
    val p1 = new Point(    0 + roundRectWidth     , roundRectHeight/2)
    val p2 = new Point(    0 + roundRectWidth - 8 , 0)
    val p3 = new Point(    0                    + 1, 0)
    val p4 = new Point(    0                    + 0, 1)
    val p5 = new Point(    0                    + 0, roundRectHeight - 1)
    val p6 = new Point(    0                    + 1, roundRectHeight)
    val p7 = new Point(    0 + roundRectWidth - 8  , roundRectHeight)

    val xPoints:Array[Int] = Seq(p1, p2, p3, p4, p5, p6, p7).map{ p => p.getX.toInt}.toArray
    val yPoints:Array[Int] = Seq(p1, p2, p3, p4, p5, p6, p7).map{ p => p.getY.toInt}.toArray
    g.create(x, y - roundRectHeight / 2, w, roundRectHeight + 1)
    g.color = design.crossLineAreaFillColor
    g.sg.fillPolygon(xPoints, yPoints, 7)
    g.color = design.crossLineColor
    g.sg.drawPolygon(xPoints, yPoints, 7)
    g.restore
  }
  /**
   * Draws a left-side price tag at x 1 for the mouse y. The text is centred in a box that starts
   * at margin.left + 3 and is margin.right - 13 wide. Nothing is drawn outside the margins.
   */
  def drawOtherCPCrossLineLabel(g:Graph, 
                     mousePositionY:Int, 
                     h:Int,
                     w:Int,
                     margin:Border,
                     design:DesignItem, 
                     tool:UITool,
                     rateStr:String) {
    if (mousePositionY > margin.top && mousePositionY < h - margin.bottom) {
      val fm = tool.getFontMetrics(design.crossLineFont)
      g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
      drawCrossLineOtherCPHFrame(g, 1, margin.right, mousePositionY, design, tool)
      drawTextOnChart(g, margin.left + 3, mousePositionY, margin.right - 13, fm.height, 
          rateStr, design.crossLineFont, design.crossLineFontColor)
    }
  }

  /**
   * Draws only the horizontal crosshair line for an oscillator panel, with no margin check.
   */
  def drawCrossLineHForOscillator(g:Graph, 
                     w:Int, 
                     mpY:Int, 
                     v:RDecimal,
                     margin:Border,
                     design:DesignItem, tool:UITool) {
      val pentaStartX = w - margin.right - 3
      g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
      drawHorizontalLine(g, pentaStartX, mpY, design.crossLineStroke, design.crossLineColor)
  }

  /**
   * Draws the oscillator crosshair tag in the right margin at mpY, showing v's text.
   */
  def drawCrossLineHValueForOscillator(g:Graph, 
                     w:Int, 
                     mpY:Int, 
                     v:RDecimal,
                     margin:Border,
                     design:DesignItem, tool:UITool) {
    val pentaStartX = w - margin.right - 3
    g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
    drawCrossLineHFrame(g, pentaStartX, margin.right, mpY, design, tool, v.toString)
    val fm = tool.getFontMetrics(design.crossLineFont)
    drawTextOnChart(g, w - margin.right, mpY, margin.right, fm.height, 
        v.toString, design.crossLineFont, design.crossLineFontColor)
  }

  /**
   * Draws the vertical crosshair inside the chart area for x from 1 to chartWidth, clamped to
   * chartWidth - 1. When the date text is non-empty, it adds a round label in the top margin
   * joined to the chart by a short line. The label is centred on the line unless that would push
   * it past the left edge, where it starts at 0.
   */
  def drawCrossLineV(g:Graph, 
                     mousePositionX:Int, 
                     chartHeight:Int, 
                     chartWidth:Int,
                     margin:Border,
                     design:DesignItem, tool:UITool,
                     ashiDateTimeStr:String) {
    if (mousePositionX <= chartWidth && mousePositionX > 0) {
      val mpX = mousePositionX.min(chartWidth - 1)
      g.create(0, margin.top, chartWidth, chartHeight)
      drawVerticalLine(g, chartHeight, mpX, design.crossLineStroke, design.crossLineColor)
      g.restore
      if (ashiDateTimeStr != "") {
        val fm = tool.getFontMetrics(design.crossLineFont)
        val padding = Border(4, 0, 4, 0)
        val roundRectWidth = tool.stringWidth(fm, ashiDateTimeStr) + padding.left_right
        val roundRectHeight = fm.height + padding.top_bottom
        val drawX = if (mpX < roundRectWidth/2) 0 else mpX - ((roundRectWidth-1)/2)
        val drawY = margin.top/2
        drawRoundRectDisplayArea (g, 
          drawX , drawY, 
          roundRectWidth, roundRectHeight, 
          design.crossLineAreaFillColor, design.crossLineColor)
        g.font = design.crossLineFont
        g.color = design.crossLineFontColor
        g.g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.draw(ashiDateTimeStr, drawX, 0, roundRectWidth, margin.top, CENTER, CENTER)
        // Connector from the label's bottom to the top of the chart. Example: margin.top 30 and
        // label height 16 give a line from y 23 to y 30.
        drawLine(g, mpX, margin.top - (margin.top - roundRectHeight)/2,
          mpX, margin.top, Strokes.solidStroke, design.crossLineColor)
      }
    }
  }

  /**
   * Vertical crosshair with no label. When expandChartArea is 'expand_on, it also spans the top
   * margin.
   */
  def drawCrossLineVFuture(g:Graph, 
                     mousePositionX:Int,
                     chartHeight:Int, 
                     chartWidth:Int,
                     margin:Border,
                     design:DesignItem, settingModel:SettingModel) {
    if (mousePositionX <= chartWidth && mousePositionX > 0) {
      val mpX = mousePositionX.min(chartWidth - 1)
      val (chartBgTop, chartBgHeight) = settingModel.expandChartArea match {
        case 'expand_on =>
          (0, chartHeight + margin.top) 
        case _ => 
          (margin.top, chartHeight) 
      }
      g.create(0, chartBgTop, chartWidth, chartBgHeight)
      drawVerticalLine(g, chartBgHeight, mpX, design.crossLineStroke, design.crossLineColor)
      g.restore
    }
  }

  /**
   * Vertical crosshair for an oscillator panel, clipped to the chart area.
   */
  def drawCrossLineVForOscillator(g:Graph, 
                     mousePositionX:Int, 
                     chartHeight:Int, 
                     chartWidth:Int,
                     margin:Border,
                     design:DesignItem) {
    if (mousePositionX <= chartWidth && mousePositionX > 0) {
      val mpX = mousePositionX.min(chartWidth - 1)
      g.create(0, margin.top, chartWidth, chartHeight)
      drawVerticalLine(g, chartHeight, mpX, design.crossLineStroke, design.crossLineColor)
      g.restore
    }
  }

  /**
   * Writes the latest bar's rate text, after a fixed prefix, at the left of the strip and roughly
   * centred vertically. For BIDASK data both sides must be present, and the mid-price text is
   * used. Otherwise only the first element of getLatestAshiInfo is read.
   */
  def drawCloseAshiInfo(g:Graph, h:Int, w:Int, 
    design:DesignItem, tool:UITool,
    chartModel:ChartModel) {
    val latestAshiInfo = chartModel.getLatestAshiInfo
    // set color, font
    g.font = design.charactorFont
    g.color = design.charactorColor

    val fm = tool.getFontMetrics(design.charactorFont)
    chartModel.dataType match {
      case RCDataSrc.BIDASK => 
        val bidRCPrice4 = latestAshiInfo._1.getOrElse(null)
        val askRCPrice4 = latestAshiInfo._2.getOrElse(null)
        if (bidRCPrice4 != null && askRCPrice4 != null) {
          g.draw("最新：" + ChartUtil.createRateInfoStringForMidPrice(chartModel.ashiType, bidRCPrice4, askRCPrice4),
            4, (h - fm.height) / 2,
            w, h, LEFT, TOP)
        }
      case _ => 
        val rCPrice4 = latestAshiInfo._1.getOrElse(null)
        if (rCPrice4 != null) {
          g.draw("最新：" + createRateInfoString(chartModel.ashiType, rCPrice4),
            4, (h - fm.height) / 2,
            w, h, LEFT, TOP)
        }
    }
  }

  /**
   * Draws an O/H/L/C box above and to the right of the mouse, with a value column as wide as
   * price.open's text. Position.add is called for its effect on pos, moving it to (mx + 5, my - 5
   * - vertical padding - h), so the box's bottom edge lands at my - 5. Example: my 300 and font
   * height 15 give h 60 and padding 10, so the box runs from y 225 to 295.
   */
  def drawMouseAshiInfo(g:Graph, 
                        mx:Int, 
                        my:Int, 
                        design:DesignItem, 
                        tool:UITool, 
                        price:RCPrice4) {
    val bgColor = design.mousePriceFillColor
    val borderColor = design.mousePriceDrawColor
    val fm  = tool.getFontMetrics(design.mousePriceFont)
    val w = tool.stringWidth(fm, "O:")
    val w2 = tool.stringWidth(fm, price.open.toString)
    val h = fm.height * 4

    val padding = Border(8, 5, 8, 5)
    val rect = {
      val pos = Position(mx, my)
      pos.add(Position(5, -5))
      pos.add(Position(0, -padding.top_bottom))
      pos.add(Position(0, -h))
      Rect(pos.x, pos.y, w + w2 + padding.left_right, h + padding.top_bottom)
    }
    g.color = bgColor
    g.sg.fillRect(rect.x, rect.y, rect.w, rect.h)
    g.color = borderColor
    g.sg.drawRect(rect.x, rect.y, rect.w - 1, rect.h - 1)

    g.font = design.mousePriceFont
    g.color = design.mousePriceColor
    val x = rect.x + padding.left
    var y = rect.y + padding.top

    // Rows are drawn in the order open, high, low, close, one font line apart.
    for (a <- Seq("O:", "H:", "L:", "C:").zip(Seq(
        price.open, 
        price.high, 
        price.low, 
        price.close))) {
      g.draw(a._1, x, y, w, fm.height, LEFT, TOP)
      g.draw(a._2.toString, x + w, y, w2, fm.height, LEFT, TOP)
      y += fm.height
    }
  }

  /**
   * Two-column version for bid and ask. Each column has a header row and four O/H/L/C rows, so the
   * box is five lines tall. Both value columns use the width of bid.open's text and are separated
   * by the width of two spaces.
   */
  def drawMouseAshiInfoForBidAsk(g:Graph, 
      mx:Int, 
      my:Int, 
      design:DesignItem, 
      tool:UITool, 
      bid:RCPrice4,
      ask:RCPrice4) {
    val bgColor = design.mousePriceFillColor
    val borderColor = design.mousePriceDrawColor
    val fm  = tool.getFontMetrics(design.mousePriceFont)
    val w = tool.stringWidth(fm, "O:")
    val w2 = tool.stringWidth(fm, "  ")
    val w3 = tool.stringWidth(fm, bid.open.toString)
    val h = fm.height * 5

    val padding = Border(8, 5, 8, 5)
    val rect = {
      val pos = Position(mx, my)
      pos.add(Position(5, -5))
      pos.add(Position(0, -padding.top_bottom))
      pos.add(Position(0, -h))
      Rect(pos.x, pos.y, w * 2 + w3 * 2 + w2 + padding.left_right, h + padding.top_bottom)
    }
    g.color = bgColor
    g.sg.fillRect(rect.x, rect.y, rect.w, rect.h)
    g.color = borderColor
    g.sg.drawRect(rect.x, rect.y, rect.w - 1, rect.h - 1)

    g.font = design.mousePriceFont
    g.color = design.mousePriceColor

    // bid
    val x = rect.x + padding.left
    var y = rect.y + padding.top
    // draw bid
    g.draw("BID", x, y, w3, fm.height, LEFT, TOP)
    y += fm.height

    for (a <- Seq("O:", "H:", "L:", "C:").zip(Seq(
        bid.open, 
        bid.high, 
        bid.low, 
        bid.close))) {
      g.draw(a._1, x, y, w, fm.height, LEFT, TOP)
      g.draw(a._2.toString, x + w, y, w3, fm.height, LEFT, TOP)
      y += fm.height
    }

    // ask
    val x2 = rect.x + padding.left + w + w3 + w2
    // The ask column starts one label, one value and one spacer to the right of the bid column.
    var y2 = rect.y + padding.top
    g.draw("ASK", x2, y2, w3, fm.height, LEFT, TOP)
    y2 += fm.height
    for (a <- Seq("O:", "H:", "L:", "C:").zip(Seq(
        ask.open, 
        ask.high, 
        ask.low, 
        ask.close))) {
      g.draw(a._1, x2, y2, w, fm.height, LEFT, TOP)
      g.draw(a._2.toString, x2 + w, y2, w3, fm.height, LEFT, TOP)
      y2 += fm.height
    }
  }

  /**
   * Fills and outlines a round rectangle centred vertically on yCenter, with its top at yCenter -
   * (height - 1) / 2. Example: yCenter 100 and height 21 give a top of 90.
   */
  def drawRoundRectDisplayArea(g:Graph, 
                               x:Int, 
                               yCenter:Int, 
                               width:Int, 
                               height:Int, 
                               paintColor:Color, 
                               frameColor:Color) {
    g.color = paintColor
    g.fillRoundRect(x, yCenter - (height - 1)/2, width, height, 4)
    g.color = frameColor
    g.drawRoundRect(x, yCenter - (height - 1)/2, width, height, 4)
  }
  /**
   * Fills a round rectangle at x, y. With isBold, a frame is also drawn 2 px outside it on every
   * side.
   */
  def drawRoundRectObject( g:Graph, 
                           x:Int, 
                           y:Int, 
                           width:Int, 
                           height:Int, 
                           paintColor:Color, 
                           frameColor:Color,
                           isBold:Boolean) {
    g.color = paintColor
    g.fillRoundRect(x, y, width, height, 4)
    if (isBold) {
      g.color = frameColor
      g.drawRoundRect(x - 2, y - 2, width + 4, height + 4, 4)
    }
  }

  /**
   * Draws text centred in a box whose vertical middle is y, using the same rule as
   * drawRoundRectDisplayArea so that text and box line up.
   */
  def drawTextOnChart(g:Graph, 
                      x:Int, 
                      y:Int, 
                      width:Int, 
                      height:Int, 
                      string:String, 
                      font:FontInfo, 
                      color:Color) {
    g.font = font
    g.color = color
    g.draw(string, x, y - (height - 1)/2, width, height, CENTER, CENTER)
  }

  /**
   * Same as drawTextOnChart, but the text is left-aligned.
   */
  def drawTextOnChartLeftAlign(g:Graph, 
                      x:Int, 
                      y:Int, 
                      width:Int, 
                      height:Int, 
                      string:String, 
                      font:FontInfo, 
                      color:Color) {
    g.font = font
    g.color = color
    g.draw(string, x, y - (height - 1)/2, width, height, LEFT, CENTER)
  }

  /**
   * Draws an event marker, a pentagon pointing down at x with text inside, when x lies within
   * 0..width. The icon is the text size plus 4 px, but at least 20 by 17. Example: text 30 px wide
   * gives iconW 34, so the marker spans x - 17 to x + 17 with its tip iconH below y.
   */
  def drawEconomicEvent(g:Graph,
                        tool:UITool,
                        x:Int, 
                        y:Int, 
                        width:Int, 
                        height:Int, 
                        font:FontInfo,
                        bgcolor:Color,
                        bordercolor:Color,
                        textcolor:Color,
                        text:String) {
    if (x >= 0 && x <= width) {
      val fm = tool.getFontMetrics(font)
      val textW = tool.stringWidth(fm, text) + 4
      val textH = fm.height + 4
      val iconW = Math.max(textW, 20)
      val iconH = Math.max(textH, 17)
      val halfW = iconW / 2

      def drawTriangle(p1:Point, p2:Point, p3:Point, p4:Point, p5:Point) {
        val xPoints:Array[Int] = Array(p1.getX.toInt, p2.getX.toInt, p3.getX.toInt, p4.getX.toInt, p5.getX.toInt)
        val yPoints:Array[Int] = Array(p1.getY.toInt, p2.getY.toInt, p3.getY.toInt, p4.getY.toInt, p5.getY.toInt)
        g.color = bgcolor
        g.sg.fillPolygon(xPoints, yPoints, 5)
        g.color = bordercolor
        g.sg.drawPolygon(xPoints, yPoints, 5)
      }

      val p1 = new Point(                    x - halfW  , y)
      val p2 = new Point(                    x - halfW  , y + (iconH - 5))
      val p3 = new Point(                             x , y + iconH)
      val p4 = new Point(                    x + halfW  , y + (iconH - 5))
      val p5 = new Point(                    x + halfW  , y)
                  
      drawTriangle(p1, p2, p3, p4, p5)
      g.font = font
      g.color = textcolor
      // The text is centred in the upper part of the icon, in a box 2 px shorter than the icon.
      g.draw(text, x - halfW, y, iconW, iconH - 2, CENTER, CENTER)
    }
  }

  def drawEconomicToolTip(g:Graph, 
                          mx:Int, 
                          my:Int, 
                          chartWidth:Int,
                          design:DesignItem, 
                          tool:UITool, 
                          texts:Seq[String]) {
    val fm  = tool.getFontMetrics(design.economicTooltipFont)
    val withds = texts.map(tool.stringWidth(fm, _))
    val w = withds.max
    val h = fm.height * texts.length

    val padding = Border(8, 5, 8, 5)
    val pos_y = my + 8
    val rw = w + padding.left_right
    val rh = h + padding.top_bottom
    // ツールチップがチャート内に収まるよう調整
    val pos_x = if (mx + rw > chartWidth) chartWidth - rw else mx
    // After the shift above, the box's right edge sits at chartWidth at most, unless the box is
    // wider than the chart.
    val rect = Rect(pos_x, pos_y, rw, rh)
    g.color = design.economicTooltipBG
    g.sg.fillRect(rect.x, rect.y, rect.w, rect.h)
    g.color = design.economicTooltipBorder
    g.sg.drawRect(rect.x, rect.y, rect.w - 1, rect.h - 1)

    g.font = design.economicTooltipFont
    g.color = design.economicTooltipText
    var y = pos_y + padding.top
    val x = pos_x + padding.left

    for (a <- texts) {
      g.draw(a, x, y, w, fm.height, LEFT, TOP)
      y += fm.height
    }
  }

  /**
   * Shades each market session with a rectangle covering its bars' price range. Bars are read
   * right to left. For each market, an open DrawArea grows while bars fall within the market's
   * hours, and the first bar outside the hours closes it into drawAreas. Areas still open at the
   * left edge are shaded too.
   */
  def drawMarketTime(g:Graph, 
                   ashiIt:AshiIterator,
                   ashiIt2:Option[AshiIterator], 
                   candleWidth:Double, 
                   candleGap:Double,
                   chartHeight:Int, 
                   startX:Int, 
                   min:Double, max:Double,
                   marketInfo:Seq[MarketInfo]) {
    // Compares the bar's time of day with the half-open range from open to close. It also tries
    // the time plus 24 hours, so sessions that close past midnight match bars after midnight; a
    // 01:00 bar also tests as 25:00.
    def inRange(price:RCPrice4, minfo:MarketInfo):Boolean = {
      val rtime = price.logTime.toRTime
      val rtime2 = RTime(rtime.hour + 24, rtime.minute, rtime.second)

      (rtime >= minfo.open && rtime < minfo.close) || 
      (rtime2 >= minfo.open && rtime2 < minfo.close)
    }

    // The width is areaStartX minus areaEndX. An area reaching left of 0 is cut at 0, and one with
    // no width left is skipped. The rectangle spans from highPrice's y to lowPrice's y, inclusive.
    def fillMarket(di:DrawArea) {
      g.color = di.marketInfo.color
      var w = di.areaStartX - di.areaEndX
      val high_y = ChartCalculator.valueToClient(chartHeight, min, max, di.highPrice)
      val low_y = ChartCalculator.valueToClient(chartHeight, min, max, di.lowPrice)
      val x = if (di.areaEndX.toInt < 0) {
        w = w + di.areaEndX.toInt
        0
      } else {
        di.areaEndX.toInt
      }
      if (w > 0)
        g.sg.fillRect(x, high_y, w.toInt, low_y - high_y + 1)
    }

    var x = startX.toDouble
    if (! ashiIt.hasNext) return 
    var currentAreas:Map[String, DrawArea] = Map.empty
    var drawAreas:Seq[DrawArea] = Seq.empty
    while (ashiIt.hasNext && x > - (candleWidth + candleGap)) {
      val candleData = ashiIt.next
      // The optional second iterator advances in step with the first, and its bar widens the
      // area's price range.
      val candleData2 = ashiIt2 match {
        case Some(i) => 
          if (i.hasNext) {
            Some(i.next) 
          } else {
            None 
          }
        case _ => None
      }
      // A null bar neither extends nor closes any area.
      if (candleData != null) {
        marketInfo.foreach { m => 
          val isInRange = inRange(candleData, m)
          currentAreas.get(m.id) match {
            case Some(v) if (isInRange) =>
              v.setPrice(candleData, x, candleData2)
            case Some(v) =>
              currentAreas = currentAreas.filterNot(_._1 == m.id)
              drawAreas = drawAreas :+ v
            case None if (isInRange) =>
              // areaStartX is the first in-range bar's x, the right end of the area. Example: with
              // a slot of 10, bars at 500 and 490 in range followed by one at 480 outside give
              // start 500, end 480 and width 20.
              val v = new DrawArea(m, x.toInt, candleWidth, candleGap)
              v.setPrice(candleData, x, candleData2)
              currentAreas = currentAreas + (m.id -> v)
            case None =>
          }
        }
      }
      x = x - (candleWidth + candleGap)
    }
    // Closed areas are filled first, then the ones still open.
    drawAreas.foreach(fillMarket(_))
    currentAreas.foreach{t => fillMarket(t._2)}
  }
}
