/*
 * Holds the swap transfer history rows behind a table. setData wraps each DTO in a
 * SwapTransferHistRow, replaces the list and fires a data change, after which the table reads
 * count, iterator and getByID. Each column ID must match a name handled by the row's apply and the
 * renderer's getValue. Sorting starts on the transfer number, descending.
 */
package contents

import ui._
import ui.Table._

//
//スワップ振替履歴モデル(TableModelの実装)
//
abstract class SwapTransferHistModel extends TableModel {

  //ソートのデフォルト:スワップ振替番号
  protected var sortColumnId: Symbol = 'swapTransferId
  /**
   * Pairs with sortColumnId; SortDescend comes from the Table import.
   */
  protected var sortDir: Int = SortDescend

  //スワップ振替履歴行リスト
  var histList: Seq[SwapTransferHistRow] = Nil

  //カラムID、列名、列幅、ソートフラグ
  override val allColumns: Seq[Column] = List(
    new NumberColumn('swapTransferId, Attr('title -> "振替番号", 'width -> 150, 'sortable -> Column.Sortable)),
    new NumberColumn('positionId    , Attr('title -> "ポジション番号", 'width -> 150, 'sortable -> Column.Sortable)),
    new CPColumn    ('symbolCode    , Attr('title -> "通貨ペア", 'width -> 110, 'sortable -> Column.Sortable, 'halign -> Style.CENTER)),
    new Column      ('swapTransferDateTime, Attr('title -> "振替日時", 'width -> 200, 'sortable -> Column.Sortable)),
    new UnitProfitColumn('swapTransferAmount, Attr('title -> "振替金額", 'unit -> "円", 'width -> 120, 'sortable -> Column.Sortable))
  )

  /** 行数 */
  override def count: Int = histList.size

  /** 行データのイテレータ */
  override def iterator = histList.iterator

  /** IDをキーに行データを取得します。 */
  override def getByID(id: Any): Option[SwapTransferHistRow] = {
    // A linear scan that returns the first row whose id, its swapTransferId, equals the key, or
    // None.
    histList.find(_.id == id)
  }

  /** データ設定 */
  def setData(list: Seq[SwapTransferHistoryDto]) = {
    histList = list.map(new SwapTransferHistRow(_))
    // Fired only after histList is replaced, so listeners read the new rows.
    fireDataChange()      //データ変更発行
  }
}
