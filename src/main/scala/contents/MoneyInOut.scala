/*
 * Shows the account's cash-flow history in a table, fetched one page at a time from a server
 * search service, with buttons that open deposit, withdrawal, transfer and cancel dialogs. The
 * filter bar, page selector and column sort all lead into reloadCashFlowHistory. That method
 * builds a nested request map, pulls it through tool.raptor, parses the reply into data classes,
 * and then, on the UI thread, fills CashFlowModel, the summary pane and the page selector. A
 * reload runs only while the content is Active and no other fetch is in flight. Inactive instances
 * are flagged through isChangeMoneyInOut and reload in onResume. The settings screen adds CSV
 * export, which reuses the table's row renderer.
 */
package contents
import scala.collection.immutable
import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer

import assist.RadioRowValue
import assist.RowValue
import assist.SettingScreen
import desktop.Content
import ui.Attr
import ui.Button
import ui.Column
import ui.Compo
import ui.FontStyle
import ui.Label
import ui.Page
import ui.PageSelector
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.SimpleRowRender
import ui.Table
import ui.TableFont
import ui.Toast
import ui.UI
import ui.UI.Graph
import ui.UITool
import util.CSVWriter
import util.Config
import util.Log
import raptor.RCashFlowDivision
import raptor.RCashFlowStatus
import raptor.RCashFlowType
import raptor.RCsvOutputType
import raptor.RDateTime
import raptor.RInt
import raptor.RValueBuilder
import raptor.Web

object MoneyInOut {
  /**
   * Dialog callbacks use this to refresh every open instance. All instances are flagged first;
   * then those on the current desktop reload at once and clear their flag, so only instances on
   * other desktops keep it until onResume. reloadCashFlowHistory is private but reachable here
   * because this is the companion object.
   */
  def updateMoneyInOutAllContent(tool: UITool, isCashFlowCancel: Boolean = false) {
    //他のデスクトップのコンテンツには更新フラグを立てるのみ
    tool.desktopManager.getActiveContentsInAllDesktops.collect { case s: MoneyInOut => s }.foreach(s => s.isChangeMoneyInOut = true)
    //現デスクトップの表示されているコンテンツは即時更新
    tool.desktopManager.getActiveContents.collect { case s: MoneyInOut => s }.foreach { s =>
      if (isCashFlowCancel && s.listModel.count == 1) {
        //取消により最後の1件が表示されなくなる場合はページ選択を解除する
        s.pageSelector.selected = None
      }
      // The reload rebuilds the rows, so dropping the old selection first stops a cancel from
      // starting on rows picked before the refresh.
      s.table.selection.clear()
      s.reloadCashFlowHistory()
      s.isChangeMoneyInOut = false
    }
  }

  /**
   * The text is built once, when the object is first used, from Config values that fall back to
   * empty strings; later Config changes are not reflected.
   */
  val pinCodeMsg = s"ご登録のメールアドレスにPINコードを送信しました。\r\nメールが届かない場合は、${Config.asString('companyName, "")}までお問い合わせください。\r\nTEL：${Config.asString('companyTelForPin, "")}\nメール：${Config.asString('companyMail, "")}\n"

}
import ui.TableModel
import MoneyInOut._
import ui.Style._

class MoneyInOut(paramJson: String) extends Content with FontStyle {
  id = 'moneyInOut
  styleId = 'history_annotation

  val text = "合計する対象は検索にヒットした全件です。表示しているものの合計ではありません。"

