/*
 * Shows a period profit-and-loss summary as a filter bar above a scrollable grid of labelled
 * cells. reloadProfitLossPeriod turns the filter bar's settings into a search request and pulls
 * the summary from the server. On the UI thread it then stores the result in listModel and pushes
 * the values into the grid cells. It runs on init or parameter change (when the filter differs),
 * on the first resume, on filter updates and on the update button. A loading flag, set when a
 * request starts and cleared in both the success and the error path, drops overlapping loads. The
 * settings screen's CSV export reads the same filter bar and model.
 */
package contents

import scala.collection.mutable.ListBuffer
import scala.collection.mutable.HashMap

import assist.RadioRowValue
import assist.RowValue
import assist.SettingScreen

import raptor.RDecimal
import raptor.RInt
import raptor.RCashFlowType
import raptor.RValueBuilder
import raptor.Web

import util.CSVWriter
import util.Config

import ui.UI
import ui.UI.Graph
import ui.Compo
import ui.RadioItem
import ui.Style
import ui.StyleCompo
import ui.Scroller
import ui.Toast

import desktop.Content
import desktop.OptionSettingListener

class ProfitLossPeriod(paramJson:String) extends OptionSettingListener {import Content._

  //-----------------------------------------------------
  // 初期化
  //-----------------------------------------------------
  id = 'profitLossPeriod
  // Restores the saved parameter map before anything reads it; onParamApplied later takes its
  // "filter" entry.
  setParamAsJson(paramJson)
  changeTitle("期間損益集計")

  //-----------------------------------------------------
  // Caption
  //-----------------------------------------------------
  override def kind = "profitperiod"
  override def sendCapturePrefix = "期間損益集計"

  //-----------------------------------------------------
  // 初期化処理
  //-----------------------------------------------------
  override def onInit() {
    // Init goes through the same path as a parameter change, so a saved filter is applied and, if
    // it differs from the bar's current state, triggers the first load.
    onParamApplied(PA_INIT)
  }

  //-----------------------------------------------------
  // 再表示処理
  //-----------------------------------------------------
  override def onResume() {
    // データ未設定
    if (listModel.hasNotSetYet) {
      // Reloads only while the model has never been assigned data; reload itself also requires
      // Active status and no load in progress.
      reloadProfitLossPeriod()
    }
  }

  //-----------------------------------------------------
  // 非表示処理
  //-----------------------------------------------------
  override def onPause() {}

  //-----------------------------------------------------
  // 消去処理
  //-----------------------------------------------------
  override def onDispose() {
  }

  //-----------------------------------------------------
  // オプション設定値変更時処理
  //-----------------------------------------------------
  def onChangeOptionSettings() {
    // Rebuilds the filter bar's comment text via createComment and re-lays it out, without
    // reloading data.
    filterbar.updateComment
    filterbar.revalidate
  }

  //-----------------------------------------------------
  // パラメータ適用時処理
  //-----------------------------------------------------
  def onParamApplied(paStatus:Int) {

    // フィルター条件：変更あり
    if (filterbar.setParamWithoutEvent(param.getOrElse("filter", null))) {

      // Loads only when setParamWithoutEvent reports a change; when no "filter" key was saved,
      // null is passed to it.
      reloadProfitLossPeriod()
    }
  }

  //-----------------------------------------------------
  // パラメータ保存要求時処理
  //-----------------------------------------------------
  def onSaveParam() {
    // Stores the bar's current filter so onParamApplied can hand it back to setParamWithoutEvent
    // later.
    param("filter") = filterbar.getParam.asInstanceOf[Any]
  }

  /**
   * Converts the filter bar state into request strings keyed from, to, cp, type and div. A cp of
   * 0, type or div "ALL", and values of an unexpected type all become "". For example cp 5, type
   * "ALL" and div "3" give cp "5", type "" and div "3".
   */
  def getFilterParam():HashMap[String, String] = {
    val filterParam = new HashMap[String, String]

    val param = filterbar.getParam
    // The bar resolves its period setting (the default is "NYCL" for both ends) into concrete
    // from/to date-times.
    val (from, to) = filterbar.getDateFromTo(tool)

    filterParam += "from" -> from.toRaptorFormat
    filterParam += "to"   -> to.toRaptorFormat
    val cp = param.getOrElse("cp", 0) match {
      case i:Int if(i == 0) => ""
      case i:Int => i.toString
      case _ => ""
    }
    filterParam += "cp" -> cp
    val condType = param.getOrElse("type" , "ALL") match {
      case "ALL" => ""
      case s:String => s
      case _ => ""
    }
    filterParam += "type" -> condType
    val condDiv = param.getOrElse("div" , "ALL") match {
      case "ALL" => ""
      case s:String => s
      case _=> ""
    }
    filterParam += "div" -> condDiv
    filterParam
  }

