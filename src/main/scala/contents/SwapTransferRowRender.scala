/*
 * Draws swap transfer rows: paint fills a selected or odd-row background, then paints each visible
 * column except amount through the lookup getValue builds from the row's Position and the UI
 * formatter.
 */
package contents

import ui._
import ui.UI._
import raptor._

class SwapTransferRowRender(table:Table, popupRoot:PopupRoot) extends SimpleRowRender(table) {
  def position = data.asInstanceOf[SwapTransferRow].src
  
  override def paint(g:UI.Graph, _x:Int, y:Int, w:Int, h:Int) {
    val areaL = table.tableView.scrollLeft
    val areaR = table.tableView.scrollLeft + w
    var colL = _x
    // Odd row indexes, e.g. 3 (3&1 = 1), get the striped background unless selected.
    val bg = if (isSelected) selectedBg else if ((rowIndex&1) != 0) oddbg else null  
    if (bg != null) {
      g.color = bg
      g.g2.fillRect(areaL, y, w, h)
    }
    val valBox = getValue(data)
    table.model.visibleColumns.foreach(col => {
      val colR = colL + col.width
      // Skips columns lying wholly outside the scrolled area from scrollLeft to scrollLeft+w.
      if (areaL < colR && colL < areaR) {
        // the amount column is left unpainted here
        if (col.id.name != "amount") {
            g.color = if (isSelected) selectedColor else color
            paintCell(col, valBox.apply(col.id), g, y, h)
        }
        rolloveredColumnId = null
      }
      colL += col.width + table.columnGap
    })
  }

  override def getValue(_row:RowData):Function[Symbol,Any] = {
    val src = position
    val format = table.tool.raptor.fmtForUI
    (columnID:Symbol) => {
      columnID.name match {
      case "posno"  => src.positionId
      case "symbolCode" => src.symbolCode
      case "bs"     => src.side
      case "zlot"   => format.lot(src.exitPossibleQty)
      case "swap"   => format(src.openSwapProfitLoss)
      // Unlisted column ids fall through to an empty string.
      case _ => ""
      }
    }
  }
}
