package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import ui.UI
import raptor.{NormalOpenOrderBuilder, OrderBuilder, RSide, RStraddle}

/** Swap accrued by the stand-in moved into cash by a swap transfer, shown in the history tab; P/L sums. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SwapAndProfitTest {
  // Set in the constructor, which in the per-class lifecycle runs before the login.
  System.setProperty("stub.swapRollMs", "1000")
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = { s.close(); System.clearProperty("stub.swapRollMs") }

  /** Buys lot of USD/JPY at market through the order builder and SOnderDB; the new position's id. */
  private def buy(lot: Int): String = {
    // The ids before the order, so the new position is found as the difference.
    val before = s.raptor.positionDB.posMapForUI.keySet.toSet
    val cp = s.raptor.cpMap(1)
    val b = new NormalOpenOrderBuilder
    // Hedged (ARI), so the buy is not offset against a sell; the current rate is passed to the
    // builder.
    TradeSession.onUI(b.nariOpen(cp, RStraddle.ARI, RSide.BUY, lot, s.raptor.rateDB.rate(cp).get, s.tool))
    // Waits for the send's reply; the position can arrive later, hence the wait below.
    TradeSession.await(s.raptor.sonder.fireOpenOrderAndWait(s.tool, "test", b, null))
    TradeSession.waitFor("the position")((s.raptor.positionDB.posMapForUI.keySet.toSet -- before).nonEmpty)
    (s.raptor.positionDB.posMapForUI.keySet.toSet -- before).head
  }

  @Test def swapTransferMovesCashAndIsInTheHistory(): Unit = {
    val id = buy(2)
    // USD/JPY buy swap is 150 yen per lot and day in data.json
    TradeSession.waitFor("swap accrued")(s.raptor.positionDB.posMapForUI(id).openSwapProfitLoss.asInt >= 300)
    val pos = s.raptor.positionDB.posMapForUI(id)
    val cash = s.account.cash
    // Moves exactly 300 of this position's swap into cash, so cash rises by 300.
    TradeSession.await(s.raptor.sonder.fireSwapTransfer(s.tool, "スワップ振替", OrderBuilder.swapTransfer(Seq((pos, 300)))))
    assertEquals(cash + 300, s.account.cash)
    val w = s.open("swaptransfer").content.asInstanceOf[SwapTransfer]
    // Both ends set to DAY to show today's transfers; as no event is fired, the wait below reloads
    // each round.
    TradeSession.onUI(w.histTab.filterbar.setParamWithoutEvent(Map("from" -> "DAY", "to" -> "DAY")))
    TradeSession.waitFor("the transfer in the history") {
      // Reload, then a 300 ms pause before the rows are read.
      TradeSession.onUI(w.histTab.reloadHistory()); Thread.sleep(300)
      w.histTab.model.iterator.exists(_.asInstanceOf[SwapTransferHistRow].data.positionId == id)
    }
  }

  @Test def monthlyProfitSumsTheClosedExecutions(): Unit = {
    val id = buy(1)
    // A close order for the whole pair, with no other arguments.
    TradeSession.await(s.raptor.sonder.fireCPCloseOrder(s.tool, s.raptor.cpMap(1), null))
    TradeSession.waitFor("the close")(!s.account.positions.contains(id))
    val settled = s.account.execs.map(_._2).filter(_("settleType") == "2")
    val w = s.open("profitmonthly").content.asInstanceOf[ProfitLossMonthly]
    TradeSession.waitFor("this month's row")(w.listModel.iterator.nonEmpty)
    val now = java.time.LocalDate.now(stubs.server.Common.JST)
    val row = w.listModel.iterator.map(_.asInstanceOf[w.ProfitLossMonthlyRow]).find(r =>
      r.src.month.year == now.getYear && r.src.month.month == now.getMonthValue).get
    assertEquals(settled.map(_("totalProfitLoss").toLong).sum, row.src.totalSettledProfitLoss.value)
    assertEquals(settled.map(_("swapProfitLoss").toLong).sum, row.src.swapProfitLoss.value)
  }

  @Test def todaysTradeReportDownloadsAsAPdfOfTheExecutions(): Unit = {
    buy(1)
    val dir = new java.io.File("Downloads") // where the report lands when UserProfile is unset
    // Files already there are set aside so only the new report is read; listFiles gives null when
    // the folder is missing.
    val before = Option(dir.listFiles).map(_.toSet).getOrElse(Set.empty)
    UI.runOnUI(ReportDownload.show(s.tool))
    val r = TradeSession.find(TradeSession.dialog("報告書ダウンロード"), 'reportDownload).asInstanceOf[ReportDownload]
    TradeSession.onUI(r.onReportSelect()) // today, the date the picker starts on
    var got: Set[java.io.File] = Set.empty
    TradeSession.waitFor("the PDF") { got = Option(dir.listFiles).map(_.toSet).getOrElse(Set.empty) -- before; got.exists(_.length > 0) }
    // ISO-8859-1 turns each byte into one char, so the PDF's plain-text parts can be searched.
    val text = new String(java.nio.file.Files.readAllBytes(got.head.toPath), "ISO-8859-1")
    // The folder is removed only if it did not exist before.
    got.foreach(_.delete()); if (before.isEmpty) dir.delete()
    val today = stubs.server.Common.fmtD(stubs.server.Common.businessDay(System.currentTimeMillis))
    // Counts the executions on today's business day, the number the report's Executions line must
    // show.
    val n = s.account.execs.count(e => stubs.server.Common.fmtD(stubs.server.Common.businessDay(e._1)) == today)
    assertTrue(text.startsWith("%PDF") && text.contains(s"Trade Report  $today") && text.contains(s"Executions $n"), text)
    // opened, or not (no PDF viewer): either way the progress toast goes
    TradeSession.waitFor("the progress toast closed")(!s.tool.ctx.toastHost.children.exists(_.isInstanceOf[ui.ProgressToast]))
  }
}
