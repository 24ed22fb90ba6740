/*
 * Keeps today's executed contracts in two running aggregates and hands snapshots of them to the
 * UI. One aggregate counts from midnight of the server login date, and the other from the NY close
 * time on today's business day. start() loads the history once with a web search and merges in any
 * contracts that dispatchORD cached while that load was running. After loading, dispatchORD feeds
 * each new execution straight into both streams. Every assignment to the ForUI fields and to
 * errorStatus happens inside UI.runOnUI, together with the matching event dispatch.
 */
package raptor

import scala.collection.mutable

import ui.UI
import ui.Event
import ui.EventDispatcher
import ui.ListenerHandler
import util.{ Log, Config }

import scala.collection.mutable.ListBuffer

class ContractDB(val raptor: Raptor) extends Log with DB {

  logTitle = "ContractDB"

  /**
   * These are null until start() finishes loading and again after dispose(), which is why
   * dispatchORD wraps them in Option.
   */
  private var zeroStreamForLooper: ContractStream = null
  private var nyclStreamForLooper: ContractStream = null

  /**
   * These are snapshots for the UI, replaced after each batch and never changed in place; they are
   * null before loading and after dispose.
   */
  var zeroDataForUI: ContractResult = null
  var nyclDataForUI: ContractResult = null

  /**
   * Holds contracts from order notifications that arrive while status is not Active; a successful
   * load merges them in and then clears the buffer.
   */
  private val cacheForInit = mutable.ListBuffer[DailyContract]()

