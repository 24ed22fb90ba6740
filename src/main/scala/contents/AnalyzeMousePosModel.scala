/*
 * Loads a Shift-JIS access log into click records, works out the time gap between consecutive
 * clicks, and serves the records as sorted, filtered table rows. Raw records live in dataList, and
 * the displayed rows live in a TreeSet. buildTreeSet sets that set's order, and updateTree
 * rebuilds its contents from dataList through the current filter. Loading and interval calculation
 * change only dataList, so the table shows their results only after setFilter triggers a rebuild.
 * createScreenItemList derives a de-duplicated screen list from the same records, and clearData
 * resets the records, the id counter and that list together.
 */
package contents

import java.io.{File, FileInputStream}

import scala.collection.mutable.ListBuffer
import scala.collection.mutable.TreeSet

import orderform.OrderClickInfo
import orderform.OrderClickInfoForMac
import orderform.OrderClickInfoForSP
import raptor.RDateTimeWithMilli
import ui.Attr
import ui.Column
import ui.MultiSorter
import ui.Style
import ui.Table
import ui.TableModel

class AnalyzeMousePosModel extends TableModel {

  import AnalyzeMousePos._
  import Table._

  /**
   * Column order here is the display order, and each symbol is the key the renderer's getValue
   * switches on; only accessTime is marked sortable.
   */
  override val allColumns: Seq[Column] = Seq(
    new Column('accessTime, Attr('title -> "アクセス日時", 'width -> 200, 'halign -> Style.LEFT, 'sortable -> Column.Sortable)),
    new Column('intervalDateTime, Attr('title -> "経過時間", 'width -> 130, 'halign -> Style.LEFT)),
    new Column('intervalMilliSec, Attr('title -> "経過時間(ms)", 'width -> 110, 'halign -> Style.LEFT)),
    new Column('hostName, Attr('title -> "受信ホスト名", 'width -> 140, 'halign -> Style.LEFT)),
    new Column('requestType, Attr('title -> "リクエスト種類", 'width -> 130, 'halign -> Style.LEFT)),
    new Column('sessionId, Attr('title -> "セッションID", 'width -> 160, 'halign -> Style.LEFT)),
    new Column('orderResult, Attr('title -> "発注結果", 'width -> 70, 'halign -> Style.LEFT)),
    new Column('orderId, Attr('title -> "共通注文番号", 'width -> 160, 'halign -> Style.LEFT)),
    new Column('userAgent, Attr('title -> "User-Agent", 'width -> 300, 'halign -> Style.LEFT)),
    new Column('channel, Attr('title -> "チャネル", 'width -> 120, 'halign -> Style.LEFT)),
    new Column('scrHashCode, Attr('title -> "画面HashCode", 'width -> 120, 'halign -> Style.LEFT)),
    new Column('scrName, Attr('title -> "画面名", 'width -> 160, 'halign -> Style.LEFT)),
    new Column('isConfirm, Attr('title -> "確認画面", 'width -> 80, 'halign -> Style.LEFT)),
    new Column('layout, Attr('title -> "レイアウト", 'width -> 90, 'halign -> Style.LEFT)),
    new CPColumn('cp, Attr('title -> "通貨ペア", 'width -> 90, 'halign -> Style.LEFT)),
    new SideColumn('side, Attr('title -> "売買", 'width -> 50, 'halign -> Style.LEFT)),
    new Column('btnType, Attr('title -> "ボタン種別", 'width -> 160, 'halign -> Style.LEFT)),
    new Column('cellSize, Attr('title -> "レートパネルサイズ", 'width -> 100, 'halign -> Style.LEFT)),
    new Column('rowMenuName, Attr('title -> "行メニュー", 'width -> 180, 'halign -> Style.LEFT)),
    new Column('rowMenuType, Attr('title -> "行メニューの表示方法", 'width -> 120, 'halign -> Style.LEFT)),
    new Column('mousePos, Attr('title -> "クリック座標", 'width -> 80, 'halign -> Style.LEFT)),
    new Column('method, Attr('title -> "Method", 'width -> 70, 'halign -> Style.LEFT)),
    new Column('protocol, Attr('title -> "Protocol", 'width -> 90, 'halign -> Style.LEFT)),
    new Column('remoteAddr, Attr('title -> "RemoteAddr", 'width -> 130, 'halign -> Style.LEFT)),
    new Column('remotePort, Attr('title -> "RemotePort", 'width -> 80, 'halign -> Style.LEFT)),
    new Column('xForwadedFor, Attr('title -> "X-Forwarded-For", 'width -> 100, 'halign -> Style.LEFT)))

  protected var sortColumnId: Symbol = 'accessTime
  protected var sortDir: Int = SortDescend

  /**
   * Only accessTime gets a real primary comparison; any other column compares all rows as equal,
   * so the id tie-break alone decides the order. The flag passed with the primary comparator is
   * true for a descending sort.
   */
  private def buildTreeSet(column: Symbol, dir: Int): TreeSet[AnalyzeMousePosRow] = {
    val cmp = new MultiSorter[AnalyzeMousePosRow]()

    cmp.add(
      column match {
        case 'accessTime => (a: AnalyzeMousePosRow, b: AnalyzeMousePosRow) => a.src.accessTime.compareTo(b.src.accessTime)

        case _ => (a: AnalyzeMousePosRow, b: AnalyzeMousePosRow) => 0
      }, dir == SortDescend)

    // IDでソートして同一性を担保
    cmp.add((a: AnalyzeMousePosRow, b: AnalyzeMousePosRow) => a.src.id.compareTo(b.src.id))

    TreeSet.empty(cmp)
  }

  /**
   * Rows currently shown; onSortChanged replaces this set wholesale, and updateTree clears and
   * refills it.
   */
  var tree = buildTreeSet(sortColumnId, sortDir)

  private var dataList = ListBuffer.empty[AnalyzeMousePosData]

  /**
   * Next id to assign; it rises only for kept records, so ids run densely from 0 until clearData
   * resets it.
   */
  private var dataId = 0

  private val screenItemList = ListBuffer.empty[AnalyzeScreenItem]

  def clearData(): Unit = {
    dataList.clear()
    dataId = 0

    screenItemList.clear()
  }

  def getDataList() = dataList

  def getScreenItemList() = screenItemList

  /**
   * Defaults to accepting every record.
   */
  private var filter: (AnalyzeMousePosData) => Boolean = (_) => true

  def setFilter(f: (AnalyzeMousePosData) => Boolean): Unit = {
    filter = f
    updateTree()
  }

  /**
   * Appends to dataList without clearing it, so ids continue from dataId; a missing file still
   * refreshes the table before the exception is thrown.
   */
  def loadLogFile(file: File): Unit = {
    if (!file.exists()) {
      updateTree()
      throw new Exception("ファイルが存在しません。\n" + file.getPath())
    }

    var reader: java.io.BufferedReader = null
    try {
      // The finally block closes the reader even when a field-count error aborts the read, and
      // records added before that error stay in dataList.
      reader = new java.io.BufferedReader(new java.io.InputStreamReader(new FileInputStream(file), "shift-jis"))
      var line: String = reader.readLine()
      var lineNo: Int = 0
      while (line != null) {
        if (lineNo == 0) {
          // ヘッダはスキップ
        } else {
          // Fields are quoted and comma-separated, so splitting on quote-comma-quote leaves a
          // stray quote only at the start of the first field and the end of the last, e.g. "a","b"
          // splits into "a and b", which tail and init trim below.
          val values = line.split("\",\"")
          if (values.size == 12) {
            val userAgent = values(6)

            // User-Agentの種類に応じて解析
            val oci: Option[OrderClickInfo] =
              // A line is dropped without using an id if its User-Agent has none of these prefixes
              // or its parser returns None; iPhone and Android share one parser.
              if (userAgent.startsWith("Java/"))
                OrderClickInfo.parse(userAgent)
              else if (userAgent.startsWith("Mac/"))
                OrderClickInfoForMac.parse(userAgent)
              else if (userAgent.startsWith("iPhone/"))
                OrderClickInfoForSP.parse(userAgent)
              else if (userAgent.startsWith("Android/"))
                OrderClickInfoForSP.parse(userAgent)
              else None

            for (_oci <- oci) {
              val data = new AnalyzeMousePosData(id = dataId,
                accessTime = values(0).tail,
                intervalDateTime = "",
                intervalMilliSec = "",
                hostName = values(1),
                requestType = values(2),
                sessionId = values(3),
                orderResult = values(4),
                orderId = values(5),
                userAgent = userAgent,
                method = values(7),
                protocol = values(8),
                remoteAddr = values(9),
                remotePort = values(10),
                xForwadedFor = values(11).init,
                orderClickInfo = _oci)

              dataList += data
              dataId += 1
            }
          } else {
            // lineNo is 0 for the header, so the first data line is reported as 1.
            throw new Exception(lineNo + "行目の項目数が不正です。")
          }
        }

        line = reader.readLine()
        lineNo += 1
      }
    } finally {
      if (reader != null) reader.close()
    }
  }

  /**
   * Rebuilds dataList in accessTime order, giving each record its gap from the previous parsed
   * record. The earliest record gets a gap of 0 because the starting point is the minimum
   * accessTime. Ordering uses plain string comparison of accessTime.
   */
  def updateClickInterval(): Unit = {

    val newDataList = ListBuffer.empty[AnalyzeMousePosData]
    var lastDateTime: RDateTimeWithMilli = RDateTimeWithMilli.parse(getMinDateTime)
    // If the minimum time does not parse, no record is kept and dataList ends up empty; records
    // whose own time fails to parse are also left out.
    if (lastDateTime != null) {
      dataList.sortBy(_.accessTime).foreach(d => {
        val dateTime = RDateTimeWithMilli.parse(d.accessTime)
        if (dateTime != null) {
          val intervalMilliSec = dateTime.longTime - lastDateTime.longTime
          // Hours are not wrapped at 24. For example, 3723456 ms gives 1 h, 62 min, 3723 s and 456
          // ms, which formats as 01:02:03.456.
          val hour = intervalMilliSec / (1000 * 60 * 60)
          val minute = intervalMilliSec / (1000 * 60)
          val second = intervalMilliSec / 1000
          val milliSecond = intervalMilliSec % 1000
          val intervalDateTime = "%02d:%02d:%02d.%03d".format(hour, minute % 60, second % 60, milliSecond)

          val newD = new AnalyzeMousePosData(id = d.id,
            accessTime = d.accessTime,
            intervalDateTime = intervalDateTime,
            intervalMilliSec = intervalMilliSec.toString,
            hostName = d.hostName,
            requestType = d.requestType,
            sessionId = d.sessionId,
            orderResult = d.orderResult,
            orderId = d.orderId,
            userAgent = d.userAgent,
            method = d.method,
            protocol = d.protocol,
            remoteAddr = d.remoteAddr,
            remotePort = d.remotePort,
            xForwadedFor = d.xForwadedFor,
            orderClickInfo = d.orderClickInfo)

          newDataList += newD
        }

        if (dateTime != null) lastDateTime = dateTime
      })
    }

    // The tree still wraps the earlier record objects until the next updateTree.
    dataList = newDataList
  }

  /**
   * Only records passing the current filter become rows, and listeners are notified after the set
   * is refilled.
   */
  private def updateTree(): Unit = {
    tree.clear()
    dataList.filter(filter).map(new AnalyzeMousePosRow(_)).foreach(tree.add(_))

    fireDataChange()
  }

  /**
   * Entries are added in channel_scrId order, and only if no equal entry with the same channel,
   * name and hash-code item is present. The list is not cleared first, so repeated calls keep
   * earlier entries.
   */
  def createScreenItemList(): Unit = {
    dataList.sortBy(d => (d.orderClickInfo.channel + "_" + d.orderClickInfo.scrId)).foreach(d => {
      val item = new AnalyzeScreenItem(d.orderClickInfo.channel,
        getScreenName(d.orderClickInfo),
        new AnalyzeHashCodeItem(d.orderClickInfo.scrHashCode.toString, d.orderClickInfo.cpCode))
      if (!screenItemList.contains(item)) {
        screenItemList += item
      }
    })
  }

  /**
   * Minimum by string comparison of accessTime; returns an empty string when there are no records.
   */
  def getMinDateTime(): String =
    if (!dataList.isEmpty) {
      dataList.minBy(_.accessTime).accessTime
    } else {
      ""
    }

  def getMaxDateTime(): String =
    if (!dataList.isEmpty) {
      dataList.maxBy(_.accessTime).accessTime
    } else {
      ""
    }

  override def count = tree.size

  override def iterator = tree.iterator

  /**
   * Copies the existing rows into a set built for the current sortColumnId and sortDir, then swaps
   * it in, so the filter is not re-applied.
   */
  override def onSortChanged = {
    val t = buildTreeSet(sortColumnId, sortDir)
    tree.foreach(t.add(_))
    tree = t
    fireDataChange()
  }

  /**
   * Linear scan that compares row ids, which are the record ids.
   */
  override def getByID(id: Any): Option[AnalyzeMousePosRow] = {
    tree.find((p) => p.id == id)
  }
}
