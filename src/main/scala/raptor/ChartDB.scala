/*
 * Keeps live price-bar chart streams keyed by RCKey, feeds them incoming MKT ticks and discards
 * the ones nobody listens to. ChartDB.listenForUI finds or creates a ChartStream subclass in a map
 * that listenForUI, dispatchRate and the repeating timer update inside raptor.raptorLooper.run
 * blocks. A new stream's start() pulls history from a chart log service and buffers ticks that
 * arrive meanwhile, then replays them and calls onInit on its listeners. After that, dispatchRate
 * hands each tick to appendTick, which either prepends a new bar or merges the tick into the head
 * bar, using the roundTime helpers for bar times. Past-chart streams are one-shot loads kept
 * outside the map.
 */
package raptor

import java.util.Calendar
import java.util.TimeZone
import javax.swing.Timer

import ui.UI
import raptor.Web.PostError
import util.{Config, Log}

import scala.collection.mutable

/**
 * Owns the live streams for one Raptor; start() must be called for unused streams to be reclaimed,
 * and dispose() tears everything down.
 */
class ChartDB(val raptor: Raptor) extends Log {

  //////////////////////////////////////////////////
  // bg loop
  //////////////////////////////////////////////////
  private val dataMapForLooper = collection.mutable.HashMap.empty[RCKey, ChartStream]

  /**
   * Routes a tick only to streams whose key has the tick's cpCode, so every chart type and side of
   * that cp sees the same tick.
   */
  private[raptor] def dispatchRate(mkt: MKT) {
    raptor.raptorLooper.run { () =>
      val cp = mkt.cp
      dataMapForLooper.withFilter(_._1.cpCode == cp.code).foreach(_._2.dispatchRate(mkt))
    }
  }

  /**
   * Three outcomes: an existing healthy stream gets the listener (with an immediate onInit if its
   * data is already loaded), an errored stream gets the listener and is restarted, and an unknown
   * key creates and starts a new stream.
   */
  def listenForUI(key: RCKey, listener: ChartListener) = {
    raptor.raptorLooper.run { () =>
      dataMapForLooper.get(key) match {
        // onInit is only called here when the stream is already ready; otherwise the listener gets
        // it later from the stream's own load through fireForUI.
        case Some(c) if !c.isErrorOccured =>
          UI.runOnUI {
            if (!listener.isRemoved) {
              c.addListenerForUI(listener)
              if (c.isReadyForUI) {
                listener.onInit(c)
              }
            }
          }
        // A stream whose last load failed is reused rather than replaced, so it keeps its
        // listeners.
        case Some(c) =>
          //stream is not available
          UI.runOnUI {
            if (!listener.isRemoved) {
              c.addListenerForUI(listener)
              // Checked again inside the looper block because another listener may already have
              // restarted the stream; start() clears isErrorOccured, so only the first restart
              // request fires a request.
              raptor.raptorLooper.run { () =>
                if (c.isErrorOccured) c.start()
              }
            }
          }
        // No onInit is called here; the stream fires it to this listener once its history request
        // succeeds.
        case None =>
          val stream =
            // BIDASK tick charts go to ChartStream2, BIDASK bar charts to ChartStream3, and every
            // BID or ASK chart to ChartStream1. No ChartStream1 is ever built with BIDASK here,
            // which its start() depends on.
            if (key.ashiType == RCAshiType.TICK && key.dataSrc == RCDataSrc.BIDASK) {
              new ChartStream2(raptor, key.cpCode, key.maxAshiCount)
            } else if (key.ashiType != RCAshiType.TICK && key.dataSrc == RCDataSrc.BIDASK) {
              new ChartStream3(raptor, key.cpCode, key.ashiType, key.timeOrigin, key.maxAshiCount)
            } else {
              new ChartStream1(raptor, key.cpCode, key.ashiType, key.timeOrigin, key.dataSrc, key.maxAshiCount)
            }
          dataMapForLooper += key -> stream
          stream.addListenerForUI(listener)
          stream.start()
      }
      // Any new listen request resets the idle count, so a stream about to be reclaimed survives.
      dataMapForLooper.get(key).foreach(_.zeroCounterForLooper = 0)
    }
    // The handler wraps the same listener object that is passed to the streams, so removing
    // through it is seen by the isRemoved checks above and by fireForUI.
    new ChartListenerHandler(listener)
  }
  /**
   * Each call builds a fresh stream that is not put in dataMapForLooper. The garbage timer and
   * dispose() therefore never touch it, and dispatchRate never feeds it ticks.
   */
  def requestPastChartForUI(key: RCKey, date: RDate, listener: ChartListener) {
    raptor.raptorLooper.run { () =>
      val stream = key.dataSrc match {
        case RCDataSrc.BIDASK =>
          new PastChartStream2(raptor, key.cpCode, key.ashiType, date, key.maxAshiCount)
        case s =>
          new PastChartStream1(raptor, key.cpCode, key.ashiType, key.dataSrc, date, key.maxAshiCount)
      }
      stream.addListenerForUI(listener)
      stream.start()
    }
  }
  /**
   * Held so that start() and dispose() can stop a running timer; null means no timer is running.
   */
  private var garbageTimer: Timer = null
  /**
   * Calling start twice stops the first timer before creating the new one, so only one counting
   * loop runs.
   */
  def start() {
    if (garbageTimer != null) {
      garbageTimer.stop()
      garbageTimer = null
    }
    // The argument 1000 is the repeat interval handed to UI.repeat; each tick does one count,
    // reclaim and prune pass on the looper.
    garbageTimer = UI.repeat(1000) { _ =>
      raptor.raptorLooper.run { () =>
        dataMapForLooper foreach { x =>
          val a = x._2
          // The count only grows on consecutive idle ticks; one tick with a listener resets it to
          // 0.
          if (a.isZeroListenerForUI) {
            a.zeroCounterForLooper += 1
          } else {
            a.zeroCounterForLooper = 0L
          }
        }
        // A stream is reclaimed on the tick its counter reaches 61. Counting only starts after a
        // prune pass has set isZeroListenerForUI, so a removed listener keeps its stream alive
        // until the next prune.
        val garbage = dataMapForLooper.filter { _._2.zeroCounterForLooper > 60 }
        if (garbage.nonEmpty) {
          garbage.values.foreach { _.dispose() }
          dataMapForLooper --= garbage.keySet
          Log.dev("ChartDB", "garbage chart stream :" + garbage.keySet.mkString(","))
        }
        // The stream list is copied on the looper before the UI.runOnUI block, so the pruning pass
        // there does not read the map itself.
        val streams = dataMapForLooper.values.toSeq
        UI.runOnUI {
          streams.foreach { _.garbageListenerForUI() }
        }
      }
    }
  }

  /**
   * Runs on the caller's thread, not through raptorLooper.
   */
  def dispose() {
    if (garbageTimer != null) {
      garbageTimer.stop()
      garbageTimer = null
    }
    // The map is emptied before the streams are disposed, so nothing later finds a disposed stream
    // by key.
    val _h = dataMapForLooper.clone()
    dataMapForLooper.clear()
    _h.foreach { _._2.dispose() }
    info("ChartDB : was disposed")
  }

}

