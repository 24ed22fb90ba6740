/*
 * Shows a monthly profit-and-loss summary as a sortable table under a filter bar that holds a From
 * month and a To month. Saved parameters are restored in onInit and onParamApplied, and they feed
 * both the filter bar and the table layout. A changed filter or sort, the update button, or the
 * first display calls reloadProfitLossMonthly. That method posts the month range to a web service,
 * turns each returned map into a ProfitLossMonthlySummaryDto, and then, on the UI thread, hands
 * the list to ProfitLossMonthlyModel. The model keeps its rows in a TreeSet ordered by the current
 * sort, and one shared render formats cells for both the table and the CSV export started from the
 * settings screen.
 */
package contents
 
import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.TreeSet

import assist.RowValue
import assist.SettingScreen
import desktop.Content
import desktop.OptionSettingListener
import raptor.RCsvOutputType
import raptor.RDate
import raptor.RDecimal
import raptor.RInt
import raptor.RMonth
import raptor.RValueBuilder
import raptor.Web
import ui.Attr
import ui.Column
import ui.Compo
import ui.MultiSorter
import ui.Popup
import ui.PopupRoot
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.SimpleRowRender
import ui.Style
import ui.Table
import ui.TableFont
import ui.TableModel
import ui.Toast
import ui.UI
import util.CSVWriter
import util.Config

class ProfitLossMonthly(paramJson:String) extends OptionSettingListener {

  override def kind = "profitmonthly"
  override def sendCapturePrefix = "月間損益集計"

