package raptor

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import app.{AppSetting, LoginDialog, SettingFile, StandIn}
import contents.{CloseOrderOcoDto, OpenOcoDto, OpenOrderDto}
import ui.{Compo, UI, UITool}
import util.MFuture

/** A session as app.Main runs it against the stand-in: LoginDialog, loginPhase2, startToInitializeDB. */
object RaptorSession {
  StandIn.setup

  def login(id: String = "1000001"): UITool = {
    val handle = new MultiRaptorHandle
    handle.createNewInstance()
    val tool = UITool(new Compo {}, new UITool.Context(handle, new AppSetting(new SettingFile("raptor-test.json"))))
    val done = new CountDownLatch(1)
    UI.runOnUIAndWait {
      val dlg = new LoginDialog(tool, null, new SettingFile("raptor-login.txt"))(() => {
        handle.raptor.startToInitializeDB()
        done.countDown()
      })
      dlg.idField.text = id
      dlg.pwField.text = StandIn.password
      dlg.login()
    }
    assertTrue(done.await(30, TimeUnit.SECONDS), "login and phase 2")
    tool
  }
  lazy val tool = login()
  def raptor = tool.raptor

  /** Waits up to 10 s for cond, evaluated on the UI thread. */
  def until(what: String)(cond: => Boolean): Unit = {
    tool
    val end = System.currentTimeMillis + 10000
    var ok = false
    while (!ok && System.currentTimeMillis < end) { UI.runOnUIAndWait { ok = cond }; if (!ok) Thread.sleep(50) }
    assertTrue(ok, what)
  }

  def send(title: String, b: OrderBuilder): YakujyoModel = contents.TradeSession.await(UIcall(raptor.sonder.fireOpenOrderAndWait(tool, title, b, null))) match {
    case m: YakujyoModel => m
    case e => fail(s"$title: $e")
  }
  /** Calls f on the UI thread, where the screens call SOnderDB. */
  def UIcall(f: => MFuture): MFuture = { tool; var r: MFuture = null; UI.runOnUIAndWait { r = f }; r }

  def usdjpy = raptor.cpMap(1)
  def rate = { val db = raptor.rateDB; var r: Rate = null; UI.runOnUIAndWait { r = db.rate(1).get }; r }
  def limitBuy(px: RDecimal) = new OpenOrderDto(usdjpy, RSide.BUY, 10, RStraddle.ARI, ROrderType.SASI, ROrderExpireType.GTC, price = px)
}

/** Login, DB start, market and limit orders, cancel, and bundles read back from the order search. */
class TradingSessionTest {
  import RaptorSession._

  @Test def afterLoginTheDBsInitialiseAndRatesArriveByPush(): Unit = {
    val r = raptor
    until("order, position and account DBs ready") {
      r.orderDB.isReadyForUI && r.positionDB.isReadyForUI && r.accountDB.isReadyForUI && r.accountDB.accoutForUi != null
    }
    assertTrue(r.accountDB.accoutForUi.cashAmount.asLong > 0)
    val ticks = new CountDownLatch(3)
    UI.runOnUIAndWait { r.rateDB.onMKTForUi { rt => if (rt.cp.code == 1) ticks.countDown() } }
    val seq0 = rate.seq
    assertTrue(ticks.await(10, TimeUnit.SECONDS), "MKT pushes reach the rate DB")
    val now = rate
    assertTrue(now.seq > seq0 && now.bid < now.ask)
    assertEquals(None, tool.ctx.handle.popFatalEvent(), "no DB failed to initialise")
  }

  @Test def aMarketOrderFillsAndOpensAPosition(): Unit = {
    val b = new NormalOpenOrderBuilder
    b.nariOpen(usdjpy, RStraddle.ARI, RSide.BUY, 10, rate, tool)
    val m = send("成行", b)
    assertEquals(Watcher.DONE, m.resultStatus)
    val id = b.order.result.head
    until("the position is in PositionDB") { raptor.positionDB.posMapForUI.values.exists(_.entryCiOrderId == id) }
    assertFalse(raptor.orderDB.orderBundleMapForUI.contains(id), "a filled order is not live")
    until("the send log has the result") { raptor.sonder.logListForUI.exists(l => l.title == "成行" && l.result == "受付") }
  }

  @Test def aLimitOrderIsABundleUntilCancelled(): Unit = {
    val b = new NormalOpenOrderBuilder
    b.normalOpen(limitBuy(rate.bid - RDecimal("5")), tool)
    assertEquals(Watcher.NORECEIVED, send("指値", b).resultStatus)
    val id = b.order.result.head
    until("the limit order is a bundle") { raptor.orderDB.orderBundleMapForUI.get(id).exists(ob => ob.count == 1 && ob.isReady) }
    cancel(id)
    until("the cancel removes it") { !raptor.orderDB.orderBundleMapForUI.contains(id) }
  }

  private def cancel(ids: String*): Unit = {
    val p = OrderBuilder.deleteOrder(ids)
    p.param += "sessionId" -> raptor.userInfoDto("sessionId")
    assertFalse(contents.TradeSession.await(raptor.pull(new Web.Request(p.service, p.param, _ => ()))).isInstanceOf[Web.PostError])
  }

  @Test def ifDoneAndOcoLegsAreBundledFromTheOrderSearch(): Unit = {
    val px = rate.bid - RDecimal("5")
    val ifd = new NormalOpenOrderBuilder
    ifd.normalIfDone(limitBuy(px), new CloseOrderOcoDto(RSide.SELL, ROrderType.SASI, price = px + RDecimal("1")), tool)
    send("IFD", ifd)
    val oco = new NormalOpenOrderBuilder
    oco.OcoOpen(limitBuy(px), new OpenOcoDto(RSide.BUY, ROrderType.CSASI, triggerPrice = rate.ask + RDecimal("5")), tool)
    send("OCO", oco)
    val (ifdId, ocoId) = (ifd.order.result.head, oco.order.result.head)
    // A second session reads the same orders from the order search at its start.
    val other = login().raptor
    until("both orders are bundles") { Seq(ifdId, ocoId).forall(other.orderDB.orderBundleMapForUI.get(_).exists(_.isReady)) }
    UI.runOnUIAndWait {
      val a = other.orderDB.orderBundleMapForUI(ifdId)
      assertEquals(Seq(4, 10), Seq(a.o1, a.o2).map(_.orderSubId.asInt))
      assertEquals(Seq("IF", "IFD"), Seq(a.o1, a.o2).map(_.kubunText))
      val o = other.orderDB.orderBundleMapForUI(ocoId)
      assertEquals(Seq(11, 12), Seq(o.o1, o.o2).map(_.orderSubId.asInt))
      assertNull(o.o3)
    }
    cancel(ifdId, ocoId)
    until("the cancels reach both sessions") {
      Seq(raptor, other).forall(r => !r.orderDB.orderBundleMapForUI.contains(ifdId) && !r.orderDB.orderBundleMapForUI.contains(ocoId))
    }
  }
}