/**
 * remove() may be called repeatedly; after the first call l is null and later calls do nothing.
 */
class ChartListenerHandler(var l: ChartListener) {
  def remove() {
    if (l != null) l.remove()
    l = null
  }
}

/**
 * onInit is called once a stream's data is loaded; onError only for a PostError from its history
 * request. Removal is a flag that streams read later, not an immediate unsubscribe.
 */
trait ChartListener {
  def onInit(cst: ChartStream)
  def onError(cst: ChartStream, err: Web.PostError)
  def isRemoved = _isRemoved
  private var _isRemoved = false
  /**
   * Package-private, so code outside raptor removes a listener through ChartListenerHandler.
   */
  private[raptor] final def remove() {
    _isRemoved = true
  }
}

/**
 * Shared state of one chart feed. Fields named ForLooper are read and written in raptorLooper
 * blocks; fields named ForUI are changed inside UI.runOnUI blocks.
 */
trait ChartStream {

  /**
   * Ticks that arrive before the history load completes; start() replays them and then sets this
   * to null.
   */
  protected var backMKT = mutable.ListBuffer.empty[MKT]
  /**
   * Last tick given to appendTick; passed along with the bar snapshot by getChartDataForUI and
   * null until the first tick.
   */
  var latestMKTForLooper: MKT = null

  /**
   * Switches dispatchRate from buffering into backMKT to calling appendTick directly.
   */
  protected var isReady = false
  /**
   * Checked by ChartDB.listenForUI to decide whether a late listener gets onInit immediately.
   */
  var isReadyForUI = false
  var isErrorOccured = false
  /**
   * Starts true so a stream whose creator never adds a listener is still counted as idle.
   */
  var isZeroListenerForUI = true

  /**
   * Consecutive idle timer ticks, maintained by ChartDB.start and reset by listenForUI.
   */
  var zeroCounterForLooper = 0L

  private var listenerListForUI = mutable.ListBuffer.empty[ChartListener]

  /**
   * Bars or ticks newest first: index 0 is the bar being built and the lists are trimmed to
   * maxAshiCount after each prepend. For BIDASK streams list 1 is bid and list 2 is ask;
   * ChartStream1 keeps its chosen side in list 1.
   */
  var dataForLooper1: mutable.ListBuffer[RCPrice4] = null
  var dataForLooper2: mutable.ListBuffer[RCPrice4] = null

  /**
   * getChartDataForUI treats the nulled lists as empty, so a late snapshot request returns empty
   * sequences.
   */
  def dispose() {
    listenerListForUI.clear()
    dataForLooper1 = null
    dataForLooper2 = null
  }
  /**
   * Drops removed listeners and recomputes the idle flag that the garbage timer reads on its next
   * tick.
   */
  def garbageListenerForUI() {
    listenerListForUI --= listenerListForUI.filter { _.isRemoved }
    isZeroListenerForUI = listenerListForUI.isEmpty
  }

  /**
   * Clears the idle flag right away so the next timer tick resets the counter instead of counting
   * on.
   */
  def addListenerForUI(listener: ChartListener) {
    listenerListForUI += listener
    isZeroListenerForUI = false
  }

  /**
   * Removed listeners are pruned before the loop, so f is never called on one that was already
   * removed.
   */
  protected def fireForUI(f: (ChartListener) => Unit) {
    listenerListForUI = listenerListForUI.filter { !_.isRemoved }
    listenerListForUI.foreach { x => f(x) }
  }

  /**
   * Ticks must not be lost while history is loading, because the merge in appendTick needs the
   * loaded head bar.
   */
  private[raptor] def dispatchRate(mkt: MKT) {
    //backgroundloop
    if (isReady) {
      appendTick(mkt)
    } else {
      backMKT += mkt
    }
  }

  protected def appendTick(mkt: MKT)

