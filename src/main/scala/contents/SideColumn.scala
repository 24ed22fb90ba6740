/*
 * Paints an RSide as a rounded badge filled with the setting's colour for that side, with its text
 * on top. Other data leaves the cell empty, and the column cannot be sorted.
 */
package contents

import ui.Column
import ui.Attr
import ui.Table
import ui.RowRender
import ui.UI._
import ui.Style
import raptor.RSide

class SideColumn(_id: Symbol, _attr: Attr) extends Column(_id, _attr) {
  sortable = Column.NotSortable
  halign = Style.CENTER
  
  override def onChangeStyle {
    styleId ='table_cell_side
    super.onChangeStyle
  }
  
  override def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int) {
    g.font = table.tableFont.sideFont()
    data match {
      case side: RSide => {
        // The badge geometry matches the number column: text width in the side font plus 8, by 18
        // high, centred in w by h.
        val cw = table.tool.stringWidth(table.tableFont.sideFont(), side.text) + 8
        val ch = 18
        val cx = (w - cw) / 2
        val cy = (h - ch) / 2
        g.color = rowRender.tool.appSetting.getSideColor(side)
        g.sg.fillRoundRect(cx, cy, cw, ch, 5, 5)
        // The column colour replaces the fill colour before the text is drawn.
        g.color = this.color
        g.draw(side.text, 0, 0, w, h, Style.CENTER, Style.CENTER)
      }
      case _ =>
    }
  }
}
