package orderform

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import contents.{Chart, CustomOrder, OpenOrder, TradeSession}
import ui.Event

/** A lot typed in the order window, the custom quick order and the chart order panel is ordered as that many Lot
  * (the stand-in counts 0.1 Lot units); the chart's panel, painted over the chart, sells on BID. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LotInputTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  /** The side and quantity at the stand-in of the order that send places. */
  private def orderOf(send: => Unit): (Int, Long) = {
    val before = s.account.orders.keySet.toSet
    send
    TradeSession.waitFor("the order at the stand-in")((s.account.orders.keySet.toSet -- before).nonEmpty)
    val leg = s.account.orders((s.account.orders.keySet.toSet -- before).head).head
    (leg.side, leg.qty)
  }
  private def press(c: ui.Compo, id: Symbol): Unit = TradeSession.onUI(c.fireEvent(new Event(id, c)))

  @Test def aTypedLotIsOrderedAsThatManyLot(): Unit = {
    val f = s.open("openorder").content.asInstanceOf[OpenOrder].inputForm
    TradeSession.waitFor("a rate")(f.tabNARI.ratePanel.rateOpt.isDefined)
    TradeSession.onUI { f.changeTab('nari); f.tabNARI.straddleSelector.straddle = raptor.RStraddle.ARI; f.orderBtnBar.setNoConfirm(true) }
    s.typeIn(f.tabNARI.lot.valueCompo, "2")
    assertEquals(20L, orderOf(s.click(f.orderBtnBar.get('sendOrder).get))._2)

    val w = s.open("customorder").content.asInstanceOf[CustomOrder]
    TradeSession.waitFor("a rate, no lock")(w.ratePanel.rateOpt.isDefined && !w.locker.isLock)
    s.typeIn(TradeSession.all(w).collectFirst { case b: InputBox => b }.get.lotRow.valueCompo, "3")
    assertEquals(30L, orderOf(press(w.ratePanel.askBtn, 'click))._2)

    val c = s.open("chart", """{"dataSource": {"cpCode": 1}, "orderPanelVisibleType": "visible"}""").content.asInstanceOf[Chart]
    val panel = c.orderPanel
    TradeSession.waitFor("the panel's rate")(panel.ratePanel.rateOpt.isDefined && !panel.locker.isLock)
    // shown, and laid over the price pane: above it in painting order
    assertTrue(TradeSession.onUI(panel.isVisible && c.children.indexOf(panel) < c.children.indexOf(c.chartView)))
    val windows = java.awt.Window.getWindows.toSet
    press(panel.simpleOrderParam, 'press) // the order conditions popup
    var box: InputBox = null
    TradeSession.waitFor("the conditions popup")({ box = TradeSession.popupCompos(windows).flatMap(TradeSession.all).collectFirst { case b: InputBox => b }.orNull; box != null })
    s.typeIn(box.lotRow.valueCompo, "4")
    s.click(TradeSession.find(box.parent, 'okbtn))
    TradeSession.waitFor("the conditions popup closed")(!TradeSession.onUI(panel.simpleOrderParam.isPopupping))
    assertEquals((2, 40L), orderOf(press(panel.ratePanel.bidBtn, 'click)))
  }
}
