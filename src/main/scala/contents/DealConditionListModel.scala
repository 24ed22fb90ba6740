/*
 * Holds rows in a mutable TreeSet whose order comes from each row's CP compareTo, either ascending
 * or negated for descending. setSource clears and refills the set, and onSortChanged copies the
 * rows into a set rebuilt from sortColumnId and sortDir; both then fire a data change. count,
 * iterator and getByID all read the current tree, and of the eight columns only currency is marked
 * sortable.
 */
package contents

import scala.collection.mutable.TreeSet
import ui._
import ui.Style._

class DealConditionListModel extends TableModel {
  protected var sortColumnId: Symbol = 'currency
  protected var sortDir: Int = Table.SortAscend
  var tree = buildTreeSet(sortColumnId , sortDir)

  val allColumns:Seq[Column] = List(
    //---共通カラム---//
    new CPColumn('currency, Attr(
      'title -> "通貨ペア",
      'width -> 90,
      'halign -> LEFT,
      'sortable -> Column.Sortable
    )),
    new Column('currency_unit , Attr(
      'title -> "取引単位(通貨)",
      'width -> 80,
      'halign -> RIGHT
    )),
    new UnitColumn('open_min_order, Attr(
      'title -> "新規最小注文可能数量(Lot)",
      'width -> 160,
      'unit -> "Lot",
      'halign -> RIGHT
    )),
    new UnitColumn('open_max_order, Attr(
      'title -> "新規最大注文可能数量(Lot)",
      'width -> 160,
      'unit -> "Lot",
      'halign -> RIGHT
    )),
    new UnitColumn('close_max_order, Attr(
      'title -> "決済最大注文可能数量(Lot)",
      'width -> 160,
      'unit -> "Lot",
      'halign -> RIGHT
    )),
    new UnitColumn('position_limit, Attr(
      'title -> "ポジション制限数量(Lot)",
      'width -> 140,
      'unit -> "Lot",
      'halign -> RIGHT
    )),
    new Column('margin_money_sell , Attr(
      'title -> "証拠金(売)",
      'width -> 80,
      'halign -> RIGHT
    )),
    new Column('margin_money_buy , Attr(
      'title -> "証拠金(買)",
      'width -> 80,
      'halign -> RIGHT
    ))
  )

  /**
   * 内部ツリーセットを構築します。
   */
  private[this] def buildTreeSet(column:Symbol , dir:Int) = {
    // Ordering uses only src.compareTo; the column argument does not affect it.
    val compare0:(DealConditionRow,DealConditionRow)=>Int = { (a , b) =>
      a.src.compareTo(b.src)
    }
    // Descending multiplies the result by -1. Any dir other than SortAscend or SortDescend throws
    // a MatchError.
    val compare1:(DealConditionRow,DealConditionRow)=>Int = dir match {
      case Table.SortAscend => compare0
      case Table.SortDescend => (a,b) => compare0(a,b) * -1
    }
    TreeSet.empty[RowData](new Ordering[RowData](){
      override def compare(a:RowData , b:RowData):Int = {
        // Rows with equal ids compare as 0, so the set keeps one row per CP.
        if (a.id == b.id) {
          0
        } else {
          compare1(a.asInstanceOf[DealConditionRow] , b.asInstanceOf[DealConditionRow])
        }
      }
    })
  }

  def setSource(db:List[raptor.CP]) {
    tree.clear
    // Duplicate CPs in db collapse into a single row because of the id check in the ordering.
    db.map{new DealConditionRow(_)}.foreach{tree.add(_)}
    fireDataChange
  }

  override def count = tree.size
  override def iterator = tree.iterator
  override def onSortChanged = {
    val t = buildTreeSet(sortColumnId , sortDir)
    // Copying into the new set re-sorts every row under the new ordering.
    tree.foreach{t.add(_)}
    tree = t
    fireDataChange
  }
  override def getByID(id:Any):Option[RowData] = {
    // A linear scan comparing each row's id, which is its CP.
    tree.find(_.id == id)
  }

}
