/*
 * Shows a "約定履歴" panel that fetches contract history from the server and lets the user filter it
 * and page through it. A filter bar, a page selector and a last-update label share one row inside
 * listPain, and its layout gives the filter bar whatever width the other two leave. Changing the
 * filter, pressing the filter bar's update button or picking a page all call
 * reloadAgreementHistory. That method turns the filter into request values through getFilterParam,
 * posts them and builds typed records from the reply. Then, on the UI thread, it fires
 * onUpdateAgreementHistory, stamps updateDate and rebuilds the page list. setModel must run before
 * any reload, because the request reads chartModel.cpCode.
 */
package chart
import assist._
import ui._
import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer
import raptor._
import contents.HistoryFilterBar
import contents.HistoryFilterSetting
import contents.RaptorDataContractSearch
import contents.RaptorDataContractSearchDtos
import contents.RaptorDataPagingResultDto

class AgreementHistoryBar extends FontStyle {

  private var chartModel :ChartModel = null 
  /**
   * Rows per page: sent as pageRowSize and also used by Page.by to split the total row count into
   * pages.
   */
  private val displayCountNum = 100 
  
  /**
   * Stays null until the first successful reload, and becomes null again after reset;
   * getUpdateLabel then shows dashes.
   */
  private var updateDate :RDateTime = null
  
  def setModel(updatechartModel :ChartModel) :Unit = {
    chartModel = updatechartModel 
  }
  
  /**
   * Formats the server time as zero-padded fields, so 9:05:03 becomes "最終更新：09:05:03".
   */
  def getUpdateLabel() :String = {
    if (updateDate == null){
      "最終更新：--:--:--"
    } else {
      "最終更新：%02d:%02d:%02d".format(updateDate.hour,updateDate.minute,updateDate.second)
    }
  }

  /**
   * Clearing the selection makes the next reload ask for page 1, since pageIndex defaults to 1
   * when nothing is selected; this method does not reload by itself.
   */
  def reset() = {
    updateDate = null
    pageSelector.selected = None 
  } 
  
