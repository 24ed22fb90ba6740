package raptor

import java.util.concurrent.atomic.AtomicInteger
import scala.collection.mutable.ListBuffer
import util.{Log, MFuture, Completer}
import ui.{Event, EventDispatcher, ListenerHandler, UI, UITool, Toast}
import assist.MultiLocker
import orderform.OrderClickInfo
import sound.SoundEffect

/**
 * Sends orders through the order endpoints and keeps the send log that the log screen reads.
 * A send adds the session id, passes the click info on (App-MetaData header), records the send
 * and its result in the log, and the fire*AndWait kinds wait for the fills through a Watcher.
 * The futures complete on the UI thread.
 */
class SOnderDB(val raptor: Raptor) extends Log {
  logTitle = "SOnder"

  /** Lock shared by the quick-order rate panels (chart order panel, custom order). */
  val chartPanelLocker = new MultiLocker

  private val idCounter = new AtomicInteger(0)
  private val logs = ListBuffer.empty[SendLog]
  private val eventDispatcherForUi = new EventDispatcher

  /** Watchers of sends waiting for fills; OrderDB.dispatchORD feeds them the finished legs. */
  private[raptor] val watchersForLooper = ListBuffer.empty[Watcher]

  def logListForUI: Seq[SendLog] = logs.toSeq

  /** 'onLog on the UI thread: detail = SendLog, source = 'onInsert (new entry) or 'onUpdate (result). */
  def on(eventName: Symbol)(f: Event => Unit): ListenerHandler = eventDispatcherForUi.on(eventName)(f)

  /**
   * Adds a log entry. Its ok/err set the result, write the log file line
   * "Log-OK|Log-Err: [ID:id] <title> <detail> => <result>" and fire 'onLog 'onUpdate.
   */
  def addLogForUI(title: String, detail: String, result: String): SendLog = {
    val log = new SendLog(idCounter.incrementAndGet(), raptor.getTimeOnServerTime(), raptor.nowOnServerTime(),
      title, detail, result) {
      override def ok(str: String) {
        super.ok(str)
        done("Log-OK")
      }
      override def err(str: String) {
        super.err(str)
        done("Log-Err")
      }
      private def done(kind: String) {
        val self = this
        Log.info(kind, s"[ID:${self.id}] <${self.title}> <${self.detail}> => <${self.result}>")
        UI.runOnUI {
          eventDispatcherForUi.dispatch(new Event('onLog, null, self, 'onUpdate))
        }
      }
    }
    UI.runOnUI {
      logs += log
      eventDispatcherForUi.dispatch(new Event('onLog, null, log, 'onInsert))
    }
    log
  }

  /**
   * Posts packet. Completes with packet, whose result holds the order ids of the reply
   * ("orderIds"), or fails with the error after an error toast.
   */
  private def post(tool: UITool, title: String, detail: String, isChange: Boolean, packet: OrderPacket,
    oci: OrderClickInfo): MFuture = {
    val comp = new Completer()
    val log = addLogForUI(title, detail, "送信中...")
    packet.param += "sessionId" -> raptor.userInfoDto("sessionId")
    val req = new Web.Request(packet.service, packet.param, { res =>
      packet.result = res.get("orderIds").map(_.asInstanceOf[Seq[Any]].map(_.toString).toList).getOrElse(Nil)
    }, clickInfo = Option(oci).map(_.toString).orNull)
    raptor.pull(req).`then` { _ =>
      log.ok(if (isChange) "変更受付" else "受付")
      UI.runOnUI { comp.complete(packet) }
    }.error { e =>
      val m = e match {
        case e: Web.PostError => tool.getErrorMessage(e)
        case e => e.toString
      }
      log.err(s"失敗 $m")
      UI.runOnUI {
        tool.toast(Toast.forError(s"$title\n$m"))
        comp.completeError(e)
      }
    }
    comp.future
  }

  /**
   * Posts packet, then waits for the fills of the reply's order ids and shows the outcome.
   * Completes with the watcher's YakujyoModel.
   */
  private def postAndWait(tool: UITool, title: String, detail: String, isChange: Boolean, packet: OrderPacket,
    oci: OrderClickInfo, watcher: Watcher): MFuture = {
    val comp = new Completer()
    // Registered before the post, so fills pushed before the reply are kept by the watcher.
    raptor.raptorLooper.run { () => watchersForLooper += watcher }
    post(tool, title, detail, isChange, packet, oci).`then` { _ =>
      raptor.raptorLooper.run { () =>
        watcher.waitDoneAll(packet.result) { model =>
          watchersForLooper -= watcher
          UI.runOnUI {
            showResult(tool, title, model)
            comp.complete(model)
          }
        }
      }
    }.error { e =>
      raptor.raptorLooper.run { () => watchersForLooper -= watcher }
      comp.completeError(e)
    }
    comp.future
  }

