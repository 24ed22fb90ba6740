/*
 * Places normal, timed, OCO and streaming close orders on a fresh 2-lot buy position. Each test
 * checks the legs the stubs server stores, and some then change an order. closeForm opens the
 * position and its close window and waits for the row and a rate. send switches tab, turns off
 * confirmation, clicks send and returns the legs of the new order. change reopens the order from
 * the order list, applies an edit and waits for the leg's version to rise.
 */
package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import orderform.CloseOrderForm
import raptor.{OrderBuilder, RDecimal, ROrderType}

/** Close orders of the normal, timed, OCO and streaming tabs, and changing a close order, against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloseOrderKindsTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  /** A 2 lot buy position opened at market from the order window, and its close order form. */
  private def closeForm(): (String, CloseOrderForm) = {
    // Each test opens its own position, so no test depends on another's orders.
    val id = s.openBuy(2)
    val c = s.open("closeorder", s"""{"target":{"position":["$id"]}}""").content.asInstanceOf[CloseOrder]
    // posQModel.isAvailable means the close lot is orderable.
    TradeSession.waitFor("the position row")(c.model.getByID(id).isDefined && c.posQModel.isAvailable)
    // Prices are set relative to the bid, so a rate must exist first.
    TradeSession.waitFor("a rate")(c.inputForm.tabNORM.rateOpt.isDefined)
    (id, c.inputForm)
  }
  private def send(f: CloseOrderForm, tab: Symbol): Seq[stubs.server.Leg] = {
    // The order ids are recorded before sending, so the new order is the id that appears
    // afterwards.
    val before = s.account.orders.keySet.toSet
    // Without confirmation, the send click places the order directly.
    TradeSession.onUI { f.changeTab(tab); f.orderBtnBar.setNoConfirm(true) }
    s.click(f.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("the close order at the stand-in")((s.account.orders.keySet.toSet -- before).nonEmpty)
    // Only the first new id is taken, and its legs are returned in order.
    s.account.orders((s.account.orders.keySet.toSet -- before).head).toSeq
  }
  /**
   * BigDecimal keeps offsets exact: a bid of 150.123 gives a limit of 151.123 for bid + 1.
   */
  private def bid(f: CloseOrderForm) = f.tabNORM.rateOpt.get.bid.toBigDecimal

  @Test def limitCloseOrderIsPlacedAndChanged(): Unit = {
    val (id, f) = closeForm()
    TradeSession.onUI {
      // A limit order one above the bid.
      f.tabNORM.otypeRow.changeOrderType(ROrderType.SASI)
      f.tabNORM.rateInput.setValueAsRate(RDecimal((bid(f) + 1).toString))
    }
    val l = send(f, 'normal).head
    // The leg belongs to the position and has the limit order type.
    assertEquals((id, 2, ROrderType.SASI.code), (l.positionId, l.openClose, l.otype))
    val price = (bid(f) + 2).toString
    // The new price, bid + 2, is typed key by key into the rate editor rather than set directly.
    change(l)(f2 => s.typeIn(f2.tabNORM.rateInput.valueCompo, price)) // in the rate's editor
    // The stored price is compared after parsing with the pair's format.
    assertEquals(l.pair.parse(price), l.price.get)
  }

  /** Opens the change close order window from the order list (twice: one window), applies f (from the test thread) and sends the change. */
  private def change(l: stubs.server.Leg)(f: CloseOrderForm => Unit): Unit = {
    // The change window needs the order in the client's order DB.
    TradeSession.waitFor("the order in the order DB")(s.raptor.orderDB.orderBundleMapForUI.contains(l.orderId))
    // Opening twice must reuse one window, as the count below checks.
    for (_ <- 1 to 2) TradeSession.onUI(OrderList.openChange(s.tool, s.raptor.orderDB.orderBundleMapForUI(l.orderId)))
    val cs = s.dm.getActiveContents().collect { case c: ChangeCloseOrder if c.changeOrderId == l.orderId => c }
    assertEquals(1, cs.size)
    val c = cs.head
    TradeSession.waitFor("the order and its pair in the change form")(c.inputForm.orderOpt.isDefined && c.inputForm.tabNORM.rateInput.cp != null)
    TradeSession.onUI(()) // and the layout the data asked for: a window that moves or grows closes its popups
    // The version is recorded before the edit, so a higher version shows the server applied the
    // change.
    val v = l.version
    f(c.inputForm)
    TradeSession.onUI(c.inputForm.orderBtnBar.setNoConfirm(true))
    s.click(c.inputForm.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("the change at the stand-in")(l.version > v)
  }

  @Test def timedCloseOrderIsPlaced(): Unit = {
    val (id, f) = closeForm()
    val now = s.raptor.nowOnServerTime()
    // The expiry dates are 7 and 8 days after the server's current time.
    val (day, next) = (now.afterDays(7).toRDate(), now.afterDays(8).toRDate())
    TradeSession.onUI { f.tabJIKAN.otypeRow.changeOrderType(ROrderType.TNARI); f.tabJIKAN.expireInput.expireDate = day }
    val l = send(f, 'jikan).head
    // The date is formatted with OrderBuilder.fmt so it matches the leg's text.
    assertEquals((id, ROrderType.TNARI.code, OrderBuilder.fmt(day)), (l.positionId, l.otype, l.expireDate))
    // The order is live and expires in the future.
    assertTrue(l.live && l.expireAt > System.currentTimeMillis)
    change(l)(f2 => TradeSession.onUI(f2.tabJIKAN.expireInput.expireDate = next))
    assertEquals(OrderBuilder.fmt(next), l.expireDate)
  }

  @Test def ocoCloseOrderHasTwoLegs(): Unit = {
    val (id, f) = closeForm()
    TradeSession.onUI {
      // The first leg is a limit one above the bid; the second is CSASI one below it.
      f.tabOCO.rateInput1.setValueAsRate(RDecimal((bid(f) + 1).toString))
      f.tabOCO.otypeRow2.changeOrderType(ROrderType.CSASI)
      f.tabOCO.rateInput2.setValueAsRate(RDecimal((bid(f) - 1).toString))
    }
    val legs = send(f, 'oco)
    // Both legs refer to the same position, in the order sent.
    assertEquals(Seq(id, id), legs.map(_.positionId))
    assertEquals(Seq(ROrderType.SASI.code, ROrderType.CSASI.code), legs.map(_.otype))
    change(legs(1))(f2 => TradeSession.onUI(f2.tabOCO.rateInput2.setValueAsRate(RDecimal((bid(f) - 2).toString))))
    // The second leg's new price is stored as its trigger.
    assertEquals(legs(1).pair.parse((bid(f) - 2).toString), legs(1).trigger.get)
  }

  @Test def streamingCloseOrderClosesThePosition(): Unit = {
    val (id, f) = closeForm()
    // A slip of 999 leaves a wide tolerance for the streaming order.
    TradeSession.onUI(f.tabSTREAM.slip.valueOpt = Some(RDecimal(999)))
    send(f, 'stream)
    TradeSession.waitFor("the position closed")(!s.account.positions.contains(id))
  }
}
