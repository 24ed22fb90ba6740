/*
 * Shows the signed-in user's recent login history as a sortable table with a caption label beneath
 * it. On init, saved settings are applied and a progress toast opens. The session id is then
 * posted to the login history search service, and each returned record is wrapped as a row in the
 * model's logList. Back on the UI thread, the list is sorted and the table redrawn. The settings
 * screen edits the table font size and exports the visible columns as CSV.
 */
package contents

import scala.collection.mutable.ListBuffer
import raptor.RDateTime
import raptor.RInt
import ui._
import util.CSVWriter
import raptor.Web
import util.Log
import raptor.RValueBuilder
import desktop.Content
import assist.{RowValue, SettingScreen}

class LoginHistory(paramJson: String) extends Content with  Log {
    changeTitle("ログイン履歴")
  setParamAsJson(paramJson,
    Map("tablefontsizetype"->TableFont.MEDIUM))

  def kind = "loginHistory"
  def sendCapturePrefix = "ログイン履歴"

  /**
   * channel is read from the response, but no column displays it.
   */
  case class LoginHistory(loginDateTime: RDateTime, channel: RInt, channelName: String, ipAddress: String)

  //-----------------------------------------------------
  // データモデル
  //-----------------------------------------------------
  class LoginHistoryModel extends TableModel {
    def count = logList.size
    def getByID(id: Any) = logList.find { _.data == id }
    /**
     * The default sort is by login time, descending, so the newest login comes first.
     */
    protected var sortColumnId: Symbol = 'loginDateTime
    protected var sortDir: Int = Table.SortDescend
    var logList = ListBuffer.empty[LoginHistoryRowData]

    def onSortChanged() {
      // The comparator returns comp < 0 when ascending and 0 < comp otherwise, so equal keys never
      // count as out of order. Only the three sortable column ids are matched.
      logList = logList.sortWith { (a, b) =>
        val comp = sortColumnId match {
          case 'loginDateTime => (a.data.loginDateTime compare b.data.loginDateTime)
          case 'channelName => (a.data.channelName compare b.data.channelName)
          case 'ipAddress => (a.data.ipAddress compare b.data.ipAddress)
        }
        if (sortDir == Table.SortAscend) comp < 0 else 0 < comp
      }
      // The buffer is replaced by a sorted copy, so the table is notified afterwards to re-read
      // it.
      fireDataChange()
    }

    def iterator: Iterator[RowData] = logList.iterator

