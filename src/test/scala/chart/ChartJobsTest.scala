package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import chart.technical.{TechnicalKind, TenkanCalc}
import contents.TradeSession
import raptor.{ChartDB, RCAshiType, RCPrice4, RDateTime, RDecimal}

/** The chart's economic events, templates, right-click orders with closes and the turning-point rule. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChartJobsTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = { app.StandIn.setup; s = new TradeSession }
  @AfterAll def logout(): Unit = s.close()

  private def chart(json: String): contents.Chart = {
    val c = s.open("chart", json).content.asInstanceOf[contents.Chart]
    // chartModel stays null until the chart builds it, hence the null check before asking its
    // length.
    TradeSession.waitFor("the bars")(c.chartModel != null && c.chartModel.getMainChartLength > 0)
    c
  }

  @Test def barsFromTheHistoryAndTheTicksKeepTheirBoundaries(): Unit = {
    // 5 minute bars from midnight, and 4 hour bars from NY close (sent as chart code 17)
    for ((ashi, origin) <- Seq((RCAshiType.N5, 0), (RCAshiType.N240, 1))) {
      val c = chart(s"""{"dataSource": {"cpCode": 1, "ashiType": ${ashi.code}}, "timeOrigin": $origin}""")
      val nmin = ashi.asInstanceOf[raptor.RCNMinAshi].nmin
      val originTime = s.raptor.getAshiOriginTime(origin)
      val bars = c.chartModel.mainChartData.rawData1
      // Bars run newest first: each one starts on an nmin boundary counted from the origin, and
      // neighbours are exactly nmin minutes apart, for example 300000 ms for N5.
      assertTrue(bars.forall(b => ChartDB.roundTime(b.logTime, nmin, originTime) == b.logTime), ashi.text)
      assertTrue(bars.sliding(2).forall(p => p(0).logTime.longTime - p(1).logTime.longTime == nmin * 60000L), ashi.text)
      TradeSession.waitFor("the newest bar at the rate") {
        val newest = c.chartModel.mainChartData.rawData1.head
        // Ticks keep moving the newest bar, which must be the bucket that holds the latest rate's
        // time.
        newest.logTime == ChartDB.roundTime(s.raptor.rateDB.rate(s.raptor.cpMap(1)).get.time, nmin, originTime)
      }
      // a minute before the oldest bar lies one bar beyond it; the newest bar runs on for nmin minutes
      val axis = new ChartTimeAxis(c.chartModel, ashi)
      val (oldest, newest) = TradeSession.onUI((c.chartModel.getAshi(c.chartModel.mainChartData.rawData1.length - 1).logTime, c.chartModel.getAshi(0).logTime))
      // For example, with 5 minute bars and the oldest bar at 10:00, the time 09:59 comes back as
      // that bar with offset 1.
      assertEquals((oldest, 1), TradeSession.onUI(axis.computeTimeAndOffset(oldest.afterMinutes(-1))), ashi.text)
      // The newest bar's last minute, nmin - 1 past its start, still maps to offset 0.
      assertEquals((newest, 0), TradeSession.onUI(axis.computeTimeAndOffset(newest.afterMinutes(nmin - 1))), ashi.text)
    }
  }

  @Test def economicEventsOfTheBarsDaysShowOnTheChart(): Unit = {
    // hourly bars cover more than a week, so the stand-in's weekday events fall in
    val c = chart("""{"dataSource": {"cpCode": 1, "ashiType": 6}}""")
    TradeSession.waitFor("economic events")(c.chartView.mainChartView.economicEvents.nonEmpty)
    val days = c.chartModel.mainChartData.rawData1.map(_.logTime.toRDate.asText).toSet
    // Every event's announce date must be one of the days the bars cover.
    assertTrue(c.chartView.mainChartView.economicEvents.forall(e => days(e.announceDate.asText)))
  }

  @Test def aTemplateKeepsThePairWhenTheChartSaysSo(): Unit = {
    val c = chart("""{"dataSource": {"cpCode": 1, "ashiType": 3}, "templateApply": {"dontApplyCp": true}}""")
    TradeSession.onUI(desktop.TemplateDialog.applyTo(c, Map("param" ->
      """{"dataSource": {"cpCode": 2, "ashiType": 6}, "templateApply": {}, "tenkanAlert": "tenkanAlert_visible"}""")))
    // dontApplyCp keeps pair 1 against the template's 2, while the template's bar type and tenkan
    // alert are still applied.
    assertEquals(1, c.dataSource.cpCode)
    assertEquals(RCAshiType.N60, c.dataSource.ashiType)
    assertEquals('tenkanAlert_visible, c.settingModel.tenkanAlert)
    // the chart's own apply setting outlives the template
    assertEquals(Some(Map("dontApplyCp" -> true)), TradeSession.onUI { c.getSaveParamAsJSON(); c.param.get("templateApply") })
  }

  /** Picks the item from the chart's right-click menu. */
  private def rightClick(c: contents.Chart, item: Symbol): Unit = {
    val v = c.chartView.mainChartView
    // The context event at a fixed point of the main chart view opens the menu as a popup.
    TradeSession.onUI(v.fireEvent(new ui.Event('onChartContext, v, (100, 100))))
    // A def, so each poll searches the current popups again.
    def menu = TradeSession.popupCompos().flatMap(TradeSession.all).collectFirst { case m: ui.Menu => m }
    TradeSession.waitFor("the menu")(menu.isDefined)
    val m = menu.get
    s.click(TradeSession.onUI(m.getItem(item).get))
  }
  /**
   * Waits for a content that wasn't in before and matches pf, then returns it; take before ahead
   * of the action that opens the window.
   */
  private def newContent[T](before: Set[desktop.Content])(pf: PartialFunction[desktop.Content, T]): T = {
    TradeSession.waitFor("the new window")((s.dm.getActiveContents().toSet -- before).exists(pf.isDefinedAt))
    (s.dm.getActiveContents().toSet -- before).collectFirst(pf).get
  }

  @Test def theRateOrderCarriesOnlyTheClosesSwitchedOnIntoTheForm(): Unit = {
    val cp = s.raptor.cpMap(1)
    val m = ClosePipsModel(Map("swsasi" -> true, "sasi" -> 30, "csasi" -> 20, "swbacsasi" -> true, "bacsasi" -> 15), false)
    // Only the switched-on limit of 30 arrives, as pip1 with type SASI; csasi, which has no switch
    // set, is absent.
    assertEquals(Map("pip1" -> Map("p" -> "30"), "otype1" -> Map("o" -> raptor.ROrderType.SASI.code, "u" -> true)),
      m.createClosePipsParam(s.tool, cp))
    // the closes set in the right-click settings arrive in the order form the menu opens
    val c = chart("""{"dataSource": {"cpCode": 1}}""")
    // The menu gets just BuyOrderWithRate, with a switched-on limit of 30 and a trail of 150.
    TradeSession.onUI(c.setRightClickMenu(Seq("BuyOrderWithRate"), Map("swsasi" -> true, "sasi" -> 30, "swtrail" -> true, "trail" -> 150), Map.empty))
    val before = s.dm.getActiveContents().toSet
    rightClick(c, 'BuyOrderWithRate)
    val pips = newContent(before) { case o: contents.OpenOrder => o }.inputForm.tabNORM.closePain.tabPips
    TradeSession.waitFor("the closes in the form")(pips.pipInput1.valueOpt.map(_.toBigDecimal).contains(BigDecimal(30)))
    assertTrue(TradeSession.onUI(pips.otypeLabel1.isUse && pips.otypeInput2.isUse))
    assertEquals(raptor.ROrderType.TRAIL, pips.otypeInput2.inputOtype.orderType)
    // The trail of 150 shows as 0.15 in the form.
    assertEquals(Some(BigDecimal("0.15")), pips.trailInput2.valueOpt.map(_.toBigDecimal))
  }

  @Test def theDesignDialogsOkKeepsTheEditAndCloses(): Unit = {
    val c = chart("""{"dataSource": {"cpCode": 1}}""")
    TradeSession.onUI(c.showDesign())
    val title = "デザインの設定"
    val d = TradeSession.dialog(title)
    // Picks the design editor whose param has a "c" entry, the value edited next.
    val ed = TradeSession.onUI(TradeSession.all(d).collectFirst { case e: DesignParamEditor if e.param.contains("c") => e }.get)
    TradeSession.onUI { ed.setParam(Map("c" -> "#123456")); ed.fireEvent(new ui.Event('onChange, null, ed)) }
    s.click(TradeSession.onUI(TradeSession.all(d).collectFirst { case b: ui.SimpleDialogBox => b }.get.btnBase.get('close).get))
    assertEquals("#123456", c.chartDesignModel.getValue(ed.id.name)("c"))
    // The dialog counts as closed once no visible JDialog has its title.
    TradeSession.waitFor("the dialog closed")(!java.awt.Window.getWindows.exists {
      case w: javax.swing.JDialog => w.isVisible && w.getTitle == title
      case _ => false
    })
  }

  @Test def theOrderPanelSitsOnTheChosenSide(): Unit = {
    def x(side: String) = {
      val c = chart(s"""{"dataSource": {"cpCode": 1}, "chartOrderPanel": "$side"}""")
      // The panel's x offset is read after a layout, so it reflects the chosen side.
      TradeSession.onUI { c.doLayout(); c.orderPanel.offset.x }
    }
    assertTrue(x("right") > x("left") + 100)
  }

  private def bar(i: Int, h: Double, l: Double) = {
    // Bar i falls at hour i % 24 of day 1 + i / 24; for example, i = 11 is hour 11 of the first
    // day.
    val t = RDateTime.parse(f"2026.12.0${1 + i / 24}.${i % 24}%02d.00.00")
    // The low and the high are each passed twice.
    new RCPrice4(t, RDecimal(l.toString), RDecimal(h.toString), RDecimal(l.toString), RDecimal(h.toString), i)
  }

  @Test def theNewestBarAboveTheTermIsATurningPeak(): Unit = {
    // oldest first, term 5: a trough at bar 5, then the newest bar 11 tops the 5 before it
    val hl = Seq((110.0, 105.0), (109.0, 104.0), (108.0, 103.0), (107.0, 102.0), (106.0, 101.0), (105.0, 96.0),
      (104.0, 97.0), (104.5, 98.0), (104.8, 99.0), (105.2, 99.5), (105.5, 100.0), (107.0, 101.0))
    // Reversed, because calculate takes the bars newest first.
    val bars = hl.zipWithIndex.map { case ((h, l), i) => bar(i, h, l) }.reverse.toIndexedSeq
    val calc = new TenkanCalc
    calc.techInfo = TechnicalKind.TENKAN.createInfo(1)
    // Results are newest first too, so r(0) is bar 11 and r(6) is bar 5.
    val r = calc.calculate(bars, s.raptor.cpMap(1), None, RCAshiType.N60, None, null).head.data4
    assertEquals(107.0, r(0).fhigh, 1e-9) // newest first: the peak the alert reports
    assertTrue(r(6) != null && r(6).low != null && r(6).high == null) // bar 5: the trough
    // For example, bar 10's high of 105.5 is under bar 11's 107.0, so bar 10 is no peak.
    assertTrue(r.indices.filterNot(Set(0, 6)).forall(r(_) == null)) // bar 10 is topped by bar 11
  }

  @Test def quickOrderShowsTheOrderPanelOnADefaultChart(): Unit = {
    val c = chart("""{"dataSource": {"cpCode": 1}}""")
    TradeSession.onUI(c.setRightClickMenu(Seq("QuickOrder"), Map.empty, Map.empty))
    // The panel starts hidden and only the menu item shows it.
    assertFalse(TradeSession.onUI(c.orderPanel.isVisible))
    rightClick(c, 'QuickOrder)
    TradeSession.waitFor("the order panel")(TradeSession.onUI(c.orderPanel.isVisible))
  }
}
