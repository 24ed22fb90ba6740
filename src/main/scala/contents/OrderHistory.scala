/*
 * Shows the user's order history as a paged, server-sorted table under a filter bar, a page
 * selector and a last-updated label. All data comes from reloadOrderHistory, which builds a nested
 * search request from the filter bar, the selected page and the table's sort, then parses the
 * reply into RaptorDataOrderSearchDtos. On the UI thread it hands the rows to OrderHistModel and
 * rebuilds the page selector from the reply's paging block. Filter changes, the update button,
 * page selection, sort changes, parameter application and the first resume all trigger a reload.
 * The _loadingDataNowForUI flag lets only one request run at a time. The settings screen offers a
 * CSV export that reuses the same filter and sort.
 */
package contents

import scala.collection.mutable.ListBuffer
import scala.collection.mutable.HashMap
import raptor.CP
import raptor.Order
import raptor.RCloseOption
import raptor.RCloseSeq
import raptor.RDate
import raptor.RDateTime
import raptor.RDecimal
import raptor.RInt
import raptor.ROpenClose
import raptor.ROrderDiv
import raptor.ROrderExpireType
import raptor.ROrderStatus
import raptor.ROrderSubId
import raptor.ROrderType
import raptor.RSide
import raptor.RStraddle
import raptor.RTime
import raptor.RTriggerTarget
import raptor.RValueBuilder
import raptor.Web
import raptor.Web.PostError
import ui.AdvRowMenu
import ui.Attr
import ui.Column
import ui.Compo
import ui.Event
import ui.Label
import ui.Page
import ui.PageSelector
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.SimpleRowRender
import ui.Style
import ui.Table
import ui.TableFont
import ui.TableModelNullSort
import ui.Toast
import ui.UI.runOnUI
import assist.RowValue
import assist.SettingScreen
import desktop.Content
import desktop.OptionSettingListener
import util.CSVWriter
import util.Config
import contents.HistoryFilterSetting._

/*
 * 注文履歴
 */

