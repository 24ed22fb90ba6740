/*
 * Checks RDecimal, which keeps an unscaled Long value and a digit count flen, so 1.5 is 15 with
 * flen 1. The tests cover sums across scales, comparison that ignores trailing zeros, and comma
 * grouping.
 */
package raptor

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Prices, lots and amounts are RDecimal: parsing, mixed-scale arithmetic, truncation and formatting. */
class RDecimalTest {
  @Test def parsesAndAddsAcrossScales(): Unit = {
    val a = RDecimal("1.5")
    val b = RDecimal("-0.25")
    assertEquals(15L, a.value); assertEquals(1, a.flen)
    assertEquals("1.25", (a + b).toString)
    assertEquals("1.75", (a - b).toString)
    assertEquals("-1.75", (b - a).toString)
    assertEquals(0, RDecimal("0.2").compare(RDecimal("0.20")))
    assertTrue(RDecimal("0.201") > RDecimal("0.2"))
  }

  @Test def truncatesTowardZeroAndRoundsHalfAway(): Unit = {
    // float(1) cuts -1.29 to -1.2 and toLong cuts -1.9 to -1, both toward zero. fromDoubleByRound
    // takes 2.5 and -2.5 away from zero, to 3 and -3.
    assertEquals("-1.2", RDecimal("-1.29").float(1).toString)
    assertEquals(-1L, RDecimal("-1.9").toLong())
    assertEquals("3", RDecimal.fromDoubleByRound(2.5, 0).toString)
    assertEquals("-3", RDecimal.fromDoubleByRound(-2.5, 0).toString)
  }

  @Test def formatsWithThousandsSeparators(): Unit = {
    assertEquals("1,234,567.80", RDecimal("1234567.80").formatString())
    assertEquals("-999", RDecimal("-999").formatString())
  }
}
