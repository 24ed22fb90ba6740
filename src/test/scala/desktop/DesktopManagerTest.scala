package desktop

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import app.{AppSetting, SettingFile}
import raptor.MultiRaptorHandle
import ui.UITool
import util.FileUtil
import contents.TradeSession
import contents.TradeSession.onUI
import DesktopManagerTest.manager

/** The registry opening a screen through its lifecycle, and the layout file round trip. */
class DesktopManagerTest {
  app.StandIn.config
  FileUtil.init(java.nio.file.Files.createTempDirectory("desktoptest"))

  /** Waits until the toolkit has handled every window event (window places arrive from the X server later). */
  private def settle(): Unit = new java.awt.Robot().waitForIdle()

  @Test def unknownKindsAreNotAvailable(): Unit = {
    assertFalse(ContentRegistry.isAvailable("nosuchscreen"))
    assertEquals(None, ContentRegistry.create("nosuchscreen", "{}"))
  }

  @Test def openGearAndCloseRunTheLifecycle(): Unit = {
    val dm = manager()
    val w = onUI { dm.showTradeWindow(); dm.openContents("clock", "{}").get }
    val c = w.content
    assertEquals(Content.Status.Active, c.status)
    assertEquals("時計", w.outerwin.getTitle)
    onUI {
      c.param ++= Map("displaytype" -> "2")
      c.applyParam(Content.PA_CLOSING_GEAR)
      w.hide()
    }
    assertEquals(Content.Status.Paused, c.status)
    onUI { w.close() }
    assertEquals(Content.Status.Disposed, c.status)
    assertTrue(dm.getActiveContents().isEmpty)
    onUI(dm.tradeWindow.window.dispose())
  }

  @Test def layoutIsSavedAndRestored(): Unit = {
    val dm = manager()
    val w1 = onUI { dm.showTradeWindow(); dm.openContents("clock", """{"displaytype":"2"}""").get }
    settle()
    onUI(w1.outerwin.setLocation(40, 50))
    settle() // the window's own listener keeps the moved place
    onUI { dm.saveLayout(); dm.exit() }
    val dm2 = manager()
    val restored = onUI { dm2.restoreLayout(); dm2.getContentConsInAllDesktops() }
    settle() // the restored place must hold once the X server has placed the window
    assertEquals(1, restored.size)
    val cons = restored.head._2
    assertEquals(Seq("clock"), cons.map(_.kind))
    assertEquals("2", cons.head.content.param.getOrElse("displaytype", ""))
    val w = dm2.currentDesktop.windows.head
    assertEquals((40, 50), (w.rect.x, w.rect.y))
    onUI { dm2.exit() }
  }

  /** Ctrl-drags w's title bar with the mouse and drops it on the middle of the window `to`. */
  private def dragTitle(w: WindowCon, to: WindowCon): Unit = {
    val r = new java.awt.Robot()
    r.setAutoDelay(20)
    settle()
    val (p, q) = onUI((w.outerwin.getLocationOnScreen, to.outerwin.getBounds))
    r.keyPress(java.awt.event.KeyEvent.VK_CONTROL)
    r.mouseMove(p.x + 20, p.y + 6)
    r.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
    for (i <- 1 to 20) {
      r.mouseMove(p.x + 20 + (q.x + q.width / 2 - p.x - 20) * i / 20, p.y + 6 + (q.y + q.height / 2 - p.y - 6) * i / 20)
      if (i == 2 || i == 20) Thread.sleep(300) // the drag starting (slow on a cold start), then over the target
    }
    r.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
    r.keyRelease(java.awt.event.KeyEvent.VK_CONTROL)
    settle()
    Thread.sleep(500)
    settle()
  }

  @Test def droppedScreenDocksAndTheLayoutKeepsIt(): Unit = {
    val dm = manager()
    val (log, clock, clock2) = onUI { dm.showTradeWindow(); (dm.openContents("log", "{}").get, dm.openContents("clock", "{}").get, dm.openContents("clock", "{}").get) }
    onUI { log.outerwin.setLocation(300, 300); clock2.outerwin.setLocation(900, 300) }
    dragTitle(clock, log)
    assertEquals(Seq("log", "clock"), onUI(log.cons.map(_.kind)))
    assertFalse(onUI(dm.currentDesktop.windows.contains(clock))) // the emptied window closed
    dragTitle(log, clock2) // a clock-only window refuses the drop
    assertEquals((Seq("log", "clock"), Seq("clock")), onUI((log.cons.map(_.kind), clock2.cons.map(_.kind))))
    onUI { dm.saveLayout(); dm.exit() }
    val dm2 = manager()
    onUI { dm2.restoreLayout() }
    assertEquals(Seq(Seq("log", "clock"), Seq("clock")), onUI(dm2.currentDesktop.windows.toSeq.map(_.contents.map(_.kind))))
    onUI { dm2.exit() }
  }

  @Test def aMenuBeforeLoginOpensNothing(): Unit = {
    val dm = manager()
    onUI(dm.showTradeWindow())
    val group = TradeSession.find(dm.tradeWindow.root.menuBar, Symbol("注文"))
    onUI(group.fireEvent(new ui.Event('click, group)))
    val item = TradeSession.shown('openorder)
    assertNull(TradeSession.thrownOnUI(item.fireEvent(new ui.Event('click, item))))
    assertTrue(dm.getDesktops().isEmpty)
    assertTrue(dm.getActiveContents().isEmpty)
    onUI(dm.tradeWindow.window.dispose())
  }
}

object DesktopManagerTest {
  /** A desktop manager on a fresh raptor handle, with its settings, layout and template files. */
  def manager(): DesktopManager = {
    val handle = new MultiRaptorHandle
    handle.createNewInstance()
    val ctx = new UITool.Context(handle, new AppSetting(new SettingFile("app.json")))
    new DesktopManager(ctx, new SettingFile("layout.json"), new SettingFile("template.json"))
  }
}
