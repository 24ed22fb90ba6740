/*
 * Keeps the latest rate for each CP code and pushes rate changes and alert hits to UI listeners.
 * start posts for an initial snapshot, turns each entry into a Rate4 and loads it into a RateCache
 * on a private Looper; MKT ticks that arrive before then wait in backup and are replayed if newer.
 * dispatchRate applies each newer tick and publishes an immutable Rate copy into cacheForUi
 * through UI.runOnUI, firing onMKT. It then tests the enabled alerts for that code against the
 * span between the previous and new price. Alerts sit in a UI-side list mirrored into a per-code
 * map that is changed inside looper.run.
 */
package raptor

import util.{Completer, MFuture, Log, Looper}
import scala.collection.mutable.ListBuffer
import ui.{UI, EventDispatcher, Event, ListenerHandler}
import sound.{SoundEffect, PlayInfo}

class RateDB(val raptor: Raptor) extends Log {
  logTitle = "RateDB"

  /**
   * Queues the work that reads and writes cacheForLooper, alertMapForLooper and backup.
   */
  private val looper = new Looper("Rate")
  looper.start()

  private val cacheForLooper = collection.mutable.HashMap[Int, RateCache]() // code -> RateCache
  /**
   * Holds immutable Rate snapshots for rate(); entries are added inside UI.runOnUI.
   */
  private[raptor] val cacheForUi = collection.mutable.HashMap[Int, Rate]() // code -> Rate

  private val alertMapForLooper = collection.mutable.HashMap[Int, ListBuffer[Alert]]() //CPcode -> buffer

  private val eventDispatcherForUi = new EventDispatcher

  /**
   * Collects ticks that dispatchRate got before start had loaded a cache entry for their code.
   */
  private val backup = ListBuffer[MKT]()