  id = 'profitLossMonthly
  // Restores saved settings from the JSON string; the table font size falls back to MEDIUM when
  // the JSON does not supply one.
  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))
  changeTitle("月間損益集計")

  //全体サイズ
  onMeasure = () => {
    ( 400,250 )
  }

  //全体レイアウト
  onLayout = () => {
    // Gives the whole client area, minus padding, to listPain, which in turn splits it between the
    // filter bar and the table.
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    listPain.doMeasure
    listPain.doLayoutWith(w,h)
    listPain.offset(x,y)
  }

  //初期処理
  override def onInit():Unit = {

    //本日
    today = tool.raptor.nowOnServerTime().toRDate

    //初期値の設定
    param.get("filter") match {
      // A filter already in the saved parameters is kept; only a fresh content defaults both From
      // and To to the server's current month, which is why today is assigned first.
      case Some(filter) => //すでに値がある場合はなにもしない
      case None => 
        param("filter") = Map(
          "from" -> today.toRMonth.toStringYM,
          "to" -> today.toRMonth.toStringYM
        )
    }
    // Applies the parameters straight away so the filter bar and the table pick up the defaults
    // before the first display.
    this.onParamApplied(Content.PA_INIT)
  }

  //表示開始
  override def onResume():Unit = {
    //データがまだない場合は自動ロード
    if (listModel.hasNotSetYet){
      // Loads automatically only once; after setDataTree has run, hasNotSetYet is false and
      // resuming keeps the current rows.
      reloadProfitLossMonthly()
    }
  }

  //非表示
  override def onPause():Unit = {}

  //廃棄
  override def onDispose():Unit = {}

  /**
   * オプション変更受信
   */
  def onChangeOptionSettings():Unit = {

    // Option changes only rebuild the filter bar's comment text and relayout it; no reload happens
    // here.
    filterbar.updateComment()
    filterbar.revalidate()
  }

  //サブ項目変更受信
  override def onParamApplied(paStatus:Int):Unit = {

    // The returned flag tells whether the filter differs from before; null is passed when no
    // filter has been saved.
    val isFilterChanged = filterbar.setParamWithoutEvent(param.getOrElse("filter", null))

    //フォントサイズ
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    //レイアウト
    val oldSort = table.model.getSort
    // The sort is read before and after restoring the table layout, because the saved table
    // parameters may carry a different sort column or direction.
    table.model.setSaveParam(param.get("table"))
    table.onStructureChanged()

    val sort = table.model.getSort
    
    //読み込み
    if ( oldSort != sort || isFilterChanged == true ){
      // Example: applying a template that changes the sort from month to netAmount, or changes the
      // From month, reloads; a change of font size alone does not.
      reloadProfitLossMonthly()
    }
  }

  /**
   * Counterpart of onParamApplied: writes back the table layout, font size and filter so they can
   * be restored later.
   */
  override def onSaveParam():Unit = {
    param("table") = table.model.getSaveParam
    param("tablefontsizetype") = table.tableFont.getSizeType
    param("filter") = filterbar.getParam
  }

  /**
   * Converts the filter bar's month strings into the server's format for the request; RMonth.parse
   * receives an empty string when a key is missing.
   */
  def getFilterParam():HashMap[String,String] = {
    val filterParam = HashMap.empty[String,String]

    val p = filterbar.getParam
    val from = RMonth.parse(p.getOrElse("from","").asInstanceOf[String])
    filterParam += "from" -> from.toRaptorFormat
    val to   = RMonth.parse(p.getOrElse("to","").asInstanceOf[String])
    filterParam += "to"   -> to.toRaptorFormat

    filterParam
  }

  /**
   * Produces the second CSV line: the raw From and To strings joined by a comma, e.g. values A and
   * B give A,B, matching the header written in csvBuilder.
   */
  def getFilterParamCsv():String = {
    val data = ListBuffer.empty[String]

    val p = filterbar.getParam
    val from = p.getOrElse("from","").asInstanceOf[String]
    data += from
    val to   = p.getOrElse("to","").asInstanceOf[String]
    data += to

    data.mkString(",")
  }

  /**
   * レイアウト
   */
  val listPain = new Compo 
  {

    // Measures the children first so their scroll sizes are current, then asks for a fixed
    // preferred size of 400 by 250.
    onMeasure = () => {
      children.foreach(c => c.doMeasure)
      ( 400,250 )
    }

    onLayout = () => {
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      var h = client.h - padding.top_bottom

      //リスト条件エリア
      filterbar.doMeasure
      // The filter bar is laid out with height -1 so it keeps its own height; the table gets
      // whatever remains.
      filterbar.doLayoutWith(w, -1)
      filterbar.offset(x,y)
      // Reserves the filter bar's height plus a 9 pixel gap. Example: client height 250, zero
      // padding and a 30 pixel filter bar put the table at y 39 with height 211.
      y += filterbar.scroll.h + 9
      h -= (filterbar.scroll.h + 9)

      //テーブル
      table.doMeasure
      table.doLayoutWith(w,h)
      table.offset(x,y)
    }
  }
  this.append(listPain)

  /**
   * Must be created before the table, because the table takes it as its model further down.
   */
  val listModel = new ProfitLossMonthlyModel

  /**
   * Server date set in onInit; the filter popup reads it for the picker bounds and for the clear
   * button, so it stays null until then.
   */
  var today:RDate = null

  /**
   * Keys the filter bar starts with; both months begin empty and are replaced by saved or default
   * values in onInit.
   */
  val initFilterData = Seq(
      "from" -> ""
    ,"to" -> ""
  )

  /**
   * リスト条件エリア
   */
  val filterbar = new HistoryFilterBar(
    initFilterData
  ){
    // Creates one MonthRow for each bound and initializes each picker with today as the current
    // date and upper limit, the first day of the stored month as the selection, and a fixed
    // earliest date; a key that is absent leaves its picker uninitialized.
    override def filterSettingBuild(s:SettingScreen):Unit = {

      val from = new MonthRow
      val to = new MonthRow

      val p = this.getParam
      p.get("from").foreach {
        case date:String => 
          from.picker.initialize(today, RMonth.parse(date).getStartDate, new RDate(2008, 1, 1), today)
      }
      p.get("to").foreach {
        case date:String => 
          to.picker.initialize(today, RMonth.parse(date).getStartDate, new RDate(2008, 1, 1), today)
      }

      s.addRow("from",    "期間From", from)
      s.addRow("to",    "期間To", to)
    }

    // Builds the summary shown in the filter bar from the raw From and To values, e.g. 期間:A～B;
    // onPressFunc compares it with the previous comment to decide whether the filter changed.
    override def createComment:String = {

      val buf = ListBuffer.empty[Option[String]]

      val p = this.getParam
      val from = p.getOrElse("from","")
      val to = p.getOrElse("to","")
      buf += Some(s"期間:${from}～${to}")

      val n = buf.collect{case Some(a) => a}.toList
      n.mkString("",", ","")
    }

    override def onPressFunc(e:ui.Event):Unit = {
      // A fresh setting screen is built on every press and filled from this bar's current
      // parameters.
      val c = HistoryFilterSetting.buildWithFooterLabel("集計対象期間の基準時刻はNYCL基準です")
      filterSettingBuild(c)
            
      //値の設定
      c.setParam(this._param.toMap)
      
      //ポップアップ作成
      val popup = new Popup(c,(p:Popup) => {
        // Runs when the popup closes: merges the screen's values into _param, then reloads only if
        // the comment text changed, so opening and closing without edits sends no request.
        val settings = p.content.asInstanceOf[SettingScreen]
        //設定内容補完
        this._param ++= (settings.getParam)
        //新しいコメントをもとめる
        val newComment = createComment
        if ( newComment.compareTo(this._comment) != 0 ){
          this._comment = newComment
          this.onUpdateFilter(this._param.toMap)
          this.repaint
        }
      })

      //クリックイベント設定
      c.onClick(e => {
        Option(e.target.id).foreach {
          // Resets both months to the current month on the screen only; _param is updated when the
          // popup closes.
          case 'clearBtn => {
            c.setParam(Map(
               "from" -> today.toRMonth().toStringYM
              ,"to"   -> today.toRMonth().toStringYM
            ))
            c.repaint
          }

          // Closing the popup runs the callback above, which applies the edited values.
          case 'ok => {
            popup.close
          }

          case _ =>    
        }
      })
      
      //画面に貼り付け
      pulldown(popup)
    }

    /**
     * 年月用
     */
    class MonthRow extends RowValue with PopupRoot {
      val picker = new MonthPicker {
        onMeasure = () => {
          val h = labelHeight > imgHeight match {
            case true  => labelHeight
            case false => imgHeight
          } 
  
          // Width is the rendered width of the month label plus the image width and the horizontal
          // padding.
          labelLen = tool.stringWidth(fm, selectedDate.toRMonth.toStringYM)
          labelHeight = fm.height
          ((labelLen + imgLen + padding.left_right), h + padding.top_bottom)
        }

        override def initialize(current:RDate, selected:RDate, from:RDate, to:RDate):Unit = {
          currentDate = current
          selectedDate = selected
          fromDate = from
          toDate = to
        }

        // Shows placeholder dashes when no date is selected; otherwise a four-digit year and a
        // zero-padded month.
        override def getDateLabel():String = {
          selectedDate match {
            case null => "----/--"
            case _ => "%4d/%02d".format(selectedDate.year, selectedDate.month)
          }
        }
      }
     
      //レイアウト情報
      this.append(picker)
        
      this.onMeasure = () => {
        picker.doMeasure
        ( picker.scroll.w, picker.scroll.h )
      }
      this.onLayout = () => {
        picker.doMeasure
        picker.doLayout
        picker.offset(0,0)
      }
  
      /**
       * Returns the selected date's month string, the same form that setValue accepts back through
       * RMonth.parse.
       */
      override def getValue:Option[Any] = {
        Some(picker.selectedDate.toRMonth().toStringYM)
      }

      /**
       * 画面への値設定
       */
      override def setValue(valueOpt:Option[Any]):Unit = {
        // Only String values are applied; anything else leaves the picker's selection unchanged.
        valueOpt match {
          case Some(a:String) => 
            picker.selectedDate = RMonth.parse(a).getStartDate
          case _ =>
        }
      }
  
  
    }
  }

  // Any filter update reloads; the passed map goes unused because reloadProfitLossMonthly reads
  // the filter bar directly.
  filterbar.onUpdateFilter = (param:Map[String,Any]) => {

    reloadProfitLossMonthly()
  }

  listPain.append(filterbar)
  // The update button reloads with the current filter even when nothing in it has changed.
  filterbar.updateButton.onClick( _ =>
    reloadProfitLossMonthly()
  )

  /**
   * リストエリア
   */
  val table = new Table
  table.model = listModel
  Table.prepareSingleSelection(table)

  // One render instance is reused for every row by swapping its data, so a caller must finish with
  // one row's render before asking for the next; onChangeStyle replaces it so that style changes
  // take effect.
  table.rowRenderFactory = new RowRenderFactory{
    private var render = new ProfitLossMonthlyRowRender(table)
    override def getRowRender(row:RowData):RowRender = {
      render.data = row
      render
    }
    override def onChangeStyle():Unit = {
      render = new ProfitLossMonthlyRowRender(table)
    }
  }

  listPain.append(table)

  /**
   * Blocks overlapping requests; it is set when a load starts and cleared on the UI thread in both
   * the success handler and the error handler.
   */
  private var _loadingDataNowForUI = false

  /**
   * データモデル
   */
  class ProfitLossMonthlyModel extends TableModel {

    /**
     * The default sort is month, in the descending direction.
     */
    protected var sortColumnId: Symbol = 'month
    protected var sortDir: Int = Table.SortDescend
    var hasNotSetYet = true
    /**
     * Rows are held in a TreeSet, so their order comes from the comparator and rows that compare
     * equal are kept only once.
     */
    var tree = buildTreeSet(sortColumnId,sortDir)

    /**
     * ソート作成
     */
    private def buildTreeSet(column:Symbol,dir:Int):TreeSet[ProfitLossMonthlyRow] = {
      //ソート条件
      val sort = new MultiSorter[ProfitLossMonthlyRow]
      // The primary key is the chosen column, and an unknown column id falls back to month; the
      // flag is true when the direction is descending.
      sort.add(
        ( a:ProfitLossMonthlyRow , b:ProfitLossMonthlyRow) => {
          column.name match {
            case "month"                  => a.src.month.compareTo(b.src.month)
            case "transactionProfitLoss"       => a.src.transactionProfitLoss.compareTo(b.src.transactionProfitLoss)
            case "totalSettledProfitLoss" => a.src.totalSettledProfitLoss.compareTo(b.src.totalSettledProfitLoss)
            case "pipProfitLoss"          => a.src.pipProfitLoss.compareTo(b.src.pipProfitLoss)
            case "swapProfitLoss"         => a.src.swapProfitLoss.compareTo(b.src.swapProfitLoss)
            case "depositAmount"          => a.src.depositAmount.compareTo(b.src.depositAmount)
            case "withdrawalAmount"       => a.src.withdrawalAmount.compareTo(b.src.withdrawalAmount)
            case "netAmount"              => a.src.netAmount.compareTo(b.src.netAmount)
            case _ => a.src.month.compareTo(b.src.month)
          }
        },
        dir == Table.SortDescend
      )
      //第２ソート第条件
      if ( column != 'month ){
        // Month is added as a tie-breaker for every other column so that rows with equal amounts
        // stay distinct in the set instead of being merged; it always gets true, the flag the
        // primary key uses for descending.
        sort.add(
          ( a:ProfitLossMonthlyRow , b:ProfitLossMonthlyRow) => a.src.month.compareTo(b.src.month), true )
      }

      TreeSet.empty(sort)
    }

    /**
     * count, iterator and getByID all read the current tree, so they reflect the latest sort once
     * onSortChanged swaps it in.
     */
    override def count:Int = tree.size
    override def iterator:Iterator[RowData] = tree.iterator
    override def getByID(id:Any):Option[ProfitLossMonthlyRow] = {
      // Linear search matching the row id, which is the month string.
      tree.find( _.id == id )
    }

    /**
     * ソート変更受信
     */
    override def onSortChanged():Unit = {

      // Builds a new set with the current sort and copies every row into it, because a TreeSet's
      // comparator is fixed when the set is created.
      val t = buildTreeSet(sortColumnId,sortDir)
      tree.foreach( t.add(_) )
      tree = t
      fireDataChange()
    }

    /**
     * データ設定
     */
    def setDataTree(data:Seq[ProfitLossMonthlySummaryDto]):Unit = {
      // Marks the model as loaded so onResume stops auto-loading, then replaces all rows with a
      // freshly sorted set built from data.
      hasNotSetYet = false
      tree.clear()

      val t = buildTreeSet(sortColumnId,sortDir)
      data.foreach( v => t.add(new ProfitLossMonthlyRow(v)) )
      tree = t

      //通知
      fireDataChange()
    }

    /**
     * カラム定義
     */
    override val allColumns:Seq[Column] = List(
       new Column(
         'month
        ,Attr(
           'title -> "年月"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.CENTER)
      )
      ,new ProfitColumn(
         'transactionProfitLoss
        ,Attr(
           'title -> "売買損益"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
      ,new ProfitColumn(
         'totalSettledProfitLoss
        ,Attr(
           'title -> "決済損益"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
      ,new ProfitColumn(
         'pipProfitLoss
        ,Attr(
           'title -> "pip損益"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
      ,new ProfitColumn(
         'swapProfitLoss
        ,Attr(
           'title -> "スワップ損益"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
      ,new Column(
         'depositAmount
        ,Attr(
           'title -> "入金"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
      ,new Column(
         'withdrawalAmount
        ,Attr(
           'title -> "出金"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
      ,new ProfitColumn(
         'netAmount
        ,Attr(
           'title -> "入出金差額"
          ,'width -> 90
          ,'sortable -> Column.Sortable
          ,'halign -> Style.RIGHT)
      )
    )
  }

  /**
   * 表示データ
   */
  class ProfitLossMonthlyRow(val src:ProfitLossMonthlySummaryDto) extends RowData {
    /**
     * Rows are identified by their month string; apply returns an empty string because cell text
     * comes from ProfitLossMonthlyRowRender.getValue.
     */
    override def id:Any = src.month.toStringYM
    override def apply(columnID:Symbol):Any = ""
  }

  /**
   * 一覧描画
   */
  class ProfitLossMonthlyRowRender(table:Table) extends SimpleRowRender(table) {

    /**
     * Returns a function from column id to display text: amounts go through fmtForUI, an unknown
     * column shows Column?, and a row of any other type gives empty cells.
     */
    override def getValue(row:RowData):(Symbol)=>Any = {
      row match {
        case row:ProfitLossMonthlyRow => {
          columnID:Symbol =>
            columnID.name match {
              case "month" => row.src.month.toStringYM
              case "transactionProfitLoss" => table.tool.raptor.fmtForUI(row.src.transactionProfitLoss)
              case "totalSettledProfitLoss" => table.tool.raptor.fmtForUI(row.src.totalSettledProfitLoss)
              case "pipProfitLoss" => table.tool.raptor.fmtForUI(row.src.pipProfitLoss)
              case "swapProfitLoss" => table.tool.raptor.fmtForUI(row.src.swapProfitLoss)
              case "depositAmount" => table.tool.raptor.fmtForUI(row.src.depositAmount)
              case "withdrawalAmount" => table.tool.raptor.fmtForUI(row.src.withdrawalAmount)
              case "netAmount" => table.tool.raptor.fmtForUI(row.src.netAmount)
              case _  => "Column?"
            }
        }
        case _ => {
          columnID:Symbol => ""
        }
      }
    }

    /**
     * CSV values are the display values, so numbers keep their fmtForUI formatting; csvBuilder
     * then strips the commas from them.
     */
    def getValueForCsv(row:RowData):(Symbol)=>Any = {
      row match {
        case row:ProfitLossMonthlyRow => {
          columnID:Symbol => this.getValue(row)(columnID)
        }
        case _ => {
          columnID:Symbol => ""
        }
      }
    }
  }

  /**
   * 月間損益集計データ
   */
  class ProfitLossMonthlySummaryDto(
     val month:RMonth
    ,val transactionProfitLoss:RInt
    ,val swapProfitLoss:RInt
    ,val totalSettledProfitLoss:RInt
    ,val pipProfitLoss:RDecimal
    ,val depositAmount:RInt
    ,val withdrawalAmount:RInt
    ,val netAmount:RInt
  )

  /**
   * 月間損益集計画面走査・表示(非同期)
   */
  private def reloadProfitLossMonthly():Unit = { 

    // Loads only while the content is active; a call made while inactive is dropped, and onResume
    // loads later if no data has been set yet.
    if (status != Content.Status.Active ){
      return 
    }

    //重複して取得しない
    if ( _loadingDataNowForUI ){
      return
    }
    // The flag is set before the request goes out, so further calls from the update button, a
    // filter change or a sort change are ignored until a handler clears it.
    _loadingDataNowForUI = true

    val filterParam = getFilterParam

    //サーバへ取得
    var temp:List[ProfitLossMonthlySummaryDto] = null;

    // The request body nests the month range under profitLossSummarySearchConditionDto and adds
    // the session id; sumRange is sent as the fixed value 3.
    val param = HashMap.empty[String,Any] 
    val searchDto = HashMap.empty[String,Any]
    searchDto += "monthFrom"        -> filterParam.getOrElse("from", "")
    searchDto += "monthTo"      -> filterParam.getOrElse("to", "")
    searchDto += "sumRange"     -> "3"
    param += "profitLossSummarySearchConditionDto" -> searchDto

    param += "sessionId"    -> tool.raptor.userInfoDto("sessionId")

    //ロード開始
    val progress = tool.toast(Toast.forProgress("月間損益集計データ取得中"))
    // The callback only converts the response into temp; the model is updated afterwards in the
    // then handler, on the UI thread.
    tool.raptor.pull(
      new Web.Request(
         service = "/condor-server-ws/services/profitLossSummarySearchService/getProfitLossMonthlySummary"
        ,param = param
        ,callback = (res) => {
          // One builder serves every entry, with its src pointed at each map in turn.
          val builder = new RValueBuilder(tool.raptor)

          //取得値差し替え
          temp = res("searchDtos").asInstanceOf[Seq[Map[String,String]]].map{ src =>
            builder.src = src
            new ProfitLossMonthlySummaryDto(
               month = builder.getAsMonth("month")
              ,transactionProfitLoss = builder.getAsInt("transactionProfitLoss")
              ,swapProfitLoss = builder.getAsInt("swapProfitLoss")
              ,totalSettledProfitLoss = builder.getAsInt("totalSettledProfitLoss")
              ,pipProfitLoss = builder.getAsDecimalForPips("pipProfitLoss")
              ,depositAmount = builder.getAsInt("depositAmount")
              ,withdrawalAmount = builder.getAsInt("withdrawalAmount")
              ,netAmount = builder.getAsInt("netAmount")
            )
           }.toList
        }
      )   
    )
    //正常時後処理
    .`then`((u:Any) => {
      // The loading flag, the progress toast and the model are changed only inside runOnUI.
      UI.runOnUI({
        _loadingDataNowForUI = false
        progress.close
        listModel.setDataTree(temp)
        this.revalidate
      })
    })
    //エラー時後処理
    .error((e:Any) => {
      //エラーメッセージの変換のみ
      val m = e match {
        // A null error gives an empty message, a PostError is translated by tool.getErrorMessage,
        // and anything else uses toString.
        case null => ""
        case e:Web.PostError => tool.getErrorMessage(e)
        case _ => e.toString
      }
      // Clears the flag so a later reload can run; the rows loaded earlier stay in the table.
      UI.runOnUI({
        _loadingDataNowForUI = false
        progress.close
        tool.toast(Toast.forError(m))
      })
    })
  }

  /**
   * 設定画面取得
   */
  def getSettingScreen():SettingScreen = {

    // The settings screen offers the font size radio and the footer actions; only the CSV action
    // is handled here.
    val ss = Content.createBaseSetting()

    //項目
    ss.addRow("tablefontsizetype","一覧のフォントサイズ",RowValue.radio(Seq((TableFont.SMALL,"小"),(TableFont.MEDIUM,"中"),(TableFont.LARGE,"大"))))
    // Capture sending is offered only outside the demo configuration.
    if ( !Config.isDEMO ){
      ss.footer.addItemSC2('sendCapture,"キャプチャ送信")
    }
    ss.footer.addItemSC2('csv,"CSV出力")
    ss.footer.addItemSC2('template,"テンプレートの適用・保存・管理")

    //ボタンイベント
    ss.footer.onClick(e => {
      e.target.id match {
        case null =>
        case 'csv => {
          def csvBuilder():List[String] = {
            val data = ListBuffer.empty[String]
            //検索条件
            data += "期間from,期間to"
            // The first two CSV lines are the filter header and the raw From and To values.
            data += getFilterParamCsv
            //ヘッダ行
            this.tool.appSetting.getCsvOutputType() match {
                // DISPLAYING mode writes only the visible columns, in table order; every other
                // mode writes all columns.
                case RCsvOutputType.DISPLAYING => {
                //列の順序・条件はテーブルモデルのカラム順・表示条件に従う
                val allColumns = this.table.model.allColumns
                val visibleColumns = this.table.model.visibleColumns
                //可視項目となりうるCSV列のindexを先に算出
                val visibleColumnsIndex = ListBuffer.empty[Int]
                // Maps each visible column to its index in allColumns. Example: with month and
                // netAmount visible, the indexes are 0 and 7.
                visibleColumns.foreach(col => {
                  allColumns.zipWithIndex.foreach(v => {
                    val (allCol,i) = (v._1, v._2)
                    if ( allCol.id == col.id ){
                      visibleColumnsIndex += i
                    }})
                })
                data += (
                  for (col <- visibleColumns) yield col.title
                ).mkString(",")

                //明細
                val outputLines = for (row <- this.table.model.iterator) yield {
                  // All column values are computed for each row and then picked by index; commas
                  // are removed so that a formatted amount such as 1,234 becomes 1234 and does not
                  // split the field.
                  val valBox = this.table.rowRenderFactory.getRowRender(row).asInstanceOf[ProfitLossMonthlyRowRender].getValueForCsv(row)
                  val values = for (col <- allColumns) yield {
                    valBox(col.id).toString.replaceAll(",","")
                  }
                  //カラム表示に従ったCSV値行の編集
                  visibleColumnsIndex.map(index => {
                    // A missing index gives an empty field rather than an error.
                    if ( values.isDefinedAt(index) ) {
                      values(index)
                    } else {
                      ""
                    }
                  }).mkString(",")
                }
                data ++= outputLines.toSeq
              }
              case _ => {
                val allColumns = this.table.model.allColumns

                //ヘッダ行
                data += (
                  for (col <- allColumns) yield col.title
                ).mkString(",")

                //明細
                val outputLines = for (row <- this.table.model.iterator) yield {
                  // Every column in allColumns order, with commas removed as in the
                  // visible-columns branch.
                  val valBox = this.table.rowRenderFactory.getRowRender(row).asInstanceOf[ProfitLossMonthlyRowRender].getValueForCsv(row)
                  (for (col <- allColumns) yield valBox(col.id).toString.replaceAll(",","")).mkString(",")
                }
                data ++= outputLines.toSeq
              }
            }

            // Holds the filter lines, the header and one line per row, in the model's current sort
            // order.
            data.toList
          }

          //実行
          CSVWriter.showCsvOutputType( tool, () => {
            CSVWriter.saveCSV( 
               tool
              ,csvBuilder
            )              
          })

        }
        // Other footer items, including sendCapture and template, are not acted on in this
        // handler.
        case _ => {
        }  
      }    
    })

    ss
  }

}