  def getChartDataForUI(f: (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4], MKT) => Unit)

  def start()

  /**
   * With timeOrigin 1, the 2-, 4-, 8- and 12-hour types are sent as 16 to 19 instead of their own
   * codes; for example (1, N240) gives 17, while (0, N240) gives 12.
   */
  def convertToNYCLCode(timeOrigin: Int, ashiType: RCAshiType) = {
    (timeOrigin, ashiType) match {
      case (1, RCAshiType.N120) => 16
      case (1, RCAshiType.N240) => 17
      case (1, RCAshiType.N480) => 18
      case (1, RCAshiType.N720) => 19
      case (to, at) => at.code
    }
  }

  /**
   * Result of calcNewAshiResult: start a bar at the given time, merge into the head bar, or ignore
   * the tick.
   */
  sealed trait NewAshiResultType
  case class ResultAdd(rdate: RDateTime) extends NewAshiResultType
  case object ResultCompose extends NewAshiResultType
  case object ResultUnexpected extends NewAshiResultType
  /**
   * Per stream, so each stream logs the business-day mismatch at most once.
   */
  private var hasLoggedBusinessDayError = false
  /**
   * Decides DAY, WEEK and MONTH bars only when the tick's business day equals raptor's current
   * business day; any other ashi type gives ResultUnexpected. It reads dataForLooper1.head, so it
   * needs a loaded, non-empty list.
   */
  def calcNewAshiResult(raptor: Raptor, mkt: MKT, ashiType: RCAshiType): NewAshiResultType = {

    val nyclTime = raptor.getNYCLTime
    // A tick earlier than the NYCL time of day belongs to the previous business day: with nyclTime
    // 07:00, a tick at 06:59 on day D counts for D-1 and one at 07:00 for D.
    val mktBusinessDay = if (mkt.time.toRTime < nyclTime) {
      mkt.time.afterDays(-1).toRDate
    } else {
      mkt.time.toRDate
    }

    val todayBusinessDay = raptor.getTodayAsBussinessDay

    // The head bar's date tells whether the current period already has a bar.
    val latestAshiDate = dataForLooper1.head.logTime
    if (todayBusinessDay == mktBusinessDay) {
      ashiType match {
        // A new day bar is stamped at 00:00:00 of the business day, not at the NYCL time.
        case RCAshiType.DAY =>
          val nyclDateTime = RDateTime(todayBusinessDay, nyclTime)
          if (mkt.time < nyclDateTime) {
            ResultCompose
          } else if (latestAshiDate.toRDate != mktBusinessDay) {
            Log.info("append day ashi", todayBusinessDay.toStringYMD)
            ResultAdd(RDateTime(todayBusinessDay, new RTime(0, 0, 0)))
          } else {
            //already added, do compose
            ResultCompose
          }
        // Config.nonDEMO selects a week starting on Sunday; otherwise the week starts on Monday. A
        // new bar is added when the head bar's date is not that week's start.
        case RCAshiType.WEEK =>
          if (Config.nonDEMO) {
            //実環境
            // 日曜開始の場合はRCAshiType.DAYのブロックと同じ作り
            val businessDay = raptor.getTodayAsBussinessDay
            val calendarBox = businessDay.toCalendar()
            val dayOfWeek = calendarBox.get(Calendar.DAY_OF_WEEK)
            // Calendar.DAY_OF_WEEK is 1 for Sunday, so stepping back dayOfWeek - 1 days lands on
            // Sunday: a Wednesday (4) goes back 3 days.
            val businessWeekStartSunday = businessDay.after(-(dayOfWeek - 1))
            val businessWeekStartDateTime = RDateTime(
              new RDate(businessWeekStartSunday.year, businessWeekStartSunday.month, businessWeekStartSunday.day),
              nyclTime)
            val calendarBox1 = mktBusinessDay.toCalendar()
            val dayOfWeek1 = calendarBox1.get(Calendar.DAY_OF_WEEK)
            val rateWeekStartSunday = mktBusinessDay.after(-(dayOfWeek1 - 1))
            if (mkt.time < businessWeekStartDateTime) {
              ResultCompose
            } else if (latestAshiDate.toRDate != rateWeekStartSunday) {
              Log.info("append week ashi", businessWeekStartDateTime.toRDate.toStringYMD)
              ResultAdd(RDateTime(businessWeekStartDateTime.toRDate, new RTime(0, 0, 0)))
            } else {
              //already added, do compose
              ResultCompose
            }
          } else {
            //デモ環境
            val businessDay = raptor.getTodayAsBussinessDay
            val calendarBox = businessDay.toCalendar()
            val dayOfWeek = calendarBox.get(Calendar.DAY_OF_WEEK)
            // Stepping back dayOfWeek - 2 days lands on Monday: a Wednesday (4) goes back 2 days,
            // while a Sunday (1) gives after(1), the following day.
            val businessWeekStartMonday = businessDay.after(-(dayOfWeek - 2))
            val businessWeekStartDateTime = RDateTime(
              new RDate(businessWeekStartMonday.year, businessWeekStartMonday.month, businessWeekStartMonday.day),
              nyclTime)
            val calendarBox1 = mktBusinessDay.toCalendar()
            val dayOfWeek1 = calendarBox1.get(Calendar.DAY_OF_WEEK)
            val rateWeekStartMonday = mktBusinessDay.after(-(dayOfWeek1 - 2))
            if (mkt.time < businessWeekStartDateTime) {
              ResultCompose
            } else if (latestAshiDate.toRDate != rateWeekStartMonday) {
              Log.info("append week ashi demo", businessWeekStartDateTime.toRDate.toStringYMD)
              ResultAdd(RDateTime(businessWeekStartDateTime.toRDate, new RTime(0, 0, 0)))
            } else {
              //already added, do compose
              ResultCompose
            }
          }
        // The period starts on day 1 of the business day's month at the NYCL time; a new bar comes
        // when the head bar's month differs from the tick's business month.
        case RCAshiType.MONTH =>
          val businessDayMonth = raptor.getTodayAsBussinessDay.toRMonth
          val businessMonthDateTime = RDateTime(
            new RDate(businessDayMonth.year, businessDayMonth.month, 1),
            nyclTime)
          if (mkt.time < businessMonthDateTime) {
            ResultCompose
          } else if (latestAshiDate.toRMonth != mktBusinessDay.toRMonth) {
            Log.info("append month ashi", businessMonthDateTime.toRDate.toStringYMD)
            ResultAdd(RDateTime(businessMonthDateTime.toRDate, new RTime(0, 0, 0)))
          } else {
            //already added, do compose
            ResultCompose
          }
        case _ =>
          ResultUnexpected
      }
    } else {
      //something wrong
      if (hasLoggedBusinessDayError == false) {
        Log.err(s"calcNewAshiResult BusinessDayError. todayBusinessDay: ${todayBusinessDay.toStringYMD}, mktBusinessDay: ${mktBusinessDay.toStringYMD}, mkt: ${mkt.time.asText}")
        hasLoggedBusinessDayError = true
      }
      ResultUnexpected
    }
  }

}

/**
 * Single-sided stream: BID or ASK prices in dataForLooper1, built from tick logs or chart logs
 * depending on ashiType.
 */
