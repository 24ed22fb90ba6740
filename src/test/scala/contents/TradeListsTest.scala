package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import ui.{Compo, Event, UI}

/** Order list, order history and its change history, today's executions, trading conditions, margin status. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TradeListsTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  /** A limit buy of USD/JPY at 140.000 (below the market), placed at the stand-in; its order id. */
  private def limitOrder(): String = {
    val id = stubs.server.Trading.normalOrder(s.account, Map("inputOrderDto" -> Map("symbolCode" -> "1", "side" -> "1",
      "orderType" -> "2", "price" -> "140.000", "orderQty" -> "1", "openClose" -> "1"))).head
    TradeSession.waitFor("the order in the order DB")(s.raptor.orderDB.orderBundleMapForUI.contains(id))
    id
  }
  private def marketOrder(cp: Int): Unit = {
    // A market sell of quantity 2 on pair cp.
    stubs.server.Trading.normalOrder(s.account, Map("inputOrderDto" -> Map("symbolCode" -> cp.toString, "side" -> "2",
      "orderType" -> "1", "orderQty" -> "2", "openClose" -> "1")))
  }

  @Test def theOrderListGroupsPerPairAndCancelsThroughTheConfirmList(): Unit = {
    val id = limitOrder()
    val l = s.open("orderlist").content.asInstanceOf[OrderList]
    TradeSession.waitFor("the order row")(l.model.getByID(id).isDefined)
    val rows = TradeSession.onUI(l.model.iterator.toList)
    // The pair's CPRow comes before the order's row.
    assertTrue(rows.indexWhere { case r: CPRow => r.cp.code == 1 case _ => false } < rows.indexWhere(_.id == id))
    val exec = OrderList.execText(s.tool, s.raptor.orderDB.orderBundleMapForUI(id).o1)
    // The text starts with the order kind and ends with the price, as in 指値 ... 140.000.
    assertTrue(exec.startsWith("指値") && exec.endsWith(" 140.000"), exec)
    // the confirm list (DeleteRow) is shown; its send button cancels the order
    UI.runOnUI(OrderList.confirmDelete(s.tool, Seq(s.raptor.orderDB.orderBundleMapForUI(id))))
    val box = TradeSession.dialog("注文取消")
    s.click(TradeSession.find(box, 'send))
    TradeSession.waitFor("the cancel at the stand-in")(!s.account.orders(id).exists(_.live))
    TradeSession.waitFor("the row to go")(l.model.getByID(id).isEmpty)
  }

  @Test def theOrderHistoryFindsTodaysOrdersAndTheirChanges(): Unit = {
    assumeTrue(TradeSession.marketOpen) // today's orders and bars
    val id = limitOrder()
    stubs.server.Trading.correct(s.account, Map("correctOrderDtoOfFirst" -> Map("orderId" -> id, "orderPrice" -> "139.500")))
    val h = s.open("orderhis").content.asInstanceOf[OrderHistory]
    TradeSession.waitFor("the order in the history")(TradeSession.onUI(h.listModel.iterator.toList).exists {
      // correctDetailFlag 1 marks an order that has been corrected.
      case r: h.OrderHistRow => r.src.orderId == id && r.correctDetailFlag.asInt == 1 case _ => false })
    val u = s.open("orderupdhis", s"""{"orderId":"$id"}""").content.asInstanceOf[OrderUpdateHistory]
    // The original version and the corrected one.
    TradeSession.waitFor("the two versions")(u.orderUpdateHistMap.size == 2)
    // the lots are shown as the order's lots (0.1), not as an amount
    assertTrue(u.orderUpdateHistMap.values.forall(_.orderAmount.asInt == 1))
  }

  @Test def theOrderHistoryCsvHoldsTheShownColumns(): Unit = {
    assumeTrue(TradeSession.marketOpen) // today's orders and bars
    val id = limitOrder()
    val h = s.open("orderhis").content.asInstanceOf[OrderHistory]
    TradeSession.waitFor("the order in the history")(TradeSession.onUI(h.listModel.iterator.toList).exists {
      case r: h.OrderHistRow => r.src.orderId == id case _ => false })
    // The CSV button sits in the footer of the screen's setting pane.
    s.click(TradeSession.onUI(h.getSettingScreen).footer.get('csv).get)
    val kind = TradeSession.dialog("CSV出力")
    TradeSession.onUI(TradeSession.all(kind).collectFirst { case d: util.CsvOutputTypeDlg => d }.get.radio
      .setValue(Some(raptor.RCsvOutputType.DISPLAYING.code.toString)))
    val way1 = TradeSession.find(kind, 'way1)
    UI.runOnUI(way1.fireEvent(new Event('click, way1))) // the file chooser that opens is modal
    var chooser: javax.swing.JFileChooser = null
    TradeSession.waitFor("the file chooser")({
      // Searches the components of every visible window for the chooser.
      chooser = java.awt.Window.getWindows.filter(_.isVisible).flatMap(w => TradeSession.components(w)).collectFirst {
        case c: javax.swing.JFileChooser => c }.orNull
      chooser != null })
    val file = java.nio.file.Files.createTempDirectory("csv").resolve("orderhist")
    UI.runOnUI { chooser.setSelectedFile(file.toFile); chooser.approveSelection() }
    // The file is written with .csv added to the chosen name.
    val csv = java.nio.file.Paths.get(file.toString + ".csv")
    // Polls until the file exists and its Shift_JIS text holds the order id, as the write ends
    // after approveSelection.
    TradeSession.waitFor("the written file")(java.nio.file.Files.exists(csv) &&
      java.nio.file.Files.readString(csv, java.nio.charset.Charset.forName("Shift_JIS")).contains(id))
    val lines = java.nio.file.Files.readAllLines(csv, java.nio.charset.Charset.forName("Shift_JIS"))
    // The third line (index 2) must be the visible column titles joined by commas.
    assertEquals(h.table.model.visibleColumns.map(_.title).mkString(","), lines.get(2))
  }

  @Test def todaysExecutionsSumTheNewLots(): Unit = {
    val d = s.open("dailycontract").content.asInstanceOf[DailyContractList]
    // Waits for the summary's first value so the count below is taken after the list's first load.
    TradeSession.waitFor("the list")(d.summPain.cells.exists(c => c.id == 'entryExecQty && c.value != null))
    val before = s.account.execs.size
    marketOrder(2)
    TradeSession.waitFor("the new execution")(d.model.count > 0 && s.account.execs.size > before)
    // Sums execQty over the opening executions in the list, formatted as lots like the summary
    // cell.
    def lots = TradeSession.onUI(d.model.iterator().toList).map(_.rowData).filter(_.isOpen()).map(_.execQty.asLong).sum
    def sum = d.summPain.cells.find(_.id == 'entryExecQty).get.value
    val end = System.currentTimeMillis + 5000
    // Polls up to five seconds, as the summary cell can update after the rows.
    while (sum != s.raptor.fmtForUI.lot(lots) && System.currentTimeMillis < end) Thread.sleep(100)
    assertEquals(s.raptor.fmtForUI.lot(lots), sum)
  }

  @Test def tradingConditionsListEveryPairsTerms(): Unit = {
    val d = s.open("torihiki").content.asInstanceOf[DealConditionList]
    TradeSession.waitFor("the pairs")(d.model.count == stubs.server.Market.pairs.size)
    val cols = Seq('currency_unit, 'open_min_order, 'open_max_order, 'close_max_order, 'position_limit, 'margin_money_sell, 'margin_money_buy)
    val shown = TradeSession.onUI(d.model.iterator.toList.map { r =>
      val v = d.table.rowRenderFactory.getRowRender(r).asInstanceOf[ui.SimpleRowRender].getValue(r)
      // Each row becomes the pair's text followed by its numeric columns with thousands separators
      // removed.
      v('currency).asInstanceOf[raptor.CP].text +: cols.map(c => BigDecimal(v(c).toString.replace(",", "")))
    })
    // the stand-in counts in 0.1 Lot: its lot limits are shown as a tenth, its amounts per 0.1 Lot ten times over
    val expected = stubs.server.Market.pairs.sortBy(_.code).map { p =>
      def f(k: String) = BigDecimal(p.master(k))
      Seq(p.text, f("lotAmount") * 10, f("newOrderMinimumLimit") / 10, f("orderMaxLot") / 10, f("exitOrderMaxLot") / 10,
        f("positionMaxLot") / 10, f("sellMargin") * 10, f("buyMargin") * 10)
    }
    assertEquals(expected, shown)
  }

  @Test def theMarginBoardFollowsPositionsAndMarksTheRatio(): Unit = {
    marketOrder(1)
    val m = s.open("marginstatus").content.asInstanceOf[MarginStatus]
    // The cell's value, or null while the cell is missing.
    val required = () => m.itemListView.getCell("required").map(_.value).orNull
    // "0" is the value with no margin in use, so the wait ends once the market order counts.
    TradeSession.waitFor("the required margin")(required() != null && required() != "0")
    // the stand-in's ratios are 100 % (alert) and 50 % (loss cut): a ratio far above is shown normal
    TradeSession.waitFor("the ratio")(m.itemListView.getCell("effectiveRatio").exists(c => c.value != null && c.value.endsWith("%")))
    // bgMode 0 is the normal background, with no alert or loss cut mark.
    assertEquals(0, m.itemListView.getCell("effectiveRatio").get.bgMode)
  }
}
