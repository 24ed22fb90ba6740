/*
 * Paints a string cell in a colour picked from the application setting by the sign of the text.
 */
package contents

import ui.Column
import ui.Attr
import ui.Table
import ui.RowRender
import ui.UI._
import ui.Style
import java.awt.Color

class ProfitColumn(_id: Symbol, _attr: Attr) extends Column(_id, _attr) {
  override def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int) {
    val s = data.asInstanceOf[String]
    g.font = table.tableFont.regularFont()
    // A leading "-" maps to -1, exactly "0" maps to 0, and anything else, such as "0.0" or an
    // empty string, maps to 1. Data that is not a string fails the cast above.
    val profitColor: Color = if(s.startsWith("-")) {
        rowRender.tool.appSetting.getProfitColor(-1)
      } else if(s == "0") {
        rowRender.tool.appSetting.getProfitColor(0)
      } else {
        rowRender.tool.appSetting.getProfitColor(1)
      }
    g.color = profitColor
    g.drawS(s, 0, 0, w, h, halign, Style.CENTER)
  }
}
