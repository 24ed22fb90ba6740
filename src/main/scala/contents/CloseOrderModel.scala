/*
 * Keeps a sorted set of table rows built from positions, one row per position plus one row per
 * distinct cp, and pushes changes to the table through fireDataChange. setSource or
 * setSourceForChangeOrder fills the set once the databases are ready and registers listeners whose
 * handles go on handlerStack, so the next setup or disconnectSource removes them first.
 * buildTreeSet supplies the ordering: by cp, then midashi, then the chosen sort column, then
 * position id. onSortChanged rebuilds the set under that ordering.
 */
package contents

import raptor._
import ui._
import ui.Table._
import raptor.Position

class CloseOrderModel extends TableModel {

  /**
   * Wraps one position. kessaiLot starts at the position's exitPossibleQty and is a var so that
   * setSourceForChangeOrder can lower it. midashi is fixed at 1, which is what lets the comparator
   * compare these rows by column.
   */
  class CloseRow(val src: Position) extends ComRow with KessaiLotRow {
    val cp: CP = src.symbolCode
    val posId: String = src.positionId
    def id(): Any = src.positionId
    val midashi: Int = 1
    var kessaiLot: RInt = src.exitPossibleQty
  }

  protected var sortColumnId: Symbol = 'posno
  protected var sortDir: Int = SortAscend

  var tree: collection.mutable.TreeSet[ComRow] = buildTreeSet(sortColumnId, sortDir) // 50. 最後は約定で分ける(同じ買でも別の注文として表示する)

