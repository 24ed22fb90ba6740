/*
 * Supplies each history row's display values as a function from column ID to value. The date-time
 * and the amount are formatted through the table's fmtForUI, and the other fields pass through
 * unchanged.
 */
package contents

import ui._

//
//スワップ振替履歴行レンダラ
//
class SwapTransferHistRowRender(table: Table) extends SimpleRowRender(table) {

  isSelected = false

  /** 指定されたカラムのKeyを使って行に含まれるデータを返します。*/
  override def getValue(row: RowData): Symbol => Any = row match {
    // Only SwapTransferHistRow rows yield field values; any other row shows an empty string in
    // every column.
    case r: SwapTransferHistRow =>
      columnId => {
        columnId.name match {
          case "swapTransferId"       => r.data.swapTransferId  //スワップ振替履歴：振替番号
          case "positionId"           => r.data.positionId  //スワップ振替履歴：ポジション番号
          // Returns the CP itself, not its text as apply does.
          case "symbolCode"           => r.data.symbolCode  //スワップ振替履歴：通貨ペア
          case "swapTransferDateTime" => table.tool.raptor.fmtForUI.YMDHMS(r.data.swapTransferDateTime) //スワップ振替履歴：振替日時
          case "swapTransferAmount"   => table.tool.raptor.fmtForUI(r.data.swapTransferAmount)  //スワップ振替履歴：振替金額
        }
      }
    // 対象外の行は空文字を表示
    case _ => _ => ""
  }
}
