/*
 * Keeps a sorted, filtered table of positions whose unrealized swap is nonzero, each paired with
 * an editable transfer amount, in step with a position database through UI-thread listeners.
 * setSource registers an init handler, a remove handler and an insert/update handler on a stack,
 * and the next setSource or disconnectSource removes them. User-edited amounts survive row
 * rebuilds through a backup map keyed by position id, and are clamped to the position's current
 * swap whenever a row is created. Every change ends with a full resort of the DataList and a
 * data-change event.
 */
package contents

import scala.collection.mutable.{HashMap,ListBuffer,Stack,TreeSet}
import raptor.{PositionDB, Position, RInt, Raptor}
import ui.{Column, ListenerHandler, RowData, TableModel}
import ui.Table

class SwapTransferModel extends TableModel
with PositionList.PositionFilterModel {
  import ui.{Attr,Style}

  /**
   * 'date has no case in buildTreeSet, so the initial order comes only from the execution-time and
   * position-id tie-breakers.
   */
  protected var sortColumnId: Symbol = Symbol("date")
  protected var sortDir: Int = Table.SortDescend

  val tree = new DataList
  private var filter: Position => Boolean = { p => true }

  /** setFilter で setSource をやり直すために保持する。
   */
  private[contents] var _raptor: Raptor = _

  /** PositionList.PositionFilterModel を実装する。
   */
  def setFilter(f: Position => Boolean): Unit = {
    filter = f
    // A null _raptor fails the type pattern, so before any setSource the new filter is only stored
    // and is applied at the next setSource.
    _raptor match { // DataList を作りなおす。
      case x: Raptor => setSource(x)
      case _ => // Nothing to do
    }
  }

  private val handlerStack = Stack.empty[ListenerHandler]

  /** PositionDB の ListenerHandler を削除する。
   */
  private def removeDBHandler(): Unit =
    // Each handler is popped as it is removed, so a second call finds the stack empty and does
    // nothing.
    while (! handlerStack.isEmpty) handlerStack.pop.remove()

  /** setSource 内で PositionDB の初期化を受けたときに呼ばれる。
   */
  def onPositionInitialized(): Unit = {}

  /** 振替金額のバックアップ
   */
  private val amountBackup =
    HashMap.empty[Any /* id */, RInt /* amount */]

  val allColumns: Seq[Column] = List(
    new NumberColumn('posno,
    Attr('title -> "番号", 'width -> 150)),
    new CPColumn('symbolCode,
    Attr('title -> "通貨ペア", 'width -> 110,
             'sortable -> Column.Sortable,
             'halign -> Style.CENTER)),
    new SideColumn('bs,
    Attr('title -> "売買", 'width -> 60)),
    new UnitColumn('zlot,
    Attr('title -> "残Lot数", 'unit -> "Lot", 'width -> 70,
         'sortable -> Column.Sortable)),
    new UnitProfitColumn('swap,
    Attr('title -> "未実現スワップ", 'unit -> "円", 'width -> 120,
         'halign -> Style.RIGHT, 'sortable -> Column.Sortable)),
    new UnitColumn('amount,
    Attr('title -> "振替金額", 'unit -> "円", 'width -> 150,
         'sortable -> Column.NotSortable, 'clickable -> true,
         'visibleOnly -> true))
  )

  /** PositionDB とのインタフェースを設定する。
   */
  def setSource(raptor: Raptor) = {
    removeDBHandler()
    _raptor = raptor
    val posDB = raptor.positionDB

    /** create a SwapTransferRow.
     */
    def createPosRow(p: Position) = {
      // A backed-up amount takes precedence over the current swap, and a null stored in the backup
      // counts as absent.
      val am = amountBackup.get(p.positionId).flatMap(Option(_)) getOrElse p.openSwapProfitLoss
      // 振替金額は未実現スワップの範囲に収める。
      val amount: RInt = p.openSwapProfitLoss.signum match {
    case -1 => am max p.openSwapProfitLoss
    case 1 => am min p.openSwapProfitLoss
    case _ => new RInt(0)
      }
      new SwapTransferRow(p, amount)
    }

    /** Position の一覧から表を作る。
     */
    def init(posDB: PositionDB) = {
      tree.clear()
      tree ++= posDB.posMapForUI.values filter { p =>
    p.openSwapProfitLoss.asLong != 0 && filter(p)
      } map { p => createPosRow(p) }
      onPositionInitialized()
      sortAndFireDataChange
    }

    /** 内部で管理している表から指定した Position を除外する。
     */
    def excludePosition(plist: Seq[Position]) =
      tree.removeByPositionIds(plist map { _.positionId })

    // Saves the amounts of the rows being replaced, so rebuilding after a new source or filter
    // keeps the user's edits.
    amountBackup ++= tree.SwapTransferRows map { a => (a.id, a.amount) }
    if (posDB.isReadyForUI) {
      init(posDB)
    } else {
      // When the database is not yet ready, the table stays as it is until the init event arrives.
      handlerStack.push(posDB onInitOnUI { ev => init(posDB) })
    }
    handlerStack.push(posDB onRemoveOnUI { plist =>
      // Dropping the backup means a position later re-inserted with the same id starts again from
      // its own swap.
      plist foreach { p => amountBackup.remove(p.positionId) }
      excludePosition(plist)
      sortAndFireDataChange
    })
    handlerStack.push(posDB onPositionOnUI { (p, ioru, _) =>
      if (filter(p)) {
    ioru match {
      case Symbol("onUpdate") => {
        // The row's current amount, or the swap when no row exists, is saved before the row is
        // replaced, so createPosRow reapplies it clamped to the new swap; a position whose swap
        // became zero gets no new row.
        val amount = tree.SwapTransferRows find { _.id == p.positionId } map {
          _.amount
        } getOrElse (p.openSwapProfitLoss)
        amountBackup += (p.positionId -> amount)
        getByID(p.positionId) foreach { row => tree -= row }
        if (p.openSwapProfitLoss.asLong != 0) tree += createPosRow(p)
      }
      case Symbol("onInsert") => {
        // A freshly inserted position discards any stale backup and starts from its swap.
        amountBackup -= p.positionId
        if (p.openSwapProfitLoss.asLong != 0) tree += createPosRow(p)
      }
    }
    sortAndFireDataChange
      } else {
    // A position that no longer passes the filter is removed if it has a row.
    excludePosition(Seq(p))
    sortAndFireDataChange
      }
    })
  }

  /** PositionDB とのインターフェースを切り離す。
   */
  def disconnectSource(): Unit =  {
    removeDBHandler()
    _raptor = null
  }

  /** Number of Rows
   */
  def count = tree.size

  /** Iterator of RowData
   */
  def iterator: Iterator[RowData] = tree.iterator

  /** call when sortColumn or sortDir is updated (after update).
   */
  override def onSortChanged(): Unit = {
    tree.resort
    fireDataChange
  }

  /** Find a row by id.
   */
  override def getByID(id: Any): Option[SwapTransferRow] = tree.getByID(id)

  private def sortAndFireDataChange(): Unit = {
    tree.resort
    fireDataChange
  }

  /** ディスプレイ用のデータリスト
   */
  class DataList {
    private var _tree: ListBuffer[SwapTransferRow]
         = ListBuffer.empty[SwapTransferRow]

    def SwapTransferRows: Iterator[SwapTransferRow]
    = _tree.iterator collect { case a: SwapTransferRow => a }

    def getByID(id: Any) = _tree find { _.id == id }

    def size = _tree.size
    def iterator = _tree.iterator
    def clear() = _tree.clear()
    def ++= (a: TraversableOnce[SwapTransferRow])= _tree ++= a
    def += (a: SwapTransferRow) = _tree += a
    def -= (a: SwapTransferRow) = _tree -= a
    def --= (a: TraversableOnce[SwapTransferRow]) = _tree --= a
    def removeByPositionIds(ids: Seq[String]) =
      // Looks up the rows for the given ids and removes them from the model's tree.
      tree --= (ids flatMap { id => getByID(id) })

    /** call when sortColumn or sortDir is updated.
     */
    def resort(): Unit = {
      // Rows are copied into a TreeSet ordered by the current sort keys, then back into a new
      // ListBuffer in that order.
      val t = buildTreeSet(sortColumnId, sortDir)
      _tree foreach { t add _ }
      _tree = ListBuffer.empty[SwapTransferRow] ++ t.toSeq
    }

    private def buildTreeSet(column: Symbol, dir: Int) = {
      val sort = new ui.MultiSorter[SwapTransferRow]
      // The key for the chosen column is added along with a flag that is true when sortDir is
      // Table.SortDescend; 'date, 'amount and any other column compare as equal here.
      sort add ((column match {
                  case Symbol("posno") =>
            (a: SwapTransferRow, b: SwapTransferRow)
            => a.src.positionId compareTo b.src.positionId
                  case Symbol("symbolCode") =>
            (a: SwapTransferRow, b: SwapTransferRow)
            => a.src.symbolCode compareTo b.src.symbolCode
                  case Symbol("zlot") =>
            (a: SwapTransferRow, b: SwapTransferRow)
            => a.src.exitPossibleQty compareTo b.src.exitPossibleQty
                  case Symbol("swap") =>
             (a: SwapTransferRow, b: SwapTransferRow)
            => a.src.openSwapProfitLoss compareTo b.src.openSwapProfitLoss
                  case _ => {
            (a: SwapTransferRow, b: SwapTransferRow) => 0
          }
        }),
        dir == Table.SortDescend)
      // Ties are broken by execution time, then by position id.
      sort addR {
    (a: SwapTransferRow, b: SwapTransferRow)
    => a.src.execDateTime compareTo b.src.execDateTime
      }
      sort addR {
    (a: SwapTransferRow, b: SwapTransferRow)
    => a.src.positionId compareTo b.src.positionId
      }
      TreeSet.empty(sort)
    }
  }
}
