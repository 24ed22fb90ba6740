package orderform

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import contents.{OpenOrder, TradeSession}
import raptor.{RDecimal, ROrderType, RSide}

/** Streaming, trail, timed, IF-OCO, repeat timed and changed orders from the order window, sent to the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenOrderKindsTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  private def form(kind: String = "openorder", param: String = "{}"): OpenOrderForm = {
    val f = s.open(kind, param).content.asInstanceOf[OpenOrder].inputForm
    // bid reads rateOpt.get, so the form must have a rate before a price can be derived from it.
    TradeSession.waitFor("a rate in the form")(f.tabNORM.ratePanel.rateOpt.isDefined)
    f
  }
  /** Sends the form's selected tab without confirmation; the new order's legs at the stand-in. */
  private def send(f: OpenOrderForm): Seq[stubs.server.Leg] = {
    val before = s.account.orders.keySet.toSet
    TradeSession.onUI(f.orderBtnBar.setNoConfirm(true))
    s.click(f.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("the order at the stand-in")((s.account.orders.keySet.toSet -- before).nonEmpty)
    // The account's orders map an order id to its legs; the id missing from the earlier key set
    // belongs to the order just sent.
    s.account.orders((s.account.orders.keySet.toSet -- before).head).toSeq
  }
  /**
   * A BigDecimal lets the tests add or subtract whole yen and pass the result to RDecimal as a
   * string.
   */
  private def bid(f: OpenOrderForm) = f.tabNORM.ratePanel.rateOpt.get.bid.toBigDecimal
  /** The normal tab set to a 1 lot buy limit 1 yen below the bid. */
  private def limitBuy(f: OpenOrderForm): Unit = {
    f.changeTab('normal)
    f.tabNORM.buySellSelector.side = RSide.BUY
    f.tabNORM.lot.valueOpt = Some(1)
    f.tabNORM.orderType.changeOrderType(ROrderType.SASI)
    // For example, a bid of 150.123 gives a limit of 149.123.
    f.tabNORM.rateInput.setValueAsRate(RDecimal((bid(f) - 1).toString))
  }

  @Test def streamingOrderOpensAPosition(): Unit = {
    val f = form()
    TradeSession.onUI {
      f.changeTab('stream)
      f.tabSTREAM.buySellSelector.side = RSide.BUY
      f.tabSTREAM.lot.valueOpt = Some(2)
      f.tabSTREAM.slip.valueOpt = Some(RDecimal(999))
    }
    val l = send(f).head
    assertEquals(2, l.subId)
    TradeSession.waitFor("the position")(s.account.positions.values.exists(_.orderId == l.orderId))
  }

  @Test def trailOrderIsPlacedAndItsWidthChanged(): Unit = {
    val f = form()
    TradeSession.onUI {
      f.changeTab('normal)
      f.tabNORM.buySellSelector.side = RSide.SELL
      f.tabNORM.lot.valueOpt = Some(1)
      f.tabNORM.orderType.changeOrderType(ROrderType.TRAIL)
      f.tabNORM.trail.valueOpt = Some(RDecimal("0.5"))
    }
    val l = send(f).head
    assertEquals((ROrderType.TRAIL.code, l.pair.parse("0.5")), (l.otype, l.adj.get))
    change(l)(_.tabNORM.trail.valueOpt = Some(RDecimal("0.8")))
    assertEquals(l.pair.parse("0.8"), l.adj.get)
  }

  @Test def timedOrderIsPlacedAndItsDateChanged(): Unit = {
    val f = form()
    // The expiry is 7 days after server time; the change below moves it one day later.
    val day = s.raptor.nowOnServerTime().afterDays(7)
    TradeSession.onUI {
      f.changeTab('jikan)
      f.tabJIKAN.lot.valueOpt = Some(1)
      f.tabJIKAN.orderType.changeOrderType(ROrderType.TNARI)
      f.tabJIKAN.expireGTD.expireDate = day.toRDate()
    }
    val l = send(f).head
    assertEquals(ROrderType.TNARI.code, l.otype)
    assertTrue(l.live && l.expireAt > System.currentTimeMillis)
    change(l)(_.tabJIKAN.expireGTD.expireDate = day.afterDays(1).toRDate())
    assertEquals(raptor.OrderBuilder.fmt(day.afterDays(1).toRDate()), l.expireDate)
  }

  @Test def ifOcoOrderHasThreeLegsAndItsCloseIsChanged(): Unit = {
    val f = form()
    TradeSession.onUI {
      limitBuy(f)
      f.tabNORM.closePain.changeTab('oco)
      f.tabNORM.closePain.tabOco.rateInput1.diffRow.valueOpt = Some(RDecimal(20))
      f.tabNORM.closePain.tabOco.orderType.changeOrderType(ROrderType.CSASI)
      f.tabNORM.closePain.tabOco.rateInput2.diffRow.valueOpt = Some(RDecimal(20))
    }
    val legs = send(f)
    // An entry leg and two close legs are numbered 13 to 15; only the entry is live, and the close
    // legs wait for it to fill.
    assertEquals(Seq(13, 14, 15), legs.map(_.subId))
    assertTrue(legs.head.live && legs.tail.forall(_.waiting))
    // legs(2) is the second close leg; raising its distance from 20 to 30 pips shows up as
    // pipSpread "30".
    change(legs(2))(_.tabNORM.closePain.tabOco.rateInput2.diffRow.valueOpt = Some(RDecimal(30)))
    assertEquals("30", legs(2).pipSpread)
  }

  @Test def repeatTimedMarketOrderIsPlaced(): Unit = {
    val f = form("openorder_repeat")
    TradeSession.onUI(f.tabJIKAN.lot.valueOpt = Some(1))
    val l = send(f).head
    assertEquals(ROrderType.TNARI.code, l.otype)
    // The repeat window sends the order with an end date without one being entered.
    assertTrue(l.repeatEndDate.nonEmpty)
    val end = s.raptor.nowOnServerTime().afterDays(10).toRDate()
    change(l)(_.tabJIKAN.repeatEnd.value = end)
    assertEquals(raptor.OrderBuilder.fmt(end), l.repeatEndDate)
  }

  @Test def limitOrderPriceIsChanged(): Unit = {
    val f = form()
    TradeSession.onUI(limitBuy(f))
    val l = send(f).head
    val price = RDecimal((bid(f) - 2).toString)
    change(l)(_.tabNORM.rateInput.setValueAsRate(price))
    assertEquals(l.pair.parse(price.toString), l.price.get)
  }

  /** Opens the order window in change mode from the order list, applies f to its form and sends the change. */
  private def change(l: stubs.server.Leg)(f: OpenOrderForm => Unit): Unit = {
    TradeSession.waitFor("the order in the order DB")(s.raptor.orderDB.orderBundleMapForUI.contains(l.orderId))
    TradeSession.onUI(contents.OrderList.openChange(s.tool, s.raptor.orderDB.orderBundleMapForUI(l.orderId)))
    // Finds the order window opened for this order id; head fails if change mode opened none.
    val c = s.dm.getActiveContents().collect { case o: OpenOrder if o.openModel.changeOrderId == l.orderId => o.inputForm }.head
    val v = l.version
    TradeSession.onUI { f(c); c.orderBtnBar.setNoConfirm(true) }
    s.click(c.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("the change at the stand-in")(l.version > v)
  }

  @Test def ocoPricesAreChangedAndItsDayExpiryTakesBothLegs(): Unit = {
    val f = form()
    val b = bid(f)
    TradeSession.onUI {
      f.changeTab('oco)
      f.tabOCO.buySellSelector.side = RSide.SELL
      f.tabOCO.lot.valueOpt = Some(1)
      f.tabOCO.rateInput1.setValueAsRate(RDecimal((b + 1).toString))
      f.tabOCO.orderType2.changeOrderType(ROrderType.CSASI)
      f.tabOCO.rateInput2.setValueAsRate(RDecimal((b - 1).toString))
    }
    val legs = send(f)
    // An OCO has two legs, numbered 11 and 12, that are both placed at once.
    assertEquals(Seq(11, 12), legs.map(_.subId))
    change(legs(1))(c => c.tabOCO.rateInput2.setValueAsRate(RDecimal((b - 2).toString)))
    assertEquals(legs(1).pair.parse((b - 2).toString), legs(1).trigger.get)
    // the NY close comes for the order (当日, the form's default expiry)
    stubs.server.Server.lock.synchronized(legs.filter(_.expireAt != 0).foreach(_.expireAt = System.currentTimeMillis))
    // Setting expireAt to now under the server lock stands in for the NY close; the program then
    // drops the OCO, and both legs report status 20.
    TradeSession.waitFor("the OCO gone from the program's orders")(!s.raptor.orderDB.orderBundleMapForUI.contains(legs(0).orderId))
    assertEquals(Seq(20, 20), legs.map(_.status))
  }
}