final class ChartStream1(
    val raptor: Raptor,
    val cpCode: Int,
    val ashiType: RCAshiType,
    val timeOrigin: Int,
    val dataSrc: RCDataSrc,
    val maxAshiCount: Int) extends ChartStream {

  //////////////////////////////////////////////////
  // bg loop
  //////////////////////////////////////////////////
  override protected def appendTick(mkt: MKT) {

    // Only ASK selects the ask price; BID (and any other source) uses bid.
    val rate = dataSrc match {
      case RCDataSrc.ASK =>
        mkt.ask
      case _ =>
        mkt.bid
    }
    // Lazy so that head is only read after the isEmpty checks below, which keeps an empty list
    // from failing here.
    lazy val latest = dataForLooper1.head
    latestMKTForLooper = mkt
    ashiType match {
      // Each tick is its own entry carrying the tick's seq, with open, high, low and close equal.
      case RCAshiType.TICK =>
        val p = new RCPrice4(
          mkt.time,
          rate,
          rate,
          rate,
          rate,
          mkt.seq)
        p +=: dataForLooper1
        dataForLooper1 = dataForLooper1.take(maxAshiCount)
      // Elapsed whole seconds from the head bar's time decide the case. With nsec 10 and the head
      // at 12:34:50, a tick at 12:34:59 (9) merges, while one at 12:35:00 (10) starts a bar.
      case at: RCNSecAshi =>
        lazy val l = (mkt.time.longTime - latest.logTime.longTime) / 1000 //sec
        // An empty list always starts a bar, and the second test is then skipped, so l and latest
        // are never evaluated on an empty list.
        if (dataForLooper1.isEmpty || l >= at.nsec) {
          val t = ChartDB.roundTimeBySec(mkt.time, at.nsec)
          val p = new RCPrice4(
            t,
            rate,
            rate,
            rate,
            rate,
            0)
          p +=: dataForLooper1
          dataForLooper1 = dataForLooper1.take(maxAshiCount)
        } else if (l >= 0) {
          val p = latest.composeTick(rate)
          dataForLooper1(0) = p
        } else {
          //out date data
        }
      // Same rule in whole minutes. For N5 with the head at 10:30, a tick at 10:34:59 (4) merges
      // and one at 10:36 (6) starts a bar that roundTime stamps 10:35.
      case at: RCNMinAshi =>
        lazy val l = (mkt.time.longTime - latest.logTime.longTime) / 1000 / 60 //min
        if (dataForLooper1.isEmpty || l >= at.nmin) {
          // The origin decides where multi-hour bars begin; see ChartDB.roundTime.
          val originTime = raptor.getAshiOriginTime(timeOrigin)
          val t = ChartDB.roundTime(mkt.time, at.nmin, originTime)
          val p = new RCPrice4(
            t,
            rate,
            rate,
            rate,
            rate,
            0)
          p +=: dataForLooper1
          dataForLooper1 = dataForLooper1.take(maxAshiCount)
        } else if (l >= 0) {
          val p = latest.composeTick(rate)
          dataForLooper1(0) = p
        } else {
          //out date data
        }
      // Day, week and month bars follow the business day set by the NYCL time rather than fixed
      // clock boundaries.
      case x if (x == RCAshiType.DAY || x == RCAshiType.WEEK || x == RCAshiType.MONTH) =>
        //reset when nycl hour
        calcNewAshiResult(raptor, mkt, ashiType) match {
          case ResultAdd(time: RDateTime) =>
            // add new bar
            val p = new RCPrice4(
              time,
              rate,
              rate,
              rate,
              rate,
              0)
            p +=: dataForLooper1
            dataForLooper1 = dataForLooper1.take(maxAshiCount)
          case ResultCompose => {
            val p = latest.composeTick(rate)
            dataForLooper1(0) = p
          }
          case ResultUnexpected => {
            //out date data or somthing wrong
          }
        }
      case _ =>
    }
  }

  /**
   * Copies at most maxAshiCount bars on the looper into an immutable sequence before f runs in a
   * UI.runOnUI block, so later appends do not change what f received. The second sequence is empty
   * for this single-sided stream.
   */
  override def getChartDataForUI(f: (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4], MKT) => Unit) = {
    raptor.raptorLooper.run { () =>
      val data1 = if (dataForLooper1 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper1.take(maxAshiCount).toIndexedSeq
      }
      val mkt = latestMKTForLooper
      UI.runOnUI {
        f(data1, IndexedSeq.empty, mkt)
      }
    }
  }
  //////////////////////////////////////////////////
  // bg loop end
  //////////////////////////////////////////////////
  override def start() {
    // Cleared first so ChartDB.listenForUI stops treating the stream as errored while this request
    // is in flight.
    isErrorOccured = false
    //call request
    val cp = mutable.HashMap.empty[String, String]
    cp += "symbolCode" -> cpCode.toString
    // Bar and tick charts send the chartType from convertToNYCLCode, so the origin-specific codes
    // reach the server.
    cp += "chartType" -> convertToNYCLCode(timeOrigin, ashiType).toString
    cp += "makingType" -> dataSrc.code.toString
    cp += "maxCount" -> maxAshiCount.toString
    val param = mutable.HashMap.empty[String, Any]
    param += "sessionId" -> raptor.userInfoDto("sessionId")
    param += "chartDataDtos" -> Seq(cp)
    // Filled by the response callback and read in the then block, which relies on the callback
    // running before the then block.
    var temp1: Seq[RCPrice4] = null
    // Tick charts read per-tick rates with their seq from getTickLog; all other types read open,
    // high, low and close bars from getChartLog.
    val req = if (ashiType == RCAshiType.TICK) {
      val callback = (res: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor)
        val _d = res("tickDtos").asInstanceOf[Seq[Map[String, Any]]]
        val _f = _d.head("tickLogDtos").asInstanceOf[Seq[Map[String, String]]]
        val cp = raptor.cpMap(cpCode)

        dataSrc match {
          case RCDataSrc.BID =>
            temp1 = _f.map { d =>
              builder.src = d
              val r = builder.getAsRate("bidRate", cp)
              new RCPrice4(
                builder.getAsDateTime("calcTime"),
                r, r, r, r, builder.getAsNLong("seq", 0L))
            }
          case RCDataSrc.ASK =>
            temp1 = _f.map { d =>
              builder.src = d
              val r = builder.getAsRate("askRate", cp)
              new RCPrice4(
                builder.getAsDateTime("calcTime"),
                r, r, r, r, builder.getAsNLong("seq", 0L))
            }
          // BIDASK leaves temp1 null; ChartDB sends BIDASK keys to ChartStream2 and ChartStream3
          // instead.
          case RCDataSrc.BIDASK =>
        }
      }
      new Web.Request(
        "/condor-server-ws/services/chartLogService/getTickLog",
        param,
        callback,
        retryTimes = 1)
    } else {
      // The side picks which group of OHLC fields is read, ask or bid.
      val callback = (res: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor)
        val _d = res("chartDtos").asInstanceOf[Seq[Map[String, Any]]]
        val _f = _d.head("chartLogDtos").asInstanceOf[Seq[Map[String, String]]]
        dataSrc match {
          case RCDataSrc.BID =>
            temp1 = _f.map { d =>
              builder.src = d
              new RCPrice4(
                builder.getAsDateTimeForChart("logTime"),
                builder.getAsDecimal("bidOpenPrice"),
                builder.getAsDecimal("bidHighPrice"),
                builder.getAsDecimal("bidLowPrice"),
                builder.getAsDecimal("bidClosePrice"),
                0)
            }
          case RCDataSrc.ASK =>
            temp1 = _f.map { d =>
              builder.src = d
              new RCPrice4(
                builder.getAsDateTimeForChart("logTime"),
                builder.getAsDecimal("askOpenPrice"),
                builder.getAsDecimal("askHighPrice"),
                builder.getAsDecimal("askLowPrice"),
                builder.getAsDecimal("askClosePrice"),
                0)
            }
          case RCDataSrc.BIDASK =>
        }
      }
      new Web.Request(
        "/condor-server-ws/services/chartLogService/getChartLog",
        param,
        callback,
        retryTimes = 1)
    }

    // Success loads history, replays buffered ticks and then notifies listeners; failure marks the
    // stream so the next listenForUI restarts it.
    raptor.pull(req).
      `then` { _r =>
        // Reversing puts the response's last entry at the head, matching the newest-first order
        // appendTick prepends to.
        dataForLooper1 = mutable.ListBuffer.concat(temp1.reverse)
        // Buffered ticks are merged in arrival order before isReady switches dispatchRate to
        // direct appends.
        backMKT.foreach { m => appendTick(m) }
        backMKT = null
        isReady = true
        UI.runOnUI {
          isReadyForUI = true
          fireForUI(x => x.onInit(this))
        }
      }.
      error { x =>
        // The flag stays set until start() runs again.
        isErrorOccured = true
        x match {
          case e: PostError =>
            UI.runOnUI {
              fireForUI(_.onError(this, e))
            }
          // Only PostError reaches listeners; any other failure is printed and listeners get no
          // callback.
          case e =>
            println(e)
        }
      }
  }
}
/**
 * Bid and ask tick stream; every tick adds one entry to each list, so both lists stay equal in
 * length and aligned by index.
 */
