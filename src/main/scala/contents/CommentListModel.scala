/*
 * Keeps a sorted, filtered set of comment rows for a table, fed from a UI tool's comment manager.
 * setSource loads the rows that pass the filter and registers add, update and remove listeners,
 * keeping their handles so that disconnectSource can drop them. Each change then fires a
 * data-change event. Sorting uses the current column and direction, with insert date and key as
 * tie-breakers. Changing the filter reloads the rows from the connected tool.
 */
package contents

import app._
import ui._
import ui.Table._
import ui.Column._
import ui.Style._
import scala.collection.mutable.TreeSet

import raptor._

class CommentListModel extends TableModel { self =>
  
  // ********************
  // setting field ******
  //*********************

  protected var sortColumnId: Symbol = 'currency
  protected var sortDir: Int = SortAscend
  
  /**
   * The chosen column sorts first, reversed when dir is SortDescend. Insert date and then key
   * break ties, because a TreeSet treats rows that compare as 0 as one element and would drop the
   * second.
   */
  private def buildTreeSet(column:Symbol, dir:Int):TreeSet[CommentRow] = {

    val s = new MultiSorter[CommentRow]

    val byInsertDate = {(a:CommentRow, b:CommentRow) ⇒ {
        // Rows without a date compare as RDateTime(0,0,0), so they sort together rather than
        // failing.
        a.src.insertDateForList.getOrElse(RDateTime(0,0,0)) compareTo b.src.insertDateForList.getOrElse(RDateTime(0,0,0))
      }
    }

    s.add(
      column match {
        case 'currency ⇒ (a:CommentRow, b:CommentRow) ⇒ a.src.cp compareTo b.src.cp
        case 'rate =>     (a:CommentRow, b:CommentRow) ⇒
            // A null rate compares as zero.
            Option(a.src.rate).getOrElse(RDecimal.Zero) compareTo Option(b.src.rate).getOrElse(RDecimal.Zero)
            
            
        case 'insertDate => byInsertDate

        // An unknown column compares every pair as equal, so the tie-breakers alone set the order.
        case  _  ⇒ {(a:CommentRow, b:CommentRow) ⇒ 0}

      } ,
      dir == SortDescend
    )

    s addR (byInsertDate)
    s.add{(a:CommentRow, b:CommentRow) ⇒ a.src.key compareTo b.src.key}
    TreeSet.empty[CommentRow](s)
  }

  var tree = buildTreeSet(sortColumnId, sortDir)
  val t:Seq[CommentRow] = tree.toSeq
  
  private var filter = {a:CommentData ⇒ true}
  
  
  def setFilter(f:(CommentData=>Boolean)) {
    filter = f
    // Rows are reloaded only when a source is connected.
    if (tool != null){
      setSource(tool)
    }
  }

  private var tool:UITool = _
  
  private val handleBuffer = collection.mutable.ListBuffer.empty[ListenerHandler]
  
  def disconnectSource() {
    handleBuffer foreach (_.remove)
    handleBuffer.clear
    tool = null
    tree.clear
  }
  
  def setSource(_tool:UITool) {
    // Listeners from a previous tool are removed first, so they can no longer change the tree.
    disconnectSource()

    this.tool = _tool
    
    tree.clear
    
    val rows = (tool.commentManager.iterator filter filter map {new CommentRow(_)})
    
    rows foreach {tree add _}
    
    handleBuffer += tool.commentManager.onAddComment {newVal ⇒
      if (filter(newVal)) tree add new CommentRow(newVal)
      fireDataChange()
    }

    handleBuffer += tool.commentManager.onUpdateComment { newVal ⇒
      val row = new CommentRow(newVal)
      // The old row is found by key and removed before re-adding, since its sort fields may have
      // changed; a row that now fails the filter stays removed.
      tree.find{_.src.key == newVal.key} foreach {oldRow ⇒
        tree -= oldRow
      }
      if (filter(newVal)) tree += row
      fireDataChange()
    }
    
    handleBuffer += tool.commentManager.onRemoveComment { vals ⇒
      val set = vals.map(_.key).toSet
      val o = tree.filter{a ⇒ set(a.src.key)}
      o.foreach{a ⇒ tree.remove(a)}
      fireDataChange()
    }
    
    fireDataChange
    
  }
  
  def count:Int = tree.size
  def iterator:Iterator[RowData] = tree.iterator
  def onSortChanged() {
    // A TreeSet's ordering is fixed when it is built, so the rows are copied into a new set.
    val t = buildTreeSet(sortColumnId, sortDir)
    tree foreach {t add _}
    tree = t
    fireDataChange()
  }

  def getByID(id:Any):Option[CommentRow] = tree.find {_.id == id}

  // ************************
  // column setting
  // ************************
  val allColumns:Seq[ui.Column] = List(
    new CPColumn('currency, Attr('title->"通貨ペア", 'width->90, 'halign->LEFT, 'sortable->Sortable)),
    new Column('rate, Attr('title->"レート", 'width->80, 'halign->RIGHT, 'sortable->Sortable)),
    new Column('insertDate, Attr('title->"日付", 'width->140, 'halign->LEFT, 'sortable->Sortable)),
    new Column('repeatTime, Attr('title->"時間前アラート", 'width->120, 'halign->LEFT)),
    new Column('display, Attr('title -> "表示", 'width->80, 'halign->LEFT)),
    new Column('comment, Attr('title -> "コメント", 'width->200, 'halign->LEFT)),
    new Column('displayAshi, Attr('title -> "表示足種", 'width->150, 'halign->LEFT))
  )

  
  
}
