package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import contents.{OpenOrder, RiskRewardLine, TradeSession}
import raptor.{RDecimal, ROrderType, RSide}

/** Trading on the chart: the buy/sell average lines, dragging an order's symbol, the risk-reward box and its order. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChartTradingTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  private def chart(json: String = """{"dataSource": {"cpCode": 1}}"""): contents.Chart = {
    val c = s.open("chart", json).content.asInstanceOf[contents.Chart]
    TradeSession.waitFor("the bars")(c.chartModel != null && c.chartModel.getMainChartLength > 0)
    TradeSession.onUI(c.doLayout())
    c
  }
  private def order(side: String, otype: String, price: String = "", qty: Int = 1): String = {
    val id = stubs.server.Trading.normalOrder(s.account, Map("inputOrderDto" -> Map("symbolCode" -> "1", "side" -> side,
      "orderType" -> otype, "price" -> price, "orderQty" -> qty.toString, "openClose" -> "1"))).head
    // An order that fills at once shows up as a position's entry order rather than as an open
    // order bundle, so both are checked.
    TradeSession.waitFor("the order in the client")(s.raptor.orderDB.orderBundleMapForUI.contains(id) ||
      s.raptor.positionDB.posMapForUI.values.exists(_.entryCiOrderId == id))
    id
  }
  /** A left press at p in the price pane's body; whether the decorator took it as a drag, and the event. */
  private def press(c: contents.Chart, p: (Int, Int)): (Boolean, ui.MouseEvent) = {
    // A synthetic left press, click count 1, at p; the Canvas only serves as the AWT source, and
    // the scale is 1.0.
    val e = new ui.MouseEvent(new java.awt.event.MouseEvent(new java.awt.Canvas, java.awt.event.MouseEvent.MOUSE_PRESSED,
      0, 0, p._1, p._2, 1, false, java.awt.event.MouseEvent.BUTTON1), 1.0)
    (TradeSession.onUI(c.chartView.mainChartView.decorator.press(p, e)), e)
  }
  /** A risk-reward box placed at height y (the middle of the chart by default) and selected by a click in it: its line. */
  private def selectedRiskReward(c: contents.Chart, y: Int = -1) = {
    val view = c.chartView.mainChartView.decoratorView
    // A negative y stands for the middle of the view.
    val at = (view.width / 2, if (y < 0) view.height / 2 else y)
    TradeSession.onUI { c.chartView.mainChartView.decorator.placeRiskReward(at); c.chartView.mainChartView.repaint() }
    // A press 5 px inside the placed corner selects the box.
    press(c, (at._1 + 5, at._2 + 5))
    TradeSession.onUI { c.chartView.mainChartView.decorator.release(); c.chartView.mainChartView.repaint() }
    // The box is read back by id 1, so the id of this chart's first box is assumed.
    c.riskRewardTool.getRiskReward(1).get
  }

  @Test def theAverageLinesAreTheLotWeightedBuildPricesPerSide(): Unit = {
    order("1", "1", qty = 1); order("1", "1", qty = 3); order("2", "1", qty = 2)
    val c = chart()
    def expected(side: RSide) = {
      val ps = s.raptor.positionDB.posMapForUI.values.filter(p => p.symbolCode.code == 1 && p.side == side)
      // Lot-weighted: the sum of price times lot over the sum of lots, floored to 3 decimals. For
      // example, lots 1 at 150.000 and 3 at 150.100 give 600.3 / 4 = 150.075.
      val sum = ps.map(p => p.execPrice.toBigDecimal * p.exitPossibleQty.asLong).sum
      (sum / ps.map(_.exitPossibleQty.asLong).sum).setScale(3, BigDecimal.RoundingMode.FLOOR)
    }
    TradeSession.waitFor("the averages") {
      // Refreshed on each poll, because the client's positions arrive asynchronously.
      TradeSession.onUI(c.buySellAvr.updateData(s.tool, c.chartModel))
      c.buySellAvr.buyObj.price.map(_.toBigDecimal).contains(expected(RSide.BUY)) &&
        c.buySellAvr.sellObj.price.map(_.toBigDecimal).contains(expected(RSide.SELL))
    }
  }

  @Test def draggingALimitOrdersSymbolChangesItsPriceAtTheStandIn(): Unit = {
    val c = chart()
    val view = c.chartView.mainChartView.decoratorView
    // a limit well away from the market: a buy near the bottom of the shown prices, or a sell near the top
    // when the rate is down there
    val (low, high) = TradeSession.onUI((view.clientToPrice(view.height * 9 / 10), view.clientToPrice(view.height / 10)))
    val (side, price) = if (low < s.raptor.rateDB.rate(1).get.bid) ("1", low) else ("2", high)
    val id = order(side, "2", price.toString)
    val leg = s.account.orders(id).head
    val sym = TradeSession.onUI(c.chartView.mainChartView.decorator.orderSymbols.find(_.bundle.orderId == id).get.symbols.head)
    // The symbol's point: x from its pos, y from its price.
    val at = TradeSession.onUI((ChartDecoratorView.getSymbolXWithPos(sym, sym.pos)(view), view.priceToClientPosY(sym.price)))
    val (took, e) = press(c, at)
    // true means the decorator took the press as the start of a drag on the symbol.
    assertTrue(took)
    val to = (at._1, at._2 + 20)
    // Dragging 20 px down and releasing opens the change form; moved is the price under the
    // release point.
    val moved = TradeSession.onUI { c.chartView.mainChartView.decorator.drag(to, e); c.chartView.mainChartView.decorator.release(); view.clientToPrice(to._2) }
    // the order window opens in change mode with the dragged-to price; sending it moves the order
    val w = s.dm.getActiveContents().collect { case o: OpenOrder if o.openModel.changeOrderId == id => o }.head
    TradeSession.waitFor("the order in the change form")(w.inputForm.tabNORM.rateInput.value != null)
    assertEquals(moved, TradeSession.onUI(w.inputForm.tabNORM.rateInput.value))
    val v = leg.version
    // No confirmation, so the send goes out at once.
    TradeSession.onUI(w.inputForm.orderBtnBar.setNoConfirm(true))
    s.click(w.inputForm.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("the change at the stand-in")(leg.version > v)
    // pair.parse brings the dragged price into the leg's price form before comparing.
    assertEquals(leg.pair.parse(moved.toString), leg.price.get)
  }

  @Test def draggingAPositionSymbolOpensItsCloseOrderAtTheDraggedPrice(): Unit = {
    val id = s.openBuy(1)
    val c = chart()
    val d = c.chartView.mainChartView.decorator
    val view = c.chartView.mainChartView.decoratorView
    val sym = TradeSession.onUI(d.positionSymbols.find(_.position.positionId == id).get)
    val at = TradeSession.onUI((ChartDecoratorView.getSymbolXWithPos(sym, sym.pos)(view), view.priceToClientPosY(sym.price)))
    val (took, e) = press(c, at)
    assertTrue(took)
    val to = (at._1, at._2 - 30)
    val before = s.dm.getActiveContents().toSet
    val moved = TradeSession.onUI { d.drag(to, e); d.release(); view.clientToPrice(to._2) }
    val w = (s.dm.getActiveContents().toSet -- before).collect { case o: contents.CloseOrder => o }.head
    // The rate is read on the UI thread and wrapped, since it is null until the form is filled.
    TradeSession.waitFor("the dragged price in the close form")(Option(TradeSession.onUI(w.inputForm.tabNORM.rateInput.value)).contains(moved))
    // Closed so the form doesn't stay open into later tests.
    TradeSession.onUI(s.tool.closeContent(w))
  }

  @Test def aPressOnAnExecutionMarkListsTheExecutionsOfItsBar(): Unit = {
    assumeTrue(TradeSession.marketOpen) // today's orders and bars
    s.openBuy(2) // most likely on the same bar
    val id = s.openBuy(1)
    val (t, exec) = s.account.execs.find(_._2("positionId") == id).get
    val c = chart("""{"dataSource": {"cpCode": 1}, "display": {"displayAgreementHistory": true}}""")
    val view = c.chartView.mainChartView.decoratorView
    // Only marks drawn inside the view, with x over 0, are taken.
    def mark = TradeSession.onUI(view.agreementModel.iterator().find(a => a.execId == exec("execId") && AgreementDeco.getX(view, a) > 0))
    TradeSession.waitFor("its execution mark")(mark.isDefined)
    val a = mark.get
    press(c, TradeSession.onUI((AgreementDeco.getX(view, a), AgreementDeco.getY(view, a))))
    var d: MultiAgreementDetailView = null
    TradeSession.waitFor("the execution detail") {
      d = TradeSession.popupCompos().flatMap(TradeSession.all).collectFirst { case m: MultiAgreementDetailView => m }.orNull
      d != null
    }
    // the stand-in's USD/JPY executions in the pressed one's 5-minute bar (the chart's default), each once
    def rate(e: Map[String, String]) = BigDecimal(if (e("settleExecRate").isEmpty) e("newExecRate") else e("settleExecRate"))
    // Every USD/JPY execution in the same 300000 ms bucket as the pressed one, earlier tests'
    // included. For example, times 600000 and 899999 share bucket 2.
    val expected = s.account.execs.toList.collect { case (u, e) if e("symbolCode") == "1" && u / 300000 == t / 300000 =>
      (e("execId"), e("side").toInt, e("execQty").toLong, rate(e)) }
    val listed = TradeSession.onUI(TradeSession.all(d).collect { case m: MultiAgreementDetailView#AgreementMenuItem => m.src }.toList)
      .map(r => (r.execId, r.side.code, r.execQty.asLong, Option(r.settleExecRate).getOrElse(r.newExecRate).toBigDecimal))
    assertEquals(expected.sortBy(_._1), listed.sortBy(_._1))
    // the detail shows the selected one's lot and rate
    val (v, sel) = TradeSession.onUI((d.detail.values, d.selectedAgreement.execId))
    val e = s.account.execs.map(_._2).find(_("execId") == sel).get
    // The detail's third value is the lot text ending in " Lot", and the fourth is the rate.
    assertEquals((s.raptor.fmtForUI.lot(e("execQty").toLong) + " Lot", rate(e)), (v(2), BigDecimal(v(3))))
  }

  @Test def theRiskRewardBoxSizesItsExitsAndOrdersAtItsEntry(): Unit = {
    val usdjpy = s.raptor.cpMap(1)
    // 200 tenth-pips of risk at ratio 1.5: 0.2 below and 0.3 above a buy, the other way round for a sell
    val (hi, lo, reward) = RiskRewardLine.calcPriceByRatio(usdjpy, 150.0, RDecimal("1.5"), 200, false)
    // Rounded to 3 decimals to absorb double error; the reward 300 is the risk 200 times 1.5.
    assertEquals((150.3, 149.8, 300), (math.rint(hi * 1000) / 1000, math.rint(lo * 1000) / 1000, reward))
    val (shi, slo, _) = RiskRewardLine.calcPriceByRatio(usdjpy, 150.0, RDecimal("1.5"), 200, true)
    assertEquals((150.2, 149.7), (math.rint(shi * 1000) / 1000, math.rint(slo * 1000) / 1000))
    // 205 tenth-pips give an order spread of 20.
    assertEquals(20, RiskRewardLine.calcOrderPips(205, usdjpy))
    // EUR/USD profits are valued in yen at the USD/JPY bid
    val bid = s.raptor.rateDB.rate(usdjpy).get.bid.toBigDecimal
    // For example, a bid of 150 gives 0.002 × 2 × 1000 × 150 = 600 yen, floored to a whole yen.
    assertEquals((BigDecimal("0.002") * 2 * 1000 * bid).setScale(0, BigDecimal.RoundingMode.FLOOR).toLong,
      RiskRewardLine.calcProfit(s.raptor, s.raptor.cpMap(5), 1.1, 1.098, 2))

    val c = chart("""{"dataSource": {"cpCode": 1}, "riskRewardOrderBtnType": "1"}""")
    val view = c.chartView.mainChartView.decoratorView
    def ask = s.raptor.rateDB.rate(usdjpy).get.ask.toDouble
    // a buy box 5 pips above the ask: its entry is a 逆指値
    val placed = selectedRiskReward(c, TradeSession.onUI(view.priceToClientPosY(ask + 0.05)))
    TradeSession.waitFor("the painted lot link")(placed.lotRect.isDefined)
    val lot = placed.lotRect.get
    // Typing 3 after the press on the lot link gives the box a lot of 30.
    s.typeIn("3")(press(c, (lot.x + lot.w / 2, lot.y + lot.h / 2)))
    def shown() = { // the selected box shows its order button
      val line = c.riskRewardTool.getRiskReward(1).get
      TradeSession.onUI(c.chartView.mainChartView.repaint())
      TradeSession.waitFor("the painted order button")(line.orderBtn.isDefined)
      val btn = line.orderBtn.get
      (line, RDecimal.fromDoubleByRound(line.to.price, usdjpy.decimalEffectiveDigit), (btn.x + btn.w / 2, btn.y + btn.h / 2))
    }
    val (line, entry, btn) = shown()
    assertEquals(30, line.lot)
    val before = s.dm.getActiveContents().toSet
    press(c, btn)
    val w = (s.dm.getActiveContents().toSet -- before).collect { case o: OpenOrder => o }.head
    TradeSession.waitFor("the entry in the form")(Option(w.inputForm.tabNORM.rateInput.value).contains(entry))
    // The form is a buy of 30 with type CSASI, since the entry lies above the ask.
    assertEquals((RSide.BUY, ROrderType.CSASI, Some(30)), TradeSession.onUI((w.inputForm.tabNORM.buySellSelector.side,
      w.inputForm.tabNORM.orderType.orderType, w.inputForm.tabNORM.lot.valueOpt)))
    TradeSession.onUI(s.tool.closeContent(w))

    // switched to a sell, without confirmation: its IF-OCO is sent at once, a 指値 entry (above the bid), a limit at the
    // reward and a stop at the risk
    TradeSession.onUI(c.settingModel.riskRewardOrderBtnType = "2")
    // The switch icon's centre is worked out from the box's second line.
    val icon = TradeSession.onUI { val e = line.toLine2D(view)(1)
      (line.getBuySellSwitchIconX(e) + line.buySellSwitchIcon.getIconWidth / 2, line.getBuySellSwitchIconY(e) + line.buySellSwitchIcon.getIconHeight / 2) }
    press(c, icon)
    val (sell, price, btn2) = shown()
    // Switching to a sell keeps the risk and the entry price.
    assertEquals((true, line.riskPips, line.to.price), (sell.isSell, sell.riskPips, sell.to.price))
    val orders = s.account.orders.keySet.toSet
    val opened = s.dm.getActiveContents().toSet
    press(c, btn2)
    TradeSession.waitFor("the order at the stand-in")(s.account.orders.size > orders.size)
    val legs = (s.account.orders -- orders).values.head.toSeq
    val pips = Seq(sell.rewardPips, sell.riskPips).map(p => RiskRewardLine.calcOrderPips(p, usdjpy).toString)
    // The entry leg comes first, then the two close legs, each at 30; the close legs' pip spreads
    // follow reward, then risk.
    assertEquals((Seq(2, 1, 1), Seq(2, 2, 3), Seq(30L, 30L, 30L), Some(legs.head.pair.parse(price.toString)), pips),
      (legs.map(_.side), legs.map(_.otype), legs.map(_.qty), legs.head.price, legs.tail.map(_.pipSpread)))
    // No window opened, because the order was sent without one.
    assertEquals(opened, s.dm.getActiveContents().toSet)
  }

  @Test def theRiskRewardSettingsDialogFitsItsFields(): Unit = {
    val c = chart()
    val line = selectedRiskReward(c) // the selected box shows its links
    TradeSession.waitFor("the painted ratio link")(line.riskRewardRatioRect.isDefined)
    val r = line.riskRewardRatioRect.get
    press(c, (r.x + r.w / 2, r.y + r.h / 2))
    val d = TradeSession.dialog("リスクリワード設定")
    // every shown field and button lies inside the dialog
    TradeSession.waitFor("the fields inside the dialog")(TradeSession.onUI(TradeSession.all(d).filter(_.getActualVisible).forall(x =>
      x.client.x + x.client.w <= d.client.w && x.client.y + x.client.h <= d.client.h)))
    val dlg = TradeSession.all(d).collectFirst { case x: contents.RiskRewardSettingDlg => x }.get
    val ratio = dlg.riskRewardRatio
    s.typeIn(dlg.riskRewardRatioBtn, "12") // out of its range (0.1 to 9.9): refused
    assertEquals(ratio, dlg.riskRewardRatio)
    s.typeIn(dlg.riskRewardRatioBtn, "4")
    s.typeIn(dlg.riskPipsBtn, "30")
    // The click on 'way1 puts the typed values into the box.
    s.click(TradeSession.find(d, 'way1))
    val set = c.riskRewardTool.getRiskReward(1).get
    // The ratio is 4.0, and the typed 30 becomes 300 risk tenth-pips.
    assertEquals((4.0, 300), (set.riskRewardRatio.toDouble, set.riskPips))
  }

  @Test def theAverageBoxsMenuClosesAllOfItsSide(): Unit = {
    order("2", "1")
    val c = chart("""{"dataSource": {"cpCode": 1}, "display": {"displayBuySellAvr": true}}""")
    val box = c.buySellAvr.sellObj.objRect
    TradeSession.waitFor("the painted sell average")(c.buySellAvr.sellObj.price.isDefined && box.w > 0)
    // a right press on the box through the chart's window, as the mouse gives it
    val v = c.chartView.mainChartView
    val sw = c.tool.swing
    // The box lies in decorator-view coordinates, so the view's and the decorator's offsets are
    // added to get window coordinates.
    val (x, y) = TradeSession.onUI((v.client.x + v.decoratorView.x + box.x + box.w / 2, v.client.y + v.decoratorView.y + box.y + box.h / 2))
    TradeSession.onUI(sw.mousePressed(new java.awt.event.MouseEvent(sw, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
      java.awt.event.InputEvent.BUTTON3_DOWN_MASK, (x * sw.scale).toInt, (y * sw.scale).toInt, 1, true, java.awt.event.MouseEvent.BUTTON3)))
    TradeSession.waitFor("the box's menu")(TradeSession.popupCompos().flatMap(TradeSession.all).exists(_.id == 'allkessai))
    s.click(TradeSession.shown('allkessai))
    s.click(TradeSession.find(TradeSession.dialog("成行決済送信"), 'send))
    // Every USD/JPY sell must be gone, including sells left by earlier tests.
    TradeSession.waitFor("no sell left")(!s.raptor.positionDB.posMapForUI.values.exists(p => p.symbolCode.code == 1 && p.side == RSide.SELL))
  }
}
