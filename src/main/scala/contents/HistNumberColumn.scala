/*
 * Table column that draws a non-empty string cell as centred text on a rounded frame. The frame
 * colour comes from the style's 'frame entry, white if absent.
 */
package contents

import ui._
import java.awt._

// --------------------------------------------------------------------------------------
// 履歴リスト:数値カラム(枠付き)
// --------------------------------------------------------------------------------------
class HistNumberColumn(_id:Symbol, _attr:Attr) extends Column(_id, _attr) {
  var framebg:Color = _
  
  override def onChangeStyle() {
    styleId = 'table_cell_number
    super.onChangeStyle()
    framebg = style.asColor('frame, Color.WHITE)
  }
  
  override def paint(table:Table, rowRender:RowRender, data:Any, g:Graph, w:Int, h:Int){
    data match {
    case s:String if s.nonEmpty =>
      // The frame is text width plus 8 by 18 pixels. For example, 40-pixel text in a 100×24 cell
      // gives a 48×18 frame at (26, 3).
      val cw = table.tool.stringWidth(table.tableFont.numberFont(), s) + 8
      val ch = 18
      val cx = (w - cw) / 2
      val cy = (h - ch) / 2
      g.color = framebg
      g.sg.fillRoundRect(cx, cy, cw, ch, 5, 5)
      
      g.font = table.tableFont.numberFont()
      g.color = color
      g.drawS(s, 0, 0, w, h, halign, Style.CENTER)
    case _ => 
    }
  }
  
}
