package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import contents.TradeSession
import ui.Event

/** The chart order panel: turned on in the chart's settings, a click on its BID sells at the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChartOrderPanelTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  @Test def aBidClickOnTheShownPanelSendsASellOrder(): Unit = {
    val c = s.open("chart", """{"dataSource": {"cpCode": 1}, "orderPanelVisibleType": "visible"}""").content.asInstanceOf[contents.Chart]
    val panel = c.orderPanel
    TradeSession.waitFor("the panel's rate")(panel.ratePanel.rateOpt.isDefined && !panel.locker.isLock)
    assertTrue(TradeSession.onUI(panel.isVisible))
    // the chart lays the panel over its price pane, above it in painting order
    assertTrue(TradeSession.onUI(c.children.indexOf(panel) < c.children.indexOf(c.chartView)))
    val before = s.account.execs.size
    TradeSession.onUI(panel.ratePanel.bidBtn.fireEvent(new Event('click, panel.ratePanel.bidBtn)))
    TradeSession.waitFor("the execution")(s.account.execs.size > before)
    val e = s.account.execs.last._2
    assertEquals(("2", "1"), (e("side"), e("symbolCode")))
    TradeSession.waitFor("the lock released")(!panel.locker.isLock)
  }
}
