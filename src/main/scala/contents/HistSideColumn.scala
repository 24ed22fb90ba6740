/*
 * Table column that draws an RSide cell as its text on a rounded patch coloured for that side by
 * the app settings; other data draws nothing.
 */
package contents

import ui._
import raptor._

// --------------------------------------------------------------------------------------
// 履歴リスト:売買カラム
// --------------------------------------------------------------------------------------
class HistSideColumn(_id:Symbol, _attr:Attr) extends Column(_id, _attr) {
  
  override def onChangeStyle() {
    styleId = 'table_cell_side
    super.onChangeStyle()
  }
  
  override def paint(table:Table, rowRender:RowRender, data:Any, g:Graph, w:Int, h:Int){
    
    g.font = table.tableFont.sideFont()
    
    data match {
    case side:RSide =>
      // The patch is the text width plus 8 pixels by 18 pixels, centred in the cell the same way
      // the text is.
      val cw = table.tool.stringWidth(table.tableFont.sideFont(), side.text) + 8
      val ch = 18
      val cx = (w - cw) / 2
      val cy = (h - ch) / 2
      // 売り(買いの)背景は、売買色でかこむ。
      g.color = rowRender.tool.appSetting.getSideColor(side)
      g.sg.fillRoundRect(cx, cy, cw, ch, 5, 5)
      
      // 売買文字列は中央ぞろえ.
      g.color = color
      g.drawS(side.text, 0, 0, w, h, Style.CENTER, Style.CENTER)
    case _ => 
    }
  }
  
}
