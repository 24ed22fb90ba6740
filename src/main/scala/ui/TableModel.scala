/*
 * Supplies a table view with rows, column layout and sort state, and signals changes through
 * eventDispatcher events. The view reads count, iterator and visibleColumns and calls rotateSort,
 * which updates the sort fields and then onSortChanged, whose implementation must call
 * fireDataChange. getSaveParam captures the layout and sort, and setSaveParam restores them
 * through initColumn.
 */
package ui
import ui.Table._
import scala.collection.mutable.ListBuffer

trait TableModel{
    //内部イベントの伝達用
  protected val eventDispatcher = new EventDispatcher

  def count:Int //一番最初に表示する行数を呼ぶ

  def iterator: Iterator[RowData] //画面をスクロールをしたタイミングで呼ぶ どの順番で表示されるかはIteratorの順番に依存する
  def getByID(id:Any):Option[RowData] //データが更新されたときIDを渡すので、新しくデータをフェッチするのに使用

  val allColumns:Seq[Column]

  //ソートルールが更新された時に呼ばれるhook
  // ソートを更新するためにfireDataChangeを呼ぶ必要がある
  def onSortChanged():Unit

  protected var sortColumnId:Symbol
  protected var sortDir:Int

  def onExpandRow(id:Any):Unit = {}

  //非表示に設定されていないカラム。Viewから呼ばれる
  def visibleColumns: Seq[Column] = allColumns.filter(c => c.isVisible && !hiddenColumnSettings().contains(c.id)).sortBy(_.sortIndex)
  final def getSort: (Symbol, Int) = (sortColumnId,sortDir)
  //非表示カラムを外部から設定可能
  var hiddenColumnSettings: () => Set[Symbol] = () => Set.empty

  //Viewから呼ばれる カラムソートが要求された時
  def rotateSort(col:Symbol):Unit = {
    // A different column starts ascending; repeating a column goes from none to ascending and then
    // toggles between ascending and descending.
    sortDir = if(col == sortColumnId){
      sortDir match {
        case SortNone => SortAscend
        case SortAscend => SortDescend
        case SortDescend => SortAscend
      }
    }else SortAscend
    sortColumnId = col
    onSortChanged()
  }

  //データの更新
  // 振る舞いとしてはイミュータブルに扱う
  // RowDataのプロパティなどを直接書き換えないように注意
  // 必ず containerDataからgetByID で取得することで新規データを取得可能
  final def fireDataUpdate() = {
    eventDispatcher.dispatch(new Event('dataUpdate, null))
  }
  //データの変更 行数に加えてデータの順番が変わった時(ソートのルールが変更されたなど)
  final def fireDataChange() = eventDispatcher.dispatch(new Event('dataChange, null))
  //カラムの変更など
  final def fireStructureChange() = eventDispatcher.dispatch(new Event('structureChange, null))

  /**
   * Each is eventDispatcher.on partially applied to its event name, so the caller supplies the
   * remaining arguments.
   */
  final def onDataUpdate = eventDispatcher.on('dataUpdate) _
  final def onDataChange = eventDispatcher.on('dataChange) _
  final def onStructureChange = eventDispatcher.on('structureChange) _

  //テーブルの初期化時に親から呼ばれる
  //getSaveParamで得られるJSON object的なparamを渡す
  def initColumn(param:Any):Unit = {
    val _allColumn = ListBuffer.concat(allColumns.toList)

    class F(val id:Symbol, val i:Int, val v:Boolean, val w:Int)
    // Sorted by saved index, highest first, so moving each match to the front leaves the lowest
    // index first: saved a:1, b:0 moves a, then b, giving [b, a, then the unsaved columns].
    val sortedSaveData: Seq[F]  =
      param.asInstanceOf[Seq[Map[String,Any]]].map{p =>
        // tail drops the quote that getSaveParam puts before each id.
        new F(Symbol(p("id").toString.tail),
          p("i").asInstanceOf[Int],
          p("v").asInstanceOf[Boolean],
          p("w").asInstanceOf[Int])
      }.sortWith((a,b) => a.i > b.i) //sort to insert ListBuffer

    def toFront(n:Int){
      val t = _allColumn.remove(n)
      _allColumn.insert(0,t)
    }
    //前後関係を維持して前にもってくる
    for(f <- sortedSaveData) {
      // Saved ids with no matching column are skipped.
      _allColumn.indexWhere{a => a.id == f.id} match {
        case i if i >= 0 => toFront(i)
        case _ =>
      }
    }

    // Columns missing from the saved data are reset to visible at originWidth.
    _allColumn.zipWithIndex.foreach {case (a,i) =>
      a.sortIndex = i
      sortedSaveData.find(s => s.id == a.id) match {
        case Some(c) =>
          a.isVisible = c.v
          a.width = c.w
        case None =>
          a.isVisible = true
          a.width = a.originWidth
      }
    }
  }

  //カスタムソートは保存されないので設定に戻る
  def setSaveParam(p:Option[Any]): Unit ={
    // Anything but a Map counts as empty, so every column returns to its defined order, visible at
    // originWidth.
    val a = p.map{
      case m: Map[String,Any] @unchecked => m
      case _ => Map.empty[String,Any]
    }.getOrElse(Map.empty[String,Any])
    initColumn(a.getOrElse("column",Seq.empty))
    // Only a String sortcolumn and an Int sortdir match; other types throw a MatchError.
    a.get("sortcolumn").foreach{case s:String => sortColumnId = Symbol(s)}
    a.get("sortdir").foreach{case d:Int => sortDir = d}
  }
  def getSaveParam():Map[String,Any] = {
    import scala.collection.mutable.HashMap
    val map = HashMap.empty[String,Any]
    map += "column" -> allColumns.map(c => {
      Map("id" -> ("'" + c.id.name), "i" -> c.sortIndex, "v" -> c.isVisible, "w" -> c.width)
    }).toSeq

    // A null sortColumnId, which TableModelNullSort starts with, leaves sortcolumn out.
    Option(sortColumnId).map(_.name).foreach{id => map += "sortcolumn" -> id}
    map += "sortdir" -> sortDir
    map.toMap
  }
}

trait TableModelNullSort extends TableModel{
  protected var sortColumnId: Symbol = null
  protected var sortDir: Int = SortNone

  override def rotateSort(col:Symbol):Unit = {
    sortDir = if(col == sortColumnId){
      sortDir match {
        case SortNone => SortAscend
        case SortAscend => SortDescend
        // Here a third request on the same column clears the sort.
        case SortDescend => SortNone
      }
    }else SortAscend
    sortColumnId = col
    onSortChanged()
  }
}

// sorting helper
class MultiSorter[T <: RowData] extends Ordering[T] {

  type Comp = (T,T) => Int
  private val list = scala.collection.mutable.ListBuffer.empty[Comp]
  def add(f:Comp) = list += f
  def add(f:Comp,revert:Boolean):Unit = revert match {
    case true => addR(f)
    case false => add(f)
  }
  def addR(f:Comp) = list += {(a:T,b:T) => f(a,b) * -1}
  def compare(a: T, b: T): Int = if(a.id == b.id){
    0
  } else {
    // The first nonzero comparator, in the order added, decides; rows with different ids that tie
    // give 1, so only the same id gives 0.
    list.iterator.map{_(a,b)}.find{_ != 0}.getOrElse(1)
  }

}
