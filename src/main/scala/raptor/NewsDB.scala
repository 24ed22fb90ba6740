/*
 * Keeps a newest-first list of news headlines for the UI and serves one-off headline and detail
 * queries. start() loads an initial page from the news search service while status is
 * initializing. Headline messages passed to dispatchHDL run on the raptor looper: they are dropped
 * before start, buffered in cacheForLooper during loading, then replayed through processHDL.
 * processHDL applies inserts, updates and removals to headlineDataForUI on the UI thread and fires
 * events that listeners register for through on. requestHeadLines and detailOf hand parsed results
 * or PostErrors to callbacks on the UI thread.
 */
package raptor

import ui.{Event, EventDispatcher, UI}
import util.{Config, Log}

import scala.collection.mutable.ListBuffer
import raptor.Web._

/**
 * detailExistFlg is treated as true only when it equals 1.
 */
case class HeadLineDto(vendor:RNewsVendor, newsId:String, announceDate:RDateTime, headLine:String, detailExistFlg:RInt){
    def detailExists = detailExistFlg.asInt == 1
    def formattedText = {
        val time = announceDate.toRTime
        // Only the minute is zero-padded, so hour 9 and minute 5 give "9:05  " followed by the
        // headline and a trailing space.
        f"${time.hour}:${time.minute}%02d  $headLine "
    }
    /**
     * Joins the vendor id and newsId, so the same newsId from two vendors gives two distinct keys;
     * processHDL looks up this key to find the entry an update replaces.
     */
    val id = vendor.id + ":" + newsId
}

case class NewsDetailDto(announceDate:RDateTime, headLine:String, newsContent:String){
    def formattedText = {
        // stripMargin removes the indentation up to the bar, so the content line starts flush
        // left. Month, day and hour are not padded.
        f"${announceDate.year}/${announceDate.month}/${announceDate.day}  ${announceDate.hour}:${announceDate.minute}%02d\r\n       |$newsContent\r\n     ".stripMargin
    }
}

case class NewsSearchResult(headLineDtos:Seq[HeadLineDto], pagingResultDto:PagingResultDto){

}

case class PagingResultDto(count:RInt, totalCount:RInt, pageIndex:RInt, pageRowSize:RInt, totalPageCount:RInt, currentRowFrom:RInt, currentRowTo:RInt){

}

object NewsDB{
  /**
   * Returns true when a sorts before b, so sortWith puts newer announceDate first. On equal dates
   * it checks vendor.id for equality but orders by vendor.code, and within one vendor newsId is
   * compared as a string in descending order.
   */
  val comparater = (a:HeadLineDto, b:HeadLineDto) => {
    if (a.announceDate == b.announceDate){
      if (a.vendor.id == b.vendor.id) {
          a.newsId > b.newsId
      }else {
          a.vendor.code > b.vendor.code
      }
    }else {
      a.announceDate > b.announceDate
    }
  }
}

import NewsDB._
class NewsDB(raptor : => Raptor) extends Log{

  logTitle = "NewsDB"

  val ST_READY = 0
  val ST_INITIALIZING = 1
  val ST_RUNNING = 2

  private var status = ST_READY

  /**
   * Switching to the looper means status and cacheForLooper are read and written there, not on the
   * caller's thread.
   */
  def dispatchHDL(data:Map[String,String])={

    raptor.raptorLooper.run(() => {
      status match {
        case ST_READY=>{}
        case ST_INITIALIZING=>{
          cacheForLooper += data
        }
        case ST_RUNNING=>{
          processHDL(data)
        }
      }
    })

  }

