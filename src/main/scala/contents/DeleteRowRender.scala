/*
 * Renders a DeleteRow. Repeat-time orders get extra height, padded equally above and below. Each
 * visible column that overlaps the scrolled area is painted, and a clickable column under the
 * mouse gets a rollover background.
 */
package contents

import ui._
import ui.UI._

class DeleteRowRender(table:Table) extends SimpleRowRender(table){
  
  override def height = {
    val src = data.asInstanceOf[DeleteRow].src
    var h = table.tableFont.regularLineHeight
    if(src.isRepeatTimeOrder) h += OrderList.repeatTimeOrderPaddingTop * 2
    h
  }
  
  override def paint(g:Graph, _x:Int, _y:Int, w:Int, h:Int) = {
    import table.{tableView => tv}
      
    val areaL = tv.scrollLeft
    val areaR = tv.scrollLeft + w
    var colL = _x
    
    val bg = 
      if(isSelected) selectedBg
      else if((rowIndex & 1) != 0) oddbg
      else null
          
    if(bg != null){
      g.color = bg
      g.g2.fillRect(areaL, _y, w, h)
    }
    
    val order = data.asInstanceOf[DeleteRow]
    // Removes the padding that height added on both sides, so cells draw at the regular line
    // height, with y2 shifted down by one padding.
    val lineH = if(order.src.isRepeatTimeOrder) h - OrderList.repeatTimeOrderPaddingTop * 2 else h
    var y2 = _y
    if(order.src.isRepeatTimeOrder) y2 += OrderList.repeatTimeOrderPaddingTop
    val valBox = getValue(data)
    table.model.visibleColumns.foreach{n=>
      val colR = colL + n.width
      // Skips columns outside scrollLeft to scrollLeft+w, but colL still advances by width plus
      // columnGap for every column.
      if(areaL < colR && colL < areaR){
        if(isRollover && n.isClickable && rolloverBg != null && n.x < mouse_x && mouse_x < n.x+n.width){
          g.color = rolloverBg
          g.sg.fillRect(n.x, y2, n.width, lineH)
          rolloveredColumnId = n.id
        }
        g.color = if(isSelected) selectedColor else color
        paintCell(n, valBox(n.id), g, y2, lineH)
        // rolloveredColumnId stays set only while paintCell runs, so later cells do not see it.
        rolloveredColumnId = null
      }
      colL += n.width + table.columnGap
    }
  }
}
