/*
 * Turns a row's CP fields into display values for each column: lot quantities go through
 * fmtForUI.lot, while unit and margin amounts are multiplied by Config.lotRatio and formatted with
 * the default-locale number format.
 */
package contents

import java.text.NumberFormat
import util._
import ui._

class DealConditionRowRender(table:Table) extends SimpleRowRender(table) {
  override def getValue(row:RowData):(Symbol)=>Any = row match {
    case row2:DealConditionRow => { columnID =>
      // A column id outside these eight throws a MatchError.
      columnID match {
        case 'currency => row2.src
        case 'currency_unit => NumberFormat.getNumberInstance().format(row2.src.lotAmount * util.Config.lotRatio)
        case 'open_min_order => table.tool.raptor.fmtForUI.lot(row2.src.newOrderMinimumLimit)
        case 'open_max_order => table.tool.raptor.fmtForUI.lot(row2.src.orderMaxLot)
        case 'close_max_order => table.tool.raptor.fmtForUI.lot(row2.src.exitOrderMaxLot)
        case 'position_limit => table.tool.raptor.fmtForUI.lot(row2.src.positionMaxLot)
        case 'margin_money_sell => NumberFormat.getNumberInstance().format(row2.src.sellMargin * util.Config.lotRatio)
        case 'margin_money_buy => NumberFormat.getNumberInstance().format(row2.src.buyMargin * util.Config.lotRatio)
      }
    }
    // Rows that are not DealConditionRow show an empty string in every column.
    case _ => { columnID => "" }
  }
}
