/*
 * Table model holding log rows in a TreeSet whose order comes from the sort column and direction.
 * Rows come either from the live database through setSource, which adds the current list and
 * pushes an 'onLog listener handle onto handlerStack, or from parsing a past log file in
 * loadPastLog. A sort change builds a new set and copies the rows into it. clearSource pops every
 * handle and empties the set, so it must run before a new source is loaded, or rows and listeners
 * pile up.
 */
package contents

import java.io._
import scala.collection.mutable.{Stack, TreeSet}

import raptor._
import ui._

object LogModel {
  private val onLogSymbol = 'onLog
  private val timeSymbol = 'time
  private val titleSymbol = 'title
  private val widthSymbol = 'width
  private val halignSymbol = 'halign
  private val sortableSymbol = 'sortable
  private val detailSymbol = 'detail
  private val statusSymbol = 'status
}

class LogModel extends TableModel {
  import LogModel._

  /**
   * Defaults to the time column in descending order until sort settings change them.
   */
  protected var sortColumnId: Symbol = timeSymbol
  protected var sortDir: Int = Table.SortDescend

  /** ソート済みであるべき集合 */
  var tree = buildTreeSet(sortColumnId, sortDir)

  /**
   * ソート条件に合わせて集合を作り直す
   */
  override def onSortChanged() = {
    // A TreeSet's order is fixed when it is built, so changing the sort needs a new set filled
    // from the old one.
    val t = buildTreeSet(sortColumnId, sortDir)
    tree.foreach{t.add(_)}
    tree = t
    fireDataChange()
  }

  /** SendLogのハンドラを保持する */
  private val handlerStack = Stack.empty[ListenerHandler]

  override def count() = tree.size
  override def iterator() = tree.iterator
  override def getByID(id:Any) = tree.find{_.id == id}

  /** 全ての列情報 */
  override val allColumns:Seq[Column] = List[Column](
    new Column(timeSymbol,
      Attr(titleSymbol->"日時", widthSymbol->160, halignSymbol->Style.LEFT, sortableSymbol->Column.Sortable)),
    new Column(titleSymbol,
      Attr(titleSymbol->"カテゴリ", widthSymbol->150, halignSymbol->Style.LEFT, sortableSymbol->Column.Sortable)),
    new Column(detailSymbol,
      Attr(titleSymbol->"詳細", widthSymbol->180, halignSymbol->Style.LEFT)),
    new Column(statusSymbol,
      Attr(titleSymbol->"状態・結果", widthSymbol->240, halignSymbol->Style.LEFT)))


  /** ソート済みの集合を作成 */
  private def buildTreeSet(column:Symbol, dir:Int) = {
    import Table._
    // The chosen column is the primary key; ties fall to time descending, then id ascending. Rows
    // that compare equal on all keys count as one element, and the TreeSet keeps only one.
    val sort = new MultiSorter[LogRow]
    column match {
      case `titleSymbol` => sort.add({(a,b)=> a.src.title.compareTo(b.src.title)}, dir==SortDescend)
      case `timeSymbol` => sort.add({(a,b)=> a.src.timeInMillis.compareTo(b.src.timeInMillis)}, dir==SortDescend)
      // Unsortable columns compare as 0, so the tie-breakers alone decide the order.
      case _ => sort.add({(a,b)=> 0}, dir==SortDescend)
    }
    sort.addR{(a,b)=> a.src.time.compareTo(b.src.time)} // timeが大きい方が先
    sort.add{(a,b)=> a.src.id.compareTo(b.src.id)} // idは小さい方が先
    TreeSet.empty(sort)
  }

  /** ハンドラを全て削除する */
  private def removeDBHandler():Unit = {
    while (! handlerStack.isEmpty) handlerStack.pop().remove()
  }
  /** データを削除する */
  def clearSource() = {
    removeDBHandler()
    tree.clear()
    fireDataChange()
  }
  /** ソースを設定する */
  def setSource(db:SOnderDB) = {
    // The existing log list is loaded before the listener is registered, and its handle is kept
    // for later removal.
    db.logListForUI.map{new LogRow(_)}.foreach{tree.add(_)}
    fireDataChange()
    handlerStack.push(
      db.on(onLogSymbol){ e =>
        val o = e.detail.asInstanceOf[SendLog]
        e.source match {
          // Updates only signal a refresh, since rows wrap the same SendLog objects; inserts add a
          // new row.
          case 'onUpdate => fireDataUpdate()
          case 'onInsert =>
            tree += new LogRow(o)
            fireDataChange()
        }
      }
    )
  }

