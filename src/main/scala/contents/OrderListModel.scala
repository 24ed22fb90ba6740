/*
 * Keeps the rows of an order table fed by a Raptor order database: one OrderRow for each bundle
 * that passes the filter, and one CPRow for each symbol code among those bundles, with order rows
 * left out for codes in excludeCP. setSource fills DataList once the database is ready and
 * registers listeners that add, drop or refresh rows. setFilter, onExpandRow and toggleExpandAll
 * rebuild the list by calling setSource again. Each change ends in DataList.resort followed by
 * fireDataChange, and disconnectSource must come last.
 */
package contents

import scala.collection.mutable
import scala.collection.mutable.HashSet
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.Stack

import raptor.CP
import raptor.Order
import raptor.OrderBundle
import raptor.RDecimal
import raptor.Raptor
import ui.Attr
import ui.Column
import ui.ListenerHandler
import ui.MultiSorter
import ui.RowData
import ui.Style
import ui.Table
import ui.TableModel

class OrderListModel extends TableModel {
  /**
   * The default predicate accepts every bundle.
   */
  private var filter: OrderBundle => Boolean = { _ => true }

  def setFilter(f: (OrderBundle => Boolean)) = {
    filter = f
    // Rebuilds only when a source is connected; otherwise the new filter first applies on the next
    // setSource.
    if (_raptor != null) setSource(_raptor)
  }

  /**
   * Only CPRow rows react. If code 5 is absent from excludeCP it is added and that group's order
   * rows disappear; a second call shows them again.
   */
  override def onExpandRow(id: Any) {
    def toggleSummaryCP(cp: CP) = {
      val code = cp.code
      if (excludeCP.contains(code)) {
        excludeCP -= code
      } else {
        excludeCP += code
      }
      if (_raptor != null) setSource(_raptor)
    }

    val row = getByID(id)
    if (row != None) {
      if (row.get.isInstanceOf[CPRow]) {
        toggleSummaryCP(row.get.asInstanceOf[CPRow].cp)
      }
    }
  }

  /**
   * If no group is collapsed, every group now in the tree is collapsed; otherwise all groups are
   * expanded by clearing excludeCP.
   */
  def toggleExpandAll() = {
    if (excludeCP.isEmpty) {
      // groupBy serves only to collect the distinct symbol codes of the current CPRows.
      val groupBy = tree.iterator.filter(_.isInstanceOf[CPRow]).map(_.asInstanceOf[CPRow]).toSeq.groupBy { _.cp }
      excludeCP ++= groupBy.map { case (cp, x) => cp.code }
    } else {
      excludeCP.clear
    }
    if (_raptor != null) setSource(_raptor)
  }

  var tree = new DataList()

  /**
   * Codes of groups whose order rows are hidden; the same set is passed to each CPRow built in
   * init and on insert.
   */
  val excludeCP = HashSet[Int]()
  /**
   * Listeners registered by setSource, kept here so they can all be removed together.
   */
  private val handlerStack = Stack[ListenerHandler]()

  private def removeDBHandler() {
    while (!handlerStack.isEmpty) {
      handlerStack.pop.remove
    }
  }