  private def showResult(tool: UITool, title: String, model: YakujyoModel) {
    model.resultStatus match {
      case Watcher.DONE =>
        SoundEffect.playBuiltIn("contract")
        tool.toast(Toast.forMessage(s"$title\n約定 ${model.getCountText()}件 ${model.getPriceText()}"))
      case Watcher.REJECTED =>
        tool.toast(Toast.forError(s"$title\n不成立"))
      case _ =>
        tool.toast(Toast.forMessage(s"$title\n受付"))
    }
  }

  /** New order from a quick-order panel; waits for the fill. */
  def fireOpenOrderAndWait(tool: UITool, title: String, builder: OrderBuilder, oci: OrderClickInfo): MFuture =
    postAndWait(tool, title, builder.makeDetailText(), builder.isChangeOrder, builder.order, oci, Watcher(raptor))

  /** Closes every position of cp at market. */
  def fireCPCloseOrder(tool: UITool, cp: CP, oci: OrderClickInfo): MFuture =
    postAndWait(tool, "全成行決済", s"${cp.text} 全ポジション", false, OrderBuilder.allSettlement(cp.code), oci,
      Watcher(raptor))

  /** Closes every position of one side of cp at market. */
  def fireCPSideCloseOrder(tool: UITool, cp: CP, side: RSide, oci: OrderClickInfo = null): MFuture =
    postAndWait(tool, "売買別全決済", s"${cp.text} ${side.text} 全ポジション", false,
      OrderBuilder.allSettlement(cp.code, side), oci, Watcher(raptor))

  /** Closes every position of one side of cp at the streamed price (FOK). */
  def fireCPSideCloseOrderByStream(tool: UITool, cp: CP, side: RSide, slip: Int, spread: Option[Int], price: RDecimal,
    seq: Long, time: RDateTime, oci: OrderClickInfo): MFuture =
    postAndWait(tool, "ストリーミング決済", s"${cp.text} ${side.text} 全ポジション", false,
      OrderBuilder.allSettlementFOK(cp.code, side, None, slip, spread, price, seq, time), oci, Watcher(raptor))

  /**
   * Doten: closes allLot of one side of cp (FOK), and once that is filled sends openFunc() (may be
   * null) for the reverse position.
   */
  def fireCPSideDotenOrder(tool: UITool, cp: CP, side: RSide, allLot: Int, slip: Int, spread: Option[Int],
    price: RDecimal, seq: Long, time: RDateTime, openFunc: () => OrderPacket, oci: OrderClickInfo): MFuture = {
    val comp = new Completer()
    postAndWait(tool, "ドテン決済", s"${cp.text} ${side.text} ${OrderBuilder.lotfmt(allLot)}Lot", false,
      OrderBuilder.allSettlementFOK(cp.code, side, Some(allLot), slip, spread, price, seq, time), oci,
      Watcher.forCPSideDoten(raptor)).`then` { m =>
      val model = m.asInstanceOf[YakujyoModel]
      if (openFunc != null && model.resultStatus == Watcher.DONE) {
        postAndWait(tool, "ドテン新規", s"${cp.text} ${RSide.opposite(side).text} ${OrderBuilder.lotfmt(allLot)}Lot",
          false, openFunc(), oci, Watcher(raptor)).`then` { r => comp.complete(r) }.error { e => comp.completeError(e) }
      } else {
        comp.complete(model)
      }
    }.error { e => comp.completeError(e) }
    comp.future
  }

  /** Swap point transfer (no fill to wait for). */
  def fireSwapTransfer(tool: UITool, title: String, builder: OrderBuilder): MFuture = fireOrder(tool, title, builder, null)

  /** An order built by an order form (new, change or close order), sent without waiting for a fill. */
  def fireOrder(tool: UITool, title: String, builder: OrderBuilder, oci: OrderClickInfo): MFuture = {
    val comp = new Completer()
    post(tool, title, builder.makeDetailText(), builder.isChangeOrder, builder.order, oci).`then` { p =>
      tool.toast(Toast.forMessage(s"$title\n受付"))
      comp.complete(p)
    }.error { e => comp.completeError(e) }
    comp.future
  }

  /** Closes every position at market. */
  def fireAllCloseOrder(tool: UITool, oci: OrderClickInfo): MFuture =
    postAndWait(tool, "全ポジション成行決済", "全ポジション", false, OrderBuilder.allSettlement(0), oci, Watcher(raptor))
}
