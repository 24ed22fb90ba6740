/*
 * Keeps one EconomicCalStream for each calendar type and date, keyed by type code and date text,
 * and shares it among UI listeners. The looper thread owns dataMapForLooper and does the creating,
 * restarting and removal of streams. After each change the UI thread gets a cloned snapshot in
 * dataMapForUI. start() runs a timer that, on each tick, counts ticks without listeners, disposes
 * streams that stay idle too long and reloads streams that still have listeners. dispose() stops
 * that timer and tears everything down.
 */
package raptor

import javax.swing.Timer
import util.Log

import scala.collection.mutable

object EconomicCalDB {
  sealed abstract class ReqMode
  object ReqMode {
    case object Timer extends ReqMode
    case object NonTimer extends ReqMode
  }

  /**
   * The key is the type code, an underscore and the date's asText. Equal keys make listenForUI
   * reuse one stream for every listener on that type and date.
   */
  def createKey(rEconomicCalType: REconomicCalType, rDate: RDate): String = {
    rEconomicCalType.code + "_" + rDate.asText
  }
}

class EconomicCalDB(val raptor: Raptor) {

  /**
   * Owned by the looper thread and changed inside raptorLooper.run blocks, except that dispose()
   * clears it directly.
   */
  private val dataMapForLooper = new mutable.HashMap[String, EconomicCalStream]()
  /**
   * Reassigned on the UI thread to a clone of the looper map after each change, so UI code reads a
   * map the looper no longer mutates.
   */
  var dataMapForUI = new mutable.HashMap[String, EconomicCalStream]()

  def listenForUI(dates: Seq[RDate], rEconomicCalType: REconomicCalType, listener: EconomicCalListener): EconomicCalListenerHandler = {
    //UIスレッドからLooperスレッドへ
    raptor.raptorLooper.run { () =>

      // Each date is handled separately, so one listener ends up attached to several streams.
      dates.foreach { date =>

        val mapKey = EconomicCalDB.createKey(rEconomicCalType, date)

        dataMapForLooper.get(mapKey) match {
          // Healthy stream: attach the listener on the UI thread. If data has already arrived,
          // deliver it at once as NonTimer instead of waiting for the next reload.
          case Some(c) if c.isErrorOccured == false => //正常動作中のDataStreamが見つかったとき
            //LooperスレッドからUIスレッドへ
            ui.UI.runOnUI {
              if (!listener.isRemoved) {
                //UIデータの受信準備&データがもうあるなら
                c.addListenerForUI(listener)
                if (c.isReadyForUI) {
                  listener.onReceive(EconomicCalDB.ReqMode.NonTimer, c)
                }
              }
            }
          // Stream whose last request failed: attach the listener, then go back to the looper to
          // request the data again.
          case Some(c) if c.isErrorOccured => //DataStreamが見つかったがエラーが出た後の場合
            //LooperスレッドからUIスレッドへ
            ui.UI.runOnUI {
              if (!listener.isRemoved) {
                //UIデータの受信準備 & Looperへ データの再開を依頼
                c.addListenerForUI(listener)
                //UIスレッドからLooperスレッドへ
                raptor.raptorLooper.run { () =>
                  c.start(EconomicCalDB.ReqMode.NonTimer)
                }
              }
            }
          case None => //DataStreamが見つからなかった場合
            //Looperスレッドで作成
            val c = new EconomicCalStream(raptor, date, rEconomicCalType)
            dataMapForLooper += mapKey -> c
            // Cloned before posting so the UI thread holds a map the looper will not change
            // underneath it.
            val tmp = dataMapForLooper.clone()
            //UIデータの更新
            ui.UI.runOnUI {
              dataMapForUI = tmp
            }
            //受信準備 & データ開始
            c.addListenerForUI(listener)
            c.start(EconomicCalDB.ReqMode.NonTimer)
        }
        //Looper側でunlisten時にガベージするためのキャンセル
        dataMapForLooper.get(mapKey).foreach { c =>
          c.zeroCounterForLooper = 0
        }
      }

    }

    // The handler wraps only the listener. Removing it sets isRemoved, which the UI-side checks
    // above and the stream's pruning honour.
    new EconomicCalListenerHandler(listener)
  }

  /**
   * Requests an existing stream's data again. Does nothing when no stream exists yet for that type
   * and date.
   */
  def forceUpdateForUI(date: RDate, rEconomicCalType: REconomicCalType) {
    val mapKey = EconomicCalDB.createKey(rEconomicCalType, date)
    //UIスレッドからLooperスレッドへ
    raptor.raptorLooper.run { () =>
      dataMapForLooper.get(mapKey) match {
        case Some(c) =>
          c.start(EconomicCalDB.ReqMode.NonTimer)
        case _ =>
      }
    }
  }

  private var reqCounterForLooper: Long = 0
  private var timer: Timer = _
  def start() {
    // Calling start again replaces the running timer instead of adding a second one.
    if (timer != null) {
      timer.stop()
      timer = null
    }

    timer = ui.UI.repeat(1000) { t =>
      //Timerスレッド(UIスレッド)からLooperスレッドへ
      raptor.raptorLooper.run { () =>

        // A stream's counter grows by one per tick while it has no UI listeners and drops back to
        // 0 otherwise.
        dataMapForLooper.foreach { case (a, c) =>
          c.isZeroListenerForUI match {
            case true => c.zeroCounterForLooper = c.zeroCounterForLooper + 1
            case false => c.zeroCounterForLooper = 0
          }
        }

        //ガベージ処理
        val garbage = dataMapForLooper.filter { case (k, c) => c.zeroCounterForLooper > 60 }
        if (!garbage.isEmpty) {
          garbage.values.foreach( _.dispose())
          dataMapForLooper --= garbage.keySet
          val tmp = dataMapForLooper.clone()
          ui.UI.runOnUI { dataMapForUI = tmp }
          Log.dev("EconomicCalDB", "garbage economiccal stream :" + garbage.keySet.mkString(","))
        }

        //ガベージチェック
        //UIで消されてないかの確認
        val streams = dataMapForLooper.values.toSeq
        ui.UI.runOnUI {
          streams.foreach { c =>
            c.garbageListenerForUI()
          }
        }

        //リロード
        if (reqCounterForLooper >= 59) {
          dataMapForLooper.values.filter(!_.isZeroListenerForUI).foreach { c =>
            c.start(EconomicCalDB.ReqMode.Timer)
          }
          reqCounterForLooper = 0
        }
        else {
          reqCounterForLooper = reqCounterForLooper + 1
        }

      }
    }
  }

  def dispose() {
    if (timer != null) {
      timer.stop()
      timer = null
    }

    // Cloned first so the streams can still be disposed after the map is emptied.
    val entries = dataMapForLooper.clone()
    dataMapForLooper.clear()
    ui.UI.runOnUI { dataMapForUI.clear()}
    entries.foreach( _._2.dispose())

    Log.info("EconomicCalDB : was disposed")
  }

}