    val allColumns = Seq(
      new Column('loginDateTime, Attr('title -> "ログイン日時", 'width -> 205, 'halign -> Style.LEFT, 'sortable -> Column.Sortable)),
      new Column('channelName, Attr('title -> "チャネル", 'width -> 150, 'halign -> Style.LEFT, 'sortable -> Column.Sortable)),
      new Column('ipAddress, Attr('title -> "IPアドレス", 'width -> 150, 'halign -> Style.LEFT, 'sortable -> Column.Sortable)))
  }
  class LoginHistoryRowData(val data: LoginHistory) extends RowData {
    /**
     * The id is the record itself, so getByID matches by case-class equality and returns the first
     * row whose fields are all equal.
     */
    def id = data
    def apply(columnID: Symbol) = columnID match {
      // Only the display uses this string; sorting compares the RDateTime value.
      case 'loginDateTime => data.loginDateTime.toYMDHMS
      case 'channelName => data.channelName
      case 'ipAddress => data.ipAddress
    }
  }
  
  //-----------------------------------------------------
  // イベントハンドラ
  //-----------------------------------------------------
  def onInit() {
    // Both the success and error branches close this toast on the UI thread.
    val progress = tool toast Toast.forProgress("データ取得中")
    onParamApplied(Content.PA_INIT)
    //-----------------------------------------------------
    // サーバーよりデータ取得
    //-----------------------------------------------------
    tool.raptor.pull(
      new Web.Request(
        "/condor-server-ws/services/loginHistorySearchService/searchLoginHistory",
        Map("sessionId" -> tool.raptor.userInfoDto("sessionId")),
        (res) => {
          val builder = new RValueBuilder(tool.raptor)
          // The response list is cast to string maps, and one builder is reused by pointing its
          // src at each map in turn.
          val srcList = res("loginHistoryDtos").asInstanceOf[Seq[Map[String, String]]]
          for (src <- srcList) {
            builder.src = src
            // Rows are appended inside the response callback; the table only shows them after the
            // then block refreshes it.
            model.logList.append(new LoginHistoryRowData(
              new LoginHistory(
                loginDateTime = builder.getAsDateTime("loginDateTime"),
                channel = builder.getAsInt("channel"),
                channelName = builder.getAsString("channelName"),
                ipAddress = builder.getAsString("ipAddress"))))
          }
        })) `then` { _ =>
        // Sorting fires a data change before the structure refresh, so rows appear already
        // ordered.
        UI runOnUI {
          progress.close
          model.onSortChanged
          table.onStructureChanged
        }
      } error { e =>
      UI runOnUI {
        progress.close
        // A PostError adds the server's message from getErrorMessage, while any other failure
        // shows only the generic text.
        e match {
          case e: Web.PostError =>
            err("PostError to get login history", e)
            tool toast Toast.forError(s"ログイン履歴の取得に失敗しました。\n ${tool.getErrorMessage(e)}")
          case e =>
            err("Failed to get login history", e)
            tool toast Toast.forError(s"ログイン履歴の取得に失敗しました。")
        }
      }
    }
  }
  def onResume() {
    
  }
  def onPause() {
    
  }
  def onDispose() {}
  /**
   * Falls back to MEDIUM when no font size is saved, then restores the table's saved state and
   * redraws.
   */
  def onParamApplied(paStatus: Int) {
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    table.model setSaveParam param.get("table")
    table.onStructureChanged
  }
  /**
   * Writes back the same two keys that onParamApplied reads.
   */
  def onSaveParam() {
    param("table") = table.model.getSaveParam
    param("tablefontsizetype") = table.tableFont.getSizeType
  }
  
  def getSettingScreen: SettingScreen = {
    val ss = Content.createBaseSetting
    ss.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(Seq(
      (TableFont.SMALL -> "小"),
      (TableFont.MEDIUM -> "中"),
      (TableFont.LARGE -> "大"))))
    ss.footer.addItemSC2('csv, "CSV出力")
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    ss.footer.onClick { e =>
      e.target.id match {
        case null =>
        case 'csv =>
          // Writes a header of visible column titles, then one line per row. Commas are removed
          // from values because fields are not quoted, so "a,b" becomes "ab".
          CSVWriter.saveCSV(tool, () => {
            val data = ListBuffer.empty[String]
            val columns = table.model.visibleColumns.toSeq
            data += columns.map(_.title).mkString(",")
            for (row <- table.model.iterator) {
              val valBox = table.rowRenderFactory.getRowRender(row).asInstanceOf[SimpleRowRender]
              data += (columns.map { col => valBox.getValue(row)(col.id).toString.replaceAll(",", "") }.mkString(","))
            }
            data.toList
          })
        case _ =>
      }
    }
    ss
  }
  //-----------------------------------------------------
  // コンポーネントツリー生成
  //-----------------------------------------------------
  val model = new LoginHistoryModel
  val table = new Table
  table.model = model
  table.emptyText = "ログイン履歴がありません。"
  Table.prepareSingleSelection(table)
  append(table)
  val label = Label("直近30件のログイン履歴を表示しています。")
  
  
  append(label)
  
  onMeasure = { () =>
    (380, 250)
  }
  onLayout = { () =>
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val gap = 8
    
    // Measuring every child first makes label.scroll.h known before the table is sized.
    for (c <- children) {
      c.doMeasure
      c.doLayout
    }

    // The table takes the full width and the height left after the label and an 8px gap. For
    // example, client h 300 with 10px padding gives h 280, and a 20px label leaves 252 for the
    // table. The label then sits 8px below it.
    table.doLayoutWith(w, h - label.scroll.h - gap)
    table.offset(x, y); y += table.client.h + gap
    
    label.offset(x, y)
  }
  
}