  /**
   * Builds the single CSV value row that matches the first header in csvBuilder: from, to, pair
   * text, cash-flow type text and division label. It holds display labels rather than request
   * codes, joined by commas without quoting.
   */
  def getFilterParamCsv():String = {
    val data = ListBuffer[String]()

    val param = filterbar.getParam
    val (from, to) = filterbar.getDateFromTo(tool)

    data += from.toYMDHMS()
    data += to.toYMDHMS()

    data += (param.getOrElse("cp", 0) match {
      case i:Int if (i == 0) => "全通貨"
      // Looks up the pair's display text by its id in cpMap.
      case i:Int => tool.raptor.cpMap(i).text
      case _ => ""
    })

    data += (param.getOrElse("type" , "ALL") match {
      case "ALL" => "全て"
      case s:String => RCashFlowType.parse(s).filterText
      case _ => ""
    })

    // Division codes map to fixed labels; "8" has a label here although the radio rows do not
    // offer it, and any other string is written as-is.
    data += (param.getOrElse("div" , "ALL") match {
      case "ALL" => "全て"
      case "1" => "預入金"
      case "2" => "手数料調整金"
      case "3" => "出金"
      case "4" => "為替調整金"
      case "5" => "スワップ調整金"
      case "6" => "キャンペーン"
      case "8" => "調整額補正"
      case a:String => a
      case _=> ""
    })

    data.mkString(",")
  }

  //-----------------------------------------------------
  //
  // 表示レイアウト調整  &  オブジェクト配置
  //
  //-----------------------------------------------------
  onMeasure = {()=>
    (400, 250)
  }
  // The whole client area minus padding goes to listPain.
  onLayout = {()=>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    listPain.doMeasure
    listPain.doLayoutWith(w, h)
    listPain.offset(x, y)
  }

  //-----------------------------------------------------
  // フィルターバーとスクロールペインを配置するペイン
  //-----------------------------------------------------
  val listPain = new Compo {
    // Children are measured first so that their sizes are ready for onLayout; the pane itself
    // always asks for 400x250.
    onMeasure = {()=>
      children foreach{_.doMeasure}
      (400, 250)
    }
    onLayout = {()=>
      // available area
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      filterbar.doMeasure()
      // The filter bar gets the full available width; its measured height then decides where the
      // scroller starts.
      filterbar.doLayoutWith(w, -1)
      filterbar.offset(x, y)

      // スクロールペイン
      val y2 = y + filterbar.scroll.h + 9
      val h2 = h - (filterbar.scroll.h + 9)

      scroller.doMeasure
      scroller.doLayoutWith(w, h2)
      scroller.offset(x, y2)
    }
  }

  append(listPain)

  //-----------------------------------------------------
  // 期間損益集計 モデル
  //-----------------------------------------------------
  val listModel = new ProfitLossPeriodModel()

  //-----------------------------------------------------
  // フィルターモデル
  //-----------------------------------------------------
  val initFilterData = Seq[(String, Any)](
    "from" -> "NYCL",
    "to" -> "NYCL",
    "cp"   -> 0,
    "type" -> "ALL",
    "div"  -> "ALL",
    "anyDateFrom"-> "",
    "anyDateTo" -> ""
  )

