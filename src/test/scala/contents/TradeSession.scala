package contents

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._

import app.{AppSetting, SettingFile}
import desktop.{DesktopManager, WindowCon}
import raptor.{MultiRaptorHandle, Raptor}
import ui.{Event, UI}
import util.MFuture

/** Test support: a logged-in session (account 1000001, or id with its MFA code read from the stand-in's mail)
  * against the stand-in, with the trade window. */
class TradeSession(id: String = "1000001") {
  app.StandIn.setup
  val handle = new MultiRaptorHandle
  handle.createNewInstance()
  val ctx = new ui.UITool.Context(handle, new AppSetting(new SettingFile("app-trade-test.json")))
  val dm = TradeSession.onUI(new DesktopManager(ctx, new SettingFile("layout-test.json"), new SettingFile("template-test.json")))
  TradeSession.onUI(dm.showTradeWindow())
  def tool = dm.rootTool
  def raptor: Raptor = handle.raptor
  assertFalse(TradeSession.await(raptor.loginPhase1(tool, id, app.StandIn.password, None)).isInstanceOf[Throwable])
  if (String.valueOf(raptor.userInfoDto("mfaSessionId")).nonEmpty) {
    val code = stubs.server.PullApi.mfaPending(String.valueOf(raptor.userInfoDto("mfaSessionId")))._2
    assertFalse(TradeSession.await(raptor.loginMfa(tool, null, id, app.StandIn.password, code, false, None, "")).isInstanceOf[Throwable])
  }
  assertFalse(TradeSession.await(raptor.loginPhase2(tool)).isInstanceOf[Throwable], "login phase 2")
  raptor.startToInitializeDB()
  raptor.kaikei.start(1000)
  TradeSession.waitFor("position and order DBs")(raptor.positionDB.isReadyForUI && raptor.orderDB.isReadyForUI)
  def account = stubs.server.Trading.accounts(id)

  def open(kind: String, paramJson: String = "{}"): WindowCon = TradeSession.onUI(dm.openContents(kind, paramJson).get)
  def click(c: ui.Compo): Unit = TradeSession.onUI(c.fireEvent(new Event('click, c)))
  /** A buy of lot at market from the order window, hedged so no earlier test's sell is offset; the new position's id. */
  def openBuy(lot: Int): String = {
    val before = raptor.positionDB.posMapForUI.keySet.toSet
    val f = open("openorder").content.asInstanceOf[OpenOrder].inputForm
    TradeSession.waitFor("a rate")(f.tabNARI.ratePanel.rateOpt.isDefined)
    TradeSession.onUI {
      f.changeTab('nari)
      f.tabNARI.buySellSelector.side = _root_.raptor.RSide.BUY
      f.tabNARI.straddleSelector.straddle = _root_.raptor.RStraddle.ARI
      f.tabNARI.lot.valueOpt = Some(lot)
      f.orderBtnBar.setNoConfirm(true)
    }
    click(f.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("the new position")((raptor.positionDB.posMapForUI.keySet.toSet -- before).nonEmpty)
    (raptor.positionDB.posMapForUI.keySet.toSet -- before).head
  }
  /** Presses c, types text into the number field of the input popup that opens and presses the popup's OK. */
  def typeIn(c: ui.Compo, text: String): Unit = typeIn(text)(TradeSession.onUI(c.fireEvent(new Event('press, c))))
  /** Runs opening, which opens a number popup, types text into its field and presses the popup's OK, or outside a popup with none. */
  def typeIn(text: String)(opening: => Any): Unit = {
    val before = java.awt.Window.getWindows.toSet
    opening
    var f: ui.BaseNumberInput = null
    TradeSession.waitFor("the input popup, its field focused") {
      f = TradeSession.popupCompos(before).flatMap(TradeSession.all).collectFirst { case n: ui.BaseNumberInput => n }.orNull
      f != null && f.swingField.isVisible
    }
    TradeSession.onUI(f.swingField.setText(text)) // through the field's document, as keys go
    val d = TradeSession.onUI(javax.swing.SwingUtilities.getWindowAncestor(f.tool.swing))
    TradeSession.all(f.parent).find(_.id == 'ok) match {
      case Some(ok) => click(ok)
      case None => TradeSession.onUI(d.getOwner.dispatchEvent(new java.awt.event.MouseEvent(d.getOwner, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, java.awt.event.MouseEvent.BUTTON1)))
    }
    TradeSession.waitFor("the popup closed")(!d.isDisplayable)
    TradeSession.onUI(()) // its onHidden has run
  }
  def close(): Unit = TradeSession.onUI { dm.getActiveContents().toList.foreach(c => tool.closeContent(c)); dm.tradeWindow.window.dispose() }
}

object TradeSession {
  /** The market (and the stand-in's business day) stands still from Saturday's NY close to Monday's: the day that
    * began at the last NY close is then not the business day, whose orders and bars the screens show. */
  def marketOpen: Boolean = {
    import stubs.server.Common._
    val t = System.currentTimeMillis
    zdt(t).minusHours(nyCloseHour(t)).toLocalDate == businessDay(t)
  }
  /** What f throws on the UI thread, or null. */
  def thrownOnUI(f: => Any): Throwable = onUI { try { f; null } catch { case e: Throwable => e } }
  def onUI[T](f: => T): T = {
    var r: Option[T] = None
    UI.runOnUIAndWait { r = Some(f) }
    r.get
  }
  def await(f: MFuture, seconds: Int = 20): Any = {
    val done = new CountDownLatch(1)
    var r: Any = null
    f.`then` { x => r = x; done.countDown() }.error { e => r = e; done.countDown() }
    assertTrue(done.await(seconds, TimeUnit.SECONDS), "no reply")
    r
  }
  /** The root compos of the shown popups and windows (JDialogs) but those in except. */
  def popupCompos(except: Set[java.awt.Window] = Set.empty): Seq[ui.Compo] = onUI(java.awt.Window.getWindows.toSeq.collect {
    case d: javax.swing.JDialog if d.isVisible && !except(d) => d.getContentPane.getComponents.collect { case p: ui.SwingPanel if p.rootCompo != null => p.rootCompo }
  }.flatten)
  def all(c: ui.Compo): Iterator[ui.Compo] = Iterator(c) ++ c.children.iterator.flatMap(all)
  def components(c: java.awt.Component): Iterator[java.awt.Component] = Iterator(c) ++ (c match {
    case p: java.awt.Container => p.getComponents.iterator.flatMap(components) case _ => Iterator.empty })
  def find(c: ui.Compo, id: Symbol): ui.Compo = all(c).find(_.id == id).get
  /** The root compo of the shown dialog with this title. */
  def dialog(title: String): ui.Compo = {
    var d: javax.swing.JDialog = null
    waitFor(title) {
      d = java.awt.Window.getWindows.collectFirst { case w: javax.swing.JDialog if w.isVisible && w.getTitle == title => w }.orNull
      d != null
    }
    d.getContentPane.getComponent(0).asInstanceOf[ui.SwingPanel].rootCompo
  }
  /** The compo with this id in a shown window of its own (a popup or a dialog). */
  def shown(id: Symbol): ui.Compo = {
    var c: ui.Compo = null
    waitFor(id.name) {
      c = popupCompos().flatMap(all).find(_.id == id).orNull
      c != null
    }
    c
  }
  def waitFor(what: String)(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 20000
    while (!cond && System.currentTimeMillis < end) Thread.sleep(100)
    assertTrue(cond, s"timed out waiting for $what")
  }
}
