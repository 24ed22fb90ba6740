/*
 * Logs in to the push server and keeps a WebSocket open to receive live updates. connect runs
 * three HTTP posts in order (connect, login, filtering); the first stores sessionId and an MD5
 * authorization that the later posts and the socket's ARQ message reuse, and each finished step
 * dispatches onPushConnectProgress. After the socket opens, a reader thread sends ARQ, checks the
 * ARS reply and passes each parsed message to handleEvent, which routes it by "kind" to the rate,
 * chart, order, position, contract, news and account stores. A one-second timer sends BCN and
 * watches lastHBTReceiveTime, which handleEvent refreshes on each server BCN. status stays
 * ST_RUNNING until a timeout or dispose, and only while it does is a thread failure reported
 * through fatalError.
 */
package raptor

import util._
import ui.Event
import java.io.IOException
import jp.co.hirose_fx.websocket.WebSocket

class Push(var raptor: Raptor) extends Log {
  logTitle = "Push"

  var authorization:String = ""
  /**
   * Set by the reader thread when it starts, then updated and read only inside raptorLooper tasks
   * (the BCN branch of handleEvent and the timer).
   */
  private var lastHBTReceiveTime:Long = _
  private var sessionId:String = ""
  private var ws:WebSocket = null

  private val ST_RUNNING    = 0
  private val ST_DISPOSING  = 1
  private val ST_DISPOSED   = 2
  /**
   * Volatile because dispose and the timeout write it on other threads, while the reader thread's
   * catch reads it.
   */
  @volatile private var status = ST_RUNNING

  private val builder = new RValueBuilder(raptor)

  def connect():MFuture = {
    val comp = new Completer()
    info("Start to login to PushServer")
    var authSeed: String = "";
    /* セッション開始 */
    {
      val looper = raptor.raptorLooper
      val path = "/push-server-ws/control/connect"
      val params = Map(
          "companyId" -> Config("companyId"),
          "channel" -> Config("channel"),
          "appliVer" -> raptor.createAppliVer(),
          "apiKey" -> Config("apiKey"))
      // The response must contain sessionId and authSeed strings; authorization is the MD5 of
      // "companyId:apiKey:authSeed:sessionId" and goes into the Authorization header of both later
      // posts.
      val onResponse = {res : Map[String, Any] =>
         sessionId = res("sessionId").asInstanceOf[String]
         authSeed = res("authSeed").asInstanceOf[String]
         authorization = Raptor.toMd5(
          s"${Config("companyId")}:${Config("apiKey")}:"
          + authSeed + ":" + sessionId)
      }
      val request = new Web.Request(path, params, onResponse,
          needBCP = true)
      Web.post(looper)(request)
    }.`then`{p =>
      val req = p.asInstanceOf[Web.Request]
      // The tuple is (service, 3, n), step n of three; steps 2 and 3 follow below.
      raptor.eventObserver.dispatch(new Event('onPushConnectProgress, null,
          (req.service, 3, 1)))
      /* ログイン */
      val looper = raptor.raptorLooper
      val path  = "/push-server-ws/control/login"
      val params = Map(
          "sessionId" -> sessionId,
          "userId" -> raptor.userInfoDto("loginId"))
      val headers = Map("Authorization" -> authorization)
      val request = new Web.Request(path, params, {_=>
      }, headers, needBCP = true)
      Web.post(looper)(request)
    }.`then`{p =>
      val req = p.asInstanceOf[Web.Request]
      raptor.eventObserver.dispatch(new Event('onPushConnectProgress, null,
          (req.service, 3, 2)))
      /* フィルタ設定 */
      val looper = raptor.raptorLooper
      val path = "/push-server-ws/control/filtering"
      val params = Map(
          "sessionId" -> sessionId,
          "symbolCodes" -> raptor.cpListAll.map{_.code.toString}.toList,
          "vendorIds" -> raptor.newsDB.venderList.map{_.code.toString})
      val headers = Map("Authorization" -> authorization)
      val request = new Web.Request(path, params, {_=>}, headers,
          needBCP = true)
      Web.post(looper)(request)
    }.`then`{p => //OK!
      val req = p.asInstanceOf[Web.Request]
      raptor.eventObserver.dispatch(new Event('onPushConnectProgress, null,
          (req.service, 3, 3)))
      /* WebSocket接続 */
      try {
        val url = Raptor.getServiceWSockURL("/push-server-ws/wsock")
        Log.info("WebSocket URL=" + url)
        ws = new WebSocket(url)

        ws.open()
        startConnectionThreadWS()
        // The future completes once the socket is open and the thread has started, before the
        // server's ARS reply arrives.
        comp.complete(null)
        info("Login to PushServer => OK ")
      } catch {
        // An IOException from building or opening the socket is wrapped as a "wsock" post error.
        case e:IOException =>
          comp.completeError(
            new Web.PostExceptionError(e, "wsock"))
      }
    }.error{e=>
      comp.completeError(e)
    }

    comp.future
  }

