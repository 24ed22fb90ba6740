package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/** "Today" as the screens read it: the period screen's business day holds the present moment, and the swap screen
  * has the swap points of today's date. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BusinessDayTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = {
    assumeTrue(TradeSession.marketOpen)
    s = new TradeSession
  }
  @AfterAll def logout(): Unit = if (s != null) s.close()

  @Test def thePeriodOfTodayHoldsNow(): Unit = {
    val w = s.open("profitperiod").content.asInstanceOf[ProfitLossPeriod]
    val (from, to) = TradeSession.onUI(w.filterbar.getDateFromTo(s.tool))
    val now = s.raptor.nowOnServerTime()
    assertTrue(from <= now && now <= to, s"$from .. $to does not hold $now")
  }

  @Test def theSwapOfTodayIsShown(): Unit = {
    val w = s.open("swap").content.asInstanceOf[Swap]
    assertEquals(s.raptor.nowOnServerTime().toRDate(), w.calendarSelect.selectedDate)
    s.click(w.searchBtn)
    TradeSession.waitFor("today's swap points")(w.model.count > 0)
  }
}
