/*
 * A desktop panel that lets the user pick a trade date, fetch swap figures for that date from the
 * server and show them in a single-selection table. The search button's click runs doSearch, which
 * posts the date with the session id, turns each result entry into a SwapData, drops hidden
 * symbols, and then, on the UI thread, hands the list to SwapModel and re-enables the button.
 * SwapModel keeps rows in a TreeSet ordered by currency pair, and SwapRowRender and SwapColumn
 * turn each row into drawn text. Font size, table layout and the selected date are read back in
 * onParamApplied and written out in onSaveParam.
 */
package contents

import scala.collection.mutable
import assist.DatePickerS
import assist.RowValue
import desktop.Content
import desktop.ExtendButton
import raptor.RDate
import raptor.RDecimal
import raptor.RValueBuilder
import raptor.Web
import ui.Attr
import ui.Column
import ui.Label
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.SButton
import ui.Style
import ui.StyleCompo
import ui.Table
import ui.TableFont
import ui.TableModel
import ui.Toast
import ui.UI
import util.Config

class Swap(paramJson: String) extends StyleCompo with Content {
  def kind = "swap"
  def sendCapturePrefix() = "スワップ"
  styleId = 'contents

  changeTitle("スワップ")

  setParamAsJson(paramJson, Map(
    "tablefontsizetype" -> TableFont.MEDIUM //一覧のフォントサイズ設定
    ))

  //日付選択欄
  val calendarSelect = new DatePickerS()
  append(calendarSelect)

  /** 検索ボタン */
  val searchBtn = new SButton('search, () => "検索", 'swap_btn)
  append(searchBtn)

  val model = new SwapModel()

  /**
   * The lot label exists only when Config.lotRatioOpt is defined; its text is set later in onInit.
   */
  val lotLabelOpt = Config.lotRatioOpt.map { _ =>
    val label = Label("")
    append(label)
    label
  }

  this.onMeasure = { () =>
    (400, 200)
  }

  // The date picker and search button share one row and are centred vertically on the taller of
  // the two. For example, a picker 24 high and a button 30 high give maxH 30, so the picker is
  // placed 3 below the top. The lot label is right-aligned on that row at the button's y, and the
  // table fills everything below.
  this.onLayout = { () =>
    var x = padding.left
    var y = padding.top

    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    calendarSelect.doMeasure()
    searchBtn.doMeasure()
    lotLabelOpt.foreach(_.doMeasure())
    val maxH = calendarSelect.scroll.h max searchBtn.scroll.h
    calendarSelect.doLayout()
    calendarSelect.offset(x, y + (maxH - calendarSelect.scroll.h) / 2)
    x += calendarSelect.client.w + 10
    searchBtn.doLayout()
    val searchBtnY = y + (maxH - searchBtn.scroll.h) / 2
    searchBtn.offset(x, searchBtnY)

    lotLabelOpt.foreach { lotLabel =>
      lotLabel.doLayout()
      lotLabel.offset(client.w - padding.right - lotLabel.client.w, searchBtnY)
    }

    x = padding.left
    y += maxH + 5 //検索ボタンまでの残り幅

    table.doMeasure()
    // The table height subtracts the same row height plus 5 gap used for y, so it fills the
    // rest of the client area.
    table.doLayoutWith(w, h - (maxH + 5))
    table.offset(x, y)
  }

  val table = new Table()
  table.model = model
  Table.prepareSingleSelection(table)
  // One render object is reused for every row, with only its data swapped in per call; a style
  // change builds a fresh one.
  table.rowRenderFactory = new RowRenderFactory {
    private var render = new SwapRowRender(table)
    def getRowRender(row: RowData): RowRender = {
      render.data = row
      render
    }
    def onChangeStyle() {
      render = new SwapRowRender(table)
    }
  }

  // Only clicks on the target with id 'search start a search; all other targets are ignored.
  onClick { event =>
    event.target.id match {
      case 'search => doSearch()
      case _ =>
    }
  }
  append(table)

  /**
   * Shows a simulation button only when the config holds a URI for 'exurl_swapsimulation; the
   * click opens that URI in the browser and consumes the event. Without the URI, null is returned.
   */
  override def getExtendButton(): ui.Compo = {
    Config.asURI('exurl_swapsimulation) match {
      case Some(uri: java.net.URI) =>
        new ExtendButton('simulation, "シミュレーション", 'rp_addpanel) {
          onClick { e =>
            UI.openBrowser(uri)
            e.consume()
          }
        }
      case _ => null
    }
  }