  /**
   * The returned future completes on raptorLooper once the snapshot is cached and the UI copy is
   * queued, or completes with the error if the request fails.
   */
  private[raptor] def start(): MFuture = {
    val comp = new Completer()
    // Written by onResult and read in the `then` callback, so it relies on onResult having run
    // first.
    var temp: List[Rate4] = null

    val _param = Map("sessionId" -> raptor.userInfoDto("sessionId"),
                     "symbolCode" -> raptor.cpListAll.map(_.code.toString).toList)

    val onResult = (res: Map[String, Any]) => {
      val srclist = res("priceAndQuotationDtos").asInstanceOf[Seq[Map[String, String]]]
      dev("Rate=>" + srclist)

      val builder = new RValueBuilder(raptor)
      // One builder is reused, with src switched for each entry.
      temp = srclist.map {src => 
        builder.src = src
        val r = new Rate4
        r.cp = builder.getAsCP("symbolCode")
        r.seq = builder.getAsNLong("seq", 0L)
        r.bid = builder.getAsDecimal("bidRate")
        r.ask = builder.getAsDecimal("askRate")
        r.diff = builder.getAsDecimal("changeRatio")
        r.open = builder.getAsDecimal("openPrice")
        r.high = builder.getAsDecimal("highPrice")
        r.low = builder.getAsDecimal("lowPrice")
        r.highTime = builder.getAsDateTime("highTime")
        r.lowTime = builder.getAsDateTime("lowTime")
        r.nycl = builder.getAsDecimal("previousClosePrice")
        r.time = builder.getAsDateTime("calcTime")
        r
      }.toList
    }
    Web.post(raptor.raptorLooper)(new Web.Request(
      "/condor-server-ws/services/nowPriceService/getInitPriceListAndSettings",
      _param, onResult, retryTimes = 1)
    ).`then`{v => looper.run{ () =>
      cacheForLooper ++= temp.map{r => val c = new RateCache;c.latest.set(r);(r.cp.code, c)}
      // Replays waiting ticks newer than the snapshot: with snapshot seq 100, waiting ticks 99 and
      // 101 leave only 101 applied. Ticks for codes missing from the snapshot are dropped by the
      // clear below.
      backup.foreach{pr =>
        cacheForLooper.get(pr.cp.code).foreach{_cache =>
          if (pr.seq > _cache.latest.seq) {
            _cache.latest.addNewRate(pr.bid, pr.ask, pr.time, pr.seq)
          }
        }
      }
      backup.clear
      // Copies to immutable Rate values on the looper, so the UI thread never reads the mutable
      // Rate4.
      val forUI = cacheForLooper.map{case (k,c) => (k, c.latest.toRate)}
      UI.runOnUI{
        cacheForUi ++= forUI
        eventDispatcherForUi.dispatch(new Event('onInit, null))
      }
      info("rate is initialized")
      raptor.raptorLooper.run{ () => comp.complete(null) } // the login chain goes on on its own looper
    }}.error{e =>
      err("rate : Init Error!!", e)
      comp.completeError(e)
    }

    comp.future
  }

  /**
   * Runs on the looper; a tick whose code has no cache yet is kept in backup for start to replay.
   */
  private[raptor] def dispatchRate(pr: MKT) {
    looper.run{ () =>
      cacheForLooper.get(pr.cp.code) match {
        case None => backup += pr
        case Some(_cache) =>
          // Equal or older seq values are ignored, so duplicates and out-of-order ticks change
          // nothing.
          if (pr.seq > _cache.latest.seq) {
            // Saves the current latest into before so checkAlert can compare the old and new
            // price.
            _cache.backup
            _cache.latest.addNewRate(pr.bid, pr.ask, pr.time, pr.seq)
            val rateForUI = _cache.latest.toRate
            UI.runOnUI {
              cacheForUi += (pr.cp.code -> rateForUI)
              eventDispatcherForUi.dispatch(new Event('onMKT, null, rateForUI))
            }

            // Each enabled alert whose level lies in the span the price just moved through gets
            // its own onAlert event.
            alertMapForLooper.get(pr.cp.code).foreach{a =>
              a.iterator.filter(_.isEnabled).filter(_cache.checkAlert).foreach{alert =>
                UI.runOnUI {
                  eventDispatcherForUi.dispatch(new Event('onAlert, null, (alert, rateForUI)))
                }
              }
            }
          }
      }

    }
  }

  /**
   * Stops the looper but, unlike dispose, keeps the caches and alerts.
   */
  private[raptor] def logout {
    looper.dispose
  }

  def dispose(): Unit = {
    looper.dispose
    cacheForLooper.clear
    cacheForUi.clear
    eventDispatcherForUi.clear
    backup.clear
    alertMapForLooper.clear
  }

  def onMKTForUi(f: Rate => Unit): ListenerHandler = eventDispatcherForUi.on('onMKT){(e:Event)=>
    f(e.detail.asInstanceOf[Rate])
  }

  //f(alert, rate)
  def onAlertForUi(f: ((Alert, Rate)) => Unit): ListenerHandler = eventDispatcherForUi.on('onAlert){(e:Event)=>
    f(e.detail.asInstanceOf[(Alert,Rate)])
  }

  //f(alert)
  def onChangeAlertForUi(f: Alert => Unit): ListenerHandler = eventDispatcherForUi.on('onChangeAlert){(e:Event)=>
    f(e.detail.asInstanceOf[Alert])
  }

  private var idbase = 0
  /**
   * Counts idbase up until the number is used by no alert in _alertForUI: with idbase 2 and ids 3
   * and 4 taken, it returns 5.
   */
  def issueId(): Int = Iterator.continually{idbase+=1;idbase}.find(s => _alertForUI.find(_.id == s).isEmpty).get
  private val _alertForUI = ListBuffer[Alert]()
  def alertListForUI:Seq[Alert] = _alertForUI.toSeq
  /**
   * An alert with the same id replaces the old one; one onChangeAlert event is fired either way.
   */
  def putAlertForUI(alert: Alert) {

    // Without an event, so that replacing an alert sends only the single event below.
    this.removeAlertForUIWithoutEvent(alert.id)

    _alertForUI += alert
    looper.run { () =>
      // The removal's looper task was queued before this one, so the old entry is taken out before
      // the new one is added.
      val buf = alertMapForLooper.getOrElseUpdate(alert.cpCode, {ListBuffer[Alert]()})
      buf += alert
    }

    UI.runOnUI {
      eventDispatcherForUi.dispatch(new Event('onChangeAlert, null, alert))
    }
  }

  def removeAlertForUI(id: Int) {_removeAlertForUI(id, true)}
  private def removeAlertForUIWithoutEvent(id: Int) {_removeAlertForUI(id, false)}
  /**
   * Unknown ids do nothing; the alert leaves the UI list at once and the per-code map later on the
   * looper.
   */
  private def _removeAlertForUI(id: Int, withEvent: Boolean) {
    _alertForUI.find(_.id == id).foreach{alert =>
      _alertForUI -= alert
      val cp = alert.cpCode
      looper.run{ () =>
        alertMapForLooper.get(cp).foreach{list =>
          list.find(_.id == id).foreach{x => list -= x}
        }
      }
      if (withEvent) {
        UI.runOnUI{
          eventDispatcherForUi.dispatch(new Event('onChangeAlert, null, alert))
        }
      }
    }
  }

  /**
   * Sends no onChangeAlert event.
   */
  def clearAlertForUI() {
    _alertForUI.clear
    looper.run { () =>
      alertMapForLooper.clear
    }
  }

  def rate(code: Int): Option[Rate] = {
    cacheForUi.get(code)
  }

  def rate(cp: CP): Option[Rate] = {
    if (cp == null) None else rate(cp.code)
  }
}

/**
 * Pairs the newest price with the one before it, so that checkAlert can test the span between
 * them.
 */
private class RateCache {
  val latest = new Rate4
  val before = new Rate4
  def backup() { before.set(latest) }
  /**
   * Range is inclusive: previous bid 1.10 and new bid 1.12 hit alerts at 1.10, 1.11 or 1.12.
   * dispatchRate calls backup before this, so before is filled.
   */
  def checkAlert(alert: Alert): Boolean = {
    import Alert._
    alert.bidAsk match {
      case BID =>
        val _max = math.max(latest.bid.value, before.bid.value)
        val _min = math.min(latest.bid.value, before.bid.value)
        val v = alert.rate.value
        _min <= v && v <= _max
      case ASK =>
        val _max = math.max(latest.ask.value, before.ask.value)
        val _min = math.min(latest.ask.value, before.ask.value)
        val v = alert.rate.value
        _min <= v && v <= _max
      // A bidAsk value other than BID or ASK never hits.
      case _ => false
    }
  }
}


class Rate4 {
  var cp: CP = _
  var seq: Long = _

  var bid, ask, open, high, low: RDecimal = _
  var highTime, lowTime: RDateTime = _
  var diff, nycl: RDecimal = _
  var time: RDateTime = _

  /**
   * diff is bid minus the previous close, using the bid's flen. high follows the bid and low the
   * ask, and either is set when still null: ask 1.05 under low 1.06 makes low 1.05 with this
   * tick's time.
   */
  def addNewRate(_bid: RDecimal, _ask: RDecimal, _time: RDateTime, _seq: Long) {
    diff = new RDecimal(_bid.value - nycl.value, _bid.flen)
    if (Option(high).map(_bid.compareTo(_) > 0).getOrElse(true)) {high = _bid;highTime = _time}
    if (Option(low).map(_ask.compareTo(_) < 0).getOrElse(true)) {low = _ask;lowTime = _time}
    bid = _bid
    ask = _ask
    time = _time
    seq = _seq
  }

  /**
   * Assigns every field from src, so both objects share the same RDecimal and RDateTime values.
   */
  def set(src: Rate4) {
    this.bid = src.bid
    this.ask = src.ask
    this.cp = src.cp
    this.seq = src.seq
    this.diff = src.diff
    this.open = src.open
    this.high = src.high
    this.low = src.low
    this.highTime = src.highTime
    this.lowTime = src.lowTime
    this.nycl = src.nycl
    this.time = src.time
  }

  /**
   * Spread is ask minus bid, built with the CP's spFlen: ask 1.1020 and bid 1.1000 give 0.0020.
   */
  def toRate(): Rate = {
    val sp = new RDecimal(ask.value - bid.value, cp.spFlen)
    new Rate(bid, ask, sp, cp, seq, diff, open, high, low, highTime, lowTime, nycl, time)
  }

}

/**
 * Immutable snapshot handed to UI code; text and double forms are worked out once at construction.
 */
class Rate(
  val bid: RDecimal, val ask: RDecimal, val sp: RDecimal,
  val cp: CP, val seq: Long,
  val diff: RDecimal, val open: RDecimal,
  val high: RDecimal, val low: RDecimal,
  val highTime: RDateTime, val lowTime: RDateTime,
  val nycl: RDecimal, val time: RDateTime
) {
  val bidText = bid.toString
  val askText = ask.toString
  /**
   * Parsed from the text form rather than from the RDecimal value.
   */
  val fBid = (bidText).toDouble
  val fAsk = (askText).toDouble
  val spText = sp.toString

  override def toString = s"${cp.text}: B:${bid} A:${ask} (${sp}) O:${open} H:${high}(${highTime}) L:${low}(${lowTime}) NYCL:${nycl} D:${diff} T:${time}"
}

object Alert {
  val BID = 0
  val ASK = 1

  def fromMap(d: Map[String, Any]): Alert = {
    val id = d("id").asInstanceOf[Int]
    val cpCode = d("cpCode").asInstanceOf[Int]
    val bidAsk = d("bidAsk").asInstanceOf[Int]
    val rate = RDecimal(d("rate").asInstanceOf[String])
    val isEnabled = d("isEnabled").asInstanceOf[Boolean]
    // An absent pos stays None, and callers then fall back on defaultPos.
    val pos = d.get("pos")match{case Some(a) => Some(a.asInstanceOf[Double]) case _ => None}
    val defaultPos = d.get("defaultPos").map(_.asInstanceOf[Double]).getOrElse(1.0)
    val dispAfterHit = d.get("dispAfterHit").map(_.asInstanceOf[Int]).getOrElse(1)
    val hitTime: Option[RDateTime] = d.get("hitTime") match {
      // A missing or empty hitTime becomes None, matching the empty string that toMap writes.
      case Some(s: String) if (s != "") => Some(RDateTime.parse(s))
      case _ => None
    }
    val toastType = d.get("toastType").map(_.asInstanceOf[Int]).getOrElse(0)
    val soundKind = d.get("soundKind").map(_.asInstanceOf[Int]).getOrElse(0)

    val playInfo = d.get("playInfo") match {
      case Some(m:Map[_,_]) => PlayInfo.createFromMap(m.asInstanceOf[Map[String, Any]])
      // Without a stored playInfo map, the alert sound's play config is used.
      case _ => SoundEffect.playConfig(SoundEffect.SND_ALERT)
    }

    new Alert(id, cpCode, bidAsk, rate, isEnabled, pos, defaultPos, dispAfterHit, hitTime, toastType, soundKind, playInfo)
  }
}

class Alert(
  val id: Int, val cpCode: Int, val bidAsk: Int, val rate: RDecimal, var isEnabled: Boolean,
  val pos: Option[Double] = None, val defaultPos: Double, val dispAfterHit: Int, var hitTime: Option[RDateTime],
  val toastType: Int, val soundKind: Int, val playInfo: PlayInfo
) extends Equals {

  /**
   * Equality and hash use only id, so alerts with the same id match in list lookups and removal.
   */
  override def hashCode = id.hashCode
  def canEqual(other: Any) = {
    other.isInstanceOf[Alert]
  }
  override def equals(other: Any) = other match {
    case alert: Alert => alert.id == this.id
    case _ => false
  }

  def toMap(): Map[String, Any] = Map(
    "id" -> id,
    "cpCode" -> cpCode,
    "bidAsk" -> bidAsk,
    "rate" -> rate.toString,
    "isEnabled" -> isEnabled,
    "pos" -> pos.getOrElse(defaultPos),
    "defaultPos" -> defaultPos,
    "dispAfterHit" -> dispAfterHit,
    "hitTime" -> hitTime.map(_.toYMDHMS).getOrElse(""),
    "toastType" -> toastType,
    "soundKind" -> soundKind,
    "playInfo" -> playInfo.toMap
  )

  /**
   * Enabled alerts always show. Disabled ones show only when they have a hitTime and dispAfterHit
   * is 0.
   */
  def isDispChart(): Boolean = {
    if (isEnabled) true
    else if (hitTime.isDefined){
      if (dispAfterHit == 0) true
      else false
    } else false
  }
}