class OrderHistory(paramJson: String) extends Compo with Content with OptionSettingListener {
  // The second argument gives MEDIUM as the table font size value for the saved-parameter JSON;
  // onParamApplied reads the same key back later.
  id = 'orderHistory
  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))
  changeTitle("注文履歴")

  override def kind = "orderhis"
  override def sendCapturePrefix = "注文履歴"

  /**
   * Rows per page. It is sent as pageRowSize on every request and passed to Page.by whenever the
   * page selector's item list is rebuilt.
   */
  val displayCountNum = 100

  /**
   * Stays null until the first successful load finishes; it then holds the server time at which
   * the table was last filled.
   */
  var updateDate:RDateTime = null

  /**
   * Label receives this as a function, so the text is worked out each time it is asked for, not
   * once. A time of 9:05:03 prints as 09:05:03 because of %02d; before any load the dashes
   * placeholder is shown.
   */
  def getUpdateLabel = {
    if (updateDate == null) {
      "最終更新：--:--:--"
    } else {
      "最終更新：%02d:%02d:%02d".format(updateDate.hour, updateDate.minute, updateDate.second)
    }
  }

  // Reports a fixed preferred size; the real size comes from the parent through onLayout.
  onMeasure = () => (400, 250)

  // Gives the whole padded client area to listPain, which then lays out its own children.
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    listPain.doMeasure
    listPain.doLayoutWith(w, h)
    listPain.offset(x, y)
  }

  /**
   * Holds the top row (filter bar on the left, then the page selector, then the update label at
   * the right edge) with the table filling the space below.
   */
  val listPain = new Compo {
    // Each child is measured so its natural size is known before layout, but the pane itself still
    // reports a fixed 400x250.
    onMeasure = () => {
      for (c <- children) {
        c.doMeasure
      }
      (400, 250)
    }

    onLayout = () => {
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      var h = client.h - padding.top_bottom

      // All three top-row parts must be measured before layout, because each one's x position
      // depends on the others' widths.
      filterbar.doMeasure
      updateLabel.doMeasure
      pageSelector.doMeasure

      // The label gets a fixed width of 125. It is placed at the right edge and bottom-aligned
      // with the filter bar: its y is the bar's height minus its own height.
      updateLabel.doLayoutWith(125, -1)
      updateLabel.offset(client.w - padding.right - updateLabel.client.w, y + filterbar.client.h - updateLabel.client.h)
      pageSelector.doLayoutWith(-1, filterbar.client.h)
      // The page selector sits left of the label with a 24-pixel gap. For example, w=800, label
      // 125 and selector 200 give wx = 800-125-24-200 = 451.
      val wx = w - updateLabel.client.w - 24 - pageSelector.client.w
      pageSelector.offset(wx, y)
      // The filter bar takes whatever width is left after both 24-pixel gaps. With the same
      // numbers that is 800-200-24-125-24 = 427.
      val ww = w - pageSelector.client.w - 24 - updateLabel.client.w - 24
      filterbar.doLayoutWith(ww, -1)
      filterbar.offset(x, y)

      //padding top 9
      y += filterbar.scroll.h + 9
      // The height shrinks by the same amount y grew, so the table ends at the bottom of the
      // client area. For example, h=250 with a 30-pixel bar leaves 250-39 = 211.
      h = h - (filterbar.scroll.h + 9)
      table.doMeasure
      table.doLayoutWith(w, h)
      table.offset(x, y)
    }
  }

  append(listPain)

  /**
   * Created before the table so the table can be bound to it. Its sort callback and the row menu
   * both work on this single instance.
   */
  val listModel = new OrderHistModel

  /**
   * Starting filter values. The keys must match the row keys added in filterSettingBuild and the
   * keys read by getFilterParam. A cp of 0 means no pair restriction, and bs ALL means both sides.
   */
  val initFilterData = Seq(
    "from" -> "NYCL",
    "to" -> "NYCL",
    "cp" -> 0,
    "bs" -> "ALL",
    "anyDateFrom" -> "",
    "anyDateTo" -> ""
  )

  /**
   * The filter bar with two overrides: filterSettingBuild adds the period, pair and side rows, and
   * createComment builds the summary text shown for the current filter.
   */
  val filterbar = new HistoryFilterBar(initFilterData, FOOTER_TEXT_NYCL) {
    override def filterSettingBuild(s:SettingScreen) = {
      val (from, to) = createFromToRowValue(tool, true)
      s.addRow("from", "期間From", from)
      s.addRow("to", "期間To", to)
      s.addRow("cp", "通貨ペア", RowValue.cp)
      s.addRow("bs", "売買区分", RowValue.radio(Seq("ALL" -> "全て", "SELL" -> "売のみ", "BUY" -> "買のみ")))
    }

    /*
     * コメントを生成
     */
    override def createComment:String = {
      // Each part is optional. The pair is dropped when cp is not an Int or not found in cpMap (cp
      // 0 included), and the side is dropped for ALL. collect then keeps only the parts that are
      // present.
      val buf = ListBuffer.empty[Option[String]]
      val p = getParam
      val (from:RDateTime, to:RDateTime) = getDateFromTo(tool)
      buf += Some("期間:" + from.toYMDHMS + "～" + to.toYMDHMS)
      buf += (p.getOrElse("cp", 0) match {
        case cp:Int => tool.raptor.cpMap.get(cp) match {
          case Some(cp) => Some(cp.text)
          case _ => None
        }
        case _ => None
      })
      buf += (p.getOrElse("bs", "ALL") match {
        case "BUY" => Some("買")
        case "SELL" => Some("売")
        case _ => None
      })

      val n = buf.collect {case Some(a) => a }.toList
      // The period is always present, so a length of 1 means no narrowing. "期間:a～b" gets no
      // suffix, while period plus 売 gives "期間:a～b, 売のみ".
      n.mkString("", ", ", if (n.length == 1) "" else "のみ")
    }
  }

  // Clearing the selection makes the next request ask for page 1, since reloadOrderHistory falls
  // back to 1 when nothing is selected.
  filterbar.onUpdateFilter = p => {
    pageSelector.selected = None
    reloadOrderHistory()
  }
  listPain.append(filterbar)
  // A manual refresh keeps the current page selection and sort.
  filterbar.updateButton.onClick { (e: Event) => {
      reloadOrderHistory()
    }
  }

  val pageSelector = new PageSelector
  // Starts with a total count of 0; the real list is rebuilt from totalCount after each load.
  pageSelector.items = Page.by(0, displayCountNum)
  listPain.append(pageSelector)

  /**
   * The bound method, not a string, is passed in, so the label follows updateDate without being
   * rebuilt.
   */
  var updateLabel = new Label(getUpdateLabel _, 'label)
  listPain.append(updateLabel)

  val table = new Table
  table.model = listModel
  Table.prepareSingleSelection(table)

  // One render instance is shared by every row. getRowRender only swaps its data, so a returned
  // render is valid only until the next call, and onChangeStyle replaces it with a fresh instance.
  table.rowRenderFactory = new RowRenderFactory() {
    private var render = new OrderHistRowRender(table)
    def getRowRender(row: RowData):RowRender = {
      render.data = row
      render
    }
    def onChangeStyle: Unit = {
      render = new OrderHistRowRender(table)
    }
  }

  listPain.append(table)
  // Picking a page refetches that page from the server; rows are never paged locally.
  pageSelector.onSelectChanged { (e: Event) => reloadOrderHistory() }

  /**
   * Set before a request is sent and cleared in both the finished and the failed handlers. While
   * it is set, reloadOrderHistory returns at once, so triggers that arrive during a load are
   * dropped, not queued.
   */
  private var _loadingDataNowForUI = false

  /**
   * The filter dates are set from server time before onParamApplied runs, so the first filter
   * comparison and any reload use that date range.
   */
  def onInit:Unit = {
    val currTime = tool.raptor.nowOnServerTime
    filterbar.setFilterDate(currTime)
    onParamApplied(Content.PA_INIT)
  }
  def onResume:Unit = {
    // Fetches only if the model has never received data; later resumes keep the rows already
    // shown.
    if (listModel.hasNotSetYet) reloadOrderHistory()
  }
  def onPause:Unit = {
  }
  def onDispose:Unit = {
  }

  /**
   * Only refreshes the filter summary text and layout; no data is refetched.
   */
  def onChangeOptionSettings: Unit = {
    filterbar.updateComment
    filterbar.revalidate
  }

  /**
   * Rebuilds and reattaches the row menu on each call. Then it applies the saved filter, font size
   * and table state, and reloads only if the filter or the sort actually changed, so a font-size
   * change alone does not refetch.
   */
  def onParamApplied(paStatus: Int):Unit = {
    val rowMenu = new AdvRowMenu(listModel)
    // The 変更履歴 item is enabled only for order rows whose correctDetailFlag is 1.
    rowMenu.addItem('doUpdateHist, "変更履歴", row => {
      row match {
        case row:OrderHistRow =>
          if (row.correctDetailFlag.asInt == 1) true else false
        case _ =>
          false
      }
    })
    table.setRowMenu(rowMenu)
    rowMenu.onMenuClick((e:Event, detail:Any) => {
      // The menu detail is a pair whose first element is the row id. getByID matches it against
      // recId, the row's position in the current page.
      val rowId = detail.asInstanceOf[(Any, Any)]._1
      Option(e.target.id) foreach {
        case 'doUpdateHist =>
          listModel.getByID(rowId) foreach { row =>
            row match {
              case row:OrderHistRow =>
                tool.openContents("orderupdhis", Map("orderId" -> row.src.orderId))
              case _ =>
            }
          }
      }
    })

    // The filter is applied without firing onUpdateFilter, so the reload is decided below instead.
    // The returned flag says whether the filter values differed from before.
    val isFilterChanged = filterbar.setParamWithoutEvent(param.getOrElse("filter", null))
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    // The sort is captured before setSaveParam, because the restored table state may carry a
    // different sort; the comparison below depends on this order.
    val oldSort = table.model.getSort
    table.model.setSaveParam(param.get("table"))
    table.onStructureChanged
    if (isFilterChanged) {
      pageSelector.selected = None
    }
    val sort = table.model.getSort
    if (oldSort != sort || isFilterChanged) reloadOrderHistory()
  }

  /**
   * Writes the three keys that onParamApplied reads back, so a save followed by an apply restores
   * the same view.
   */
  def onSaveParam:Unit = {
    param("table") = table.model.getSaveParam
    param("tablefontsizetype") = table.tableFont.getSizeType
    param("filter") = filterbar.getParam
  }

  /**
   * Turns the filter bar into string request values. Dates use toRaptorFormat. A cp of 3 becomes
   * "3", and 0 or a non-Int becomes an empty string. BUY and SELL become their RSide codes as
   * text, and anything else becomes an empty string.
   */
  def getFilterParam = {
    val filterParam = HashMap.empty[String, String]
    val param = filterbar.getParam

    val (from:RDateTime, to:RDateTime) = filterbar.getDateFromTo(tool)
    filterParam += ("from" -> from.toRaptorFormat)
    filterParam += ("to" -> to.toRaptorFormat)
    val cp = param.getOrElse("cp", 0) match {
      case i:Int =>
        if (i == 0) "" else i.toString
      case _ =>
        ""
    }
    filterParam += ("cp" -> cp)
    val bs = param.getOrElse("bs", "ALL") match {
      case "BUY" =>
        RSide.BUY.code.toString
      case "SELL" =>
        RSide.SELL.code.toString
      case _ =>
        ""
    }
    filterParam += ("bs" -> bs)
    filterParam
  }

  /*
   * CSV用のフィルタ条件文字列を返す
   * 「期間From,期間To,通貨ペア,売買区分」
   */
  def getFilterParamCsv = {
    // Builds the second header line of the CSV in the same column order as the title line set in
    // the CSV handler.
    val data = ListBuffer.empty[String]
    val param = filterbar.getParam

    val (from:RDateTime, to:RDateTime) = filterbar.getDateFromTo(tool)
    data += from.toYMDHMS
    data += to.toYMDHMS
    // A cp of 0 prints 全通貨; any other Int prints that pair's text from cpMap.
    val cp = param.getOrElse("cp", 0) match {
      case i:Int =>
        if (i == 0)
          "全通貨"
        else
          tool.raptor.cpMap(i).text
      case _ =>
        ""
    }
    data += cp
    val bs = param.getOrElse("bs", "ALL") match {
      case "ALL" =>
        "全売買"
      case "BUY" =>
        "買"
      case "SELL" =>
        "売"
      case _ =>
        ""
    }
    data += bs
    data.mkString(",")
  }

  /**
   * Adds a font-size radio row and footer items. The capture item is left out under the DEMO
   * config. The footer handler acts only on 'csv; null ids and every other id are ignored here.
   */
  def getSettingScreen: assist.SettingScreen = {
    val ss = Content.createBaseSetting
    ss.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(
      Seq(TableFont.SMALL -> "小", TableFont.MEDIUM -> "中", TableFont.LARGE -> "大")
    ))
    if (!Config.isDEMO) {
      ss.footer.addItemSC2('sendCapture, "キャプチャ送信")
    }
    ss.footer.addItemSC2('csv, "CSV出力")
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    ss.footer.onClick(e => {
      e.target.id match {
        case null =>
        case 'csv =>
          // The CSV request reuses the table's filter and sort but carries no page index or row
          // size.
          val filterParam = getFilterParam
          /*
           * CSV出力用のurl先代入パラメータを設定
           * (filterbarの設定内容に合わせる)
           */
          val _oneTimeParam = Map("orderReceivedDateTimeFrom" -> filterParam.getOrElse("from", "")
             ,"orderReceivedDateTimeTo" -> filterParam.getOrElse("to", "")
             ,"symbolCode" -> filterParam.getOrElse("cp", "")
             ,"side" -> filterParam.getOrElse("bs", ""))

          /*
           * サーバーに送信するjsonのparam部に相当
           */
          val _param:Map[String,Any] = Map("orderSearchConditionDto" -> _oneTimeParam)

          /*
           * ソート情報を得る
           */
          val (sn, so) = listModel.getSortParam
          // Holds the same sort name and direction the table sends, or two empty strings when no
          // sort is set.
          val _sortParam: Map[String,Any] = Map("sortname" -> sn,
                                                "sortorder" -> so)
          /*
           * titleで使用する情報のセット
           * 期間、通貨ペア、売買区分を指定した内容に設定
           */
          val header = ListBuffer.empty[String]
          // The header holds two CSV lines: fixed titles, then the current filter values from
          // getFilterParamCsv.
          header += "期間from,期間to,通貨ペア,売買区分"
          header += getFilterParamCsv

          /*
           * table項目のタイトル出力のため値をセット
           * 「allColumnsTitle」＝＞すべての項目名を順番通りに連結
           * 「visibleColumnsTitle」＝＞表示されている項目名を順番通りに連結
           * 「visibleColumnsIndex」＝＞↑の項目に対応するallColumnsのindexを格納
           */
           val allColumnsTitle = table.model.allColumns.map(_.title).mkString(",")
           // Column titles go in two forms, every column and only the visible ones.
           // visibleColumnsIndex maps each visible column back to its index in allColumns; for
           // example, visible orderId and symbolCode give indices 1 and 2.
           val visibleColumns = table.model.visibleColumns
           val visibleColumnsTitle = visibleColumns.map(_.title).mkString(",")
           val visibleColumnsIndex = ListBuffer.empty[Int]
           for {
             col <- visibleColumns
           } {
             for {
               (allCol, i) <- table.model.allColumns.zipWithIndex
             } {
               // Ids are compared, not titles, so the index stays right even if two columns shared
               // a title. The collected lists are then passed to CSVWriter.showCsvDownloadDlg
               // together with the search and one-time URL service paths.
               if (allCol.id == col.id) visibleColumnsIndex += i
             }
           }

           /*
            * 最後にcsv送信メソッドをコール
            */
           CSVWriter.showCsvDownloadDlg(tool, "注文履歴", "/condor-server-ws/services/orderSearchService/getOrderInfomationByCondition", "/condor-server-ws/services/oneTimeService/getOneTimeUrlOrderListCsv",
                                        _param, _oneTimeParam, _sortParam, header.toSeq, allColumnsTitle, visibleColumnsTitle, visibleColumnsIndex.toSeq)
        case _ =>
      }
    })
    ss
  }

  /**
   * Runs only while the content is Active and no load is in flight. The request nests as param →
   * orderSearchConditionDto → searchDto, and searchDto carries tableResultConditionDto for the
   * paging and sort values.
   */
  private def reloadOrderHistory(){
    if (status == Content.Status.Active && _loadingDataNowForUI == false) {
      _loadingDataNowForUI = true

      val filterParam = getFilterParam
      // Filled in by the success callback and read in the finished callback, so they stay null if
      // the success callback never runs.
      var temp:List[RaptorDataOrderSearchDtos] = null
      var tempRoot:RaptorDataOrderSearch = null
      var tempPage:RaptorDataPagingResultDto = null
      val param = HashMap.empty[String, Any]
      val searchDto = HashMap.empty[String, Any]
      val tableDto = HashMap.empty[String, Any]

      // Falls back to page 1 when no page is selected, which is the state after a filter change.
      val pageIndex = pageSelector.selected.map(_.pageNum).getOrElse(1)
      tableDto += ("pageRowSize" -> displayCountNum.toString)
      tableDto += ("pageIndex" -> pageIndex.toString)
      val (sn, so) = listModel.getSortParam
      tableDto += ("sortname" -> sn)
      tableDto += ("sortorder" -> so)

      // Only the received-date range, pair and side come from the filter; the other search fields
      // are always sent as empty strings.
      searchDto += ("orderReceivedDateTimeFrom" ->  filterParam.getOrElse("from", ""))
      searchDto += ("orderReceivedDateTimeTo" ->  filterParam.getOrElse("to", ""))
      searchDto += ("execDateTimeFrom" -> "")
      searchDto += ("execDateTimeTo" -> "")
      searchDto += ("symbolCode" ->  filterParam.getOrElse("cp", ""))
      searchDto += ("orderDiv" -> "")
      searchDto += ("side" -> filterParam.getOrElse("bs", ""))
      searchDto += ("orderStatus" -> "")
      searchDto += ("orderSubId" -> "")
      searchDto += ("tableResultConditionDto" -> tableDto)

      param += ("orderSearchConditionDto" -> searchDto)
      // The session id from the logged-in user's info goes into each request.
      param += ("sessionId" -> tool.raptor.userInfoDto("sessionId"))

      // This progress toast is closed in both the finished and the failed handlers.
      val progress = tool.toast(Toast.forProgress("注文履歴データ取得中"))

      tool.raptor
      .pull(new Web.Request(
          "/condor-server-ws/services/orderSearchService/getOrderInfomationByCondition",
          param,
        (res:Map[String, Any]) => {
          /* success */
          val builder = new RValueBuilder(tool.raptor)
          // One RValueBuilder is reused by reassigning its src. Every getAs call reads from
          // whichever map src points to at that moment, so each group of reads must follow its own
          // assignment.
          val srcMain = res
          val srcPage = res("pagingResultDto").asInstanceOf[Map[String, Any]]
          val srcList = res("orderSearchDtos").asInstanceOf[Seq[Map[String, String]]]

          temp = srcList.map(src => {
            builder.src = src
            // The row's pair is read first because every getAsRate call for the row needs it.
            val cp = builder.getAsCP("symbolCode")
            // Arguments are positional, so their order must match the RaptorDataOrderSearchDtos
            // constructor exactly.
            new RaptorDataOrderSearchDtos(
              builder.getAsString("orderId"),
              ROrderSubId.parse(builder.getAsString("orderSubId")),
              builder.getAsInt("version"),
              builder.getAsDateTime("orderReceivedDate"),
              builder.getAsDateTime("executeDate"),
              cp,
              ROpenClose.parse(builder.getAsString("openClose")),
              builder.getAsSide("buySellType"),
              builder.getAsOrderStatus("orderStatus"),
              builder.getAsInt("orderQty"),
              builder.getAsOrderType("orderType"),
              builder.getAsRate("orderPrice", cp),
              ROrderDiv.parse(builder.getAsString("orderDiv")),
              builder.getAsRate("triggerPrice", cp),
              builder.getAsRate("adjPrice", cp),
              Order.getActivatePrice(builder),
              builder.getAsDateTime("activateDateTime"),
              builder.getAsInt("slippage"),
              builder.getAsInt("pipSpread"),
              ROrderExpireType.parse(builder.getAsString("orderExpireType")),
              builder.getAsDate("orderExpireDate"),
              builder.getAsTime("orderExpireTime"),
              builder.getAsInt("correctableFlag"),
              builder.getAsInt("cancelableFlag"),
              builder.getAsInt("correctDetailFlag"),
              builder.getAsRate("execPrice", cp),
              builder.getAsInt("execQty"),
              builder.getAsDateTime("orderCancelDateTime"),
              RStraddle.parse(builder.getAsString("straddle")),
              RCloseSeq.parse(builder.getAsString("closeSeq")),
              RCloseOption.parse(builder.getAsString("closeOption")),
              builder.getAsInt("orderRequiredMargin"),
              builder.getAsString("positionId"),
              builder.getAsInt("acceptSpread"),
              builder.getAsCP("activateSymbolCode"),
              RTriggerTarget.parse(builder.getAsString("activateTargetRate")),
              builder.getAsDate("repeatEndDate")
            )
          }).toList

          // src is switched to the paging block before its fields are read, and then to the
          // top-level map for the result fields.
          builder.src = srcPage
          tempPage =  new RaptorDataPagingResultDto(
              builder.getAsInt("count"),
              builder.getAsInt("totalCount"),
              builder.getAsInt("pageIndex"),
              builder.getAsInt("pageRowSize"),
              builder.getAsInt("totalPageCount"),
              builder.getAsInt("currentRowFrom"),
              builder.getAsInt("currentRowTo")
          )

          builder.src = srcMain
          // The root keeps the same row list as temp, which is also passed separately to
          // setDataTree.
          tempRoot =  new RaptorDataOrderSearch(
              builder.getAsString("result"),
              builder.getAsString("message"),
              builder.getAsString("operationNumber"),
              builder.getAsInt("orderSearchDtosCnt"),
              temp,
              tempPage
          )
        }))
        .`then`((a:Any) => {
          /* finished */
          runOnUI {
            // Runs on the UI thread. The flag is cleared and the toast closed before the model and
            // page selector are updated from the reply.
            _loadingDataNowForUI = false
            progress.close

            listModel.setDataTree(tempRoot, temp)
            updateDate = tool.raptor.nowOnServerTime
            // The page selector follows the server's paging reply, not the page that was asked
            // for. For example, totalCount 250, pageIndex 3 and rows 201 to 250 select page 3 with
            // that row range.
            val displayPage = tempRoot.pagingResultDto.pageIndex.asInt
            val listCount = tempRoot.pagingResultDto.totalCount.asInt
            val rowFrom = tempRoot.pagingResultDto.currentRowFrom.asInt
            val rowTo = tempRoot.pagingResultDto.currentRowTo.asInt
            pageSelector.items = Page.by(listCount, displayCountNum)
            pageSelector.selected = Some(new Page(displayPage, rowFrom, rowTo))
            revalidate
          }
        })
        .error((e:Any) => {
          /* failed */
          val m = e match {
            case null => ""
            case e: PostError => tool.getErrorMessage(e)
            case e => e.toString()
          }
          runOnUI {
            // Clearing the flag here is what lets the next trigger send a request after a failure.
            _loadingDataNowForUI = false
            progress.close
            tool.toast(Toast.forError(m))
          }
        })
    }
  }

  //=================================
  // History List Model
  //=================================

  class RaptorDataOrderSearch (
        val result:String,
        val message:String,
        val operationNumber: String,
        val orderSearchDtosCnt:RInt,
        val orderSearchDtos:List[RaptorDataOrderSearchDtos],
        val pagingResultDto:RaptorDataPagingResultDto
      ) {}

  /**
   * One order as parsed from the search reply; the fields appear in the same order as the builder
   * reads in reloadOrderHistory.
   */
  class RaptorDataOrderSearchDtos (
        val orderId: String,
        val orderSubId: ROrderSubId,
        val version: RInt,
        val orderReceivedDate: RDateTime,
        val executeDate: RDateTime,
        val symbolCode: CP,
        val openClose: ROpenClose,
        val buySellType: RSide,
        val orderStatus: ROrderStatus,
        val orderQty: RInt,
        val orderType: ROrderType,
        val orderPrice:RDecimal,
        val orderDiv: ROrderDiv,
        val triggerPrice: RDecimal,
        val adjPrice: RDecimal,
        val activatePrice: RDecimal,
        val activateDateTime: RDateTime,
        val slippage: RInt,
        val pipSpread: RInt,
        val orderExpireType: ROrderExpireType,
        val orderExpireDate: RDate,
        val orderExpireTime: RTime,
        val correctableFlag: RInt,
        val cancelableFlag: RInt,
        val correctDetailFlag: RInt,
        val execPrice:RDecimal,
        val execQty: RInt,
        val orderCancelDateTime: RDateTime,
        val straddle: RStraddle,
        val closeSeq: RCloseSeq,
        val closeOption: RCloseOption,
        val orderRequiredMargin:RInt,
        val positionId:String,
        val acceptSpread:RInt,
        val activateSymbolCode:CP,
        val activateTargetRate: RTriggerTarget,
        val repeatEndDate:RDate
      ) {}

  /**
   * Paging values from the reply. pageIndex and the row range select the page, and totalCount
   * rebuilds the page list.
   */
  class RaptorDataPagingResultDto (
        val count: RInt,
        val totalCount: RInt,
        val pageIndex: RInt,
        val pageRowSize: RInt,
        val totalPageCount:RInt,
        val currentRowFrom: RInt,
        val currentRowTo: RInt
      ) {}

  /**
   * recId is the row's position within the current page. Ids therefore restart at 0 on every load,
   * and a row id is only meaningful until the next reload.
   */
  class OrderHistRow(
      val recId:Int,
      val src:RaptorDataOrderSearchDtos
    ) extends ComRow {

    def id: Any = recId
    val cp = src.symbolCode
    /**
     * Fixed at 1 for every order row.
     */
    val midashi = 1

    val correctDetailFlag = src.correctDetailFlag
  }

  /**
   * onSortChanged does not reorder rows locally; it reloads from the server, which sorts using
   * getSortParam.
   */
  class OrderHistModel extends TableModelNullSort {
    def onSortChanged {
      reloadOrderHistory()
    }

    /**
     * Maps the sort column through sortNameMap, with an empty name for unknown ids. 'orderQty
     * ascending gives ("orderQry", "ASC"), and no sort gives ("", "").
     */
    def getSortParam = {
      import Table._
      val a = sortNameMap.getOrElse(sortColumnId, "")
      sortDir match {
        case SortNone =>
          ("", "") //指定なし
        case SortAscend =>
          (a, "ASC")
        case SortDescend =>
          (a, "DESC")
      }
    }

    /**
     * Turns false on the first setDataTree and is never set back here; onResume uses it to load
     * only once.
     */
    var hasNotSetYet = true
    private var dataArray = IndexedSeq.empty[OrderHistRow]

    /**
     * Replaces all rows with the new list, numbering them from 0 in list order, then fires a data
     * change so the table repaints.
     */
    def setDataTree(root:RaptorDataOrderSearch, list:Seq[RaptorDataOrderSearchDtos]) {
      hasNotSetYet = false
      dataArray = list.zipWithIndex.map { case (m, i) =>
          new OrderHistRow(i, m)
        }.toIndexedSeq
      fireDataChange
    }

    def count = dataArray.size
    def iterator: Iterator[RowData] = dataArray.iterator

    /**
     * Linear search by id within the current page only.
     */
    def getByID(id:Any): Option[ComRow] = {
      dataArray.find(_.id == id)
    }

    import Column._
    /**
     * Column ids are the keys used by OrderHistRowRender.getValue and sortNameMap. The list order
     * is the index order used for the CSV column mapping.
     */
    val allColumns: Seq[Column] = List[Column](
        new Column('orderReceivedDate, Attr('title -> "注文受付日時" , 'width -> 160, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new HistNumberColumn('orderId, Attr('title -> "注文番号" , 'width -> 160, 'sortable -> Sortable, 'halign -> Style.CENTER)),
        new CPColumn('symbolCode, Attr('title -> "通貨ペア", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.CENTER)),
        new Column('orderSubId, Attr('title -> "注文手法", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new HistSideColumn('buySellType, Attr('title -> "売買", 'width -> 50, 'sortable -> Sortable, 'halign -> Style.CENTER)),
        new Column('orderDiv, Attr('title -> "注文区分", 'width -> 80, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('straddle, Attr('title -> "両建", 'width -> 70, 'sortable -> Sortable, 'halign -> Style.CENTER)),
        new Column('closeSeq, Attr('title -> "決済順序", 'width -> 70, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('closeOption, Attr('title -> "決済順序(オプション)", 'width -> 110, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('orderQty, Attr('title -> "注文Lot数", 'width -> 60, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('execQty, Attr('title -> "約定Lot数", 'width -> 60, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('orderType, Attr('title -> "執行条件", 'width -> 110, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('orderPrice, Attr('title -> "指定レート", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('pipSpread, Attr('title -> "決済pip差", 'width -> 80, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('adjPrice, Attr('title -> "トレール", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('activatePrice, Attr('title -> "トリガー価格", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('execPrice, Attr('title -> "約定価格", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('orderCancelDateTime, Attr('title -> "約定・取消日時", 'width -> 160, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('orderStatus, Attr('title -> "注文状況", 'width -> 140, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('activateDateTime, Attr('title -> "トリガー日時", 'width -> 160, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('orderExpire, Attr('title -> "有効期限", 'width -> 140, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('orderExpireDateTime, Attr('title -> "時間指定", 'width -> 150, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('slippage, Attr('title -> "許容スリップ", 'width -> 70, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('spread, Attr('title -> "許容スプレッド", 'width -> 70, 'sortable -> Sortable, 'halign -> Style.RIGHT)),
        new Column('activateSymbolCode, Attr('title -> "トリガー通貨ペア", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('activateTargetRate, Attr('title -> "トリガー監視レート", 'width -> 90, 'sortable -> Sortable, 'halign -> Style.LEFT)),
        new Column('repeatEndDate, Attr('title -> "リピート終了日", 'width -> 150, 'sortable -> Sortable, 'halign -> Style.LEFT))
    )

    /**
     * Translates column ids into the server's sort field names. Every sortable column id needs an
     * entry here, or it sorts with an empty name.
     */
    val sortNameMap = Map(
        'orderReceivedDate -> "orderDateTime",
        'orderId -> "orderId",
        'symbolCode -> "symbolCode",
        'orderSubId -> "orderMethod",
        'buySellType -> "side",
        'orderDiv -> "orderDivision",
        'straddle -> "crossOrderDivision",
        'closeSeq -> "closeSeq",
        'closeOption -> "closeOption",
        'orderQty -> "orderQry",
        'execQty -> "ExecQry",
        'orderType -> "orderType",
        'orderPrice -> "price",
        'pipSpread -> "pipSpread",
        'adjPrice -> "adjPrice",
        'execPrice -> "execPrice",
        'orderCancelDateTime -> "execCancelDateTime",
        'orderStatus -> "orderStatus",
        'orderExpire -> "timeInForce",
        'slippage -> "slippagePrice",
        'activatePrice -> "activatePrice",
        'activateDateTime -> "activateDateTime",
        'orderExpireDateTime -> "startTime",
        'spread -> "acceptSpread",
        'activateSymbolCode -> "activateSymbolCode",
        'activateTargetRate -> "activateTargetRate",
        'repeatEndDate -> "repeatEndDate"
    )

  }

  //=================================
  // History List Row Renderer
  //=================================
  class OrderHistRowRender(table:Table) extends SimpleRowRender(table) {
    /**
     * Returns a per-column lookup for one row. Rows that are not OrderHistRow get an empty string
     * for every column, and an unknown column id shows "Column?".
     */
    override def getValue(row:RowData):Symbol => Any = {
      row match {
        case row:OrderHistRow =>
          (columnID: Symbol) => columnID match {
            case 'orderReceivedDate =>  table.tool.raptor.fmtForUI.YMDHMS(row.src.orderReceivedDate)
            case 'orderId         =>  row.src.orderId
            // The raw CP is returned here for CPColumn to draw; getValueForCsv replaces it with
            // text.
            case 'symbolCode      =>  row.src.symbolCode
            case 'orderSubId      =>  ROrderSubId.getDoneSignText(row.src.orderSubId)
            case 'buySellType     =>  row.src.buySellType
            case 'orderDiv        =>  table.tool.raptor.fmtForUI(row.src.orderDiv)
            case 'straddle        =>  table.tool.raptor.fmtForUI(row.src.straddle)
            case 'closeSeq        =>  table.tool.raptor.fmtForUI(row.src.closeSeq)
            case 'closeOption     =>  getCloseOptionText(row.src.closeOption)
            case 'orderQty        =>  table.tool.raptor.fmtForUI.lot(row.src.orderQty)
            case 'execQty         =>  table.tool.raptor.fmtForUI.lot(row.src.execQty)
            case 'orderType       =>  ROrderType.getOrderTypeText(row.src.orderSubId, row.src.orderType, row.src.buySellType)
            // Shows the trigger price when one is present and the order price otherwise.
            case 'orderPrice      =>  table.tool.raptor.fmtForUI(if (row.src.triggerPrice != null) row.src.triggerPrice else row.src.orderPrice)
            case 'pipSpread       =>  table.tool.raptor.fmtForUI(row.src.pipSpread)
            case 'adjPrice        =>  table.tool.raptor.fmtForUI(row.src.adjPrice)
            case 'activatePrice   =>  table.tool.raptor.fmtForUI(row.src.activatePrice)
            case 'execPrice       =>  table.tool.raptor.fmtForUI(row.src.execPrice)
            // Prefers the execution time and falls back to the cancel time only when no execution
            // time exists.
            case 'orderCancelDateTime =>  getExecuteCancelDateTime(row.src.executeDate, row.src.orderCancelDateTime)
            case 'orderStatus     =>  table.tool.raptor.fmtForUI(row.src.orderStatus)
            case 'activateDateTime => table.tool.raptor.fmtForUI.YMDHMS(row.src.activateDateTime)
            case 'orderExpire     =>  getExpireTypeText(row.src.orderExpireType, row.src.orderExpireDate, row.src.orderExpireTime)
            case 'orderExpireDateTime => getExpireDateTimeText(row.src.orderExpireType, row.src.orderExpireDate, row.src.orderExpireTime)
            case 'slippage        =>  table.tool.raptor.fmtForUI(row.src.slippage)
            case 'spread          =>  table.tool.raptor.fmtForUI(row.src.acceptSpread)
            case 'activateSymbolCode => table.tool.raptor.fmtForUI(row.src.activateSymbolCode)
            // A null trigger target shows as an empty string instead of failing on text.
            case 'activateTargetRate => Option(row.src.activateTargetRate).map(_.text).getOrElse("")
            case 'repeatEndDate    =>  table.tool.raptor.fmtForUI.YMD(row.src.repeatEndDate)
            case _ => "Column?"
          }
        case _ =>
          (columnID: Symbol) => ""
      }
    }

    /**
     * Identical to getValue except that the pair becomes its text, since the CSV needs a string
     * where the table cell uses the CP object.
     */
    def getValueForCsv(row:RowData):Symbol => Any = {
      row match {
        case row:OrderHistRow =>
          (columnID: Symbol) => columnID match {
            //通貨ペアのみテキスト表現にする
            case 'symbolCode      => row.src.symbolCode.text
            case _ => getValue(row)(columnID)
          }
        case _ =>
          (columnID: Symbol) => ""
      }
    }

    /**
     * Both null and NOTHING display as blank.
     */
    def getCloseOptionText(closeOption:RCloseOption) = {
      if (closeOption == null || closeOption == RCloseOption.NOTHING) {
        ""
      } else {
        closeOption.text
      }
    }

    def getExecuteCancelDateTime(execDateTime:RDateTime, cancelDateTime:RDateTime) = {
      if (execDateTime == null) {
        table.tool.raptor.fmtForUI.YMDHMS(cancelDateTime)
      } else {
        table.tool.raptor.fmtForUI.YMDHMS(execDateTime)
      }
    }

    /**
     * DAY and GTC show their type text, GTD shows date and time, GTDD shows the date only, and
     * null shows blank.
     */
    def getExpireTypeText(expireType:ROrderExpireType, expireDate:RDate, expreTime:RTime) = {
      expireType match {
        case null =>
         ""
        case ROrderExpireType.DAY =>
          ROrderExpireType.DAY.text
        case ROrderExpireType.GTC =>
          ROrderExpireType.GTC.text
        case ROrderExpireType.GTD =>
          tool.raptor.fmtForUI.YMDHM(expireDate, expreTime)
        case ROrderExpireType.GTDD =>
          tool.raptor.fmtForUI.YMD(expireDate)
      }
    }

    def getExpireDateTimeText(expireType:ROrderExpireType, expireDate:RDate, expreTime:RTime) = {
      if (expireType != null) {
        ""
      } else {
        tool.raptor.fmtForUI.YMDHM(expireDate, expreTime)
      }
    }
  }
}
