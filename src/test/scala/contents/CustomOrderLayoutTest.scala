package contents

import scala.collection.mutable

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import app.{AppSetting, SettingFile}
import raptor.MultiRaptorHandle
import ui.UITool
import util.FileUtil
import TradeSession.onUI

/** The layout editor of the custom quick order: the default layout, moving, clearing and resetting parts. */
class CustomOrderLayoutTest {
  import CustomOrderPartsId._
  app.StandIn.config
  FileUtil.init(java.nio.file.Files.createTempDirectory("customordertest"))

  private def rightParts(ed: CustomOrderScreenEdit.CustomOrderScreenEditContent) =
    ed.rightArea.Items.map(_.getPartsid()).toSet
  private def leftParts(ed: CustomOrderScreenEdit.CustomOrderScreenEditContent) =
    ed.leftArea.Items.map(_.getPartsid()).toSet

  @Test def editorMovesClearsAndResetsParts(): Unit = {
    val setting = mutable.HashMap[String, Any]("inputLayout" -> "normal")
    val ed = onUI {
      val handle = new MultiRaptorHandle
      handle.createNewInstance()
      val e = new CustomOrderScreenEdit.CustomOrderScreenEditContent(setting)
      UITool(e, new UITool.Context(handle, new AppSetting(new SettingFile("app-test.json"))))
      e
    }

    // no saved layout: the default (5 rows of 4) read into the 10 x 5 grid
    val grid = ed.getLayoutSetting()
    assertEquals((CustomOrderLayoutSetting.yMax, CustomOrderLayoutSetting.xMax), (grid.length, grid(0).length))
    assertEquals(cso_iconPanel.toString, grid(1)(0))
    assertEquals(Set(cso_ordableLot, cso_clock), leftParts(ed))
    assertEquals(CustomOrderLayoutSetting.yMax * CustomOrderLayoutSetting.xMax, ed.rightArea.gridView.children.size)

    // the order panel moves to the third column of the first row; a left part is dropped in
    onUI {
      ed.moveLayoutSetting(0, 1, 2, 0)
      ed.changeLayoutSetting(3, 0, cso_clock)
    }
    val row0 = ed.editingLayout.asInstanceOf[List[String]].head
    assertEquals("cso_cpSelector,cso_summary,cso_iconPanel,cso_clock,", row0)
    assertEquals("", ed.getLayoutSetting()(1)(0))
    assertEquals(Set(cso_ordableLot), leftParts(ed))
    assertEquals(Some((2, 0)), ed.rightArea.Items.find(_.getPartsid() == cso_iconPanel).flatMap(ed.getCompoPosition))

    // double-click clears a cell back to the left list
    onUI(ed.clearPartsToPosition(3, 0))
    assertTrue(leftParts(ed).contains(cso_clock))

    onUI(ed.reseToDefault())
    assertEquals(CustomOrderLayoutSetting.defaultValue, ed.editingLayout)
    assertEquals(CustomOrderPartsId.values.toSet -- Set(cso_ordableLot, cso_clock), rightParts(ed))
  }
}