  private val eventDispatcherForUi = new EventDispatcher
  final private def on(eventName: Symbol)(f: Event => Unit): ListenerHandler = eventDispatcherForUi.on(eventName)(f)
  /**
   * onInit fires once loading ends, onUpdate carries the new batch as a Seq[DailyContract], and
   * onError carries the message string.
   */
  def onInitForUI(f: () => Unit) = on('onInit) { e => f() }
  def onUpdateForUI(f: (Any) => Unit) = on('onUpdate) { e => f(e.detail) }
  def onErrorForUI(f: (String) => Unit): ListenerHandler = on('onError) { e => f(e.detail.asInstanceOf[String]) }

  var isReadyForUI: Boolean = false

  var errorStatus: Int = ContractDB.ERROR_NO_ERR

  override def start(): Unit = {
    // start() runs only from NotReady, so repeated calls do nothing; a failed load leaves status
    // at Initializing, so a later call also does nothing.
    if (status == DBStatus.NotReady) {
      status = DBStatus.Initializing
      // The request callback assigns this, and the then-handler reads it.
      var temp: Seq[DailyContract] = null
      val serverDate: RDate = raptor.serverLoginDateTime.toRDate
      val todayBusinessDay: RDate = raptor.getTodayAsBussinessDay()
      val zeroStream = new ContractStream(RDateTime(serverDate, new RTime(0, 0, 0)))
      val nyclStream = new ContractStream(RDateTime(todayBusinessDay, raptor.getNYCLTime()))
      // Midnight of the earlier of the two dates is no later than either stream's reference time,
      // so the search window covers both streams.
      val minDate = serverDate min todayBusinessDay
      val startDate = {
        RDateTime(
          year = minDate.year,
          month = minDate.month,
          day = minDate.day,
          hh = 0,
          mm = 0,
          ss = 0)
      }
      val endDate = raptor.serverLoginDateTime.afterMinutes(10)
      val req = new Web.Request(
        service = "/condor-server-ws/services/contractSearchService/getContractInfomationByCondition",
        param = Map(
          "contractSearchConditionDto" -> Map(
            "execDateTimeFrom" -> startDate.toRaptorFormat(),
            "execDateTimeTo" -> endDate.toRaptorFormat()),
          "sessionId" -> raptor.userInfoDto("sessionId")),
          callback = { res =>
            val srclist = res("contractSearchDtos").asInstanceOf[Seq[Map[String, String]]]
            temp = srclist.map(x => DailyContract(x, raptor)).reverse
          },
        retryTimes = 3)
      raptor.pull(req).`then`({ _ =>
        // cacheForInit に予めためておいたデータとマージ
        val mergedData: ListBuffer[DailyContract] = {
          // The merge keeps all search results, followed by cached contracts executed strictly
          // after the newest search result. Example: if the newest result is 10:05 and the cache
          // holds 10:04 and 10:06, only 10:06 is added. When the search is empty, the whole cache
          // is cloned, because it is cleared on the next step.
          if (temp.nonEmpty) {
            val latestExecDate = temp.iterator.map(_.execDate).max
            temp ++: cacheForInit.filter(_.execDate > latestExecDate)
          } else cacheForInit.clone()
        }
        cacheForInit.clear()
        mergedData foreach { d =>
          // This counter is shared with dispatchORD, so seq rises in the order contracts reach the
          // streams.
          d.seq = idCounter
          idCounter += 1
          zeroStream.add(d)
          nyclStream.add(d)
        }
        zeroStreamForLooper = zeroStream
        nyclStreamForLooper = nyclStream
        // getResult copies the records, so the snapshot handed to the UI does not change when
        // later contracts are added.
        val zeroResult = zeroStream.getResult
        val nyclResult = nyclStream.getResult
        UI.runOnUI {
          isReadyForUI = true
          zeroDataForUI = zeroResult
          nyclDataForUI = nyclResult
          eventDispatcherForUi.dispatch(new Event('onInit, null, null))
        }
        status = DBStatus.Active
      }).error({ e: Any =>
        e match {
          // A search over the limit is reported to the UI with a message; any other failure goes
          // to raptor.fatalError instead.
          case e: Web.PostServerError if e.isSearchResultOverLimit =>
            UI.runOnUI {
              errorStatus = ContractDB.ERROR_OVER_LIMIT
              eventDispatcherForUi.dispatch(new Event('onError, null, ContractDB.OVER_LIMIT_STR))
            }
            err(s"contract : Init Error!! SearchResultOverLimit", e)
          case e =>
            raptor.fatalError(new Event('onNeverInitialize, null, "Contract"))
            err(s"contract : Init Error!!", e)
        }
      })
    }
  }

  override def dispose(): Unit = {
    zeroStreamForLooper = null
    nyclStreamForLooper = null
    UI.runOnUI {
      dev(s"disposed : listeners=${eventDispatcherForUi.listenerCount}")
      eventDispatcherForUi.clear()
      zeroDataForUI = null
      nyclDataForUI = null
    }
  }

  /**
   * Only notifications with these done statuses become contracts.
   */
  private val targetStatuses: Set[ROrderStatus] = Set(
    ROrderStatus.DONE_OPEN, ROrderStatus.DONE_CLOSE, ROrderStatus.DONE_DOTEN
  )
  private var idCounter: Long = 0

  /**
   * Runs on the looper and turns one order notification into contracts. While status is Active,
   * they go into the streams and an update is pushed to the UI; otherwise they wait in
   * cacheForInit.
   */
  private[raptor] def dispatchORD(ord: Map[String, Any]): Unit = raptor.raptorLooper.run { () =>

    def makeContractData(): Option[Seq[DailyContract]] = {

      // Returns the "id" of the first entry in the notification's "pos" list whose "oid" equals
      // orderId, or None when the list, the match or the id is absent.
      def searchPosition(orderId: String): Option[String] = {
        for {
          positions <- ord.get("pos")
            .map(_.asInstanceOf[List[Map[String, String]]])
          position <- positions.find { _.get("oid").contains(orderId) }
          positionId <- position.get("id")
        } yield {
          positionId
        }
      }

      def fromSrc(src: Map[String, String])(b: RValueBuilder): Option[DailyContract] = {
        b.src = src
        // 約定済み以外の通知は掲載対象外
        if (! targetStatuses.contains(b.getAsOrderStatus("os"))) return None

        val orderId  = b.getAsString("id") // ID
        val cp       = b.getAsCP("s") // 通貨ペア
        val straddle = RStraddle.parse(b.getAsString("st")) // ストラドル属性
        val orderSubId   = ROrderSubId.parse(b.getAsString("ids")) // 発注サブID

        val orderType: ROrderType = b.getAsOrderType("t") // 注文タイプ
        // The "tr" rate is used only when getAsRate returns null for "p".
        val rate: Option[RDecimal] = Option(b.getAsRate("p", cp)).orElse(Option(b.getAsRate("tr", cp))) // レート

        val side = b.getAsSide("bs") // 売買
        val execQty = b.getAsInt("eq") // 約定数量

        val execDate: RDateTime = b.getAsDateTime("ed") // 約定日時
        val execPrice: RDecimal = b.getAsRate("ep", cp) // 約定価格

        val orderStatus = b.getAsOrderStatus("os")
        val positionId = b.getAsString("pid") // ポジションID
        // An empty pid marks an opening execution, whose position id comes from the notification's
        // own position list. Otherwise it is a settlement: the opening date and price come from
        // positionDB, and this execution's date and price become the settle fields. In either case
        // the contract is dropped when the lookup finds nothing.
        if (positionId.isEmpty) {
          for {
            positionId <- searchPosition(orderId)
          } yield {
            DailyContract(
              orderId, positionId, cp, straddle, orderSubId,
              RSettleType.NEW, orderType, rate, side,
              execQty, execDate, execPrice, None, None, orderStatus = orderStatus)
          }
        } else {
          val totalProfitLoss = b.getAsInt("fpl") // 全決済損益
          val pipProfitLoss: RDecimal = b.getAsDecimalForPips("ppl", cp.pipsFlen) // 値幅損益
          val swapProfitLoss = b.getAsInt("spl") // スワップ損益
          for {
            position <- raptor.positionDB.posMapForLooper.get(positionId)
          } yield {
            DailyContract(
              orderId, positionId, cp, straddle, orderSubId,
              RSettleType.SETTLE, orderType, rate, side,
              execQty, position.execDateTime, position.execPrice, Option(execDate), Option(execPrice),
              totalProfitLoss, pipProfitLoss, swapProfitLoss, orderStatus)
          }
        }
      }

      // Gives None when there is no "ord" key; one builder serves every order because fromSrc
      // resets its src each time.
      ord.get("ord").map(_.asInstanceOf[List[Map[String, String]]]).map { orders =>
        val builder = new RValueBuilder(raptor)
        orders.flatMap { fromSrc(_)(builder) }
      }
    }
    if (status == DBStatus.Active) {
      makeContractData() foreach { newCont =>
        newCont foreach { d =>
          d.seq = idCounter; idCounter += 1
          Option(zeroStreamForLooper).foreach { _.add(d) }
          Option(nyclStreamForLooper).foreach { _.add(d) }
        }
        // These stay null if dispose() has already cleared the streams.
        val zeroResult = Option(zeroStreamForLooper).map(_.getResult).getOrElse(null)
        val nyclResult = Option(nyclStreamForLooper).map(_.getResult).getOrElse(null)
        UI.runOnUI {
          zeroDataForUI = zeroResult
          nyclDataForUI = nyclResult
          // The event carries the whole batch, including contracts the streams skipped as older
          // than their reference time.
          eventDispatcherForUi.dispatch(new Event('onUpdate, null, newCont))
        }
      }
    } else {
      makeContractData() foreach { newCont =>
        // Each batch goes to the end of the cache, so the oldest batch comes first, as in the
        // search result, while order inside a batch is kept.
        cacheForInit ++= newCont
        info("add contract to cache")
      }
    }
  }

  /**
   * Any startTime other than the two constants throws a MatchError.
   */
  def getResult(startTime: Int): ContractResult = {
    startTime match {
      case ContractDB.START_TIME_ZERO => zeroDataForUI
      case ContractDB.START_TIME_NYCL => nyclDataForUI
    }
  }

  class ContractStream(referenceTime: RDateTime) {
    private val records = mutable.ListBuffer[DailyContract]()
    private var entryExecQty: Long = 0 // 新規約定数量合計
    private var exitExecQty: Long = 0 // 決済約定数量合計
    private var transactionProfitLoss: Long = 0 // 取引損益(円)
    private var swapProfitLoss: Long = 0 // スワップ損益(円)
    private var totalSettledProfitLoss: Long = 0 // 約定損益(円)
    private var pipProfitLoss: BigDecimal = 0 // 値幅損益(pips)

    def add(record: DailyContract): Unit = {
      // Contracts executed before the reference time are skipped; for example, one executed before
      // the NY close time counts only in the zero stream.
      if (record.execDate < referenceTime) return
      // Inserting at the front leaves records ordered with the most recently added contract first.
      records.insert(0, record)
      if (record.isOpen) entryExecQty += record.execQty.asLong
      else exitExecQty += record.execQty.asLong
      transactionProfitLoss += record.totalProfitLoss.asLong
      swapProfitLoss += record.swapProfitLoss.asLong
      totalSettledProfitLoss += record.settleProfitLoss.asLong
      pipProfitLoss += record.pipProfitLoss.toBigDecimal
    }

    /**
     * The pip total is rounded to Config.pipsFlen digits through its string form.
     */
    def getResult(): ContractResult = {
      new ContractResult(
        records.clone,
        RInt(entryExecQty),
        RInt(exitExecQty),
        RInt(transactionProfitLoss),
        RInt(swapProfitLoss),
        RInt(totalSettledProfitLoss),
        RDecimal(pipProfitLoss.toString).float(Config.pipsFlen))
    }
  }

}

/**
 * START_TIME values select a stream in getResult, and ERROR values are stored in errorStatus.
 */
object ContractDB {
  val START_TIME_ZERO = 0 // 0時開始
  val START_TIME_NYCL = 1 // NY close開始

  val ERROR_NO_ERR = 0
  val ERROR_OVER_LIMIT = 1

  val OVER_LIMIT_STR = "検索結果が表示できる上限を超えています。検索条件を変更し再度検索を行ってください。"
}
