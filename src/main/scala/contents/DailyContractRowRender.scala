/*
 * Maps each column symbol to a display value for one DailyContractRowData, formatting dates,
 * rates, lots and enums through the fmtForUI of the table's tool. Optional dates and rates show ""
 * when absent. The four profit columns show values only for rows whose settleType is SETTLE, and
 * are blank otherwise.
 */
package contents

import ui._
import raptor.RSettleType
import raptor.ROrderSubId
import raptor.ROrderType

/**
 * 当日約定履歴の行描画
 */
class DailyContractRowRender(table: Table) extends SimpleRowRender(table) {

  /** 値取得関数を渡す */
  override def getValue(row: RowData): Function[Symbol, Any] = {
    val fmt = table.tool.raptor.fmtForUI
    // The cast expects rows of type DailyContractRowData, which DailyContractModel supplies.
    val src = row.asInstanceOf[DailyContractRowData].rowData
    (columnID: Symbol) =>
      // There is no default case, so a column id not listed here throws a MatchError.
      columnID match {
        case Symbol("settleExecDate")   => src.settleExecDate.map(d => fmt.YMDHMS(d)).getOrElse("")
        case Symbol("orderId")          => src.orderId
        case Symbol("positionId")       => src.positionId
        case Symbol("symbolCode")       => src.symbolCode
        case Symbol("straddle")         => fmt.apply(src.straddle)
        // Method text comes from orderSubId alone; the execution condition also uses the order
        // type and side.
        case Symbol("orderMethod")      => ROrderSubId.getDoneSignText(src.orderSubId)
        case Symbol("settleType")       => fmt.apply(src.settleType)
        case Symbol("execCond")         => ROrderType.getOrderTypeText(src.orderSubId, src.orderType, src.side)
        case Symbol("rate")             => src.rate.map(fmt(_)).getOrElse("")
        case Symbol("side")             => src.side
        case Symbol("execQty")          => fmt.lot(src.execQty)
        case Symbol("newExecDate")      => fmt.YMDHMS(src.newExecDate)
        case Symbol("newExecRate")      => fmt.apply(src.newExecRate)
        case Symbol("settleExecRate")   => src.settleExecRate.map(fmt(_)).getOrElse("")
        // A row whose settleType is not SETTLE gets "" here, and in the three profit columns
        // below.
        case Symbol("totalProfitLoss")  => src.settleType == RSettleType.SETTLE match {
          case true => fmt.apply(src.totalProfitLoss)
          case false => ""
        }
        case Symbol("swapProfitLoss") => src.settleType == RSettleType.SETTLE match {
          case true => fmt.apply(src.swapProfitLoss)
          case false => ""
        }
        case Symbol("pipProfitLoss") => src.settleType == RSettleType.SETTLE match {
          case true => fmt.apply(src.pipProfitLoss)
          case false => ""
        }
        case Symbol("settleProfitLoss") => src.settleType == RSettleType.SETTLE match {
          case true => fmt.apply(src.settleProfitLoss)
          case false => ""
        }
      }
  }
}