final class ChartStream2(
    val raptor: Raptor,
    val cpCode: Int,
    val maxAshiCount: Int) extends ChartStream {
  val ashiType: RCAshiType = RCAshiType.TICK
  val dataSrc: RCDataSrc = RCDataSrc.BIDASK
  //////////////////////////////////////////////////
  // bg loop
  //////////////////////////////////////////////////
  override protected def appendTick(mkt: MKT) {
    latestMKTForLooper = mkt
    val p1 = new RCPrice4(
      mkt.time,
      mkt.bid,
      mkt.bid,
      mkt.bid,
      mkt.bid,
      mkt.seq)
    val p2 = new RCPrice4(
      mkt.time,
      mkt.ask,
      mkt.ask,
      mkt.ask,
      mkt.ask,
      mkt.seq)
    // Each tick becomes its own entry with the tick's seq on both sides.
    p1 +=: dataForLooper1
    p2 +=: dataForLooper2
    dataForLooper1 = dataForLooper1.take(maxAshiCount)
    dataForLooper2 = dataForLooper2.take(maxAshiCount)
  }

  /**
   * Snapshots both sides in one looper block so the pair handed to f matches.
   */
  override def getChartDataForUI(f: (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4], MKT) => Unit) = {
    raptor.raptorLooper.run { () =>
      val data1 = if (dataForLooper1 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper1.take(maxAshiCount).toIndexedSeq
      }
      val data2 = if (dataForLooper2 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper2.take(maxAshiCount).toIndexedSeq
      }
      val mkt = latestMKTForLooper
      UI.runOnUI {
        f(data1, data2, mkt)
      }
    }
  }
  //////////////////////////////////////////////////
  // bg loop end
  //////////////////////////////////////////////////
  override def start() {
    isErrorOccured = false
    //call request
    val cp = mutable.HashMap.empty[String, String]
    cp += "symbolCode" -> cpCode.toString
    cp += "chartType" -> ashiType.code.toString
    cp += "makingType" -> dataSrc.code.toString
    cp += "maxCount" -> maxAshiCount.toString
    val param = mutable.HashMap.empty[String, Any]
    param += "sessionId" -> raptor.userInfoDto("sessionId")
    param += "chartDataDtos" -> Seq(cp)
    var temp1: Seq[RCPrice4] = null
    var temp2: Seq[RCPrice4] = null
    // Tick charts use ashiType.code directly, not convertToNYCLCode.
    val req = {
      val callback = (res: Map[String, Any]) => {

        val builder = new RValueBuilder(raptor)

        val _d = res("tickDtos").asInstanceOf[Seq[Map[String, Any]]]
        val _f = _d.head("tickLogDtos").asInstanceOf[Seq[Map[String, String]]]
        val cp = raptor.cpMap(cpCode)

        temp1 = _f.map { d =>
          builder.src = d
          val r = builder.getAsRate("bidRate", cp)
          new RCPrice4(
            builder.getAsDateTime("calcTime"),
            r, r, r, r, builder.getAsNLong("seq", 0L))
        }
        // Both sides are parsed from the same rows, so bid and ask entries match one-for-one.
        temp2 = _f.map { d =>
          builder.src = d
          val r = builder.getAsRate("askRate", cp)
          new RCPrice4(
            builder.getAsDateTime("calcTime"),
            r, r, r, r, builder.getAsNLong("seq", 0L))
        }
      }
      new Web.Request(
        "/condor-server-ws/services/chartLogService/getTickLog",
        param,
        callback,
        retryTimes = 1)
    }

    raptor.pull(req).
      `then` { _r =>
        // Both lists are loaded and reversed together before replay, keeping them aligned.
        dataForLooper1 = mutable.ListBuffer.concat(temp1.reverse)
        dataForLooper2 = mutable.ListBuffer.concat(temp2.reverse)
        backMKT.foreach { m => appendTick(m) }
        backMKT = null
        isReady = true
        UI.runOnUI {
          isReadyForUI = true
          fireForUI(x => x.onInit(this))
        }
      }.
      error { x =>
        isErrorOccured = true
        x match {
          case e: PostError =>
            UI.runOnUI {
              fireForUI(_.onError(this, e))
            }
          case e =>
            println(e)
        }
      }
  }
}

/**
 * Bid and ask bar stream: bar timing is decided from the bid list's head and the ask list gets the
 * same new-bar or merge step, so both lists stay aligned.
 */
final class ChartStream3(
    val raptor: Raptor,
    val cpCode: Int,
    val ashiType: RCAshiType,
    val timeOrigin: Int,
    val maxAshiCount: Int) extends ChartStream {

  val dataSrc: RCDataSrc = RCDataSrc.BIDASK
  //////////////////////////////////////////////////
  // bg loop
  //////////////////////////////////////////////////
  override protected def appendTick(mkt: MKT) {
    // Lazy so that neither head is read on an empty list; the ask head is only read in the merge
    // branches.
    lazy val latestBid = dataForLooper1.head
    lazy val latestAsk = dataForLooper2.head
    latestMKTForLooper = mkt
    ashiType match {
      // Ticks are ignored here; ChartDB sends BIDASK tick keys to ChartStream2.
      case RCAshiType.TICK =>
      // do nothing
      case at: RCNSecAshi =>
        // Only the bid head's time is used; the ask list is assumed to carry the same bar times.
        lazy val l = (mkt.time.longTime - latestBid.logTime.longTime) / 1000 //sec
        if (dataForLooper1.isEmpty || l >= at.nsec) {
          val t = ChartDB.roundTimeBySec(mkt.time, at.nsec)
          val p1 = new RCPrice4(
            t,
            mkt.bid,
            mkt.bid,
            mkt.bid,
            mkt.bid,
            0)
          val p2 = new RCPrice4(
            t,
            mkt.ask,
            mkt.ask,
            mkt.ask,
            mkt.ask,
            0)
          p1 +=: dataForLooper1
          p2 +=: dataForLooper2
          dataForLooper1 = dataForLooper1.take(maxAshiCount)
          dataForLooper2 = dataForLooper2.take(maxAshiCount)
        } else if (l >= 0) {
          // Both sides merge the tick into their head bars, each with its own price.
          val p1 = latestBid.composeTick(mkt.bid)
          val p2 = latestAsk.composeTick(mkt.ask)
          dataForLooper1(0) = p1
          dataForLooper2(0) = p2
        } else {
          //out date data
        }
      case at: RCNMinAshi =>
        lazy val l = (mkt.time.longTime - latestBid.logTime.longTime) / 1000 / 60 //min
        if (dataForLooper1.isEmpty || l >= at.nmin) {
          val originTime = raptor.getAshiOriginTime(timeOrigin)
          val t = ChartDB.roundTime(mkt.time, at.nmin, originTime)
          val p1 = new RCPrice4(
            t,
            mkt.bid,
            mkt.bid,
            mkt.bid,
            mkt.bid,
            0)
          val p2 = new RCPrice4(
            t,
            mkt.ask,
            mkt.ask,
            mkt.ask,
            mkt.ask,
            0)
          p1 +=: dataForLooper1
          p2 +=: dataForLooper2
          dataForLooper1 = dataForLooper1.take(maxAshiCount)
          dataForLooper2 = dataForLooper2.take(maxAshiCount)
        } else if (l >= 0) {
          val p1 = latestBid.composeTick(mkt.bid)
          val p2 = latestAsk.composeTick(mkt.ask)
          dataForLooper1(0) = p1
          dataForLooper2(0) = p2
        } else {
          //out date data
        }
      // Both sides follow the single calcNewAshiResult decision, which is based on dataForLooper1.
      case x if (x == RCAshiType.DAY || x == RCAshiType.WEEK || x == RCAshiType.MONTH) =>
        //reset when nycl hour
        calcNewAshiResult(raptor, mkt, ashiType) match {
          case ResultAdd(time: RDateTime) =>
            // add new bar
            val p1 = new RCPrice4(
              time,
              mkt.bid,
              mkt.bid,
              mkt.bid,
              mkt.bid,
              0)
            val p2 = new RCPrice4(
              time,
              mkt.ask,
              mkt.ask,
              mkt.ask,
              mkt.ask,
              0)
            p1 +=: dataForLooper1
            p2 +=: dataForLooper2
            dataForLooper1 = dataForLooper1.take(maxAshiCount)
            dataForLooper2 = dataForLooper2.take(maxAshiCount)
          case ResultCompose => {
            val p1 = latestBid.composeTick(mkt.bid)
            val p2 = latestAsk.composeTick(mkt.ask)
            dataForLooper1(0) = p1
            dataForLooper2(0) = p2
          }
          case ResultUnexpected =>
            //out date data or somthing wrong
        }
      case _ =>
    }
  }

  override def getChartDataForUI(f: (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4], MKT) => Unit) = {
    raptor.raptorLooper.run { () =>
      val data1 = if (dataForLooper1 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper1.take(maxAshiCount).toIndexedSeq
      }
      val data2 = if (dataForLooper2 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper2.take(maxAshiCount).toIndexedSeq
      }
      val mkt = latestMKTForLooper
      UI.runOnUI {
        f(data1, data2, mkt)
      }
    }
  }
  //////////////////////////////////////////////////
  // bg loop end
  //////////////////////////////////////////////////
  override def start() {
    isErrorOccured = false
    //call request
    val cp = mutable.HashMap.empty[String, String]
    cp += "symbolCode" -> cpCode.toString
    cp += "chartType" -> convertToNYCLCode(timeOrigin, ashiType).toString
    cp += "makingType" -> dataSrc.code.toString
    cp += "maxCount" -> maxAshiCount.toString
    val param = mutable.HashMap.empty[String, Any]
    param += "sessionId" -> raptor.userInfoDto("sessionId")
    param += "chartDataDtos" -> Seq(cp)
    var temp1: Seq[RCPrice4] = null
    var temp2: Seq[RCPrice4] = null
    val req = {
      val callback = (res: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor)

        val _d = res("chartDtos").asInstanceOf[Seq[Map[String, Any]]]
        val _f = _d.head("chartLogDtos").asInstanceOf[Seq[Map[String, String]]]
        temp1 = _f.map { d =>
          builder.src = d
          new RCPrice4(
            builder.getAsDateTimeForChart("logTime"),
            builder.getAsDecimal("bidOpenPrice"),
            builder.getAsDecimal("bidHighPrice"),
            builder.getAsDecimal("bidLowPrice"),
            builder.getAsDecimal("bidClosePrice"),
            0)
        }
        temp2 = _f.map { d =>
          builder.src = d
          new RCPrice4(
            builder.getAsDateTimeForChart("logTime"),
            builder.getAsDecimal("askOpenPrice"),
            builder.getAsDecimal("askHighPrice"),
            builder.getAsDecimal("askLowPrice"),
            builder.getAsDecimal("askClosePrice"),
            0)
        }
      }
      new Web.Request(
        "/condor-server-ws/services/chartLogService/getChartLog",
        param,
        callback,
        retryTimes = 1)
    }

    raptor.pull(req).
      `then` { _r =>
        dataForLooper1 = mutable.ListBuffer.concat(temp1.reverse)
        dataForLooper2 = mutable.ListBuffer.concat(temp2.reverse)
        backMKT.foreach { m =>
          appendTick(m)
        }
        backMKT = null
        isReady = true
        UI.runOnUI {
          isReadyForUI = true
          fireForUI(x => x.onInit(this))
        }
      }.
      error { x =>
        isErrorOccured = true
        x match {
          case e: PostError =>
            UI.runOnUI {
              fireForUI(_.onError(this, e))
            }
          case e =>
            println(e)
        }
      }
  }
}

