/*
 * Checks MainChartView.scaleMinMax, which chooses the price axis range. Its inputs are a scale
 * mode, a manual range, the on-screen and whole-data bar ranges, the current rate, a pip count,
 * the digit count and a padding flag.
 */
package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The price range each scale mode of the main chart gives (MainChartView.scaleMinMax). */
class MainChartViewScaleTest {
  private val nan = (Double.NaN, Double.NaN)
  private val body = (100.0, 110.0)
  private val whole = (90.0, 130.0)
  private def range(mode: Symbol, manual: (Double, Double) = nan, padded: Boolean = true) =
    // Every call shares the same inputs: on-screen bars 100..110, all bars 90..130, rate 105, 500
    // pips and 3 digits.
    MainChartView.scaleMinMax(mode, manual, body, whole, 105.0, 500, 3, padded)
  private def assertRange(e: (Double, Double), a: (Double, Double)) = {
    assertEquals(e._1, a._1, 1e-9)
    assertEquals(e._2, a._2, 1e-9)
  }

  @Test def autoInScreenPadsTheBarsOnScreen(): Unit = {
    // Padding adds a tenth of the span on each side: the span is 10, so the range is 99..111.
    assertRange((99.0, 111.0), range('autoInScreen))
    assertRange(body, range('autoInScreen, padded = false))
  }

  /**
   * All bars span 40, so 4 is added on each side: 86..134.
   */
  @Test def autoWholeDataUsesAllBars(): Unit = assertRange((86.0, 134.0), range('autoWholeData))

  @Test def autoCurrentRateIsRateAroundHalfThePips(): Unit =
    assertRange((104.75, 105.25), range('autoCurrentRate)) // 500 pips on 3 digits: ±0.25

  @Test def manualNeedsBothEnds(): Unit = {
    assertRange((101.0, 102.0), range('manual, (101.0, 102.0)))
    // A manual range with one NaN end is not used.
    assertRange((99.0, 111.0), range('manual, (101.0, Double.NaN))) // falls back to the screen range
  }

  @Test def emptyRangeIsWidenedByOneDigit(): Unit =
    // When both ends are equal, each end moves out by one unit of the last digit, 0.001.
    assertRange((99.999, 100.001), MainChartView.scaleMinMax('autoInScreen, nan, (100.0, 100.0), whole, 0, 0, 3, true))
}