  // WebSocket
  private[this] def startConnectionThreadWS() {
    new Thread {
      override def run() {
        {
        /*
            * クライアントからの ARQ の送信処理
            * 登録確認応答要求
            */
          val param = Json.marshal(Map(
            "kind" -> "ARQ",
            "authKey" -> authorization,
            "sessionId" -> sessionId))

          dev("WebSocket : onOpen : ARQ")
          // ARQ is sent before the timer starts, so it is the first frame the client writes.
          ws.send(param)
        }
        var timer:Timer = null
        try {
          // 1秒毎にHBT受信を監視し、10秒を超えたらBCNを送信する
          val bcn = {
            /*
             * クライアントからの BCN の送信処理
             * 生存報告
             */
            Json.marshal(Map("kind" -> "BCN"))
          }
          var lastBCNSendTime = System.currentTimeMillis()
          lastHBTReceiveTime = System.currentTimeMillis()
          // Ticks every 1000 ms, but all checks run on raptorLooper, the same thread that updates
          // lastHBTReceiveTime.
          timer = Timer.repeat(1000, "PushHBT-Timer") { t: Timer =>
            /*
             * サーバーからの HBTの受信監視
             * 生存報告
             */
            raptor.raptorLooper.run { () =>
              val delta = System.currentTimeMillis - lastHBTReceiveTime
              if (delta > 30 * 1000) {
                // Set before fatalError and closing, so the exception this close causes in the
                // reader loop is swallowed rather than reported again.
                status = ST_DISPOSING
                raptor.fatalError(
                  new Event('onDoNotGetHBT, null, delta))
                ws.doneClosingHandshake()
                t.stop()
              }

              val delta2 = System.currentTimeMillis - lastBCNSendTime
              // With one-second ticks, a BCN usually leaves about 11 s after the last one; a gap
              // of 12 s or more means delayed ticks and is logged.
              if (delta2 > 10 * 1000) {
                ws.send(bcn)
                lastBCNSendTime = System.currentTimeMillis()
                if (delta2 >= 12 * 1000L) {
                  val delta2Dec = new RDecimal(delta2, 3)
                  info(s"WebSocket send BCN delta=${delta2Dec.toString}s")
                }
              }
            }
          }

          // find reads and drops every message up to the first ARS; because iter is a def, the
          // loop below gets a fresh iterator that resumes with the next frame on the socket.
          iter.find{ _("kind") == "ARS" }.map{ _("result") }.foreach{ result =>
            if (result != "OK") {
              // A result other than "OK" is handled like a close from the server and ends in
              // onPushEOFByServer.
              throw new WebSocket.CloseFrameException("ARS is NG")
            }
          }

          // Main-Loop
          iter.foreach{ data =>
            handleEvent(data)
          }

          // サーバーから FINを受信
          info("Push-Thread received EOF")
          raptor.raptorLooper.run { () =>
            raptor.fatalError(new Event('onPushEOFByServer, null, null))
          }
        } catch {
          case e: WebSocket.CloseFrameException if status == ST_RUNNING =>
            info(s"Push-Thread received CLOSE_FRAME : reason=${e.reason}")
            raptor.raptorLooper.run { () =>
              raptor.fatalError(new Event('onPushEOFByServer, null, null))
            }
          case e: WebSocket.ErrorFrameException if status == ST_RUNNING =>
            info(s"Push-Thread received ERROR_FRAME : code=${e.code} mes=${e.getMessage}")
            raptor.raptorLooper.run { () =>
              raptor.fatalError(new Event('onPushEOFByServer, null, null))
            }
          case e:Throwable if status == ST_RUNNING =>
            e.printStackTrace()
            raptor.raptorLooper.run { () =>
              raptor.fatalError(new Event('onPushDisconnected, null, e))
            }
            info("Occuring Exception")
          // After a timeout or dispose the resulting exception is ignored.
          case e: Throwable =>
        } finally {
          // Runs on every exit, so the timer stops even if the ARS check or read loop throws.
          Option(timer).foreach{_.stop()}
          ws.doneClosingHandshake()
        }
        info("WS : thread finished")
      }

      // A malformed JSON frame is logged and skipped; any other parse failure, such as a frame
      // without "kind", is skipped silently.
      private def iter: Iterator[Map[String, String]] = {
        Iterator.continually{
          ws.readText()
        }.flatMap { rowstr =>
          try {
            val data: Map[String, String] = Json.unmarshal(rowstr).asInstanceOf[Map[String, String]]
            val s = data("kind")
            if (s == "HDL" || s == "EVE") dev(rowstr)
            Option(data)
          } catch {
            case e: Json.JSONSyntaxException =>
              err(s"JSON Parse Error! <${rowstr}>", e)
              Option.empty[Map[String, String]]
            case e: Throwable =>
              Option.empty[Map[String, String]]
          }
        }
      }
    }.start()
  }

  /**
   * status is set before close so that the reader thread's resulting exception is not reported as
   * a disconnect.
   */
  def dispose() {
    status = ST_DISPOSED
    if (ws != null) {
      ws.close(0.toShort, null)
    }
  }

  /**
   * Runs on the reader thread: HDL, MKT and ORD go straight to the stores on that thread, while
   * fatalError, auto-settlement and BCN timing are posted to raptorLooper.
   */
  private[this] def handleEvent(data: Map[String, String]) {
    data("kind") match {
      case "HDL" =>
        raptor.newsDB.dispatchHDL(data)
      case "MKT" =>
        for (rate <- createPushRate(data)) {
          raptor.rateDB.dispatchRate(rate)
          raptor.chartDB.dispatchRate(rate)
        }
      case "ORD" =>
        // A "1" here refreshes account data before the order, position and contract stores see the
        // message.
        if (data("cf") == "1") {
          /* マージン維持率_判定フラグがたった場合、口座情報を更新 */
          raptor.accountDB.update
        }
        raptor.contractDB.dispatchORD(data)
        raptor.positionDB.dispatchORD(data)
        raptor.orderDB.dispatchORD(data)
      case "EVE" =>
        data("type") match {
          case "2" => //Position sync
            raptor.accountDB.update
          case "9" => //Disconnect
          // ログイン中のセッションがログアウトされた場合双方向通信のセッションを切断する
            if (data.getOrElse("status", "") == "2") {
              //セッションがタイムアウトした場合、セッションタイムアウトエラーを通知する
              raptor.raptorLooper.run { () =>
                raptor.fatalError(new Event('onOnlineStatus, null, data))
              }
              info("OnlineStatus: 2 -> online report")
            }
          case "10" => //Reconnect
            //Do-Nothing
          case "11" => //Update Position Setting
            raptor.raptorLooper.run{ () =>
              val p = AutoSettlementSetting.byPush(raptor, data)
              raptor.updateAutoSettlement(p)
            }
          case "12" =>
            raptor.raptorLooper.run { () =>
              raptor.fatalError(new Event('onChangeServerSetting, null, data))
            }
          case _ =>
          //Other type:: Do-nothing
        }
      case "ERR" =>
        raptor.raptorLooper.run { () =>
          raptor.fatalError(new Event('onReceiveErrorMessage, null, data))
        }
      case "BCN" =>
        raptor.raptorLooper.run { () =>
          // A server BCN counts as the heartbeat the timer checks; an interval of 12 s or more is
          // logged.
          val last = lastHBTReceiveTime
          val now = System.currentTimeMillis()
          lastHBTReceiveTime = now

          val delta = now - last
          if (delta >= 12 * 1000L) {
            val deltaDec = new RDecimal(delta, 3)
            info(s"WebSocket recv BCN delta=${deltaDec.toString}s")
          }
        }
      case _ =>
        dev(data.toString)
    }
  }

  private def createPushRate(data:Map[String, String]):Seq[MKT] = {
    // "r" holds records split by ";" with comma-separated fields, so "A,T,1.25,1.20,5" yields one
    // MKT with ask 1.25, bid 1.20 and seq 5; without "r" the result is empty.
    val as = for (rate <- data.get("r").map{_.split(";")}.getOrElse(Array.empty[String])) yield {
        rate.split(",") //通貨ペア、日時、Ask、Bid、シーケンス番号
    }

    for {
      a <- as
    } yield {
      val data = Map("s"->a(0), "t"->a(1), "a"->a(2), "b"->a(3), "n"->a(4))
      // The one shared builder gets each record's map in turn before its getters run.
      builder.src = data
      val cp = builder.getAsCP("s")
      val flen = cp.decimalEffectiveDigit
      val bid = builder.getAsDecimal("b")
      val ask = builder.getAsDecimal("a")
      val time = builder.getAsDateTime("t")
      val seq = builder.getAsNLong("n", 0)

      // bid and ask each go through float with the pair's effective digit count, and sp is the
      // difference of those two results.
      new MKT(cp, bid.float(flen), ask.float(flen), ask.float(flen) - bid.float(flen), time, seq)
    }
  }
}

object MKT {
  /**
   * Copies a Rate's fields into an MKT unchanged.
   */
  def apply(rate: Rate) =
    new MKT(rate.cp, rate.bid, rate.ask, rate.sp, rate.time, rate.seq)
}
class MKT(val cp: CP, val bid: RDecimal, val ask: RDecimal,
  val sp: RDecimal, val time: RDateTime, val seq: Long)
