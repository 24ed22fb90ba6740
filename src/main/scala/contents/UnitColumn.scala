/*
 * Paints a right-aligned value followed by the unit string read from the column attributes.
 */
package contents

import ui.Column
import ui.Attr
import ui.Table
import ui.RowRender
import ui.UI._
import ui.Style

class UnitColumn(_id: Symbol, attr: Attr) extends Column(_id, attr) {
  val unit = attr.asString('unit, "")
  
  override def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int) {
    g.font = table.tableFont.regularFont()
    // When unit is null, the text gets no suffix and stops 25 pixels short of the right edge.
    // Otherwise it runs to the edge with the unit appended.
    if(unit == null) {
      data match {
        case s: String => g.drawS(s, 0, 0, w - 25, h, Style.RIGHT, Style.CENTER)
        case n: Any if(n != null) => g.drawS(data.toString, 0, 0, w - 25, h, Style.RIGHT, Style.CENTER)
        case _ => 
      }
    } else {
      data match {
        // Empty strings are skipped only in this branch. Null data draws nothing in either branch.
        case s: String => if(!s.isEmpty()) g.drawS(s + unit, 0, 0, w, h, Style.RIGHT, Style.CENTER)
        case n: Any if(n != null) => g.drawS(data.toString + unit, 0, 0, w, h, Style.RIGHT, Style.CENTER)
        case _ => 
      }
    }
  }
}