  val titleLabel = Label("約定履歴",'label)
  append(titleLabel)
  
  val listPain = new Compo{

    // The width is the sum of the children's widths and the height is the tallest child's, because
    // the children sit side by side in one row.
    onMeasure = () => {
      children.foreach(_.doMeasure)
      val wSum = children.map(_.scroll.w).sum
      val hMax = children.map(_.scroll.h).max
      (wSum,hMax)
    } 
    onLayout = () => {
      var x = padding.left 
      var y = padding.top 
      val w :Int = client.w - padding.left_right
      var h :Int = client.h - padding.top_bottom
      var wx = 0; var ww = 0;
      // All four children are measured first because every offset below reads their scroll sizes.
      titleLabel.doMeasure
      filterbar.doMeasure
      updateLabel.doMeasure
      pageSelector.doMeasure

      titleLabel.doLayout
      // Centres the title vertically against the filter bar's height.
      titleLabel.offset(x ,y + (filterbar.scroll.h - titleLabel.scroll.h)/2)
      x += titleLabel.client.w + 12 
      
      // The width the filter bar would get with the label and selector at full height. For
      // example, with zero padding, w=1000, title 60, label 125 and selector 150, this gives
      // 1000-60-12-125-24-150-24 = 605.
      val maxFilterbarWidth = 
        w  - titleLabel.client.w -12 -updateLabel.scroll.w -24 -pageSelector.scroll.w -24 
      // Wide case: the label is bottom-aligned at the right edge, and the selector sits 24 to its
      // left. In the example, wx = 1000-125-24-150 = 701 and ww = 605.
      if (maxFilterbarWidth > 215){
        updateLabel.doLayoutWith(125,-1)
        updateLabel.offset(
          client.w - padding.right - updateLabel.client.w ,
          y + filterbar.client.h - updateLabel.client.h
        )
        pageSelector.doLayoutWith(-1,filterbar.client.h)
        wx = w -updateLabel.client.w -24 -pageSelector.client.w 
        pageSelector.offset(wx,y)
        ww = w - x - pageSelector.client.w - 24 -updateLabel.client.w -24 
      } else {
        updateLabel.doLayoutWith(125,filterbar.client.h / 2)
        updateLabel.offset(
          client.w - padding.right - updateLabel.client.w ,
          y + filterbar.client.h - updateLabel.client.h
        )
        pageSelector.doLayoutWith(125,filterbar.client.h / 2)
        wx = w - pageSelector.client.w 
        pageSelector.offset(wx,y)
        ww = w - x - pageSelector.client.w - 24 
      }
        
        
      filterbar.doLayoutWith(ww,-1)
      filterbar.offset(x ,y)      
      
      y +=  filterbar.scroll.h + 9 
      h -= filterbar.scroll.h + 9 
    }
  }
  append(listPain)
  

  /**
   * Starting values for the filter; the keys match the rows built in filterSettingBuild and the
   * keys read by createComment and getFilterParam.
   */
  val  initFilterData = Seq(
    "from" -> "NYCL",
    "to" -> "NYCL",
    "updateType" -> "AUTO",
    "settle" -> "ALL",
    "bs" -> "ALL",
    "anyDateFrom" -> "",
    "anyDateTo" -> ""
  )
  
  val filterbar = new HistoryFilterBar(initFilterData,HistoryFilterSetting.FOOTER_TEXT_NYCL) {
    override def filterSettingBuild(s : SettingScreen) :Unit  = {
      val (from,to) = HistoryFilterSetting.createFromToRowValue(tool,true)
      s.addRow("from" ,"期間From",from)
      s.addRow("to" ,"期間To",to)
      s.addRow("updateType","更新区分",RowValue.radio(Seq(
          "MANUAL" -> "手動更新",
          "AUTO" -> "自動更新"))
      ) 
      s.addRow("settle","約定区分",RowValue.radio(Seq(
          "ALL" -> "全て",
          "OO" -> "新規約定のみ",
          "OC" -> "決済約定のみ"))
      ) 
      s.addRow("bs","売買区分",RowValue.radio(Seq(
          "ALL" -> "全て",
          "SELL" -> "売のみ",
          "BUY" -> "買のみ"))
      )  
    }
    // Builds the summary text. The period and the update type are always added; settle and bs are
    // added only when they are not ALL. "のみ" is appended unless exactly two parts remain. So
    // settle OO with bs ALL gives "期間:…～…, 自動更新, 新規約定のみ", while both at ALL gives no suffix.
    override def createComment() :String =  {
      val buf = ListBuffer.empty[Option[String]]
      val p = getParam
      val (from,to) = getDateFromTo(tool)
      buf += Some("期間:" + from.toYMDHMS + "～" + to.toYMDHMS )
      
      val updateTypeText = 
        p.getOrElse("updateType","AUTO") match {
          case "MANUAL" => Some("手動更新")
          case _ =>  Some("自動更新") 
        }
      buf += updateTypeText
      val settleText = 
        p.getOrElse("settle","ALL") match {
          case "OO" => Some("新規約定")
          case "OC" => Some("決済約定")
          case _ =>  None
        }  
      buf += settleText 
      val bsText =
      p.getOrElse("bs","ALL") match {
        case "BUY" => Some("買")
        case "SELL" => Some("売") 
          case _ => None
      }  
      buf += bsText
      val n = buf.collect{case Some(a) => a}.toList
      n.mkString("",", ",if (n.length == 2) "" else "のみ" )
    }    
  }
  // A changed filter drops the page selection first, so the reload starts again from page 1.
  filterbar.onUpdateFilter = (p : Map[String,Any]) => {
    pageSelector.selected = None
    reloadAgreementHistory()
  }
  listPain.append(filterbar)
  
  // The update button reloads while keeping the currently selected page.
  filterbar.updateButton.onClick{x=>
    reloadAgreementHistory()
  }
  

  val pageSelector = new PageSelector
  pageSelector.onSelectChanged { x =>
    reloadAgreementHistory()
  }
  // Gives the selector a page list for a total of zero rows until the first reply arrives.
  pageSelector.items = Page.by(0,displayCountNum)
  listPain.append(pageSelector)

  val updateLabel :Label = new Label(getUpdateLabel,'label)
  listPain.append(updateLabel)  

  onMeasure = ()=>{
    listPain.doMeasure
    (listPain.scroll.w, listPain.scroll.h)
  } 
  // listPain gets the full inner width, and its height is left to its own measure.
  onLayout = ()=>{
    val x = padding.left 
    val y = padding.top 
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    listPain.doMeasure
    listPain.doLayoutWith(w,-1)
    listPain.offset(x,y)
  }
  
  def updateAgreementData(list :Seq[RaptorDataContractSearchDtos]) :Unit = {
    
  }
  
  /**
   * Sends one request whose body nests the filter, the chart's symbol code and a
   * tableResultConditionDto with page size and index under contractSearchConditionDto, together
   * with the session id. The progress toast is closed on both the success and the error path.
   */
  def reloadAgreementHistory() :Unit = {
    val filterParam = getFilterParam()
    // Filled by the response callback and read afterwards in the `then` block, so that block
    // relies on the callback having run first.
    var temp :List[RaptorDataContractSearchDtos] = null
    var tempRoot :RaptorDataContractSearch = null
    var tempPage :RaptorDataPagingResultDto = null 
    val param = HashMap.empty[String,Any]
    val contracDto = HashMap.empty[String,Any]
    val tableDto = HashMap.empty[String,Any]
    val pageIndex :Int = pageSelector.selected.map(_.pageNum).getOrElse(1)
    tableDto += "pageRowSize" -> displayCountNum.toString
    tableDto += "pageIndex" -> pageIndex.toString
    
    contracDto += "execDateTimeFrom" -> filterParam.getOrElse("from","")
    contracDto += "execDateTimeTo"   -> filterParam.getOrElse("to" ,"")
    contracDto += "symbolCode" -> chartModel.cpCode.toString
    contracDto += "settleType" -> filterParam.getOrElse("settle" ,"")
    contracDto += "side" -> filterParam.getOrElse("bs" ,"")
    contracDto += "tableResultConditionDto" -> tableDto
    param += "contractSearchConditionDto" -> contracDto
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")
    val progress = tool.toast(Toast.forProgress("約定履歴データ取得中"))
    tool
    .raptor
    .pull(new raptor.Web.Request(
      "/condor-server-ws/services/contractSearchService/getContractInfomationByCondition",
      param,
      (res: Map[String,Any]) =>{
        val builder = new raptor.RValueBuilder(tool.raptor)
        val srcMain = res
        
        // The reply must hold both keys; a missing key makes the map lookup throw.
        val srcPage = res("pagingResultDto").asInstanceOf[Map[String,String]]
        val srcList = res("contractSearchDtos").asInstanceOf[Seq[Map[String,String]]]
        temp = srcList.map{src=>
          // One builder is reused for every row by swapping its src; each getAs call reads from
          // whatever map is current.
          builder.src = src 
          val cp = builder.getAsCP("symbolCode")
          // The yen-conversion symbol is looked up in cpMap; when it is found, yenConvertRate is
          // read as a rate of that symbol. Otherwise it is read as a decimal shown to 4 places, or
          // null if absent.
          val yentenCP = Option(cp.yenEvaluationSymbolCode)
                         .map(_.asInt)
                         .flatMap(tool.raptor.cpMap.get)

          new RaptorDataContractSearchDtos(
              execId=builder.getAsString("execId")
              ,positionId=builder.getAsString("positionId")
              ,orderId=builder.getAsString("orderId")
              ,orderSubId=ROrderSubId.parse(builder.getAsString("orderSubId"))
              ,symbolCode=cp
              ,settleType=RSettleType.parse(builder.getAsString("settleType"))
              ,side=builder.getAsSide("side")
              ,execQty=builder.getAsInt("execQty")
              ,totalProfitLoss=builder.getAsInt("totalProfitLoss")
              ,straddle=RStraddle.parse(builder.getAsString("straddle"))
              ,orderType=builder.getAsOrderType("orderType")
              ,rate=builder.getAsRate("rate",cp)
              ,newExecDate=builder.getAsDateTime("newExecDate")
              ,settleExecDate=builder.getAsDateTime("settleExecDate")
              ,newExecRate=builder.getAsRate("newExecRate",cp)
              ,settleExecRate=builder.getAsRate("settleExecRate",cp)
              ,pipProfitLoss=builder.getAsDecimalForPips("pipProfitLoss",cp.pipsFlen)
              ,yenConvertRate=yentenCP match {
                case Some(ycp) =>  builder.getAsRate("yenConvertRate",ycp)
                case None => Option(builder.getAsDecimal("yenConvertRate"))
                          .map(_.float(4))
                          .getOrElse(null)
              }
              ,swapProfitLoss=builder.getAsInt("swapProfitLoss")
              ,settleProfitLoss=builder.getAsInt("settleProfitLoss")
              ,commission=builder.getAsInt("commission")
              ,channel=builder.getAsInt("channel")
              ,channelName=builder.getAsString("channelName"))
        }.toList
        // The builder is pointed at the paging map and then back at the top-level map to read the
        // totals.
        builder.src = srcPage        
        tempPage = new RaptorDataPagingResultDto(
              count = builder.getAsInt("count")
              ,totalCount = builder.getAsInt("totalCount")
              ,pageIndex = builder.getAsInt("pageIndex")
              ,pageRowSize = builder.getAsInt("pageRowSize")
              ,totalPageCount = builder.getAsInt("totalPageCount")
              ,currentRowFrom = builder.getAsInt("currentRowFrom")
              ,currentRowTo = builder.getAsInt("currentRowTo"))
        
        builder.src = srcMain
        tempRoot = new RaptorDataContractSearch(
            result = builder.getAsString("result")
            ,message = builder.getAsString("message")
            ,operationNumber = builder.getAsString("operationNumber")
            ,contractSearchDtosCnt = builder.getAsInt("contractSearchDtosCnt")
            ,contractSearchDtos = temp
            ,totalExecQty = builder.getAsInt("totalExecQty")
            ,totalProfitLoss = builder.getAsInt("totalProfitLoss")
            ,totalPipProfitLoss = builder.getAsDecimalForPips("totalPipProfitLoss")
            ,totalSwapProfitLoss = builder.getAsInt("totalSwapProfitLoss")
            ,totalSettleProfitLoss = builder.getAsInt("totalSettleProfitLoss")
            ,pagingResultDto = tempPage
            )
      }
    )).`then`{x =>
      // The widgets and updateDate are changed only inside runOnUI, not in the network callback.
      UI.runOnUI{
        progress.close
        fireEvent(new Event('onUpdateAgreementHistory,AgreementHistoryBar.this,null))
        updateAgreementData(temp)
        updateDate = tool.raptor.nowOnServerTime
        
        // The page list is rebuilt from the server's totalCount, and the selection is set from the
        // page and row range the server actually returned, not the one requested.
        val displayPage :Int = tempRoot.pagingResultDto.pageIndex.asInt
        val listCount :Int   = tempRoot.pagingResultDto.totalCount.asInt
        val rowFrom :Int   = tempRoot.pagingResultDto.currentRowFrom.asInt
        val rowTo :Int   = tempRoot.pagingResultDto.currentRowTo.asInt
        
        pageSelector.items = Page.by(listCount,displayCountNum)
        pageSelector.selected = Some(new Page(displayPage,rowFrom,rowTo))
        revalidate()
      }
    } error { e =>
      // PostError goes through tool.getErrorMessage, null becomes an empty message and anything
      // else uses toString.
      val m = e match {
        case e:raptor.Web.PostError => tool.getErrorMessage(e)
        case null => ""
        case x => x.toString
      }
      UI.runOnUI {
        progress.close
        tool.toast(Toast.forError(m))
      }
    }    
  }
  
  /**
   * Converts filter choices to server values: from and to in toRaptorFormat, settle OO→"1" and
   * OC→"2", and bs to the RSide code. ALL, or any missing value, becomes an empty string.
   */
  private def getFilterParam() :HashMap[String,String] = {
    val filterParam = HashMap.empty[String,String]
    val param = filterbar.getParam
    val (from ,to)= filterbar.getDateFromTo(tool)

    filterParam += "from" -> from.toRaptorFormat
    filterParam += "to" -> to.toRaptorFormat
    filterParam += "settle" -> (param.getOrElse("settle","ALL") match {
      case "OO" => "1"
      case "OC" => "2"
      case _ => "" 
    })
    filterParam += "bs" -> (param.getOrElse("bs","ALL") match {
      case "BUY" => RSide.BUY.code.toString
      case "SELL" => RSide.SELL.code.toString
      case _ => ""
    })
    filterParam
  }

  
}
