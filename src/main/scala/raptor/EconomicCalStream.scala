/*
 * Fetches one day's economic calendar of one type from the server and passes the result to UI
 * listeners. start() sends the request. On success it stores the rows in dataForUI, then sets
 * isReadyForUI and notifies listeners on the UI thread. On failure it sets isErrorOccured, which
 * makes EconomicCalDB restart the stream for the next listener. On the UI thread,
 * garbageListenerForUI prunes removed listeners and updates isZeroListenerForUI for the DB's idle
 * counting.
 */
package raptor

import scala.collection.mutable.ListBuffer
import util.Config

class EconomicCalStream(val raptor: Raptor, val date: RDate, rEconomicCalType: REconomicCalType) {
  var isReadyForUI: Boolean = false
  var isErrorOccured: Boolean = false
  var isZeroListenerForUI: Boolean = true
  var zeroCounterForLooper: Long = 0

  //UIスレッドからLooperスレッドへ
  def start(mode: EconomicCalDB.ReqMode) {
    // Cleared at the start so a running retry is not taken for a failed stream.
    isErrorOccured = false //動き始めたら一旦エラーは消しておく
    // Filled by the response handler and read in the then block to publish the rows.
    var temp: Seq[EconomicCalDto] = null

    // Month and day are zero-padded by twoDigits, so 3 becomes "03" and 12 stays "12".
    val param = Map(
      "economicCalendarConditionDto" -> Map(
        "announceDate" -> (date.year + "." + twoDigits(date.month) + "." + twoDigits(date.day)),
        "giCurrencyCode" -> "",
        "importance" -> "",
        "resultAnnounce" -> ""),
      "companyCode" -> Config("companyId"),
      "channel" -> Config("channel"),
      "locale" -> "1",
      "sessionId" -> raptor.userInfoDto("sessionId"),
      "economicCalendarType" -> rEconomicCalType.code.toString)

    val handler = { res : Map[String, Any] =>
      val builder = new RValueBuilder(raptor)

      temp = res("economicCalendarDtos").asInstanceOf[Seq[Map[String, String]]].map { d =>
        builder.src = d
        new EconomicCalDto(builder.getAsDate("announceDate"), builder.getAsString("announceTime"), builder.getAsString("giCurrencyCode"), builder.getAsString("indicatorName"),
          builder.getAsString("estimateValue"), builder.getAsString("resultValue"), builder.getAsString("lastValue"), builder.getAsString("importance"), builder.getAsString("importanceName"))
      }
    }

    val req = new Web.Request("/condor-server-ws/services/economicCalendarService/getEconomicCalendar", param, handler)
    raptor.pull(req).`then` { _r =>
      dataForUI = temp
      //LooperスレッドからUIスレッドへ
      ui.UI.runOnUI {
        isReadyForUI = true
        fireForUI { l =>
          l.onReceive(mode, this)
        }
      }
    }.error {
      // Only post errors reach listeners through onError. Other failures are just logged and
      // flagged.
      case e: Web.PostError =>
        isErrorOccured = true
        util.Log.err("EconomicCalStream", e)
        //LooperスレッドからUIスレッドへ
        ui.UI.runOnUI {
          fireForUI { l =>
            l.onError(mode, this, e)
          }
        }
      case e =>
        isErrorOccured = true
        util.Log.err("EconomicCalStream", e)
    }
  }

  // ---- Thread Safe Zone ----

  private def twoDigits(n: Int) : String = {
    if (n < 10) "0" + n
    else n.toString
  }

  def dispose() {
    listenerListForUI.clear()
    dataForUI = null
    util.Log.info("EconomicCalStream : was disposed date=" + rEconomicCalType.text + ":" + date.toStringYMD)
  }

  // ---- thread safe zone ----

  def garbageListenerForUI() {
    // Drops removed listeners, then records whether any remain, which the DB timer uses to count
    // idle ticks.
    listenerListForUI --= listenerListForUI.filter(_.isRemoved)
    isZeroListenerForUI = listenerListForUI.isEmpty
  }

  //UIスレッドから使用可能
  private var listenerListForUI = ListBuffer.empty[EconomicCalListener]

  def addListenerForUI(listener: EconomicCalListener) {
    listenerListForUI += listener
    isZeroListenerForUI = false
  }

  def fireForUI(f: (EconomicCalListener) => Unit) {
    // Pruning before each fire means a removed listener gets no further callbacks.
    listenerListForUI = listenerListForUI.filter(!_.isRemoved)
    listenerListForUI.foreach { seq =>
      f(seq)
    }
  }

  /**
   * Null until the first successful reply, and null again after dispose.
   */
  var dataForUI : Seq[EconomicCalDto] = null

}