  //-----------------------------------------------------
  // フィルターバー
  //-----------------------------------------------------
  val filterbar = new HistoryFilterBar(initFilterData, HistoryFilterSetting.FOOTER_TEXT_NYCL) {
    // 検索条件フィルター設定項目
    override def filterSettingBuild(s:SettingScreen) {
      // 期間
      val (from, to) = HistoryFilterSetting.createFromToRowValue(tool, true)
      // Both period ends come from one helper, so From and To share the same choices.
      s.addRow("from", "期間From", from)
      s.addRow("to", "期間To", to)

      // 通貨ペア
      s.addRow("cp", "通貨ペア", RowValue.cp())

      // 入出金区分
      {
        // The config entry is expected to be a sequence of rows of (id, text) pairs; each inner
        // sequence becomes one radio row.
        val types = Config("cashFlowTypeFilter").asInstanceOf[Seq[Seq[(String,String)]]]
        val typesRow = new RadioRowValue()
        types.foreach { a =>
          typesRow.appendRow(a.map{case (id,text) => new RadioItem(Symbol(id), text)})
        }
        s.addRow("type", "入出金区分", typesRow)
      }

      // 科目
      {
        // Two radio rows of division codes; the same codes are decoded back to labels in
        // getFilterParamCsv and createComment.
        val divRow = new RadioRowValue()
        divRow.appendRow(Seq[(String,String)](
          ("ALL", "全て"),
          ("1", "預入金"),
          ("2", "手数料調整金"),
          ("3", "出金")
        ).map{case (id,text) => new RadioItem(Symbol(id), text)})

        divRow.appendRow(Seq[(String,String)](
          ("4", "為替調整金"),
          ("5", "スワップ調整金"),
          ("6", "キャンペーン")
        ).map{case (id,text) => new RadioItem(Symbol(id), text)})
        s.addRow("div", "科目", divRow)
      }
    }

    // コメントコンポーネントに表示する文言を組み立てる
    override def createComment() = {
      // Each filter part is pushed as an Option and the Nones are dropped at the end. For example,
      // type "ALL" plus div "3" gives "期間:…～…, 出金" plus the pair text when cpMap has the cp id.
      val buf = ListBuffer[Option[String]]()
      val p = getParam

      val (from, to) = getDateFromTo(tool)
      buf += Some(s"期間:${from.toYMDHMS}～${to.toYMDHMS}")

      buf += (p.getOrElse("cp", 0) match {
        case a:Int => tool.raptor.cpMap.get(a) match {
          case None => None
          case Some(b) => Some(b.text)
        }
        case _ => None
      })

      buf += (p.getOrElse("type" , "ALL") match {
        case "ALL" => None
        case a:String => Some(RCashFlowType.parse(a).filterText)
        case _ => None
      })

      buf += (p.getOrElse("div" , "ALL") match {
        case "ALL" => None
        case "1" => Some("預入金")
        case "2" => Some("手数料調整金")
        case "3" => Some("出金")
        case "4" => Some("為替調整金")
        case "5" => Some("スワップ調整金")
        case "6" => Some("キャンペーン")
        case "8" => Some("調整額補正")
        case a:String => Some(a)
        case _=> None
      })

      // 有効な検索条件のみ表示する
      buf.collect{case Some(a) => a}.toList.mkString("", ", ", "")
    }
  }
  // Any filter update starts a reload; the loading flag ignores the reload while one is already
  // pending.
  filterbar.onUpdateFilter = { p =>
    reloadProfitLossPeriod()
  }
  listPain.append(filterbar)
  // Manual refresh uses the same guarded reload, so repeated clicks during a load do nothing.
  filterbar.updateButton.onClick { _ =>
    reloadProfitLossPeriod()
  }

  //-----------------------------------------------------
  // 概要
  //-----------------------------------------------------
  class ProfitSummaryCell(_id:Symbol, title:String, drawVLine:Boolean, isProfit:Boolean, isPip:Boolean) extends StyleCompo {
    // The symbol id is what setValues matches on to route each model field to its cell.
    id = _id
    styleId = 'profit_summary_cell
    padding(10, 0, 10, 0)

    /**
     * Fixed column widths: every cell measures 250 px plus horizontal padding.
     */
    val titleWidth = 120
    val valueWidth = 130

    var value:RInt = null
    var valuePip:RDecimal = null
    var valueString:Option[String] = None

    onMeasure = {()=>
      val w = titleWidth + valueWidth + padding.left_right
      // The height depends on valueFont, which is only assigned in onChangeStyle, so the style
      // must be applied before measuring.
      val h = tool.getFontMetrics(valueFont).height + padding.top_bottom
      (w, h)
    }
    onLayout = {()=>}