  val allColumns: Seq[Column] = List(
    new NumberColumn('posno, Attr('title -> "\u756a\u53f7", 'width -> 140)),
    new SideColumn('bs, Attr('title -> "\u58f2\u8cb7", 'width -> 50)),
    new UnitColumn('ylot, Attr('title -> "\u7d04\u5b9aLot\u6570", 'unit -> "Lot", 'width -> 70, 'sortable -> Column.Sortable)),
    new UnitColumn('zlot, Attr('title -> "\u6b8bLot\u6570", 'unit -> "Lot", 'width -> 70, 'sortable -> Column.Sortable)),
    new UnitColumn('klot, Attr('title -> "\u6c7a\u6e08Lot\u6570", 'unit -> "Lot", 'width -> 104, 'sortable -> Column.NotSortable, 'clickable -> true)),
    new Column('price, Attr('title -> "\u7d04\u5b9a\u4fa1\u683c", 'width -> 90, 'sortable -> Column.Sortable, 'halign -> Style.RIGHT)),
    new Column('rate, Attr('title -> "\u8a55\u4fa1\u30ec\u30fc\u30c8", 'width -> 90, 'halign -> Style.RIGHT)),
    new ProfitColumn('pip, Attr('title -> "pip\u640d\u76ca", 'width -> 80, 'halign -> Style.RIGHT)),
    new ProfitColumn('posprofit, Attr('title -> "\u30dd\u30b8\u30b7\u30e7\u30f3\u640d\u76ca", 'width -> 80, 'halign -> Style.RIGHT)),
    new Column('swap, Attr('title -> "\u672a\u5b9f\u73fe\u30b9\u30ef\u30c3\u30d7", 'width -> 80, 'halign -> Style.RIGHT)),
    new ProfitColumn('profit, Attr('title -> "\u8a55\u4fa1\u640d\u76ca", 'width -> 80, 'halign -> Style.RIGHT)),
    new Column('date, Attr('title -> "\u7d04\u5b9a\u65e5\u6642", 'width -> 160, 'halign -> Style.LEFT, 'sortable -> Column.Sortable)))

  private val handlerStack = collection.mutable.Stack.empty[ListenerHandler]

  def count: Int = tree.size
  def iterator: collection.Iterator[RowData] = tree.iterator
  def getByID(id: Any): Option[ComRow] = tree.find(_.id == id)

  /**
   * For example, with 'price ascending, a row at 100 sorts before one at 101, and descending flips
   * the sign through applyDir. Ties on the column fall back to positionId ascending in both
   * directions, because applyDir is not applied to that fallback.
   */
  private def buildTreeSet(column: Symbol, dir: Int) = {
    val applyDir: Function1[Int, Int] = dir match {
      case SortAscend => a => a
      case SortDescend => a => a * -1
    }
    val o0: (CloseRow, CloseRow) => Int = column match { //10. ソート特定
      case 'ylot => (a, b) => a.src.positionQty compareTo b.src.positionQty
      case 'zlot => (a, b) => a.src.exitPossibleQty compareTo b.src.exitPossibleQty
      case 'klot => (a, b) => a.kessaiLot compareTo b.kessaiLot
      case 'price => (a, b) => a.src.execPrice compareTo b.src.execPrice
      case 'date => (a, b) => a.src.execDateTime compareTo b.src.execDateTime
      // Columns without a rule, including the default 'posno, compare equal here, so those rows
      // end up ordered only by positionId.
      case _ => (a, b) => 0
    }
    val o1: (CloseRow, CloseRow) => Int = (a, b) => {
      o0(a, b) match {
        case 0 => (a.src.positionId: String) compareTo b.src.positionId
        case r => applyDir(r)
      }
    }
    val comparator: Ordering[ComRow] = new Ordering[ComRow] {
      def compare(a: ComRow, b: ComRow): Int = {
        // Equal ids make two rows the same element. Because of this, removing a freshly built
        // CloseRow (as the onRemove handlers do) drops the stored row with that position id.
        if (a.id == b.id)
          0
        else {
          a.cp compare b.cp match { //20. まず通貨ペアで分ける
            case 0 => a.midashi compare b.midashi match { //30. 次に見出しで分ける
              // The cast assumes that any row whose midashi is 1 is a CloseRow. CloseRow always
              // sets it to 1.
              case 0 if a.midashi == 1 => o1(a.asInstanceOf[CloseRow], b.asInstanceOf[CloseRow]) //40. さらに選択カラムで分ける
              case r => r
            }
            case r => r
          }
        }
      }
    }
    collection.mutable.TreeSet.empty[ComRow](comparator)
  }

  def onSortChanged(): Unit = {
    val t = buildTreeSet(sortColumnId, sortDir)
    // Rows are copied into a new set because a TreeSet keeps the ordering it was built with.
    tree.foreach(t.add(_))
    tree = t
    fireDataChange()
  }

  private def removeDBHandler() = {
    // Calls remove on every stored handler and leaves the stack empty, so no listener from an
    // earlier source keeps changing the tree.
    while (!handlerStack.isEmpty) {
      handlerStack.pop().remove()
    }
  }
  def disconnectSource() = removeDBHandler()
  def setSource(_raptor:Raptor, pidlist: Seq[String]): collection.mutable.Stack[ListenerHandler] = {
        removeDBHandler()
        val raptor = _raptor
        val posDB = raptor.positionDB
        val ordDB = raptor.orderDB
        def init() {
            tree.clear
            // Ids not found in posMapForUI are skipped silently.
            tree ++= pidlist.map(posDB.posMapForUI.get(_)).collect { case Some(a) => new CloseRow(a) }.toSeq
            val cpSet = tree.map(_.cp).toSet
            // Adds one extra row for each distinct cp, after the position rows are in.
            tree ++= cpSet.map(new CPRow(_))
            fireDataChange
        }
        // If the database is not ready, init waits for onInitOnUI. The handle is pushed so that
        // later cleanup can detach it.
        if(posDB.isReadyForUI) {
            init
        }else{
            handlerStack.push(posDB.onInitOnUI{ _ =>
                init
            })
        }
        handlerStack.push(posDB.onRemoveOnUI{ plist =>
            plist.foreach { p =>
                tree -= new CloseRow(p)
                val cp = p.symbolCode
                // The cp row goes only when cpSetForUI no longer holds that code, so it stays
                // while other positions share it.
                if(!posDB.cpSetForUI.exists(cp)) {
                    tree -= new CPRow(cp)
                }
            }
            fireDataChange
        })
  }
  
  def setSourceForChangeOrder(_raptor:Raptor, orderId: String, table:Table): collection.mutable.Stack[ListenerHandler] = {
        removeDBHandler()
        val raptor = _raptor
        val posDB = raptor.positionDB
        val ordDB = raptor.orderDB
        // init is reached from up to two immediate calls and two onInit listeners. It does its
        // work only once, after both databases report ready.
        var hasInited = false
        def init{
            if(posDB.isReadyForUI && ordDB.isReadyForUI && !hasInited) {
                tree.clear
                ordDB.orderBundleMapForUI.get(orderId) foreach { ord =>
                    posDB.posMapForUI.get(ord.positionId) foreach{ pos => 
                    val r = new CloseRow(pos)
                    // Example: with an orderQty of 5 and an exitPossibleQty of 3, kessaiLot
                    // becomes 3.
                    r.kessaiLot = ord.orderQty min pos.exitPossibleQty
                    tree += r
                    }
                }
                val cpSet = tree.map(_.cp).toSet
                tree ++= cpSet.map(new CPRow(_))
                fireDataChange
                hasInited=true
            }
        }
        if(posDB.isReadyForUI) {
            init
        }else{
            handlerStack.push(posDB.onInitOnUI{ _ =>
                init
            })
        }
        if(ordDB.isReadyForUI) {
            init
        }else{
            handlerStack.push(ordDB.on('onInit){ _ =>
                init
            })
        }
        handlerStack.push(posDB.onRemoveOnUI{ plist =>
            plist.foreach { p =>
                tree -= new CloseRow(p)
                val cp = p.symbolCode
                if(!posDB.cpSetForUI.exists(cp)) {
                    tree -= new CPRow(cp)
                }
            }
            fireDataChange
        })
        // When the tracked order is removed, every row, cp rows included, is cleared.
        handlerStack.push(ordDB.on('onRemove){ e =>
            val ord = e.detail.asInstanceOf[Order]
            if(ord.orderId == orderId) {
                tree.clear
                fireDataChange
            }
        })
        // When the kaikei result is non-null, only the table is revalidated. The rows stay
        // unchanged.
        handlerStack.push(raptor.kaikei.onKaikei{ _ =>
          Option(raptor.kaikei.resultForUi).foreach{ kaikei =>
            table.revalidate
          }
        })
  }
}
