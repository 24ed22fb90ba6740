/*
 * Sets a sign-based profit colour, then lets the unit column draw the text with its suffix. The
 * parent changes only the font, so this colour stays in effect.
 */
package contents

import ui.Attr
import ui.Table
import ui.RowRender
import ui.UI._
import java.awt.Color

class UnitProfitColumn(_id: Symbol, _attr: Attr) extends UnitColumn(_id, _attr) {  
  override def paint(table: Table, rowRender: RowRender, data: Any ,g: Graph, w: Int, h: Int) {
    // The sign rule matches the profit column: a leading "-" gives -1, "0" gives 0, and anything
    // else gives 1. The cast requires string data.
    val s = data.asInstanceOf[String]
    val profitColor: Color = if(s.startsWith("-")) {
        rowRender.tool.appSetting.getProfitColor(-1)
      } else if(s == "0") {
        rowRender.tool.appSetting.getProfitColor(0)
      } else {
        rowRender.tool.appSetting.getProfitColor(1)
      }
    g.color = profitColor
    super.paint(table, rowRender, data, g, w, h)
  }
}