  /**
   * Both "N" and "U" are upserts: any entry with the same id is removed, the new one is prepended,
   * and the list is re-sorted. "D" matches on newsId and vendor instead of id, and only fires
   * 'onRemove, with the removed entry, when a match exists. Any other ud is only logged.
   */
  def processHDL(data:Map[String,String]):Unit={
    val builder = new RValueBuilder(raptor)
    builder.src = data
    val ud  = builder.getAsString("ud")
    ud match {
      case "N" | "U" =>{
        val nid = builder.getAsString("nid")
        val hdl = HeadLineDto(RNewsVendor.parse(builder.getAsString("vid")),nid,builder.getAsDateTime("ad"),builder.getAsString("hl"),builder.getAsInt("def"))
        UI.runOnUI{
          info(s"insert/update news : $ud $nid")
          val n = headlineDataForUI.indexWhere(hdl.id == _.id)
          if (n >= 0){
            headlineDataForUI.remove(n)
          }
          hdl +=: headlineDataForUI
          // sortWith builds a new buffer and assigns it to the var, so a reference taken earlier
          // still points at the unsorted list.
          headlineDataForUI = headlineDataForUI.sortWith(comparater)
          eventDispatcherForUi.dispatch(new Event('onInsert,null,null))
        }
      }

      case "D" =>{
        val nid = builder.getAsString("nid")
        val vendor = RNewsVendor.parse(builder.getAsString("vid"))
        UI.runOnUI{
          info(s"remove news : $nid")
          val n = headlineDataForUI.indexWhere(a=>{
            a.newsId == nid && a.vendor == vendor
          })
          if (n >= 0){
            val a = headlineDataForUI.remove(n)
            eventDispatcherForUi.dispatch(new Event('onRemove,null,a))
          }
        }
      }
      case a => {
          info(s"unknown ud : ud=$a data=$data")
      }
    }
  }

  /**
   * status is not reset, so messages keep flowing according to whatever state was reached.
   */
  def dispose():Unit = {
    headlineDataForUI.clear()
    cacheForLooper.clear()
    eventDispatcherForUi.clear()
  }

  def start(): Unit ={
    var tmp = ListBuffer.empty[HeadLineDto]
    status = ST_INITIALIZING
    // Empty date bounds, every configured vendor code, and only the first page of 5 rows.
    val _param = Map("sessionId" -> raptor.userInfoDto("sessionId"),
    "headLineSearchConditionDto"->(Map(
      "deliveryDateFrom"->""
      ,"deliveryDateTo" -> ""
      ,"vendorIds"-> venderList.map(_.code.toString())
      ,"tableResultConditionDto"-> (Map("pageRowSize" -> 5,"pageIndex"-> 1)))))

    val onSuccess: Map[String,Any] => Unit = (result:Map[String,Any])=>{
      val builder = new RValueBuilder(raptor)
      tmp ++= result("headLineDtos").asInstanceOf[Seq[Map[String, String]]].map({src=>
        builder.src = src
        HeadLineDto(RNewsVendor.parse(builder.getAsString("vendorId")),builder.getAsString("newsId"),builder.getAsDateTime("announceDate"),builder.getAsString("headLine"),builder.getAsInt("detailExistFlg"))
      })
    }

    raptor.pull(
      new Request("/condor-server-ws/services/newsSearchService/searchNewsRequiredVendorId"
        ,_param
        ,onSuccess
        ,retryTimes = 3)).`then`({ _ =>
        // status changes before the cache is replayed, so later messages go straight to
        // processHDL.
        status = ST_RUNNING
        UI.runOnUI{
            headlineDataForUI = tmp.sortWith(comparater)
            eventDispatcherForUi.dispatch(new Event('onInit,null,null))
        }
        // Buffered messages are applied in arrival order, after the initial list is handed to the
        // UI.
        cacheForLooper.foreach(processHDL)
        cacheForLooper.clear()
        info(s"NewsDB is initialized : cnt=${tmp.length}")
    }).error({
      e=>
        // status stays at ST_INITIALIZING, so dispatched messages keep accumulating in
        // cacheForLooper.
        raptor.fatalError(new  Event('onNeverInitialize,null,"News"))
        err("NewsDB : Init Error!!",e)
    })

  }

  /**
   * A None bound is sent as an empty string. Pages hold 100 rows, and pageIndex is passed through
   * unchanged.
   */
  def requestHeadLines(from:Option[RDateTime]
                       , to:Option[RDateTime]
                       , vendorIds : Seq[String]
                       , pageIndex:Int
                       , onReceive:(NewsSearchResult)=>Unit
                       , onError:(PostError)=>Unit):Unit={

    // Filled by onResult and read afterwards in the then callback, which relies on onResult
    // running first.
    var tmp:NewsSearchResult = null
    val onResult = (result:Map[String,Any])=>{
      val builder = new RValueBuilder(raptor)
      val headlines = result("headLineDtos").asInstanceOf[Seq[Map[String, String]]].map({src=>
        builder.src = src
        HeadLineDto(RNewsVendor.parse(builder.getAsString("vendorId")),builder.getAsString("newsId"),builder.getAsDateTime("announceDate"),builder.getAsString("headLine"),builder.getAsInt("detailExistFlg"))
      })
      builder.src = result("pagingResultDto").asInstanceOf[Map[String,String]]
      val pagingResult = PagingResultDto(builder.getAsInt("count"),builder.getAsInt("totalCount"),builder.getAsInt("pageIndex"),builder.getAsInt("pageRowSize"),builder.getAsInt("totalPageCount"),builder.getAsInt("currentRowFrom"),builder.getAsInt("currentRowTo"))
      tmp = NewsSearchResult(headlines.sortWith(comparater),pagingResult)
    }

    raptor.pull(
      new Request(service = "/condor-server-ws/services/newsSearchService/searchNewsRequiredVendorId"
        ,param = Map("headLineSearchConditionDto"->(Map(
          "deliveryDateFrom"-> from.map(_.toRaptorFormat).getOrElse("")
          ,"deliveryDateTo" -> to.map(_.toRaptorFormat).getOrElse("")
          ,"vendorIds"-> vendorIds
          ,"tableResultConditionDto"-> (Map("pageRowSize" -> 100,"pageIndex"-> pageIndex)))
        )
          ,"sessionId" -> raptor.userInfoDto("sessionId"))
            ,onResult)).`then`({ _ =>
              UI.runOnUI({
                onReceive(tmp)
              })
    }).error({
      case e:PostError=> UI.runOnUI({onError(e)})
      // Errors that are not a PostError are only logged, and onError is not called for them.
      case e => err("Failed to get news headlines for ",e)
    })
  }

  /**
   * Requests the full text by vendor code and newsId. It delivers the result and PostErrors on the
   * UI thread the same way requestHeadLines does.
   */
  def detailOf(headLineDto : HeadLineDto,onReceive:(NewsDetailDto)=>Unit,onError:(PostError)=>Unit):Unit = {
    var tmp:NewsDetailDto = null
    val onResult = (result:Map[String,Any])=>{
      val builder = new RValueBuilder(raptor,result.asInstanceOf[Map[String,String]])
      tmp = NewsDetailDto(builder.getAsDateTime("announceDate"),builder.getAsString("headLine"),builder.getAsString("newsContent"))
    }
    raptor.pull(
      new Request(service = "/condor-server-ws/services/newsDetailService/getNewsDetail"
      ,param = Map(
        "vendorId" -> headLineDto.vendor.code.toString
        ,"newsId" -> headLineDto.newsId
        ,"sessionId" -> raptor.userInfoDto("sessionId"))
      ,onResult)).`then`({ _ =>
      UI.runOnUI({
        onReceive(tmp)
      })
    }).error({
      case e:PostError=> UI.runOnUI({onError(e)})
      case e => err(s"Failed to get news detail of $headLineDto",e)
    })

  }

  /**
   * Outside dispose, it is changed only inside UI.runOnUI blocks.
   */
  var headlineDataForUI = ListBuffer.empty[HeadLineDto]
  private val cacheForLooper = ListBuffer.empty[Map[String,String]]
  private val eventDispatcherForUi = new EventDispatcher()

  /**
   * The events fired here are 'onInit, 'onInsert and 'onRemove.
   */
  final def on(eventName: Symbol)(f: (Event) => Unit) = {
    eventDispatcherForUi.on(eventName)(f)
  }

  /**
   * Used by start to choose the vendor codes for the initial search.
   */
  val venderList:Seq[RNewsVendor] = Config("informationVendorId").asInstanceOf[Seq[RNewsVendor]]
}
