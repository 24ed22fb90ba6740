/*
 * Content screen showing a log table, with a filter bar that chooses the realtime log or one of up
 * to five past log files. reloadLog clears the model, then either attaches the live database or
 * parses the chosen file. Table settings, font size type and filter are saved through onSaveParam
 * and restored in onParamApplied. The setting screen offers font size, capture sending, templates,
 * a zip export of the app folder that leaves out the login and secure files, and the log detail
 * dialog.
 */
package contents

import java.io._
import java.util.zip._

import desktop.Content
import raptor._
import ui._
import ui.UI._
import util._
import assist._

object LogScreen {
  private val sendCaptureSymbol = 'sendCapture
  private val templateSymbol = 'template
  private val exportSymbol = 'export
  private val detailSymbol = 'detail


  /**
   * 履歴ファイルの一覧を取得する
   */
  def getLogFileItems() = {
    // Only files named log_*.txt count. Names are sorted in reverse, and the five that sort last
    // are kept and come first, each with its date parsed from the part between the prefix and
    // suffix.
    val logReg = """^log_.*\.txt$""".r
    val items = FileUtil.appHome.toFile.listFiles
      .filter{ file => file.isFile && logReg.findFirstIn(file.getName).nonEmpty }
      .sortBy{ _.getName }.reverse
      .take(5)
      .map{ file => {
        val d = file.getName.replaceAll("log_", "").replaceAll(".txt", "")
        new LogFileItem(RDate.parse(d), FileUtil.appHome.resolve(file.getName))
      }}
      .toSeq
    items
  }
}

class LogScreen(paramJson:String) extends Content {
  import LogScreen._

  changeTitle("ログ")
  setParamAsJson(paramJson, Map("tablefontsizetype"->TableFont.MEDIUM))

  /**
   * 履歴ファイルの一覧
   */
  val items = LogScreen.getLogFileItems
  /**
   * フィルタ初期値
   */
  val initFilterData:Seq[(String,String)] = Seq("logtype"->"realtime")
  /**
   * データフィルタバー
   */
  val filterbar = new HistoryFilterBar(initFilterData) {
    /** リアルタイム項目識別子 */
    private val realtimeSymbol = 'realtime

    /**
     * フィルタ項目を追加する
     */
    override def filterSettingBuild(s:SettingScreen) = s.addRow("logtype", "表示するログ", createRadio())

    /**
     * フィルタの状態コメントを作成する
     */
    override def createComment = {
      // A missing logtype counts as realtime; any other value is shown as a past-log date.
      getParam.getOrElse("logtype", "realtime") match {
        case "realtime" => "リアルタイム"
        case d:String => "過去ログ：" + d
      }
    }

    /**
     * logtype用のラジオボタン群を作成する
     */
    private def createRadio() = {
      val r = new RadioRowValue()
      r.appendRow(Seq(new RadioItem(realtimeSymbol, "リアルタイム")))
      // Row one holds only realtime, row two the first three dates, row three the fourth and
      // fifth; items never holds more than five.
      if (items.length > 0) {
        val rows = items.take(3).map{ it => new RadioItem(Symbol(it.date), it.date) }
        r.appendRow(rows)
        if (items.length > 3) {
          val rows = items.slice(3,5).map{ it => new RadioItem(Symbol(it.date), it.date) }
          r.appendRow(rows)
        }
      }
      r
    }
  }
  // The update button is hidden; filter changes reload through onUpdateFilter instead.
  filterbar.updateButton.isVisible = false
  append(filterbar)
  filterbar.onUpdateFilter = {_=>reloadLog()}
  /**
   * テーブルのモデル
   */
  val model = new LogModel()
  /**
   * テーブル
   */
  val table = new Table()
  table.model = model
  table.emptyText = "データが存在しません"
  Table.prepareSingleSelection(table)
  table.rowRenderFactory = new RowRenderFactory {
    // One render is reused for every row by reassigning its data, and it is rebuilt when the style
    // changes so it uses the new style.
    private var render1 = new LogRowRender(table)
    override def getRowRender(row:RowData):RowRender = {
      render1.data = row
      render1
    }
    override def onChangeStyle() = {
      render1 = new LogRowRender(table)
    }
  }
  append(table)

  onMeasure = {() => (400, 200)}

  onLayout = {() =>
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    filterbar.doMeasure()
    filterbar.doLayoutWith(w, -1)
    filterbar.offset(x, y); y += filterbar.client.h + 12
    table.doMeasure()
    // The table gets the client height left after the filter bar and the 12-pixel gap.
    table.doLayoutWith(w, h - (filterbar.client.h + 12))
    table.offset(x, y)
  }

