/*
 * Adapts one swap transfer DTO to a table row whose id is the transfer number.
 */
package contents

import ui._

//
//スワップ振替履歴行データ
//
class SwapTransferHistRow(val data: SwapTransferHistoryDto) extends RowData {

  /** IDを返します。IDは行の中で任意のオブジェクトを指定することができますが、
    * テーブル内でユニークである必要があります。すべての行はIDを持つ必要があります。 */
  override def id: Any = data.swapTransferId

  /** 指定されたカラムのKeyを使って行に含まれるデータを返します。 */
  def apply(columnID: Symbol): Any = {
    // The match has no default case, so a column ID outside these five throws a MatchError.
    columnID.name match {
      case "swapTransferId"     => data.swapTransferId  //スワップ振替履歴：振替番号
      case "positionId"         => data.positionId  //スワップ振替履歴：ポジション番号
      case "symbolCode"         => data.symbolCode.text  //スワップ振替履歴：通貨ペア
      // The date-time becomes a string through toYMDHMS.
      case "swapTransferDateTime" => data.swapTransferDateTime.toYMDHMS() //スワップ振替履歴：振替日時
      case "swapTransferAmount" => data.swapTransferAmount  //スワップ振替履歴：振替金額
    }
  }
}