  /**
   * The button stays disabled, with a progress toast open, until the request completes or fails
   * with a PostError, which prevents overlapping searches from that button.
   */
  protected def doSearch() {
    searchBtn.isEnabled = false
    val t = tool.toast(Toast.forProgress("スワップ検索中"))

    // Filled by the response callback and read afterwards in the `then` block.
    var temp: List[SwapData] = null

    val tradeDate = calendarSelect.selectedDate
    val service = "/condor-server-ws/services/securitiesLiquidationLogService/searchSwap"
    val params = mutable.HashMap.empty[String, Any]
    params += "tradeDate" -> tradeDate.toRaptorFormat
    params += "sessionId" -> tool.raptor.userInfoDto("sessionId")
    tool.raptor.pull(new Web.Request(service, params, res => {
      // Each result entry is a map of string fields, and the builder reads each field from
      // whichever entry is currently assigned to builder.src.
      val srcList = res("securListSearchResultDtos").asInstanceOf[Seq[Map[String, String]]]
      val builder = new RValueBuilder(tool.raptor)
      temp = srcList.map { src =>
        builder.src = src
        val s = new SwapData
        s.cp = builder.getAsCP("symbolCode")
        s.dayCount = builder.getAsNLong("dayCount", 0)
        s.swapSell = builder.getAsDecimal("swapSell")
        s.swapBuy = builder.getAsDecimal("swapBuy")
        s.liquidationPrice = builder.getAsDecimal("liquidationPrice")
        s
      }.filter(a => a.cp.hiddenSymbolFlag == false).toList
    })).`then` { x =>
      {
        // Model and widget updates are posted to the UI thread rather than done in the network
        // callback.
        UI.runOnUI {
          model.setSource(temp)
          // An empty result leaves the table blank with a message saying no swap points are
          // published yet for that day.
          if (temp.isEmpty) {
            table.emptyText = "該当日のスワップポイントはまだ発表されておりません。"
          }
          searchBtn.isEnabled = true
          searchBtn.repaint()
          t.close()
        }
      }
    }.error { x =>
      {
        x match {
          // Only a PostError restores the button, closes the progress toast and shows an error
          // toast; any other failure is just printed.
          case a: Web.PostError =>
            UI.runOnUI {
              searchBtn.isEnabled = true
              searchBtn.repaint()
              t.close()
              tool.toast(Toast.forError(tool.getErrorMessage(a)))
            }
          case e => println(e)
        }
      }
    }
  }

  def sendTradeDate(tradeDate: RDate, f: List[SwapData] => Unit, err: Web.PostError => Unit) {
  }

  class SwapModel extends TableModel {
    /**
     * Rows are ordered by comparing their CPs, and descending order negates that result. Two rows
     * with the same id compare as equal, so the set keeps only one row per pair code. A dir other
     * than SortAscend or SortDescend raises a MatchError.
     */
    private def buildTreeSet(column: Symbol, dir: Int): mutable.TreeSet[RowData] = {
      val o1 = (a: SwapRow, b: SwapRow) => {
        a.src.cp.compareTo(b.src.cp)
      }
      val o2 = dir match {
        case Table.SortAscend => o1
        case Table.SortDescend => (a: SwapRow, b: SwapRow) => o1(a, b) * -1
      }
      mutable.TreeSet.empty[RowData](new Ordering[RowData] {
        def compare(a: RowData, b: RowData) = {
          if (a.id == b.id) 0 else o2(a.asInstanceOf[SwapRow], b.asInstanceOf[SwapRow])
        }
      })
    }

    /**
     * Replaces all rows with the new list, clears the not-yet-set flag, and notifies the table.
     */
    def setSource(db: List[SwapData]) {
      hasNotSetYet = false
      tree.clear()
      db.map { new SwapRow(_) }.foreach(tree.add(_))
      fireDataChange()
    }

    override def count: Int = tree.size
    override def iterator: Iterator[RowData] = tree.iterator

    var hasNotSetYet = true
    protected var sortColumnId: Symbol = 'currency
    protected var sortDir: Int = Table.SortAscend
    /**
     * sortColumnId and sortDir must be declared above this line, because class fields are
     * initialised top to bottom.
     */
    var tree = buildTreeSet(sortColumnId, sortDir)
    def getByID(id: Any): Option[RowData] = tree.find(_.id == id)