  def kind = "log"

  def sendCapturePrefix = "ログ"

  /**
   * リアルタイムログまたは履歴ログの状態に合わせてログを読み込む
   */
  private def reloadLog():Unit = {
    // Clearing first removes live listeners and old rows so the two sources never mix.
    model.clearSource()
    filterbar.getParam.getOrElse("logtype", "realtime") match {
      case "realtime" =>
        model.setSource(tool.raptor.sonder)
      case logDate:String =>
        // If the saved date is no longer among the files, the table stays empty.
        items.find{_.date == logDate}.foreach{ logFile =>
          model.loadPastLog(logFile)
        }
      case _ =>
    }
  }

  /**
   * Initialisation runs the same path as applying saved params.
   */
  override def onInit() = onParamApplied(Content.PA_INIT)
  override def onResume() = reloadLog()
  /**
   * Pausing and disposing detach the database listeners; resuming reloads from the current filter.
   */
  override def onPause() = model.disconnectSource()
  override def onDispose() = model.disconnectSource()

  override def onParamApplied(paStatus:Int) = {
    // setParamWithoutEvent reports whether the filter changed, and a reload happens only then,
    // after the table settings are applied.
    val isChangeFilter = filterbar.setParamWithoutEvent(param.getOrElse("filter", null))
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    table.model.setSaveParam(param.get("table"))
    // Rebuilds the sorted set with the current sort column and direction after the saved table
    // settings are set.
    table.model.onSortChanged()
    table.onStructureChanged()
  if (isChangeFilter) reloadLog()
  }
  override def onSaveParam() = {
    param("table") = table.model.getSaveParam()
    param("tablefontsizetype") = table.tableFont.getSizeType()
    param("filter") = filterbar.getParam
  }
  override def makeTemplateComment(p:Map[String,Any]) = ""

  /**
   * 設定画面ビルダーを取得する
   */
  override def getSettingScreen():SettingScreen = {
    val s = Content.createBaseSetting()
    // ログイン情報以外のアプリフォルダ内のファイルをzipにまとめる
    def exportLog(outputFile:File) = {
      // Files with these exact names are left out of the archive.
      val mask = Seq("login.mzd", "login.txt", "secure.mzd", "secure.txt")
      var output:ZipOutputStream = null
      try {
        output = new ZipOutputStream(new FileOutputStream(outputFile))
        // One 1024-byte buffer is reused for every file in turn.
        val buf = new Array[Byte](1024)
        FileUtil.appHome.toFile.listFiles
        .filter{file =>
          file.isFile && ! mask.contains(file.getName)}
        .foreach{ file =>
          var input:InputStream = null
          try {
            val entry = new ZipEntry(file.getName)
            output.putNextEntry(entry)
            input = new BufferedInputStream(new FileInputStream(file))
            var len = 0
            // Reads until read returns -1 and writes only the len bytes that were filled.
            while ( {
              len = input.read(buf)
              len != -1
            }) {
              output.write(buf, 0, len)
            }
          } finally {
            // Each input is closed after its entry; output is closed once all files are written,
            // and errors reach the error handler below.
            if (input != null) input.close()
          }
        }
      } finally {
        if (output != null) output.close()
      }
    }

    s.addRow("tablefontsizetype", "一覧のフォントサイズ",
      RowValue.radio(Seq((TableFont.SMALL, "小"), (TableFont.MEDIUM, "中"), (TableFont.LARGE, "大")) ))
    // The capture button is not added in the demo configuration.
    if (! Config.isDEMO) s.footer.addItemSC2(sendCaptureSymbol, "キャプチャ送信")
    s.footer.addItemSC2(templateSymbol, "テンプレートの適用・保存・管理")
    s.footer.addItemSC2(exportSymbol, "ログのエクスポート")
    s.footer.addItemSC2(detailSymbol, "ログ詳細")
    s.footer.onClick{ e =>
      e.target.id match {
        case s:Symbol if s == exportSymbol =>
          // The export runs on a background task once a file is chosen, and success or failure is
          // reported as a toast on the UI thread.
          FileUtil.showFileChooserForSave("*.zip", "zip")(tool.swing) { outputFile =>
            Task.runOnBackground {
              exportLog(outputFile)
              runOnUI {
                tool.toast(Toast.forMessage("ログファイルをエクスポートしました"))
              }
            } .error {
              case e:Throwable =>
                runOnUI {
                  tool.toast(Toast.forError("ログファイルのエクスポートに失敗しました\n" + e.getMessage))
                }
            }
          }
        case s:Symbol if s == detailSymbol =>
          LogDetailDialog.show(tool)
        case _ =>
      }
    }
    s
  }
}
