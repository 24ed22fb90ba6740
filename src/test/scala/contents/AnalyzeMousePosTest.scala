/*
 * Checks that the click-log analysis screen finds an order click in an access log and replays the
 * screen it came from. analyze loads a log file into AnalyzeMousePos and prepares its rows.
 * replayed presses the replay button for one row and returns only the windows that this opened.
 * The first test builds its log line from request headers that it captures itself. The other two
 * read the stubs server's log.
 */
package contents

import java.net.{CookieHandler, URI}
import java.nio.file.Files
import java.util.{List => JList, Map => JMap}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import ui.Event

/** The click-log analysis reads an order click of the custom quick order from a server access log and replays
  * that screen in analyze mode with the click plotted. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnalyzeMousePosTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  /**
   * The header-capturing CookieHandler from the first test is removed before the session closes.
   */
  @AfterAll def logout(): Unit = { CookieHandler.setDefault(null); s.close() }

  /** The click-log screen with the log file read into it. */
  private def analyze(log: java.io.File): AnalyzeMousePos = {
    val w = s.open("analyzemousepos").content.asInstanceOf[AnalyzeMousePos]
    TradeSession.onUI {
      // These steps run in this order on the UI thread: load the file, work out click intervals,
      // build the screen list, then set a filter that keeps every row.
      w.model.loadLogFile(log)
      w.model.updateClickInterval()
      w.model.createScreenItemList()
      w.model.setFilter(_ => true)
    }
    w
  }
  /** The row replayed with the screen's button: the screens it opened. */
  private def replayed(w: AnalyzeMousePos, row: AnalyzeMousePosRow): Set[desktop.Content] = {
    // Active windows are recorded first, so the difference after the click holds only the replay's
    // windows.
    val before = s.dm.getActiveContents().toSet
    // The row is selected by id, and a synthetic click is fired on the replay button.
    TradeSession.onUI { w.table.selection.set(row.id); w.replayBtn.fireEvent(new Event('click, w.replayBtn)) }
    s.dm.getActiveContents().toSet -- before
  }

  @Test def aLoggedRatePanelClickIsReplayed(): Unit = {
    // what the server would log: the User-Agent and App-MetaData headers of the order request
    @volatile var sent: Option[String] = None
    // Java's built-in HTTP client passes each request's headers to the default CookieHandler.get.
    // This lets the test see the order request's headers; the empty result adds no cookies.
    CookieHandler.setDefault(new CookieHandler {
      def get(uri: URI, h: JMap[String, JList[String]]): JMap[String, JList[String]] = {
        // Only a request carrying App-MetaData is recorded, as its User-Agent and metadata joined
        // by a space.
        if (h.containsKey("App-MetaData")) sent = Some(h.get("User-Agent").get(0) + " " + h.get("App-MetaData").get(0))
        java.util.Collections.emptyMap()
      }
      def put(uri: URI, h: JMap[String, JList[String]]): Unit = ()
    })
    val order = s.open("customorder").content.asInstanceOf[CustomOrder]
    // The ask button is clicked only once a rate is shown and the panel is unlocked.
    TradeSession.waitFor("a rate")(order.ratePanel.rateOpt.isDefined && !order.locker.isLock)
    s.click(order.ratePanel.askBtn)
    TradeSession.waitFor("the order request")(sent.isDefined)
    TradeSession.waitFor("the answer")(!order.locker.isLock)

    val log = Files.createTempFile("access", ".csv")
    // Twelve quoted fields of one log record; the captured header text goes in the seventh.
    val fields = Seq("2026/01/05 10:00:00.250", "web1", "order", "s1", "OK", "1", sent.get, "POST", "HTTP/1.1", "10.0.0.1", "50000", "-")
    // The file has a header line, then the record with every field quoted and separated by commas,
    // CRLF line ends, in Shift_JIS.
    Files.write(log, ("\"header\"\r\n" + fields.mkString("\"", "\",\"", "\"") + "\r\n").getBytes("shift-jis"))

    val w = analyze(log.toFile)
    // The single record gives exactly one row.
    assertEquals(1, w.model.count)
    val row = w.model.iterator.next().asInstanceOf[AnalyzeMousePosRow]
    assertEquals(order.cp.code, row.src.orderClickInfo.cpCode)
    assertEquals("カスタムクイック注文", AnalyzeMousePos.getScreenName(row.src.orderClickInfo))
    assertEquals("BID/ASK", AnalyzeMousePos.getBtnTypeText(row.src.orderClickInfo))

    val replay = replayed(w, row).collectFirst { case c: CustomOrder => c }.get
    assertTrue(replay.plotter.isVisible, "the click plotter shows in analyze mode")
    assertEquals(order.cp, replay.cp)
  }

  @Test def anOpenOrderClickInTheStandInsAccessLogIsReplayed(): Unit = {
    s.openBuy(1)
    val w = analyze(stubs.server.AccessLog.file)
    // Read after openBuy has placed an order, the log yields the first row whose click is an
    // open-order click.
    val row = w.model.iterator.collect { case r: AnalyzeMousePosRow => r }.find(_.src.orderClickInfo.isInstanceOf[orderform.OrderClickInfoForOpenOrder]).get
    assertEquals("normalOrderService/executeNormalOrder", row.src.requestType)
    assertEquals("OK", row.src.orderResult)
    val replay = replayed(w, row).collectFirst { case c: OpenOrder => c }.get
    // The replayed window opens on the market tab and carries isAnalyzeMode.
    assertEquals('nari, replay.inputForm.tab.selectedTabId)
    assertEquals(true, replay.param("isAnalyzeMode"))
  }

  @Test def aChartOrderPanelClickIsReplayedWithThePanel(): Unit = {
    // The chart opens on pair 1 with its order panel shown, so the bid click comes from the panel.
    val c = s.open("chart", """{"dataSource": {"cpCode": 1}, "orderPanelVisibleType": "visible"}""").content.asInstanceOf[Chart]
    val panel = c.orderPanel
    TradeSession.waitFor("the panel's rate")(panel.ratePanel.rateOpt.isDefined && !panel.locker.isLock)
    s.click(panel.ratePanel.bidBtn)
    TradeSession.waitFor("the answer")(!panel.locker.isLock)
    val w = analyze(stubs.server.AccessLog.file)
    val row = w.model.iterator.collect { case r: AnalyzeMousePosRow => r }.find(_.src.orderClickInfo.isInstanceOf[orderform.OrderClickInfoForChartOrderPanel]).get
    val replay = replayed(w, row).collectFirst { case c: Chart => c }.get
    // onUI returns the block's value, so visibility is read on the UI thread.
    assertTrue(TradeSession.onUI(replay.orderPanel.isVisible && replay.orderPanel.plotter.getActualVisible))
  }
}
