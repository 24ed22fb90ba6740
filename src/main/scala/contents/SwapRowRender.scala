/*
 * Supplies cell values for each SwapRow: the CP object itself for the currency column, and
 * display-formatted values for the other columns.
 */
package contents

import ui.RowData
import ui.Table
import ui.SimpleRowRender

class SwapRowRender(table: Table) extends SimpleRowRender(table) {
  type T = SwapRow
  /**
   * Rows that are not SwapRow get an empty string for every column, and an unlisted column id
   * raises a MatchError.
   */
  override def getValue(row: RowData) = row match {
    case row: SwapRow =>
      (columnID: Symbol) =>
        columnID match {
          case 'currency => row.src.cp
          case 'dayCount => table.tool.raptor.fmtForUI(row.src.dayCount)
          case 'swapBuy => table.tool.raptor.fmtForUI(row.src.swapBuy)
          case 'swapSell => table.tool.raptor.fmtForUI(row.src.swapSell)
          case 'liquidationPrice => table.tool.raptor.fmtForUI(row.src.liquidationPrice)
        }
    case _ => (columnID: Symbol) => ""
  }
}