    /**
     * Only the currency column is marked sortable.
     */
    val allColumns: Seq[Column] = List(
      new CPColumn('currency,
        Attr('title -> "通貨ペア", 'width -> 90, 'halign -> Style.LEFT, 'sortable -> Column.Sortable)),
      new SwapColumn('dayCount,
        Attr('title -> "付与日数", 'width -> 80, 'halign -> Style.RIGHT)),
      new SwapColumn('swapBuy,
        Attr('title -> "スワップ買", 'width -> 80, 'halign -> Style.RIGHT)),
      new SwapColumn('swapSell,
        Attr('title -> "スワップ売", 'width -> 80, 'halign -> Style.RIGHT)),
      new SwapColumn('liquidationPrice,
        Attr('title -> "NYCL", 'width -> 80, 'halign -> Style.RIGHT)))

    /**
     * Builds a new set from the current sort fields, copies every row into it, swaps it in, and
     * notifies the table.
     */
    override def onSortChanged() {
      val t = buildTreeSet(sortColumnId, sortDir)
      tree.foreach { t.add(_) }
      tree = t
      fireDataChange()
    }
  }

  class SwapColumn(id: Symbol, attr: ui.Attr) extends Column(id, attr) {
    /**
     * Only String cell data is drawn. Buy and sell values are coloured by their sign: "-0.5" has
     * signum -1, so it gets the minus colour, while 0 and positive values get their own colours.
     */
    override def paint(table: Table, rowRender: RowRender, data: Any, g: UI.Graph, w: Int, h: Int) {
      g.font = table.tableFont.regularFont()
      if (data.isInstanceOf[String]) {
        val s = data.asInstanceOf[String]
        if (id == 'swapBuy || id == 'swapSell) {
          RDecimal(s).signum match {
            case 0 => g.color = tool.appSetting.customColor('pl_font_color_zero)
            case 1 => g.color = tool.appSetting.customColor('pl_font_color_plus)
            case _ => g.color = tool.appSetting.customColor('pl_font_color_minus)
          }
        }
        g.drawS(s, 0, 0, w, h, halign, Style.CENTER)
      }
    }
  }

  /**
   * The calendar allows dates from 1998-01-01 up to today by server time, with weekends and the
   * listed days disabled. After that the saved parameters are applied with PA_INIT.
   */
  def onInit() {
    val today = tool.raptor.nowOnServerTime().toRDate()
    val enableWeekEnd = false
    val fromDate = new RDate(1998, 1, 1)
    val disableDays = Seq("0101")
    calendarSelect.initialize(enableWeekEnd, fromDate, today, disableDays)

    //ユーザ設定のlot表記
    lotLabelOpt.foreach{ label=>
      label.text = s"${tool.raptor.fmtForUI.lot(1)}Lotあたり"
    }

    onParamApplied(Content.PA_INIT)
  }

  def onResume() {
  }
  def onPause() {
  }
  def onDispose() {
  }
  /**
   * Re-sorting after setSaveParam rebuilds the tree with whatever sort state was restored. A saved
   * "date" string is parsed and selected; when it is missing or is not a string, today by server
   * time is used.
   */
  def onParamApplied(paStatus: Int) = {
    //テーブル列並び
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM));
    table.model.setSaveParam(param.get("table"))
    table.model.onSortChanged()
    table.onStructureChanged()

    param.get("date").collect { case date: String => date } match {
      case Some(date) =>
        calendarSelect.setSelectedDate(RDate.parse(date))
      case None =>
        val nowDate = tool.raptor.nowOnServerTime().toRDate()
        calendarSelect.setSelectedDate(nowDate)
    }

  }

  /**
   * Writes the same three keys that onParamApplied reads.
   */
  def onSaveParam() {
    param.update("table", table.model.getSaveParam())
    param.update("tablefontsizetype", table.tableFont.getSizeType()) //フォントサイズ
    param.update("date", calendarSelect.selectedDate.asText) //日付
  }

  override def makeTemplateComment(p: Map[String, Any]): String = {
    ""
  }

  def getSettingScreen(): assist.SettingScreen = {
    val s = Content.createBaseSetting()

    s.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(Seq(
      TableFont.SMALL -> "小",
      TableFont.MEDIUM -> "中",
      TableFont.LARGE -> "大")))
    // The capture-send item is left out in demo mode.
    if (!Config.isDEMO) {
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")
    }
    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    s.footer.onClick { e =>
      e.target.id match {
        case _: Symbol =>
        case _ =>
      }
    }

    s
  }

}