  /**
   * 指定の履歴ファイルを読み込んで表示する
   */
  def loadPastLog(logFile:LogFileItem) = {
    import java.util.Calendar

    // ログファイルの行を解析して履歴を再生成する

    if (java.nio.file.Files.exists(logFile.filePath)) {
      val timeRegex1 = """(\d+):(\d+):(\d+)""".r
      val timeRegex2 = """(\d+)/(\d+)/(\d+) (\d+):(\d+):(\d+)""".r
      val jstCal = (new RConverter).jstCal
      // date starts at the file's date and moves forward a day when times wrap, and lastParseDate
      // keeps the last time-only result.
      var date = logFile.dateSrc ; var lastParseDate:RDateTime = null
      // Groups are bracketed time, numeric ID, title, detail and result; the numeric ID is not
      // used.
      val okRegex  = """\[([^\[]*)\].+ Log-OK *: \[ID:(\d+)\] <([^<]*)> <([^<]*)> => <([^<]*)>""".r
      val errRegex = """\[([^\[]*)\].+ Log-Err *: \[ID:(\d+)\] <([^<]*)> <([^<]*)> => <([^<]*)>""".r
      // Row ids are numbered from 0 in file order, which keeps rows with equal times distinct in
      // the TreeSet.
      var idCnt = 0
      /**
       * "HH:mm:ss" → RDateTime
       */
      def parseTime(time:String) = {
        time match {
          case timeRegex1(hh, mm, ss) =>
            def build() = {
              jstCal.set(Calendar.YEAR, date.year)
              jstCal.set(Calendar.MONTH, date.month - 1)
              jstCal.set(Calendar.DAY_OF_MONTH, date.day)
              jstCal.set(Calendar.HOUR_OF_DAY, hh.toInt)
              jstCal.set(Calendar.MINUTE, mm.toInt)
              jstCal.set(Calendar.SECOND, ss.toInt)
              jstCal.set(Calendar.MILLISECOND, 0)
              RDateTime( jstCal )
            }
            var r = build()
            // A time earlier than the previous line means midnight was crossed, e.g. 23:59:50 then
            // 00:00:05 moves date forward one day and rebuilds. Full-date lines skip this and
            // leave lastParseDate as it was.
            if (lastParseDate != null && r < lastParseDate) {
              // 時刻が前回より戻った場合は日付を翌日へ進める
              date = date.after(1)
              r = build()
            }
            lastParseDate = r
            r
          case timeRegex2(year, month, day, hh, mm, ss) =>
            // "YYYY/MM/DD HH:mm:ss"の形式の場合
            jstCal.set(Calendar.YEAR, year.toInt)
            jstCal.set(Calendar.MONTH, month.toInt - 1)
            jstCal.set(Calendar.DAY_OF_MONTH, day.toInt)
            jstCal.set(Calendar.HOUR_OF_DAY, hh.toInt)
            jstCal.set(Calendar.MINUTE, mm.toInt)
            jstCal.set(Calendar.SECOND, ss.toInt)
            jstCal.set(Calendar.MILLISECOND, 0)
            RDateTime( jstCal )
          // Strings matching neither form return null.
          case _ => null
        }
      }

      var reader:BufferedReader = null
      try {
        reader = new BufferedReader(new InputStreamReader(
          new FileInputStream( new File(logFile.filePath.toString) ), "shift-jis"))
        val logList = Iterator.continually(reader.readLine())
          .takeWhile(_ != null)
          .flatMap{ line =>
            line match {
              case okRegex(t, id, title, detail, result) =>
                val time = parseTime(t)
                val log = new SendLog(idCnt, time.longTime, time, title, detail, result)
                log.ok(result)
                idCnt = idCnt + 1
                Some(log)
              case errRegex(t, id, title, detail, result) =>
                val time = parseTime(t)
                val log = new SendLog(idCnt, time.longTime, time, title, detail, result)
                log.err(result)
                idCnt = idCnt + 1
                Some(log)
              case _ => None
            }
          }

        logList.map{new LogRow(_)}.foreach{tree.add(_)}
        fireDataChange()
      } finally {
        // The reader is closed even when parsing throws, and the exception still goes on to the
        // caller.
        if (reader != null) reader.close
      }
    }
  }

  /** ソースを切断する */
  def disconnectSource() = removeDBHandler()
}
