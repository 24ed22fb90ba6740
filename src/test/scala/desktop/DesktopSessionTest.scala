package desktop

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import app.{AppSetting, SettingFile}
import util.FileUtil
import contents.TradeSession.onUI
import DesktopManagerTest.manager

/** Window scale (own and common), templates, and exit before and after the layout is restored. */
class DesktopSessionTest {
  app.StandIn.config
  FileUtil.init(java.nio.file.Files.createTempDirectory("sessiontest"))

  @Test def theCommonScaleRescalesOnlyWindowsThatFollowIt(): Unit = {
    val dm = manager()
    val (common, own) = onUI {
      dm.showTradeWindow()
      (dm.openContents("clock", "{}").get, dm.openContents("clock", """{"windowScale":{"t":"1","s":80}}""").get)
    }
    assertEquals(1.0, common.tool.swing.scale)
    assertEquals(0.8, own.tool.swing.scale)
    onUI(OptionSetting.apply(dm, Map("windowScale" -> "125")))
    assertEquals(1.25, common.tool.swing.scale)
    assertEquals(0.8, own.tool.swing.scale)
    assertEquals(125, new AppSetting(new SettingFile("app.json")).getWindowScale)
    onUI(dm.exit())
  }

  @Test def aTemplateSavedFromOneWindowAppliesToAnother(): Unit = {
    val dm = manager()
    val (a, b) = onUI {
      dm.showTradeWindow()
      (dm.openContents("clock", """{"displaytype":"2"}""").get, dm.openContents("clock", "{}").get)
    }
    TemplateDialog.store(a, Seq(Map("name" -> "t1", "comment" -> "", "param" -> a.content.getSaveParamAsJSON())))
    val t = TemplateDialog.load(b)
    assertEquals(Seq("t1"), t.map(_("name")))
    onUI(TemplateDialog.applyTo(b.content, t.head))
    assertEquals("2", b.content.param.getOrElse("displaytype", ""))
    onUI(dm.exit())
  }

  @Test def exitAtTheLoginKeepsTheSavedLayout(): Unit = {
    val dm = manager()
    onUI { dm.showTradeWindow(); dm.restoreLayout(); dm.openContents("clock", "{}"); dm.exit() }
    var ended = false
    val atLogin = manager()
    atLogin.onExit = () => ended = true
    onUI { atLogin.showTradeWindow(); atLogin.exit() }
    assertTrue(ended)
    val next = manager()
    onUI(next.restoreLayout())
    assertEquals(Seq("clock"), next.getContentConsInAllDesktops().flatMap(_._2).map(_.kind))
    onUI(next.exit())
  }
}