  // Parameters come from the JSON, with tablefontsizetype falling back to TableFont.MEDIUM;
  // onParamApplied reads them back under the same keys.
  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))
  changeTitle("入出金")

  /**
   * This page size goes to the server as pageRowSize, and Page.by uses it to cut totalCount into
   * pages.
   */
  val displayCountNum = 100

  //検索結果表示時刻
  var updateDate: RDateTime = null

  /**
   * Set at the start of a reload and cleared in the success or error handler. While it is set,
   * further reload requests return at once and are dropped, not queued.
   */
  private var _loadingDataNowForUI: Boolean = false //ダブルキックブロック

  //他のコンテンツでデータ更新されたか。自コンテンツのフォアクラウンド時に更新する。
  var isChangeMoneyInOut: Boolean = false

  //最終更新時刻表示
  def getUpdateLabel = {
    // updateDate stays null until the first successful result sets it from server time.
    if (updateDate == null) {
      "最終更新：--:--:--"
    } else {
      f"最終更新：${updateDate.hour}%02d:${updateDate.minute}%02d:${updateDate.second}%02d"
    }
  }

  onMeasure = () => (400, 250)
  // The top buttons are placed left to right, each step being the button width plus 10. Quick
  // deposit and real-time withdrawal default to on, and account transfer defaults to off. For
  // example, with quick, pay and real-time shown and deposit hidden, the offsets from x are 0, 100
  // and 200, and cancel lands at 320.
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    //上部ボタンを左から配置
    var btnX = x
    if (Config.getOrElse("enableQuickIn", true).asInstanceOf[Boolean]) {
      quickButton.doMeasure
      quickButton.doLayoutWith(90, -1)
      quickButton.offset(btnX, y)
      btnX += 100
    }
    if (depositButton.isVisible) {
      depositButton.doMeasure
      depositButton.doLayoutWith(90, -1)
      depositButton.offset(btnX, y)
      btnX += 100
    }
    payButton.doMeasure
    payButton.doLayoutWith(90, -1)
    payButton.offset(btnX, y)
    btnX += 100
    if (Config.getOrElse("enableRealTimeWithdrawal", true).asInstanceOf[Boolean]) {
      realButton.doMeasure
      realButton.doLayoutWith(110, -1)
      realButton.offset(btnX, y)
      btnX += 120
    }
    if (Config.getOrElse("enableCfdAmountTransfer", false).asInstanceOf[Boolean]) {
      amountTransferButton.doMeasure
      amountTransferButton.doLayoutWith(100, -1)
      amountTransferButton.offset(btnX, y)
      btnX += 110
    }
    cashFlowCancelButton.doMeasure
    cashFlowCancelButton.doLayoutWith(100, -1)
    cashFlowCancelButton.offset(btnX, y)

    val gap = 12
    // The button row height is the tallest visible button plus the 12-pixel gap. The list then
    // starts below it.
    val buttonH = Seq(quickButton, depositButton, payButton, realButton, amountTransferButton, cashFlowCancelButton)
      .filter(_.isVisible).map(_.client.h).max + gap

    summPain.doMeasure
    summPain.doLayoutWith(w, -1)
    val labelGap = 3
    // The list gets whatever height is left after the buttons, the summary, the annotation line
    // drawn by paint and a 3-pixel gap, and never less than 0. Example: h=400, buttonH=36, summary
    // 20, fm.height 14 gives 400-36-20-14-3 = 327.
    val listH = (h - buttonH - summPain.client.h - fm.height - labelGap) max 0
    listPain.doMeasure
    listPain.doLayoutWith(w, listH)
    listPain.offset(x, y + buttonH)
    // The summary sits 1 pixel below the list, which leaves the bottom text line free for paint.
    summPain.offset(x, y + buttonH + listH + 1)
  }

  val quickButton = new Button('quick, Attr('text -> "クイック入金"))
  append(quickButton)
  /**
   * Visible only when Config holds exurl_deposit; the click handler opens that same URI.
   */
  val depositButton = new Button('deposit, Attr('text -> "入金")) { override def isVisible = Config.contains('exurl_deposit) }
  append(depositButton)
  val payButton = new Button('pay, Attr('text -> "出金依頼"))
  append(payButton)
  val realButton = new Button('real, Attr('text -> "リアルタイム出金"))
  append(realButton)
  val amountTransferButton = new Button('amount, Attr('text -> "口座振替"))
  append(amountTransferButton)
  val cashFlowCancelButton = new Button('cashFlowCancel, Attr('text -> "出金取消"))
  append(cashFlowCancelButton)
  // The cancel button stays disabled until table.onSelect sees a non-empty selection.
  cashFlowCancelButton.isEnabled = false

  /**
   * リストパイン（検索・更新ボタン～リスト）
   */
  val listPain = new Compo {
    onMeasure = () => {
      children.foreach { _.doMeasure }
      (400, 250)
    }
    // The update label is fixed at 125 wide, right-aligned and bottom-aligned with the filter bar.
    // The page selector sits 24 pixels to its left, and the filter bar takes the rest. Example:
    // w=800 and a 200-wide selector give a selector x of 800-125-24-200 = 451 and a filter bar
    // width of 800-200-24-125-24 = 427.
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      var wx: Int = 0
      var ww: Int = 0

      filterbar.doMeasure
      updateLabel.doMeasure
      pageSelector.doMeasure
      //配置。上ツールバー
      //右辺合わせ
      updateLabel.doLayoutWith(125, -1)
      updateLabel.offset(client.w - padding.right - updateLabel.client.w, y + filterbar.client.h - updateLabel.client.h)

      //右から配置
      pageSelector.doLayoutWith(-1, filterbar.client.h)
      wx = w - updateLabel.client.w - 24 - pageSelector.client.w
      pageSelector.offset(wx, y)
      ww = w - pageSelector.client.w - 24 - updateLabel.client.w - 24
      filterbar.doLayoutWith(ww, -1)
      filterbar.offset(x, y)

      // The table starts 9 pixels below the filter bar's scroll height and takes the rest of the
      // pane.
      val y2 = y + filterbar.scroll.h + 9
      val h2 = h - filterbar.scroll.h - 9

      //リスト配置
      table.doMeasure
      table.doLayoutWith(w, h2)
      table.offset(x, y2)
    }
  }
  append(listPain)

  /**
   * 集計。
   */
  val summPain = new HistorySummary(Seq(
    new HistorySummaryCell('totalFoundAmount, "入金合計金額："),
    new HistorySummaryCell('totalDepositAmount, "　出金合計金額："),
    new HistorySummaryProfitCell('totalNetAmount, "　入出金差額：")
  ), 'moneyinout_summary)
  // The summary cells are keyed by the same symbols that reloadCashFlowHistory fills from the
  // server's totals.
  append(summPain)

  val listModel = new CashFlowModel

  /**
   * Default filter values. Their keys are the ones read by createComment, getFilterParam and
   * getFilterParamCsv; status BEGIN selects pending withdrawals only.
   */
  val initFilterData = Seq(
    "status" -> "BEGIN",
    "from" -> "DAY",
    "to" -> "DAY",
    "type" -> "ALL",
    "div" -> "ALL",
    "anyDateFrom" -> "",
    "anyDateTo" -> "")

  val filterbar = new HistoryFilterBar(initFilterData) {
    // The type options come from the Config entry cashFlowTypeFilter, a sequence of rows. Each row
    // is a sequence of (id, text) pairs and becomes one radio row.
    override def filterSettingBuild(s: SettingScreen) {
      import HistoryFilterSetting._
      val (from, to) = createFromToRowValue(tool)
      s.addRow("status", "検索対象", RowValue.radio(Seq(
        "BEGIN" -> "受付中の出金",
        "COND" -> "下記で指定する条件")))
      s.addRow("from", "期間From", from)
      s.addRow("to", "期間To", to)
      val types = Config("cashFlowTypeFilter").asInstanceOf[Seq[Seq[(String, String)]]]
      val typesRow = new RadioRowValue
      types.foreach(typesRow appendRow _.map { case (id, text) => new ui.RadioItem(Symbol(id), text) })
      s.addRow("type", "入出金区分", typesRow)
      val divRow = new RadioRowValue
      // Subjects 1 to 6 are offered over two radio rows. Code 8 is not offered here, but
      // createComment and the CSV text still map it to a label.
      divRow.appendRow(Seq("ALL" -> "全て", "1" -> "預入金", "2" -> "手数料調整金", "3" -> "出金")
        .map { case (id, text) => new ui.RadioItem(Symbol(id), text) })
      divRow.appendRow(Seq("4" -> "為替調整金", "5" -> "スワップ調整金", "6" -> "キャンペーン")
        .map { case (id, text) => new ui.RadioItem(Symbol(id), text) })
      s.addRow("div", "科目", divRow)
    }

    // Builds the filter summary text. BEGIN gives a single fixed phrase; otherwise the period
    // comes first, followed by the type and subject labels when they are not ALL. None entries are
    // dropped by flatten, and the rest are joined with ", ".
    override def createComment: String = {
      val buf = ListBuffer[Option[String]]()
      val p = getParam
      // A missing status counts as BEGIN, the same default that getFilterParam uses.
      if (p.getOrElse("status", "BEGIN") == "BEGIN") {
        buf += Some("受付中の出金のみ")
      } else {
        val (from, to) = getTextFromTo
        buf += Some(s"期間:${from}～${to}")
        buf +=
          (p.getOrElse("type", "ALL") match {
            case "ALL" => None
            case s: String => Some(RCashFlowType.parse(s).filterText)
            case _ => None
          })
        buf +=
          (p.getOrElse("div", "ALL") match {
            case "ALL" => None
            case "1" => Some("預入金")
            case "2" => Some("手数料調整金")
            case "3" => Some("出金")
            case "4" => Some("為替調整金")
            case "5" => Some("スワップ調整金")
            case "6" => Some("キャンペーン")
            case "8" => Some("調整額補正")
            // Subject codes without a label are shown as the raw code.
            case div: String => Some(div)
            case _ => None
          })
      }
      buf.toList.flatten.mkString("", ", ", "")
    }
  }
  // フィルタ更新時は再検索
  filterbar.onUpdateFilter = { p =>
    //ページは先頭ページに戻す
    pageSelector.selected = None
    reloadCashFlowHistory()
  }
  listPain.append(filterbar)

  // A manual update keeps the current page, unlike a filter change, which returns to the first
  // page.
  filterbar.updateButton.onClick { e =>
    reloadCashFlowHistory()
  }

  val pageSelector = new PageSelector
  // Starts with an empty page list (zero rows) until the first result gives totalCount.
  pageSelector.items = Page.by(0, displayCountNum)
  listPain.append(pageSelector)

  /**
   * The label gets the function itself, not a string, so each repaint reads the current
   * updateDate.
   */
  val updateLabel = new Label(getUpdateLabel _, 'label)
  listPain.append(updateLabel)

  val table = new Table
  table.model = listModel
  Table.prepareMultiSelection(table)
  // One render object is reused for every row by swapping its data. A caller must finish with it
  // before asking for the next row. onChangeStyle replaces it so style changes take effect.
  table.rowRenderFactory = new RowRenderFactory {
    private var render = new CashFlowRowRender(table)
    def getRowRender(row: RowData): RowRender = {
      render.data = row
      render
    }
    def onChangeStyle() {
      render = new CashFlowRowRender(table)
    }
  }
  table.onSelect { e =>
    cashFlowCancelButton.isEnabled = table.selection.nonEmpty
  }
  listPain.append(table)

  pageSelector.onSelectChanged { e =>
    reloadCashFlowHistory()
  }

  // Click handling dispatches on the clicked child's id symbol. Every dialog gets
  // updateMoneyInOutAllContent as its completion action, so all open instances refresh after a
  // change.
  onClick { e =>
    e.target.id match {
      case 'quick =>
        tool.openBrowserByOTS("/condor-server-ws/services/oneTimeService/getOneTimeUrlDeposit")
      case 'deposit =>
        Config.asURI('exurl_deposit).foreach(UI.openBrowser(_))
      case 'pay =>
        CashFlowPayDialog.show(tool, () => updateMoneyInOutAllContent(tool))
      case 'real =>
        CashFlowRealTimeDialog.show(tool, () => updateMoneyInOutAllContent(tool))
      case 'amount =>
        AmountTransferInputDialog.show(tool, updateMoneyInOutAllContent(tool))
      case 'cashFlowCancel =>
        // 選択行のうち取得済みデータのあるものを取消対象にする
        val rows = table.selection.iterator.flatMap {
          case s: String =>
            table.model.getByID(s) match {
              case Some(row: CashFlowRow) => Some(row.src)
              case _ => None
            }
        }.toSeq
        // Passing true lets the refresh clear the page selection when the cancelled row was the
        // only one shown.
        CashFlowCancelDialog.show(tool, rows)(() => updateMoneyInOutAllContent(tool, true))
      case _ =>
    }
  }

  /**
   * The table model holds only the current page, in server order, inside a LinkedHashSet. Sorting
   * is not done locally: onSortChanged triggers a server reload, and getSortParam supplies the
   * sort name and order. hasNotSetYet stays true until the first setDataTree call, and onResume
   * checks it.
   */
  class CashFlowModel extends TableModel {
    var hasNotSetYet = true
    var tree: collection.mutable.LinkedHashSet[RowData] = new collection.mutable.LinkedHashSet[RowData]
    val allColumns: Seq[Column] = List(
      new HistNumberColumn('cashFlowId, Attr('title -> "受付番号", 'width -> 160, 'sortable -> Column.Sortable, 'halign -> CENTER)),
      new Column('cashFlowAcceptDateTime, Attr('title -> "依頼日時", 'width -> 160, 'sortable -> Column.Sortable, 'halign -> LEFT)),
      new Column('valueDate, Attr('title -> "成立日時", 'width -> 160, 'sortable -> Column.Sortable, 'halign -> LEFT)),
      new Column('cashFlowType, Attr('title -> "入出金区分", 'width -> 130, 'sortable -> Column.Sortable, 'halign -> LEFT)),
      new Column('cashFlowDivision, Attr('title -> "科目", 'width -> 130, 'sortable -> Column.Sortable, 'halign -> LEFT)),
      new Column('foundAmount, Attr('title -> "入金額", 'width -> 110, 'sortable -> Column.Sortable, 'halign -> RIGHT)),
      new Column('bookDepositAmount, Attr('title -> "出金依頼額", 'width -> 110, 'sortable -> Column.Sortable, 'halign -> RIGHT)),
      new Column('depositAmount, Attr('title -> "出金成立額", 'width -> 110, 'sortable -> Column.Sortable, 'halign -> RIGHT)),
      new Column('cashFlowStatus, Attr('title -> "状態", 'width -> 70, 'sortable -> Column.Sortable, 'halign -> LEFT)))

    /**
     * カラムIDと、Raptorに送信するソート名のマップ
     */
    val sortNameMap = Map(
      'cashFlowId -> "cashFlowId",
      'cashFlowAcceptDateTime -> "cashFlowAcceptDateTime",
      'valueDate -> "cashFlowCompletionDateTime",
      'cashFlowType -> "cashFlowType",
      'cashFlowDivision -> "cashFlowDivision",
      'foundAmount -> "foundAmount",
      'bookDepositAmount -> "bookDepositAmount",
      'depositAmount -> "depositAmount",
      'cashFlowStatus -> "cashFlowStatus")

    /**
     * The initial sort is cashFlowId descending. sortNameMap turns a column id into the server's
     * field name; valueDate is sent under a different name.
     */
    protected var sortColumnId: Symbol = 'cashFlowId
    protected var sortDir: Int = Table.SortDescend
    /**
     * An unmapped column gives an empty sort name, and SortNone gives two empty strings. Example:
     * valueDate ascending gives ("cashFlowCompletionDateTime", "ASC").
     */
    def getSortParam: (String, String) = {
      val a = sortNameMap.getOrElse(sortColumnId, "")
      sortDir match {
        case Table.SortNone => ("", "")
        case Table.SortAscend => (a, "ASC")
        case Table.SortDescend => (a, "DESC")
      }
    }

    /**
     * 表示フィルタ
     */
    private var filter: Function1[RaptorDataCashFlowHistoryDtos, Boolean] = { p => true }
    def setFilter(f: Function1[RaptorDataCashFlowHistoryDtos, Boolean]) {
      filter = f
    }
    /**
     * Replaces the whole contents with one CashFlowRow per DTO, keyed by cashFlowId.
     * fireDataChange then tells the table to redraw.
     */
    def setDataTree(list: immutable.List[RaptorDataCashFlowHistoryDtos]) {
      hasNotSetYet = false
      tree.clear();
      list.foreach { m =>
        tree.add(new CashFlowRow(m.cashFlowId, m))
      }
      fireDataChange()
    }

    def count: Int = {
      tree.size
    }
    def iterator: Iterator[RowData] = {
      tree.iterator
    }
    override def onSortChanged {
      //サーバーにリクエストを投げてデータを取得しに行く
      reloadCashFlowHistory()
    }
    /**
     * Linear search over the current page; the cancel handler uses it to map selected IDs back to
     * rows.
     */
    override def getByID(id: Any): Option[RowData] = {
      tree.find(x => x.id == id)
    }
  }

  /**
   * Only rows in BEGIN status can be selected, so the cancel dialog only receives pending
   * withdrawals. apply returns an empty string because display values come from CashFlowRowRender.
   */
  class CashFlowRow(val recId: String, val src: RaptorDataCashFlowHistoryDtos) extends RowData {
    def id = recId
    override val isSelectable = src.cashFlowStatus match {
      case null => false
      case RCashFlowStatus.BEGIN => true
      case _ => false
    }
    def apply(columnID: Symbol): Any = {
      ""
    }
  }

  class CashFlowRowRender(table: Table) extends SimpleRowRender(table) {
    /**
     * Returns a lookup function for the given row. Dates and amounts go through the raptor UI
     * formatter, and the enum fields go through formatForUI. An unknown column shows "Column?",
     * and a row of another type shows blanks.
     */
    override def getValue(row: RowData): (Symbol) => Any = row match {
      case row: CashFlowRow =>
        (columnID: Symbol) => columnID match {
          case 'cashFlowId => row.src.cashFlowId
          case 'cashFlowAcceptDateTime => table.tool.raptor.fmtForUI.YMDHMS(row.src.cashFlowAcceptDateTime)
          case 'valueDate => table.tool.raptor.fmtForUI.YMDHMS(row.src.valueDate)
          case 'cashFlowType => formatForUI(row.src.cashFlowType)
          case 'cashFlowDivision => formatForUI(row.src.cashFlowDivision)
          case 'foundAmount => table.tool.raptor.fmtForUI(row.src.foundAmount)
          case 'bookDepositAmount => table.tool.raptor.fmtForUI(row.src.bookDepositAmount)
          case 'depositAmount => table.tool.raptor.fmtForUI(row.src.depositAmount)
          case 'cashFlowStatus => table.tool.raptor.fmtForUI(row.src.cashFlowStatus)
          case _ => "Column?"
        }
      case _ =>
        (columnID: Symbol) => ""
    }
    /**
     * A null field gives an empty cell. The enum types use their text, and anything else uses
     * toString.
     */
    def formatForUI(n: Any) = {
      n match {
        case null => ""
        case v: RCashFlowType => v.filterText
        case v: RCashFlowDivision => v.text
        case v: RCashFlowStatus => v.text
        case _ => n.toString
      }
    }

  }

  /**
   * The Config lists disable_menu and hide_menu hold child ids to disable or hide. The filter
   * dates are set from the server clock before onParamApplied runs, so defaults such as DAY
   * resolve against server time.
   */
  override def onInit {
    //機能制限チェック
    Config.get("disable_menu").map(_.asInstanceOf[Seq[Symbol]]).map(_.toSet).foreach { s =>
      iterator.filter(a => s.contains(a.id)).foreach { _.isEnabled = false }
    }
    Config.get("hide_menu").map(_.asInstanceOf[Seq[Symbol]]).map(_.toSet).foreach { s =>
      iterator.filter(a => s.contains(a.id)).foreach { _.isVisible = false }
    }
    // 現在の年月日（サーバー時刻）を反映
    val currTime = tool.raptor.nowOnServerTime
    filterbar.setFilterDate(currTime)
    onParamApplied(Content.PA_INIT)
  }
  override def onResume {
    // 未取得か他コンテンツで更新があればデータを更新
    if (listModel.hasNotSetYet || isChangeMoneyInOut) {
      reloadCashFlowHistory()
      isChangeMoneyInOut = false
    }
  }
  override def onPause {}
  override def onDispose {}

  /**
   * Font and column layout are applied every time. A search runs only when the restored sort
   * differs from the previous one or the filter changed. A filter change also returns to the first
   * page.
   */
  override def onParamApplied(paStatus: Int) {
    // フィルタのパラメータ適用中は検索を発動しない
    val isFilterChanged = filterbar.setParamWithoutEvent(param.getOrElse("filter", null))
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    val oldSort = table.model.getSort
    table.model.setSaveParam(param.get("table"))
    table.onStructureChanged
    if (isFilterChanged) {
      pageSelector.selected = None
    }
    val sort = table.model.getSort
    if (oldSort != sort || isFilterChanged) {
      reloadCashFlowHistory()
    }
  }
  /**
   * Saves the same three keys that onParamApplied reads back.
   */
  override def onSaveParam {
    param("table") = table.model.getSaveParam
    param("tablefontsizetype") = table.tableFont.getSizeType
    param("filter") = filterbar.getParam
  }
  override def kind = "money"
  override def sendCapturePrefix = "入出金"

  /**
   * Draws the annotation text in the bottom line, which onLayout leaves empty under the summary.
   */
  override def paint(g: Graph) {
    super.paint(g)
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    g.color = color
    g.font = font
    g.draw(text, x, y + h - fm.height, w, fm.height, LEFT, TOP)
  }

  /**
   * Fetches the current page for the current filter and sort. The response is parsed into the
   * temporaries below, and the UI is then updated on the UI thread. Only one fetch runs at a time,
   * and only while the content is Active.
   */
  private def reloadCashFlowHistory() {
    if (status != Content.Status.Active) return
    if (_loadingDataNowForUI) return
    _loadingDataNowForUI = true

    val filterParam = getFilterParam
    var temp: List[RaptorDataCashFlowHistoryDtos] = null
    var tempRoot: RaptorDataCashFlowSearch = null
    var tempPage: RaptorDataPagingResultDto = null

    val param = HashMap[String, Any]()
    val conditionDto = HashMap[String, Any]()
    val tableDto = HashMap[String, Any]()
    //ページサイズ・ページNO
    val pageIndex = pageSelector.selected.map(_.pageNum).getOrElse(1)
    tableDto += "pageRowSize" -> displayCountNum.toString
    tableDto += "pageIndex" -> pageIndex.toString
    val (sn, so) = listModel.getSortParam
    tableDto += "sortname" -> sn
    tableDto += "sortorder" -> so

    // An empty status means the user chose the COND option. In that case the date range, subject
    // and type are sent with an empty status; otherwise only the status code is sent.
    if (filterParam.getOrElse("status", "").toString() == "") {
      //状態の指定が無ければ期間・科目・区分で検索
      conditionDto += "cashFlowAcceptDateFrom" -> filterParam.getOrElse("from", "")
      conditionDto += "cashFlowAcceptDateTo" -> filterParam.getOrElse("to", "")
      conditionDto += "cashFlowDivision" -> filterParam.getOrElse("div", "")
      conditionDto += "cashFlowType" -> filterParam.getOrElse("type", "")
      conditionDto += "cashFlowStatus" -> ""
    } else {
      conditionDto += "cashFlowStatus" -> filterParam.getOrElse("status", "")
    }
    conditionDto += "tableResultConditionDto" -> tableDto
    param += "cashFlowSearchConditionDto" -> conditionDto
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")
    // The progress toast is closed in both the success and the error handler.
    val progress = tool.toast(Toast.forProgress("入出金履歴データ取得中"))

    tool.raptor.pull(new Web.Request("/condor-server-ws/services/cashFlowHistorySearchService/searchCashFlowHistory", param,
      (res: Map[String, _]) => {
        // Each getAs call reads from builder.src, so src must be switched to the list item, then
        // the paging map, then the root map before their fields are read.
        val builder = new RValueBuilder(tool.raptor)
        import builder._
        val srcMain = res
        val srcPage = res("pagingResultDto").asInstanceOf[Map[String, String]]
        val srcList = res("cashFlowHistoryDtos").asInstanceOf[Seq[Map[String, String]]]
        temp = srcList.map { src =>
          builder.src = src
          new RaptorDataCashFlowHistoryDtos(
            getAsString("cashFlowId"),
            getAsDateTime("cashFlowAcceptDateTime"),
            getAsDateTime("valueDate"),
            RCashFlowType.parse(getAsString("cashFlowType")),
            RCashFlowDivision.parse(getAsString("cashFlowDivision")),
            RCashFlowStatus.parse(getAsString("cashFlowStatus")),
            getAsInt("foundAmount"),
            getAsInt("bookDepositAmount"),
            getAsInt("depositAmount"))
        }.toList
        builder.src = srcPage
        tempPage = new RaptorDataPagingResultDto(
          getAsInt("count"),
          getAsInt("totalCount"),
          getAsInt("pageIndex"),
          getAsInt("pageRowSize"),
          getAsInt("totalPageCount"),
          getAsInt("currentRowFrom"),
          getAsInt("currentRowTo"))
        builder.src = srcMain
        tempRoot = new RaptorDataCashFlowSearch(
          getAsString("result"),
          getAsString("message"),
          getAsString("operationNumber"),
          getAsInt("cashFlowHistoryDtosCnt"),
          temp,
          getAsInt("totalFoundAmount"),
          getAsInt("totalDepositAmount"),
          getAsInt("totalNetAmount"),
          tempPage)
      })).`then` { _ =>
        // The flag is cleared before the page check so that the page-1 retry below can get past
        // the in-flight guard.
        _loadingDataNowForUI = false
        UI.runOnUI(progress.close()) // then runs on the raptor looper; the toast leaves the trade window on the UI thread
        // If a page after page 1 was requested and the result has fewer pages, the selection is
        // cleared and the search repeats from page 1. For example, page 3 is open and a narrower filter leaves 150
        // rows, so totalPageCount is 2 and page 1 is fetched instead.
        if (tempPage.totalPageCount.asInt < pageIndex && pageIndex > 1) {
          //件数少なくなったのに呼んでた場合はまたやり直し
          UI.runOnUI {
            // Clearing the selection makes the retry request page 1.
            pageSelector.selected = None
            reloadCashFlowHistory()
          }
        } else {
          UI.runOnUI({
            listModel.setDataTree(temp)
            //◆検索結果表示時刻
            updateDate = tool.raptor.nowOnServerTime
            summPain.setValue('totalFoundAmount, tool.raptor.fmtForUI(tempRoot.totalFoundAmount))
            summPain.setValue('totalDepositAmount, tool.raptor.fmtForUI(tempRoot.totalDepositAmount))
            summPain.setValue('totalNetAmount, tool.raptor.fmtForUI(tempRoot.totalNetAmount))

            val displayPage = tempRoot.pagingResultDto.pageIndex.asInt
            val listCount = tempRoot.pagingResultDto.totalCount.asInt
            val rowFrom = tempRoot.pagingResultDto.currentRowFrom.asInt
            val rowTo = tempRoot.pagingResultDto.currentRowTo.asInt
            // The page list is rebuilt from totalCount, and the selection from the server's page
            // index and row range. Example: totalCount 250 with 100 per page gives 3 pages; page 2
            // covers rows 101 to 200.
            pageSelector.items = Page.by(listCount, displayCountNum)
            pageSelector.selected = Some(new Page(displayPage, rowFrom, rowTo))

            // revalidate re-runs layout, since the new totals and update time can change widths.
            revalidate
          })
        }
      }.error {
        e =>
          // A null error gives an empty message. A PostError is turned into a message by the tool,
          // and any other error uses toString.
          val m = e match {
            case null => ""
            case e: Web.PostError => tool.getErrorMessage(e)
            case other => other.toString
          }
          UI.runOnUI {
            _loadingDataNowForUI = false
            progress.close()
            tool.showServerErrorMessage(m)
            Log.err(s"入出金履歴データ取得中にエラーが発生しました。${m}", e)
          }
      }
  }

  /**
   * Turns filter-bar values into server values: BEGIN becomes status "1" and anything else "". ALL
   * becomes an empty type or subject, and the dates use the server format. Dates are filled in
   * even for BEGIN, but reloadCashFlowHistory does not send them then.
   */
  def getFilterParam: HashMap[String, String] = {
    val filterParam = HashMap.empty[String, String]
    val param = filterbar.getParam
    val condStatus = if (param.getOrElse("status", "BEGIN") == "BEGIN") {
      "1"
    } else {
      ""
    }
    filterParam += "status" -> condStatus
    val (from, to) = filterbar.getDateFromTo(tool)
    filterParam += "from" -> from.toRaptorFormat
    filterParam += "to" -> to.toRaptorFormat
    filterParam += "type" -> (
      param.getOrElse("type", "ALL") match {
        case "ALL" => ""
        case s: String => s
        case _ => ""
      })
    filterParam += "div" -> (
      param.getOrElse("div", "ALL") match {
        case "ALL" => ""
        case s: String => s
        case _ => ""
      })
    filterParam
  }
  /**
   * One CSV line of readable filter values, in the same column order as the header written in
   * csvBuilder. Example: status COND, type ALL and subject 3 give the condition label, the two
   * dates, the all label and the withdrawal label.
   */
  def getFilterParamCsv: String = {
    val data = ListBuffer[String]()
    val param = filterbar.getParam
    data +=
      (if (param.getOrElse("status", "BEGIN") == "BEGIN") {
        "受付中の出金"
      } else {
        "指定条件"
      })
    val (from, to) = filterbar.getTextFromTo
    data += (from)
    data += (to)
    data +=
      (param.getOrElse("type", "ALL") match {
        case "ALL" => "全て"
        case s: String => RCashFlowType.parse(s).filterText
        case _ => ""
      })
    data +=
      (param.getOrElse("div", "ALL") match {
        case "ALL" => "全て"
        case "1" => "預入金"
        case "2" => "手数料調整金"
        case "3" => "出金"
        case "4" => "為替調整金"
        case "5" => "スワップ調整金"
        case "6" => "キャンペーン"
        case "8" => "調整額補正"
        case div: String => div
        case _ => ""
      })
    data.mkString(",")
  }

  override def getSettingScreen = {
    val ss = Content.createBaseSetting
    ss.addRow("tablefontsizetype", "一覧のフォントサイズ",
      RowValue.radio(Seq(
        TableFont.SMALL -> "小",
        TableFont.MEDIUM -> "中",
        TableFont.LARGE -> "大")))
    // DEMOの場合はキャプチャー送信を出さない
    if (!Config.isDEMO) {
      ss.footer.addItemSC2('sendCapture, "キャプチャ送信")
    }
    ss.footer.addItemSC2('csv, "CSV出力")
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    ss.footer.onClick { e =>
      // The CSV holds the filter header, the filter line, a column title line, then one line per
      // row. The rows come from the model, so only the page currently loaded (at most 100 rows) is
      // exported.
      def csvBuilder(): List[String] = {
        val data = ListBuffer[String]()
        data += "検索対象,期間from,期間to,入出金区分,科目"
        data += getFilterParamCsv

        // 現在表示/全てのカラム指定
        val csvOutputType = tool.appSetting.getCsvOutputType()
        // In DISPLAYING mode, visibleColumnsIndex records where each visible column sits in
        // allColumns, in visible order. Example: visible columns depositAmount then cashFlowId
        // give indices 7 and 0. Commas are stripped from every value, so a formatted amount such
        // as 1,000 becomes 1000 and cannot split the field.
        if (RCsvOutputType.DISPLAYING == csvOutputType) {
          // 現在表示しているカラムのみ
          val allColumns = table.model.allColumns
          val visibleColumns = table.model.visibleColumns
          val visibleColumnsIndex = ListBuffer[Int]()
          visibleColumns.foreach { col =>
            allColumns.zipWithIndex.foreach { case (allCol, i) =>
              if (allCol.id == col.id) {
                visibleColumnsIndex += i
              }
            }
          }
          data += visibleColumns.map { col => col.title }.mkString(",")
          val outputLines = table.model.iterator.map { row =>
            // The shared render is fetched per row, and getValue captures that row, so reusing the
            // render does not mix rows.
            val valBox = table.rowRenderFactory.getRowRender(row).asInstanceOf[CashFlowRowRender].getValue(row)
            val values = allColumns.map { col => valBox.apply(col.id).toString().replaceAll(",", "") }
            visibleColumnsIndex.map { index => if (values.isDefinedAt(index)) values(index) else "" }.mkString(",")
          }.toSeq
          data ++= outputLines
        } else {
          // 全てのカラム
          val allColumns = table.model.allColumns
          data += allColumns.map{col => col.title}.mkString(",")
          val outputLines = table.model.iterator.map { row =>
            val valBox = table.rowRenderFactory.getRowRender(row).asInstanceOf[CashFlowRowRender].getValue(row)
            allColumns.map { col => valBox.apply(col.id).toString().replaceAll(",", "") }.mkString(",")
          }.toSeq
          data ++= outputLines
        }
        data.toList
      }
      e.target.id match {
        case 'csv =>
          // CSV出力ダイアログ表示
          CSVWriter.showCsvOutputType(
            tool,
            () => {
              // saveCSV is handed the builder function itself, so the lines are built only when
              // the save actually runs.
              CSVWriter.saveCSV(tool, csvBuilder)
            })
        case _ =>
      }
    }
    // The footer's click handler reacts only to csv; sendCapture and template are added but not
    // handled here.
    ss
  }
  /**
   * Raptorから受信するデータのRoot
   */
  class RaptorDataCashFlowSearch(
    val result: String,
    val message: String,
    val operationNumber: String,
    val cashFlowHistoryDtosCnt: RInt,
    /** 入出金情報リスト */
    val cashFlowHistoryDtos: List[RaptorDataCashFlowHistoryDtos],
    val totalFoundAmount: RInt,
    val totalDepositAmount: RInt,
    val totalNetAmount: RInt,
    val pagingResultDto: RaptorDataPagingResultDto)

  /**
   * Raptorから受信するデータ
   */
  class RaptorDataPagingResultDto(val count: RInt, val totalCount: RInt, val pageIndex: RInt, val pageRowSize: RInt, val totalPageCount: RInt, val currentRowFrom: RInt, val currentRowTo: RInt)
}
