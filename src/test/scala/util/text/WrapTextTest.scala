/*
 * Checks WrapText.wrapWidth with w10 as the width function, so a width of 30 fits three chars.
 * Japanese text breaks between any two chars, Latin words stay whole, and line breaks and empty
 * lines are kept. A width under one char still gives one char per line, and every line of mixed
 * text fits.
 */
package util.text

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** TextArea wraps toast and dialog messages through WrapText; every char is 10 px wide here. */
class WrapTextTest {
  private val w10 = (s: String) => s.length * 10

  @Test def breaksJapaneseBetweenAnyTwoChars(): Unit =
    assertEquals(Seq("あいう", "えお"), WrapText.wrapWidth("あいうえお", 30, w10))

  @Test def keepsLatinWordsWhole(): Unit =
    assertEquals(Seq("CSV", "output", "done"), WrapText.wrapWidth("CSV output done", 60, w10))

  @Test def keepsLineBreaksAndEmptyLines(): Unit =
    assertEquals(Seq("ab", "", "cd"), WrapText.wrapWidth("ab\n\ncd", 100, w10))

  @Test def aTooNarrowWidthStillAdvances(): Unit =
    assertEquals(Seq("a", "b"), WrapText.wrapWidth("ab", 5, w10))

  @Test def everyLineFits(): Unit =
    WrapText.wrapWidth("出金依頼を受け付けました。 Please check the status later.", 70, w10)
      .foreach(l => assertTrue(w10(l) <= 70, l))
}
