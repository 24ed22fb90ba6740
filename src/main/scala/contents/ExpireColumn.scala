/*
 * Paints a cell from an (e, r) pair of strings, stacking them in two half-height rows when r is
 * non-empty.
 */
package contents

import ui.Column
import ui.Attr
import ui.Table
import ui.RowRender
import ui.UI._
import ui.Style

class ExpireColumn(_id: Symbol, _attr: Attr) extends Column(_id, _attr) {
  override def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int) {
    g.font = table.tableFont.regularFont()
    data match {
      case (e: String, r: String) => {
        // An empty r centres e over the full height. With h = 40, e takes rows 0 to 20 and r
        // starts at y = 20.
        if(r == "") {
          g.drawS(e, 0, 0, w, h, halign, Style.CENTER)
        } else {
          g.drawS(e, 0, 0, w, h / 2, halign, Style.CENTER)
          g.drawS(r, 0, h / 2, w, h / 2, halign, Style.CENTER)
        }
        
      }
      case _ =>
    }
  }
}