  private var _raptor: Raptor = null
  /**
   * Raptorと接続して行リストを初期化すると共にDBのイベント受信を開始する。多重に呼ぶと前の接続は自動的に破棄される。
   */
  def setSource(raptor: Raptor) = {
    // Drops listeners from any earlier call first, so no event is handled twice.
    removeDBHandler
    _raptor = raptor

    val orderDB = raptor.orderDB

    def init = {
      tree.clear
      val list = orderDB.orderBundleMapForUI.values.filter { filter(_) }.toSeq

      val cpSet = list.map { _.symbolCode }.toSet
      // Hidden groups still get a CPRow on the next line, because cpSet is taken from the full
      // filtered list.
      tree ++= list.filter { c => !excludeCP.contains(c.symbolCode.code) }.map { new OrderRow(_) }
      tree ++= cpSet.map { new CPRow(_, excludeCP) }

      sortAndFireDataChange
    }
    if (orderDB.isReadyForUI) {
      init
    } else {
      // When the database is not ready, init is deferred until its 'onInit event.
      handlerStack push orderDB.on('onInit) { _ =>
        init
      }
    }

    handlerStack push orderDB.onBundleRemoveForUI { ob =>
      // Finds the row whose id equals the removed bundle's orderId. The filter is not checked
      // here.
      val id = ob.orderId
      tree.getByID(id).foreach { p => tree -= p }

      //グループが空になったら消す
      if (orderDB.orderBundleMapForUI.values.filter { filter(_) }.find(
        _.symbolCode == ob.symbolCode) == None) {
        tree -= new CPRow(ob.symbolCode)
      }
      sortAndFireDataChange
    }

    handlerStack push orderDB.onBundleOrderForUI { (ob, f) =>
      // Bundles rejected by the filter are ignored for both updates and inserts.
      if (filter(ob)) {
        f match {
          case 'onUpdate => {
            getByID(ob.orderId).foreach {
              case row: OrderRow => row.clearCache()
              case _ =>
            }

            //ソートに影響が出る可能性があるので入れ替え
            sortAndFireDataChange
          }
          case 'onInsert => {
            // For a new symbol code, the code is first removed from excludeCP, so the new group
            // starts expanded and its order row is added at once.
            tree.cpRows.find(_.cp == ob.symbolCode) match {
              case None => {
                excludeCP -= ob.symbolCode.code
                tree += new CPRow(ob.symbolCode, excludeCP)
              }
              case _ =>
            }
            if (!excludeCP.contains(ob.symbolCode.code)) {
              tree += new OrderRow(ob)
            }
            sortAndFireDataChange
          }
        }
      }
    }
  }

  /**
   * Raptor切断時の処理。このクラスのライフサイクルの最後に呼ぶこと。
   */
  def disconnectSource() {
    removeDBHandler
    // With _raptor null, setFilter, onExpandRow and toggleExpandAll no longer rebuild.
    _raptor = null
  }

  val allColumns: Seq[Column] = List(
    new NumberColumn('no, Attr('title -> "番号", 'width -> 140)),
    new UnitColumn('lot, Attr('title -> "Lot数", 'width -> 90, 'unit -> "Lot", 'sortable -> Column.Sortable)),
    new Column('straddle, Attr('title -> "両建", 'width -> 70, 'halign -> Style.LEFT)),
    new Column('div, Attr('title -> "区分", 'width -> 90, 'halign -> Style.LEFT)),
    new SideColumn('bs, Attr('title -> "売買", 'width -> 50)),
    new Column('exec, Attr('title -> "執行条件", 'width -> 140, 'sortable -> Column.Sortable, 'halign -> Style.LEFT)),
    new ExpireColumn('expire, Attr('title -> "有効期限", 'width -> 180, 'sortable -> Column.Sortable, 'halign -> Style.LEFT)),
    new Column('date, Attr('title -> "注文受付日時", 'width -> 160, 'sortable -> Column.Sortable, 'halign -> Style.LEFT)),
    new Column('order, Attr('title -> "決済順序", 'width -> 100, 'halign -> Style.LEFT)),
    new Column('trig, Attr('title -> "トリガー価格", 'width -> 230, 'halign -> Style.LEFT)),
    new Column('b_chg, Attr('title -> "変更", 'width -> 100, 'halign -> Style.CENTER)),
    new Column('b_tori, Attr('title -> "取消", 'width -> 100, 'halign -> Style.CENTER)),
    new Column('b_chgsend, Attr('title -> "変更の送信", 'width -> 100, 'halign -> Style.CENTER)),
    new Column('b_cancel, Attr('title -> "キャンセル", 'width -> 100, 'halign -> Style.CENTER)))

  protected var sortColumnId: Symbol = 'date
  protected var sortDir: Int = Table.SortDescend

  def count = tree.size

  def iterator: Iterator[RowData] = tree.iterator

  def onSortChanged(): Unit = {
    tree.resort
    fireDataChange
  }

  def getByID(id: Any) = tree.getByID(id)

  private def sortAndFireDataChange() {
    tree.resort
    fireDataChange
  }

  class DataList() {
    private var _tree = ListBuffer[ComRow]()
    def cpRows: Iterator[CPRow] = _tree.iterator.filter(_.isInstanceOf[CPRow]).map(_.asInstanceOf[CPRow])
    def getByID(id: Any): Option[ComRow] = _tree.find(_.id == id)
    def size = _tree.size
    def iterator = _tree.iterator
    def clear() = _tree.clear()
    def ++=(a: TraversableOnce[ComRow]) = _tree ++= a
    def +=(a: ComRow) = _tree += a
    def -=(a: ComRow) = _tree -= a
    def --=(a: TraversableOnce[ComRow]) = _tree --= a

    /**
     * Inserts every row into a fresh TreeSet built from the current sort settings and replaces the
     * buffer with its sorted contents. Rows the ordering ranks as equal keep only one copy.
     */
    def resort() {
      val t = buildTreeSet(sortColumnId, sortDir)
      for (x <- _tree) {
        t add (x)
      }
      _tree = ListBuffer[ComRow]() ++ t.toSeq
    }

    private def buildTreeSet(column: Symbol, dir: Int) = {
      val sort = new MultiSorter[OrderRow]()

      // The chosen column is the primary key; the flag passed with it is true only for
      // Table.SortDescend.
      sort.add(
        column match {
          case 'no => (a: OrderRow, b: OrderRow) => a.src.orderId.compareTo(b.src.orderId)
          case 'lot => (a: OrderRow, b: OrderRow) => a.src.orderQty.compareTo(b.src.orderQty)
          case 'exec => {
            // For 'exec the price is o1.orderPrice, else o1.triggerPrice, else zero; it is also
            // zero when o1 is null. An order with only a trigger of 100 sorts as 100.
            def getPrice(o: OrderRow) = {
              if (o.src.o1 == null) {
                RDecimal.Zero
              } else {
                if (o.src.o1.orderPrice != null) {
                  o.src.o1.orderPrice
                } else {
                  if (o.src.o1.triggerPrice != null) {
                    o.src.o1.triggerPrice
                  } else {
                    RDecimal.Zero
                  }
                }
              }
            }
            (a: OrderRow, b: OrderRow) => getPrice(a).compare(getPrice(b))
          }
          case 'expire => (a: OrderRow, b: OrderRow) => Order.compareByExpire(a.src.o1, b.src.o1)
          case 'date => (a: OrderRow, b: OrderRow) => a.src.orderReceivedDate.compareTo(b.src.orderReceivedDate)
          // Unknown columns compare as equal, leaving the order to the tiebreakers.
          case _ => (a: OrderRow, b: OrderRow) => 0
        }, dir == Table.SortDescend)
      // Tiebreakers, in order: received date, then orderId.
      sort.addR { (a, b) =>
        a.src.orderReceivedDate.compareTo(b.src.orderReceivedDate)
      }
      sort.addR { (a, b) =>
        a.src.orderId.compareTo(b.src.orderId)
      }

      val t = mutable.TreeSet[ComRow]()(new Ordering[ComRow] {
        override def compare(a: ComRow, b: ComRow): Int = {
          // Equal ids return 0, so no row enters the set twice.
          if (a.id == b.id) {
            0
          } else {
            val compare = a.cp.compare(b.cp)
            if (compare == 0) {
              //似ていたらOrder列で比較
              val compare2 = a.midashi.compare(b.midashi)
              if (compare2 == 0) {
                // Reached only when symbol code and midashi both match; the cast then treats both
                // rows as OrderRow.
                sort.compare(
                  a.asInstanceOf[OrderRow],
                  b.asInstanceOf[OrderRow])
              } else {
                compare2
              }
            } else {
              compare
            }
          }
        }
      })
      t
    }

  }
}
