/*
 * Paints a non-empty string as a centred number badge: a rounded rectangle in the style's frame
 * colour, then the text in the column colour.
 */
package contents

import ui.Column
import ui.Attr
import ui.Table
import ui.RowRender
import java.awt.Color
import ui.UI._
import ui.Style

class NumberColumn(_id: Symbol, _attr: Attr) extends Column(_id, _attr) {
  var framebg: Color = _
  sortable = Column.Sortable
  halign = Style.CENTER

  /**
   * framebg is set only here, after the style id is switched and the parent has applied that
   * style. It falls back to white when the style has no frame colour.
   */
  override def onChangeStyle {
    styleId = 'table_cell_number
    super.onChangeStyle
    framebg = style.asColor('frame, Color.WHITE)
  }
  
  override def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int) {
    data match {
      case s: String if(!s.isEmpty()) => {
        // The badge is text width plus 8 wide and 18 high, centred. For example, w = 60 with text
        // width 20 gives cw = 28 and cx = 16, and h = 24 gives cy = 3.
        val cw = table.tool.stringWidth(table.tableFont.numberFont(), s) + 8
        val ch = 18
        val cx = (w - cw) / 2
        val cy = (h - ch) / 2
        g.color = framebg
        g.sg.fillRoundRect(cx, cy, cw, ch, 5, 5)
        
        g.font = table.tableFont.numberFont()
        g.color = this.color
        g.drawS(s, 0, 0, w, h, halign, Style.CENTER)
      }
      case _ =>
    }
  }
}