/**
 * One-shot historical chart of one side starting at date; it gets no live ticks, so appendTick has
 * nothing to do.
 */
final class PastChartStream1(
    val raptor: Raptor,
    val cpCode: Int,
    val ashiType: RCAshiType,
    val dataSrc: RCDataSrc,
    val date: RDate,
    val maxAshiCount: Int) extends ChartStream {

  //////////////////////////////////////////////////
  // bg loop
  //////////////////////////////////////////////////
  override protected def appendTick(mkt: MKT) {
  }

  /**
   * Same snapshot as ChartStream1; latestMKTForLooper stays null because no tick is ever appended.
   */
  override def getChartDataForUI(f: (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4], MKT) => Unit) = {
    raptor.raptorLooper.run { () =>
      val data1 = if (dataForLooper1 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper1.take(maxAshiCount).toIndexedSeq
      }
      val mkt = latestMKTForLooper
      UI.runOnUI {
        f(data1, IndexedSeq.empty, mkt)
      }
    }
  }
  //////////////////////////////////////////////////
  // bg loop end
  //////////////////////////////////////////////////
  override def start() {
    // Zero-pads to two digits: 7 gives "07" and 12 gives "12".
    def k2(i: Int) = if (i < 10) {
      "0" + i
    } else {
      i.toString
    }

    isErrorOccured = false
    //call request
    val cp = mutable.HashMap.empty[String, String]
    cp += "symbolCode" -> cpCode.toString
    cp += "chartType" -> ashiType.code.toString
    cp += "makingType" -> dataSrc.code.toString
    // Asks for maxAshiCount bars from baseDate onward and none before it.
    cp += "futureCount" -> (maxAshiCount).toString
    cp += "pastCount" -> "0"
    // Produces year.MM.dd, for example month 3 and day 9 give 03 and 09.
    cp += "baseDate" -> s"${date.year}.${k2(date.month)}.${k2(date.day)}"
    val param = mutable.HashMap.empty[String, Any]
    param += "sessionId" -> raptor.userInfoDto("sessionId")
    param += "pastChartDataDtos" -> Seq(cp)
    var temp1: Seq[RCPrice4] = null

    val req = {
      val callback = (res: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor)
        val _d = res("chartDtos").asInstanceOf[Seq[Map[String, Any]]]
        val _f = _d.head("chartLogDtos").asInstanceOf[Seq[Map[String, String]]]
        dataSrc match {
          case RCDataSrc.BID =>
            temp1 = _f.map { d =>
              builder.src = d
              new RCPrice4(
                builder.getAsDateTimeForChart("logTime"),
                builder.getAsDecimal("bidOpenPrice"),
                builder.getAsDecimal("bidHighPrice"),
                builder.getAsDecimal("bidLowPrice"),
                builder.getAsDecimal("bidClosePrice"),
                0)
            }
          case RCDataSrc.ASK =>
            temp1 = _f.map { d =>
              builder.src = d
              new RCPrice4(
                builder.getAsDateTimeForChart("logTime"),
                builder.getAsDecimal("askOpenPrice"),
                builder.getAsDecimal("askHighPrice"),
                builder.getAsDecimal("askLowPrice"),
                builder.getAsDecimal("askClosePrice"),
                0)
            }
          case RCDataSrc.BIDASK =>
        }
      }
      new Web.Request(
        "/condor-server-ws/services/chartLogService/getPastChartLog",
        param,
        callback,
        retryTimes = 1)
    }

    // No backMKT replay here, since past streams receive no ticks from ChartDB.
    raptor.pull(req).
      `then` { _r =>
        dataForLooper1 = mutable.ListBuffer.concat(temp1.reverse)
        isReady = true
        UI.runOnUI {
          isReadyForUI = true
          fireForUI(x => x.onInit(this))
        }
      }.
      error { x =>
        isErrorOccured = true
        x match {
          case e: PostError =>
            UI.runOnUI {
              fireForUI(_.onError(this, e))
            }
          case e =>
            println(e)
        }
      }
  }

}

