/*
 * Tests hit testing, handle lookup, dragging, display scope and save round trips of trend lines.
 * All of these go through a fake ChartDecoratorView whose coordinate conversions are simple enough
 * to trace by hand. TrendLineTool holds lines under a key and writes them out and reads them back
 * through getSaveParam and setSaveParam.
 */
package chart

import java.awt.Color

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import chart.trendline._
import chart.trendline.TrendLine.Point
import raptor.{RCAshiType, RDateTime, RTrendLineChartDisplayPolicy}

/** Hit testing of trend lines and saving them with the chart. */
class TrendLineTest {
  /** A view that puts a point at x = 10 px per minute of its time and y = its price. */
  private val view = new ChartDecoratorView(null) {
    def x = 0
    def y = 0
    def width = 400
    def height = 300
    def priceAreaLeft = 400
    def chartModel = null
    def agreementModel = null
    def settingModel = null
    // Only the minute counts: a point at 10:15 with price 120 lands at (150, 120).
    override def pointToClientPos(p: Point) = Some((p.time.minute * 10, p.price.toInt))
    // This inverts the mapping above with integer division, so x = 155 gives minute 15.
    override def clientToPoint(p: (Int, Int)) = Point(RDateTime(2024, 5, 1, 10, p._1 / 10), p._2, 0)
    override def clientToPriceValue(y: Int) = y
    // The span of two points is the number of minutes between them, matching the last argument
    // that line passes.
    override def pointRange(p1: Point, p2: Point) = Some(p2.time.minute - p1.time.minute)
  }
  private val setting = LineSetting(Color.RED, 1, DrawLineType.NormalLine, ExtendType.ExtendOff)
  /**
   * Builds a one-minute-bar line on tab 1, shown only for N1. It runs from screen point (10·m1,
   * p1) to (10·m2, p2).
   */
  private def line(m1: Int, p1: Double, m2: Int, p2: Double, ext: ExtendType = ExtendType.ExtendOff) =
    StraightLine(RCAshiType.N1, RTrendLineChartDisplayPolicy.TAB_ONLY, Set(1), Map.empty, setting.copy(extendType = ext), Map.empty,
      false, Set(RCAshiType.N1), Point(RDateTime(2024, 5, 1, 10, m1), p1, 0), Point(RDateTime(2024, 5, 1, 10, m2), p2, 0), m2 - m1)

  @Test def hitsWithinFourPixelsOfTheSegment(): Unit = {
    val l = line(10, 100, 20, 200) // (100,100) to (200,200)
    // The segment lies on y = x. A point 3 px below it is within the tolerance; a point 10 px
    // below it is not.
    assertTrue(l.hitTest((150, 153), view))
    assertFalse(l.hitTest((150, 160), view))
    assertFalse(l.hitTest((250, 250), view)) // beyond the end point
    // Extending the line to the right makes the point past the end a hit.
    assertTrue(line(10, 100, 20, 200, ExtendType.ExtendRight).hitTest((250, 250), view))
  }

  @Test def findsTheHandleUnderTheMouse(): Unit = {
    val l = line(10, 100, 20, 200)
    // Point (203, 198) is near the end point (200, 200), so handle 1 is found; the start point is
    // handle 0, and the middle of the line is neither.
    assertEquals(Some(1), l.hitPoint((203, 198), view))
    assertEquals(Some(0), l.hitPoint((100, 100), view))
    assertEquals(None, l.hitPoint((150, 150), view))
  }

  @Test def aDragMovesTheLineTheWayOfTheMouse(): Unit = {
    val from = MoveFrom((150, 150))
    // A mouse move of (50, 20) px converts to 5 minutes and a price change of 20.
    from.moveTo = (200, 170) // 5 minutes to the right, 20 down
    // Both end points shift by the same amount, so the line keeps its length.
    assertEquals(Some(line(15, 120, 25, 220)), TrendLineAction.Move(new TrendLineWrapper(1, line(10, 100, 20, 200)))(from).getNewLine(view))
  }

  @Test def displayScopeFollowsTabAndBarType(): Unit = {
    val l = line(10, 100, 20, 200)
    // The line shows only on tab 1 with N1 bars; another tab or another bar type hides it.
    assertTrue(l.isDisplayable(1, 7, RCAshiType.N1))
    assertFalse(l.isDisplayable(2, 7, RCAshiType.N1))
    assertFalse(l.isDisplayable(1, 7, RCAshiType.N5))
  }

  @Test def linesSurviveTheSavedJson(): Unit = {
    val tool = new TrendLineTool
    // The fractional price checks that decimals survive the JSON round trip.
    val l = line(10, 100.125, 20, 200)
    tool.add(3, l)
    // The per-tab map, the per-bar-type setting with a translucent background, and the flag are
    // all stored and read back.
    tool.add(3, HorizontalLine(RCAshiType.N5, RTrendLineChartDisplayPolicy.ALL, Set(1, 2), Map(1 -> Set(4, 5)), setting,
      Map(RCAshiType.N5 -> setting.copy(bgColor = Some(new Color(1, 2, 3, 48)))), true, Set.empty, 101.0))
    val json = util.Json.marshal(tool.getSaveParam)
    val back = new TrendLineTool
    back.setSaveParam(Some(util.Json.unmarshal(json)))
    // The lines under key 3 must be equal after marshalling and unmarshalling.
    assertEquals(tool.getLines(3).map(_.trendLine), back.getLines(3).map(_.trendLine))
  }
}
