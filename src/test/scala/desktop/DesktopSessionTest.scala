/*
 * Drives the desktop manager's window scaling, the template dialog, the options popup and the exit
 * path, each Swing step run through onUI and each dialog found by its title. Managers made by
 * DesktopManagerTest.manager read and write the same app.json, layout.json and template.json, so a
 * later manager in the same test sees what an earlier one saved. Two tests log in through
 * TradeSession instead, because they need rates, an order window or a chart. Each test ends with
 * exit or close.
 */
package desktop

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import app.{AppSetting, SettingFile}
import util.FileUtil
import contents.TradeSession.{dialog, find, onUI}
import DesktopManagerTest.manager

/** Window scale (own and common), templates, and exit before and after the layout is restored. */
class DesktopSessionTest {
  app.StandIn.config
  // JUnit makes a new instance for each test by default, so each test gets its own temp directory
  // and cannot read setting files written by another test.
  FileUtil.init(java.nio.file.Files.createTempDirectory("sessiontest"))

  /**
   * A window without a windowScale param follows the common scale; one with "t":"1" and "s":80
   * keeps its own scale of 80 percent, which is 0.8.
   */
  @Test def theCommonScaleRescalesOnlyWindowsThatFollowIt(): Unit = {
    val dm = manager()
    val (common, own) = onUI {
      dm.showTradeWindow()
      (dm.openContents("clock", "{}").get, dm.openContents("clock", """{"windowScale":{"t":"1","s":80}}""").get)
    }
    assertEquals(1.0, common.tool.swing.scale)
    assertEquals(0.8, own.tool.swing.scale)
    // Setting the common scale to 125 rescales only the window that follows it: 1.0 becomes 1.25,
    // while 0.8 stays.
    onUI(OptionSetting.apply(dm, Map("windowScale" -> "125")))
    assertEquals(1.25, common.tool.swing.scale)
    assertEquals(0.8, own.tool.swing.scale)
    // A new AppSetting reads app.json again, which shows the option was stored and not only
    // applied.
    assertEquals(125, new AppSetting(new SettingFile("app.json")).getWindowScale)
    onUI(dm.exit())
  }

  @Test def aTemplateSavedFromOneWindowAppliesToAnother(): Unit = {
    val dm = manager()
    val (a, b) = onUI {
      dm.showTradeWindow()
      (dm.openContents("clock", """{"displaytype":"2"}""").get, dm.openContents("clock", "{}").get)
    }
    // Saves window a's params, including displaytype 2, as a template named t1.
    onUI(TemplateDialog.show(a))
    val save = dialog("テンプレートの適用・保存・管理")
    onUI {
      find(save, 'name).asInstanceOf[ui.TextInput].text = "t1"
      save.tool.doClick(find(save, 'save))
      save.tool.doClick(find(save, 'close))
    }
    // The template saved from a is listed when templates are loaded for b.
    assertEquals(Seq("t1"), TemplateDialog.load(b).map(_("name")))
    onUI(TemplateDialog.show(b))
    val apply = dialog("テンプレートの適用・保存・管理")
    onUI {
      // The radio item 't0 picks the only saved template; applying it gives b the displaytype of 2
      // that a had.
      find(apply, 't0).asInstanceOf[ui.RadioItem].isCheck = true
      apply.tool.doClick(find(apply, 'apply))
    }
    assertEquals("2", b.content.param.getOrElse("displaytype", ""))
    onUI(dm.exit())
  }

  @Test def atExitAnOrderWindowStaysInTheLayoutOnlyIfTheUserSaysSo(): Unit = {
    val s = new contents.TradeSession
    var ended = false
    // The flag shows that exit really finished after the layout question was answered.
    s.dm.onExit = () => ended = true
    // The layout is restored before the order window opens, so exit takes its after-restore path
    // and asks whether to save.
    onUI(s.dm.restoreLayout())
    s.open("openorder")
    onUI(s.dm.exit())
    val ask = dialog("レイアウトの保存")
    onUI(ask.tool.doClick(find(ask, 'no)))
    assertTrue(ended)
    val desktops = s.dm.layoutFile.load()("desktops").asInstanceOf[Seq[collection.Map[String, Any]]]
    // The layout file then holds one desktop whose window list is empty, so the order window was
    // not kept.
    assertEquals(Seq(Nil), desktops.map(_("windows")))
  }

  @Test def theOptionsOkSetsThePairNotationAndTheDefaultPair(): Unit = {
    val s = new contents.TradeSession
    val chart = s.open("chart", """{"dataSource": {"cpCode": 1}}""").content.asInstanceOf[contents.Chart]
    contents.TradeSession.waitFor("the chart's title")(chart.title.nonEmpty)
    onUI(OptionSetting.open(s.dm, s.dm.tradeWindow.root, s.dm.tradeWindow.root.menuBar))
    val notation = contents.TradeSession.shown('cpTextType).asInstanceOf[ui.Layout.Row]
    // Walks up the parents to the root compo of the options popup, which holds the ok button and
    // the default pair row.
    val popup = Iterator.iterate[ui.Compo](notation)(_.parent).takeWhile(_ != null).toSeq.last
    try {
      onUI {
        // Sets the notation to id "2" and the default pair to code 3; neither takes effect before
        // ok is pressed.
        notation.value.asInstanceOf[assist.RadioRowValue].selectedItemId = Symbol("2")
        val pick = find(popup, 'defaultCPCode).asInstanceOf[ui.Layout.Row].value.asInstanceOf[assist.CPPicker]
        pick.selected = pick.items.find(_.code == 3)
      }
      s.click(find(popup, 'ok))
      val usdjpy = s.raptor.cpMap(1)
      assertEquals(usdjpy.jpText, usdjpy.text)
      assertNotEquals(usdjpy.symbolText, usdjpy.text)
      assertEquals(usdjpy.text + " " + chart.dataSource.ashiType.text, chart.title) // an open chart follows
      assertEquals(3, s.tool.appSetting.getDefaultCPCode)
    } finally onUI(OptionSetting.apply(s.dm, Map("cpTextType" -> "1")))
    s.close()
  }

  @Test def exitAtTheLoginKeepsTheSavedLayout(): Unit = {
    val dm = manager()
    // The first manager restores the layout, opens a clock and exits, which saves the layout with
    // that clock.
    onUI { dm.showTradeWindow(); dm.restoreLayout(); dm.openContents("clock", "{}"); dm.exit() }
    var ended = false
    val atLogin = manager()
    atLogin.onExit = () => ended = true
    // This manager exits at the login stage without restoring the layout; the next manager still
    // finds the clock, so that exit left the saved file alone.
    onUI { atLogin.showTradeWindow(); atLogin.exit() }
    assertTrue(ended)
    val next = manager()
    onUI(next.restoreLayout())
    assertEquals(Seq("clock"), next.getContentConsInAllDesktops().flatMap(_._2).map(_.kind))
    onUI(next.exit())
  }
}