    /**
     * Filled from the style in onChangeStyle and read by paint and onMeasure.
     */
    var vlineColor, titleColor, valueColor:java.awt.Color = _
    var titleFont, valueFont:app.FontInfo = _
    override def onChangeStyle() {
      super.onChangeStyle()
      vlineColor = style.asColor('vlineColor, null)
      titleFont = style.asFont('titleFont)
      titleColor = style.asColor('titleColor, null)
      valueFont = style.asFont('valueFont)
      valueColor = style.asColor('valueColor, null)
    }
    
    override def paint(g:Graph) {
      val x = padding.left
      val y = padding.top

      // 縦線
      if (drawVLine) {
        g.color = vlineColor
        // A vertical separator at the cell's left edge; the first-column cells pass
        // drawVLine=false.
        g.drawLineV(0, 0, scroll.h)
      }

      // タイトル
      if (title != null) {
        g.font = titleFont
        g.color = titleColor
        g.draw(title, x, y, titleWidth, scroll.h, Style.LEFT, Style.CENTER)
      }

      // 値
      var valueStr = ""
      // signum stays 0 for preformatted strings and for missing values, which yields the zero-sign
      // profit colour.
      var signum = 0
      // A set valueString wins; otherwise isPip picks valuePip or value, and a null leaves the
      // string empty.
      valueString match {
        case Some(str) => valueStr = str
        case None =>
          if (isPip && valuePip != null) {
            valueStr = tool.raptor.fmtForUI(valuePip)
            signum = valuePip.signum
          } else if (!isPip && value != null) {
            valueStr = tool.raptor.fmtForUI(value)
            signum = value.signum
          }
      }
      
      // Nothing is drawn when the string is empty, which covers the 'empty placeholder cells and
      // cells before data arrives.
      if (!valueStr.isEmpty) {
        g.font = valueFont
        // Profit cells take a colour based on the sign from the app settings; other cells use the
        // style's value colour.
        g.color = if (isProfit) tool.appSetting.getProfitColor(signum) else valueColor
        g.draw(valueStr, x + titleWidth, y, valueWidth, scroll.h, Style.RIGHT, Style.CENTER)
      }

    }
  }
  
  class ProfitLossSummaryPain extends Compo {

    /**
     * The grid is filled row-major, so cells must hold exactly rowCount*colCount entries in
     * display order.
     */
    val rowCount = 3
    val colCount = 4

    /**
     * Order defines position: the three 'empty placeholders fill the start of the last row so that
     * netAmount sits under the withdrawal column.
     */
    val cells = Seq[ProfitSummaryCell](
      new ProfitSummaryCell('entryExecQty, "新規約定数量(Lot)", drawVLine=false, isProfit=false, isPip=false),
      new ProfitSummaryCell('transactionProfitLoss, "売買損益(円)", drawVLine=true, isProfit=true, isPip=false),
      new ProfitSummaryCell('pipProfitLoss,  "pip損益(pips)", drawVLine=true, isProfit=true, isPip=true),
      new ProfitSummaryCell('depositAmount,   "入金(円)", drawVLine=true, isProfit=false, isPip=false),
      new ProfitSummaryCell('exitExecQty,  "決済約定数量(Lot)", drawVLine=false, isProfit=false, isPip=false),
      new ProfitSummaryCell('totalSettledProfitLoss,  "決済損益(円)", drawVLine=true, isProfit=true, isPip=false),
      new ProfitSummaryCell('swapProfitLoss,  "スワップ損益(円)", drawVLine=true, isProfit=true, isPip=false),
      new ProfitSummaryCell('withdrawalAmount,  "出金(円)", drawVLine=true, isProfit=false, isPip=false),
      new ProfitSummaryCell('empty,  null, drawVLine=false, isProfit=false, isPip=false),
      new ProfitSummaryCell('empty,  null, drawVLine=true, isProfit=false, isPip=false),
      new ProfitSummaryCell('empty,  null, drawVLine=true, isProfit=false, isPip=false),
      new ProfitSummaryCell('netAmount,  "入出金差額(円)", drawVLine=true, isProfit=true, isPip=false)
    )
    for(c <- cells){append(c)}

    onMeasure = {()=>
      children foreach{_.doMeasure}
      val cell = cells(0)
      // Every cell has the same fixed widths and fonts, so the first cell's measured size stands
      // for all of them.
      val w = cell.scroll.w * colCount + padding.left_right
      val h = cell.scroll.h * rowCount + padding.top_bottom
      (w, h)
    }
    onLayout = {()=>
      val x = padding.left
      val y = padding.top
      children foreach{_.doLayout}

      val cell = cells(0)
      var rowIndex = 0
      var colIndex = 0
      cells.foreach { c =>
        // Position from the running indices, e.g. the sixth cell (index 5) gets colIndex 1 and
        // rowIndex 1, so it lands at x+w, h.
        c.offset(x + cell.scroll.w * colIndex, cell.scroll.h * rowIndex)

        colIndex += 1
        if(colIndex >= colCount){
          colIndex = 0
          rowIndex += 1
        }
      }
    }

    /**
     * Routes each model field to the cell with the matching id; lot quantities are stored as
     * preformatted strings, other values raw for paint to format. It does not relayout; the caller
     * revalidates afterwards.
     */
    def setValues(model:ProfitLossPeriodModel){
      for(c <- cells){
        c.id match {
          // Option(...) turns a null formatter result into None, so the cell then falls back to
          // its value fields.
          case 'entryExecQty => c.valueString = Option(tool.raptor.fmtForUI.lot(model.data.entryExecQty))
          case 'transactionProfitLoss => c.value = model.data.transactionProfitLoss
          case 'pipProfitLoss => c.valuePip = model.data.pipProfitLoss
          case 'depositAmount => c.value = model.data.depositAmount
          case 'exitExecQty => c.valueString = Option(tool.raptor.fmtForUI.lot(model.data.exitExecQty))
          case 'totalSettledProfitLoss => c.value = model.data.totalSettledProfitLoss
          case 'swapProfitLoss => c.value = model.data.swapProfitLoss
          case 'withdrawalAmount => c.value = model.data.withdrawalAmount
          case 'netAmount => c.value = model.data.netAmount
          case _ => //処理なし
        }
      }
    }
  }

  /**
   * Single summary grid instance, wrapped by the scroller below and updated by setValues after
   * each load.
   */
  val summPain = new ProfitLossSummaryPain
  
  //-----------------------------------------------------
  //スクロールペイン
  //-----------------------------------------------------
  val scroller = new Scroller(summPain)
  // Added after the filter bar; listPain's onLayout positions the scroller beneath it.
  listPain.append(scroller)

  //-----------------------------------------------------
  // データ読み込み中フラグ(UIスレッドからの呼び出し時の二重ロード対策用)
  //-----------------------------------------------------
  private var _loadingDataNowForUI = false

  //-----------------------------------------------------
  // データの取得を行う
  //-----------------------------------------------------
  private def reloadProfitLossPeriod() = if (status == Status.Active && !_loadingDataNowForUI) {
    // UIから呼ばれたケースの二重ロード回避
    _loadingDataNowForUI = true

    // Filter strings are captured now, so later filter edits do not change this request.
    val filterParam = getFilterParam()

    // Set by the response callback and read inside the then block on the UI thread.
    var temp:ProfitLossSummaryDto = null

    // リクエストオブジェクト生成
    val param = HashMap[String,Any]()
    val searchDto = HashMap[String,Any]()
    searchDto += "dateTimeFrom" -> filterParam.getOrElse("from","")
    searchDto += "dateTimeTo" -> filterParam.getOrElse("to","")
    searchDto += "sumRange" -> "3"
    searchDto += "symbolCode" -> filterParam.getOrElse("cp","")
    searchDto += "cashFlowType" -> filterParam.getOrElse("type","")
    searchDto += "cashFlowDivision" -> filterParam.getOrElse("div","")

    param += "profitLossSummarySearchConditionDto" -> searchDto
    // The request carries the session id from the logged-in user's info.
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")

    // プログレストースト開始
    val progress = tool.toast(Toast.forProgress("期間損益集計データ取得中"))

    // The third argument parses the response: the "searchDto" map is read through RValueBuilder
    // into a ProfitLossSummaryDto, with pip profit as a decimal and every other field as an RInt.
    tool.raptor.pull(
      new Web.Request(
      "/condor-server-ws/services/profitLossSummarySearchService/getProfitLossPeriodSummary",
      param,
      {(res)=>
      // レスポンス受信後のDto生成
      val builder = new RValueBuilder(tool.raptor)
      val src = res("searchDto").asInstanceOf[Map[String,Any]]
      builder.src = src
      temp = new ProfitLossSummaryDto(
          entryExecQty = builder.getAsInt("entryExecQty"),
          exitExecQty = builder.getAsInt("exitExecQty"),
          transactionProfitLoss = builder.getAsInt("transactionProfitLoss"),
          swapProfitLoss = builder.getAsInt("swapProfitLoss"),
          totalSettledProfitLoss = builder.getAsInt("totalSettledProfitLoss"),
          pipProfitLoss = builder.getAsDecimalForPips("pipProfitLoss"),
          depositAmount = builder.getAsInt("depositAmount"),
          withdrawalAmount = builder.getAsInt("withdrawalAmount"),
          netAmount = builder.getAsInt("netAmount")
        )}
      )
    ).`then`{ _=>
      // モデル更新
      
      UI.runOnUI{
        // The flag is cleared on the UI thread in both the success and the error path; otherwise
        // every later reload would be ignored.
        _loadingDataNowForUI = false
        progress.close()
  
        // Assigning data clears hasNotSetYet, so onResume stops reloading from here on.
        listModel.data = temp
        summPain.setValues(listModel)
        
        revalidate()
      }
    }
    .error({e=>
      // A null error gives an empty message, a PostError gives the tool's message for it, and
      // anything else gives its toString.
      val m = e match {
        case null => ""
        case postError:Web.PostError =>
          tool.getErrorMessage(postError)
        case _ => e.toString
      }
      UI.runOnUI{
        _loadingDataNowForUI = false
        progress.close()
        tool.toast(Toast.forError(m))
      }
    })
  }

  //-----------------------------------------------------
  // コンテンツのオプション設定画面構築要求通知
  //-----------------------------------------------------
  override def getSettingScreen():SettingScreen = {

    // Base settings plus footer buttons; the capture button is left out in demo mode.
    val ss = Content.createBaseSetting
    // キャプチャボタン追加
    if (!Config.isDEMO)
      ss.footer.addItemSC2('sendCapture, "キャプチャ送信")

    // CSVボタン追加
    ss.footer.addItemSC2('csv, "CSV出力")
    // This footer handler acts only on 'csv; other ids fall through to the empty case.
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")

    // CSV読出
    def csvBuilder() = {
      // Produces four lines: the filter header, the filter values, the column header and one data
      // row. It reads listModel.data at the moment of the click.
      val data = ListBuffer[String]()

      // 画面検索項目
      data += "期間from,期間to,通貨ペア,入出金区分,科目"
      data += getFilterParamCsv()

      // カラム定義
      data += "新規約定数量(Lot),決済約定数量(Lot),売買損益(円),決済損益(円),pip損益(pips),スワップ損益(円),入金(円),出金(円),入出金差額(円)"

      // データ
      val fmt = tool.raptor.fmtForUI
      val sb = new StringBuilder()
      // Lots use the same formatter as the screen; every other field is written via toString
      // rather than fmtForUI, in the column-header order rather than grid order.
      sb.append(fmt.lot(listModel.data.entryExecQty) + ",")
      sb.append(fmt.lot(listModel.data.exitExecQty) + ",")
      sb.append(listModel.data.transactionProfitLoss.toString() + ",")
      sb.append(listModel.data.totalSettledProfitLoss.toString() + ",")
      sb.append(listModel.data.pipProfitLoss.toString() + ",")
      sb.append(listModel.data.swapProfitLoss.toString() + ",")
      sb.append(listModel.data.depositAmount.toString() + ",")
      sb.append(listModel.data.withdrawalAmount.toString() + ",")
      sb.append(listModel.data.netAmount.toString())
      data += sb.toString()

      data.toList
    }

    ss.footer.onClick { e =>
      e.target.id match {
        case 'csv => CSVWriter.saveCSV(tool, csvBuilder)
        case _ =>
      }
    }

    ss
  }
}
