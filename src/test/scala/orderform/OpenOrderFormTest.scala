/*
 * Checks the order form's own validation: a tab's build throws ValidateException with the shown
 * message before any order is sent. With PER_CLASS, all tests share one logged-in session, opened
 * once and closed after the last test.
 */
package orderform

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import contents.{OpenOrder, TradeSession}
import raptor.{RDecimal, ROrderType, RSide}

/** New orders from the order window's form, sent through its button bar to the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenOrderFormTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  /**
   * Opens a new order window on each call and waits for a rate, because the limit check compares
   * the price with the current ask.
   */
  private def form(): OpenOrderForm = {
    val f = s.open("openorder").content.asInstanceOf[OpenOrder].inputForm
    TradeSession.waitFor("a rate in the form")(f.tabNORM.ratePanel.rateOpt.isDefined)
    f
  }

  @Test def lotBelowTheMinimumIsRefused(): Unit = {
    val f = form()
    // thrownOnUI hands back what build throws on the UI thread, so the test can check its type and
    // message.
    val e = TradeSession.thrownOnUI {
      f.tabNARI.lot.valueOpt = Some(0)
      f.tabNARI.build(f, null)
    }
    assertTrue(e.isInstanceOf[ValidateException])
    assertEquals("Lot数に正しい値を入れてください", e.getMessage)
  }

  @Test def limitPriceOnTheWrongSideIsRefused(): Unit = {
    val f = form()
    val ask = f.tabNORM.ratePanel.rateOpt.get.ask
    val e = TradeSession.thrownOnUI {
      f.tabNORM.buySellSelector.side = RSide.BUY
      f.tabNORM.lot.valueOpt = Some(1)
      f.tabNORM.orderType.changeOrderType(ROrderType.SASI)
      // A buy limit at ask + 1 lies above the current ask, for example 151.20 when the ask is
      // 150.20, which the form refuses.
      f.tabNORM.rateInput.setValueAsRate(RDecimal((ask.toBigDecimal + 1).toString))
      f.tabNORM.build(f, null)
    }
    assertTrue(e.isInstanceOf[ValidateException])
    assertEquals("買の指値は現在のASKより低い値を入れてください", e.getMessage)
  }
}