/**
 * Bid and ask version of the one-shot historical chart; both lists come from the same rows.
 */
final class PastChartStream2(
    val raptor: Raptor,
    val cpCode: Int,
    val ashiType: RCAshiType,
    val date: RDate,
    val maxAshiCount: Int) extends ChartStream {

  val dataSrc: RCDataSrc = RCDataSrc.BIDASK
  //////////////////////////////////////////////////
  // bg loop
  //////////////////////////////////////////////////
  override protected def appendTick(mkt: MKT) {
  }

  override def getChartDataForUI(f: (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4], MKT) => Unit) = {
    raptor.raptorLooper.run { () =>
      val data1 = if (dataForLooper1 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper1.take(maxAshiCount).toIndexedSeq
      }
      val data2 = if (dataForLooper2 == null) {
        IndexedSeq.empty[RCPrice4]
      } else {
        dataForLooper2.take(maxAshiCount).toIndexedSeq
      }
      val mkt = latestMKTForLooper
      UI.runOnUI {
        f(data1, data2, mkt)
      }
    }
  }
  //////////////////////////////////////////////////
  // bg loop end
  //////////////////////////////////////////////////
  override def start() {
    def k2(i: Int) = if (i < 10) {
      "0" + i
    } else {
      i.toString
    }

    isErrorOccured = false
    //call request
    val cp = mutable.HashMap.empty[String, String]
    cp += "symbolCode" -> cpCode.toString
    cp += "chartType" -> ashiType.code.toString
    cp += "makingType" -> dataSrc.code.toString
    cp += "futureCount" -> (maxAshiCount).toString
    cp += "pastCount" -> "0"
    cp += "baseDate" -> s"${date.year}.${k2(date.month)}.${k2(date.day)}"
    val param = mutable.HashMap.empty[String, Any]
    param += "sessionId" -> raptor.userInfoDto("sessionId")
    param += "pastChartDataDtos" -> Seq(cp)
    var temp1: Seq[RCPrice4] = null
    var temp2: Seq[RCPrice4] = null
    val req = {
      val callback = (res: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor)

        val _d = res("chartDtos").asInstanceOf[Seq[Map[String, Any]]]
        val _f = _d.head("chartLogDtos").asInstanceOf[Seq[Map[String, String]]]
        temp1 = _f.map { d =>
          builder.src = d
          new RCPrice4(
            builder.getAsDateTimeForChart("logTime"),
            builder.getAsDecimal("bidOpenPrice"),
            builder.getAsDecimal("bidHighPrice"),
            builder.getAsDecimal("bidLowPrice"),
            builder.getAsDecimal("bidClosePrice"),
            0)
        }
        temp2 = _f.map { d =>
          builder.src = d
          new RCPrice4(
            builder.getAsDateTimeForChart("logTime"),
            builder.getAsDecimal("askOpenPrice"),
            builder.getAsDecimal("askHighPrice"),
            builder.getAsDecimal("askLowPrice"),
            builder.getAsDecimal("askClosePrice"),
            0)
        }
      }
      new Web.Request(
        "/condor-server-ws/services/chartLogService/getPastChartLog",
        param,
        callback,
        retryTimes = 1)
    }

    // Both lists are reversed into newest-first order before listeners are told.
    raptor.pull(req).
      `then` { _r =>
        dataForLooper1 = mutable.ListBuffer.concat(temp1.reverse)
        dataForLooper2 = mutable.ListBuffer.concat(temp2.reverse)
        isReady = true
        UI.runOnUI {
          isReadyForUI = true
          fireForUI(x => x.onInit(this))
        }
      }.
      error { x =>
        isErrorOccured = true
        x match {
          case e: PostError =>
            UI.runOnUI {
              fireForUI(_.onError(this, e))
            }
          case e =>
            println(e)
        }
      }
  }
}

/**
 * Bar-time helpers that compute in a calendar set to the "JST" time zone.
 */
object ChartDB {

  /**
   * Floors time to an nmin boundary counted from the origin hour. Example with origin 07:00 and
   * nmin 15: a tick at 10:37 is 217 minutes past 07:00, 217 / 15 * 15 = 210, giving 10:30.
   */
  def roundTime(
    time: RDateTime,
    nmin: Int,
    originTime: RTime,
    calendar: Option[Calendar] = None): RDateTime = {

    // A supplied calendar is reused and overwritten; without one, a new "JST" calendar is created.
    val jstCal = calendar.filter(_ != null).getOrElse(Calendar.getInstance(TimeZone.getTimeZone("JST")))
    // Times before the origin count from the previous day's origin: with origin 07:00 and nmin
    // 240, a tick at 03:00 is 1200 minutes after the previous day's 07:00 and stays 03:00.
    val originDate = if (time.toRTime >= originTime) {
      time.toRDate
    } else {
      time.toRDate.after(-1)
    }
    jstCal.set(Calendar.YEAR, originDate.year)
    jstCal.set(Calendar.MONTH, originDate.month - 1)
    jstCal.set(Calendar.DAY_OF_MONTH, originDate.day)
    // Only the hour of originTime is used; minutes and seconds are set to zero.
    jstCal.set(Calendar.HOUR_OF_DAY, originTime.hour)
    jstCal.set(Calendar.MINUTE, 0)
    jstCal.set(Calendar.SECOND, 0)
    jstCal.set(Calendar.MILLISECOND, 0)
    val dayZero = jstCal.getTimeInMillis
    val _dmin = (time.longTime - dayZero) / 1000 / 60 // min
    // Integer division floors the offset; seconds of the input are dropped.
    val _fmin = _dmin / nmin * nmin
    jstCal.setTimeInMillis(dayZero + _fmin * 1000 * 60)
    RDateTime(jstCal) // 00sec
  }
  /**
   * Floors time to an nsec boundary counted from midnight of its own date in the calendar's zone.
   */
  def roundTimeBySec(
    time: RDateTime,
    nsec: Int,
    calendar: Option[Calendar] = None): RDateTime = {
    val jstCal = calendar.filter(_ != null).getOrElse(Calendar.getInstance(TimeZone.getTimeZone("JST")))
    jstCal.set(Calendar.YEAR, time.year)
    jstCal.set(Calendar.MONTH, time.month - 1)
    jstCal.set(Calendar.DAY_OF_MONTH, time.day)
    jstCal.set(Calendar.HOUR_OF_DAY, 0)
    jstCal.set(Calendar.MINUTE, 0)
    jstCal.set(Calendar.SECOND, 0)
    jstCal.set(Calendar.MILLISECOND, 0)
    val dayZero = jstCal.getTimeInMillis
    val _dsec = (time.longTime - dayZero) / 1000 // sec
    // Example: 12:34:57 is 45297 seconds past midnight, 45297 / 10 * 10 = 45290, giving 12:34:50.
    val _fsec = _dsec / nsec * nsec
    jstCal.setTimeInMillis(dayZero + _fsec * 1000)
    RDateTime(jstCal) // 000msec
  }

}

