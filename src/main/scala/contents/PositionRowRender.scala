/*
 * Paints one position row of a table and supplies its cell values. Each repaint first looks up
 * this position's extra profit data into the shared profits field, then fills the background and
 * draws the visible columns. The profit columns in getValue read that field, so they show values
 * only after paint has set it. Subclasses supply the position.
 */
package contents

import ui._

abstract class PositionRowRender(table: Table, popupRoot: PopupRoot) extends SimpleRowRender(table) {

  val lotStyles = new StyleHelperList
  lotStyles.setStyleIDs('orderitem_input, 'orderitem_unit, 'orderitem_numinput)
  lotStyles.reload

  var profits: raptor.AdditionalPosProfit = _

  override def paint(g: UI.Graph, _x: Int, y: Int, w: Int, h: Int) {
    val result = table.tool.raptor.kaikei.resultForUi
    // Null when there is no result or no entry for this positionId; profit columns then read as
    // empty text.
    profits = if (result == null) null else result.dditionalPosProfit.getOrElse(position.positionId, null)

    val areaL = table.tableView.scrollLeft
    val areaR = table.tableView.scrollLeft + w
    var colL = _x

    // Selection wins; otherwise odd rows such as row 3 get oddbg and even rows get no fill.
    val bg = if (isSelected) selectedBg
    else if ((rowIndex & 1) != 0) oddbg //odd
    else null
    if (bg != null) {
      g.color = bg
      g.g2.fillRect(areaL, y, w, h)
    }
    val valBox = getValue(this.data)

    for (col <- table.model.visibleColumns) {
      val colR = colL + col.width
      // Only columns overlapping the scrolled area are drawn: with scrollLeft 100 and w 300, a
      // column spanning 50 to 120 is drawn.
      if (areaL < colR && colL < areaR) {

        col.id match {
          // The 'klot cell is never drawn, yet its width still advances colL.
          case 'klot ⇒
          case _ ⇒
            g.color = if (isSelected) this.selectedColor else color
            paintCell(col, valBox(col.id), g, y, h)
        }

        this.rolloveredColumnId = null
      }
      colL += (col.width + table.columnGap)
    }
  }
  // The row argument is ignored; values always come from this render's position.
  override def getValue(_row: RowData): Symbol => Any = {
    val src = position
    val format = table.tool.raptor.fmtForUI
    import format._
    columnID ⇒ {
      columnID match {
        case 'posno ⇒ src.positionId
        case 'cp ⇒ src.symbolCode.text
        case 'ylot ⇒ lot(src.positionQty)
        case 'zlot ⇒ lot(src.exitPossibleQty)
        case 'bs ⇒ src.side
        case 'date ⇒ YMDHMS(src.execDateTime)
        case 'price ⇒ apply(src.execPrice)
        case 'swap ⇒ apply(src.openSwapProfitLoss)
        case 'rate ⇒ if (profits == null) "" else profits.evaluationPriceText
        case 'pip ⇒ if (profits == null) "" else profits.pipProfitLossText
        case 'posprofit ⇒ if (profits == null) "" else profits.unfixedYenProfitLossText
        case 'profit ⇒ if (profits == null) "" else profits.totalProfitLossText
        case _ ⇒ ""
      }
    }
  }
  def position: raptor.Position
}