/**
 * One bar or tick; the f-prefixed values are Double copies of the prices.
 */
class RCPrice4(
    val logTime: RDateTime,
    val open: RDecimal,
    val high: RDecimal,
    val low: RDecimal,
    val close: RDecimal,
    val seqNum: Long) {

  /**
   * A null price becomes NaN rather than throwing.
   */
  val fopen = if (open == null) Double.NaN else open.toDouble
  val fclose = if (close == null) Double.NaN else close.toDouble
  val fhigh = if (high == null) Double.NaN else high.toDouble
  val flow = if (low == null) Double.NaN else low.toDouble
  
  /**
   * Keeps time and open, widens the range and takes the tick as close: open 100, high 102, low 99
   * with tick 103 gives high 103, low 99, close 103. seqNum becomes 0.
   */
  def composeTick(tick: RDecimal) = new RCPrice4(
    logTime,
    open,
    high.max(tick),
    low.min(tick),
    tick,
    0)

  def nearest(price: RDecimal): RDecimal = nearest(price.toDouble)
  /**
   * Returns whichever of the four prices is closest; on a tie minBy keeps the first in the order
   * open, low, high, close.
   */
  def nearest(price: Double): RDecimal = {
    Seq(open, low, high, close).minBy(p => Math.abs(p.toDouble - price))
  }
  override def toString = s"${logTime} ${open} ${high} ${low} ${close}"
}

/**
 * A single price with its time.
 */
class RCPrice(
    val logTime: RDateTime,
    val data: RDecimal) {

  override def toString = s"${logTime} ${data}"
}

/**
 * Only the 2-, 4-, 8- and 12-hour types keep timeOrigin; every other type stores 0, so requests
 * that differ only in origin share one stream.
 */
object RCKey {
  def apply(
    cpCode: Int,
    ashiType: RCAshiType,
    timeOrigin: Int,
    dataSrc: RCDataSrc,
    maxAshiCount: Int) = {
    val _timeOrigin = ashiType match {
      case RCAshiType.N120 | RCAshiType.N240 | RCAshiType.N480 | RCAshiType.N720 =>
        timeOrigin
      case _ =>
        0
    }
    new RCKey(cpCode, ashiType, _timeOrigin, dataSrc, maxAshiCount)
  }
}

/**
 * The constructor is private, so keys are built through RCKey.apply and get the normalised origin.
 */
class RCKey private (
    val cpCode: Int,
    val ashiType: RCAshiType,
    val timeOrigin: Int,
    val dataSrc: RCDataSrc,
    val maxAshiCount: Int) extends Equals {

  /**
   * Packs the fields into decimal slots. Example: maxAshiCount 300, cpCode 5, N240 (12),
   * timeOrigin 1, BID (5) gives 3000005120105.
   */
  private val id = (
    maxAshiCount * 10000000000L +
    cpCode * 1000000L +
    ashiType.code * 10000 +
    timeOrigin * 100 +
    dataSrc.code)
      
  override def hashCode = id.hashCode
  def canEqual(other: Any) = other.isInstanceOf[raptor.RCKey]
  /**
   * Equality and hashCode both use only id, so they agree as the dataMapForLooper key needs.
   */
  override def equals(other: Any) = other match {
    case that: raptor.RCKey => this.id == that.id
    case _ => false
  }
  override def toString = s"RCKey($cpCode,$ashiType,$timeOrigin,$dataSrc,$maxAshiCount)"
}

/**
 * Ordering follows the position in RCAshiType.values, not code; code is the value sent to and read
 * from the server.
 */
sealed abstract class RCAshiType(val code: Int, val text: String) extends RValue with Ordered[RCAshiType] {
  def compare(that: RCAshiType): Int = RCAshiType.ordering.compare(this, that)

  override def toString = text
}

/**
 * Minute-based bar types; appendTick matches on this type to use nmin.
 */
sealed abstract class RCNMinAshi(code: Int, text: String, val nmin: Int) extends RCAshiType(code, text) {

}
/**
 * Extractor giving nmin, for use as a pattern.
 */
object RCNMinAshi { def unapply(a: RCNMinAshi): Option[Int] = Some(a.nmin) }

sealed abstract class RCNSecAshi(code: Int, text: String, val nsec: Int) extends RCAshiType(code, text) {

}
object RCNSecAshi { def unapply(a: RCNSecAshi): Option[Int] = Some(a.nsec) }

/**
 * Several codes are out of sequence, for example N10 is 10 while N15 is 4, so code is not an
 * ordering.
 */
object RCAshiType {
  case object TICK extends RCAshiType(1, "Tick")
  case object SEC10 extends RCNSecAshi(15, "10秒足", 10)
  case object N1 extends RCNMinAshi(2, "1分足", 1)
  case object N5 extends RCNMinAshi(3, "5分足", 5)
  case object N10 extends RCNMinAshi(10, "10分足", 10)
  case object N15 extends RCNMinAshi(4, "15分足", 15)
  case object N30 extends RCNMinAshi(5, "30分足", 30)
  case object N60 extends RCNMinAshi(6, "60分足", 60)
  case object N120 extends RCNMinAshi(11, "2時間足", 120)
  case object N240 extends RCNMinAshi(12, "4時間足", 240)
  case object N480 extends RCNMinAshi(13, "8時間足", 480)
  case object N720 extends RCNMinAshi(14, "12時間足", 720)
  case object DAY extends RCAshiType(7, "日足")
  case object WEEK extends RCAshiType(8, "週足")
  case object MONTH extends RCAshiType(9, "月足")

  /**
   * Defines the sort order used by compare, shortest period first.
   */
  val values: Seq[RCAshiType] = Seq(
    TICK,
    SEC10,
    N1,
    N5,
    N10,
    N15,
    N30,
    N60,
    N120,
    N240,
    N480,
    N720,
    DAY,
    WEEK,
    MONTH)
  /**
   * Maps each type to its index in values, which Ordering.by then compares.
   */
  private val toOrderingIndex = values.zipWithIndex.toMap
  private val ordering: Ordering[RCAshiType] = Ordering.by(toOrderingIndex)
  /**
   * Returns null for an unknown code.
   */
  def getByCode(code: Int) = values.find(_.code == code).orNull
  /**
   * An empty string gives null; non-numeric text throws NumberFormatException from toInt.
   */
  def parse(v: String) = if (v.isEmpty()) null else RCAshiType.getByCode(v.toInt)
}

/**
 * Which price side a chart is built from; code is sent as makingType.
 */
sealed abstract class RCDataSrc(val code: Int, val text: String) extends RValue {
  override def toString = text
}

object RCDataSrc {
  case object BID extends RCDataSrc(5, "BID")
  case object ASK extends RCDataSrc(4, "ASK")
  case object BIDASK extends RCDataSrc(9, "BID＋ASK")

  /**
   * Lookup list for getByCode; order has no meaning here.
   */
  val values = Array(BID, ASK, BIDASK).toSeq
  def getByCode(code: Int) = values.find(_.code == code).orNull
  /**
   * Same null and NumberFormatException behaviour as RCAshiType.parse.
   */
  def parse(v: String) = if (v.isEmpty()) null else getByCode(v.toInt)
}
