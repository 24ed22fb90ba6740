package raptor

import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer
import util.Log
import ui.{EventDispatcher, Event}
import ui.UI
import ui.ListenerHandler

/**
 * Live orders (every leg whose status is active). Loaded from the order search at start and kept up
 * to date by the "ord" records of ORD pushes (same field names as the order search); a leg that is no
 * longer active (filled, cancelled, expired, rejected) is dropped.
 * orderMapForLooper belongs to the RaptorLooper, the ForUI maps to the UI thread.
 */
class OrderDB(val raptor: Raptor) extends DB with Log {
  import DBStatus._

  logTitle = "OrderDB"

  /** Active legs, Order.id (orderId_subId) -> Order */
  private[raptor] val orderMapForLooper = new HashMap[String, Order]

  /** Legs pushed before the DB is Active; applied in start. */
  private[this] val cacheForInit = new ListBuffer[Order]

  /** UIで使用の初期化が終わったときに立つフラグ */
  var isReadyForUI = false

  /** orderId -> OrderBundle */
  val orderBundleMapForUI = new HashMap[String, OrderBundle]

  /** positionId -> the close order bundles of that position */
  val closeOrderBundleMapForUI = new HashMap[String, Seq[OrderBundle]]

  /** orderId -> chart label data */
  val orderOtherMapForUI = HashMap.empty[String, OrderOther]

  private val eventDispatcherForUi = new EventDispatcher

  /**
   * Events on the UI thread: 'onInit; 'onOrder (detail = Order, a new or changed leg);
   * 'onRemove (detail = Order, a dropped leg).
   */
  final def on(eventName: Symbol)(f: Event => Unit): ListenerHandler = eventDispatcherForUi.on(eventName)(f)
  final def on(eventName: Symbol, f: Event => Unit)(implicit d: DummyImplicit): ListenerHandler = eventDispatcherForUi.on(eventName)(f)

  /** A bundle lost its last leg. */
  final def onBundleRemoveForUI(f: OrderBundle => Unit): ListenerHandler = on('onBundleRemove) {
    e => f(e.detail.asInstanceOf[OrderBundle])
  }

  /** A bundle was created ('onInsert) or one of its legs changed ('onUpdate). */
  final def onBundleOrderForUI(f: (OrderBundle, Symbol) => Unit): ListenerHandler = on('onBundleOrder) {
    e => f(e.detail.asInstanceOf[OrderBundle], e.source.asInstanceOf[Symbol])
  }

  def dispose() {
    orderMapForLooper.clear()
    cacheForInit.clear()
    orderBundleMapForUI.clear()
    closeOrderBundleMapForUI.clear()
    orderOtherMapForUI.clear()
    eventDispatcherForUi.clear()
  }

  /**
   * Loads the orders (order search, no condition), keeps the live ones and starts taking ORD records.
   */
  private[raptor] def start() {
    if (status == NotReady) {
      status = Initializing
      var temp: Seq[Order] = null
      val url = "/condor-server-ws/services/orderSearchService/getOrderInfomationByCondition"
      val params = Map(
        "sessionId" -> raptor.userInfoDto("sessionId"),
        "orderSearchConditionDto" -> Map(
          "orderReceivedDateTimeFrom" -> "", "orderReceivedDateTimeTo" -> "",
          "execDateTimeFrom" -> "", "execDateTimeTo" -> "",
          "symbolCode" -> "", "orderDiv" -> "", "side" -> "",
          "orderStatus" -> "", "orderSubId" -> ""))
      val callback = (res: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor)
        temp = res("orderSearchDtos").asInstanceOf[Seq[Map[String, String]]].map { src =>
          builder.src = src
          Order.fromSrc(builder)
        }.filter(isLive)
      }
      raptor.pull(new Web.Request(url, params, callback, retryTimes = 3)) `then` { res =>
        temp.foreach(o => orderMapForLooper.put(o.id, o))
        val init = temp
        UI.runOnUI {
          init.foreach(o => bundleForUI(o.orderId).put(o))
          init.map(_.positionId).distinct.foreach(regroupForUI)
          isReadyForUI = true
          eventDispatcherForUi.dispatch(new Event('onInit, null, null))
        }
        if (cacheForInit.length > 0) {
          info(s"cacheForInitの合成 length=${cacheForInit.length}")
          cacheForInit.foreach(processOrder)
          cacheForInit.clear()
        }
        status = Active
        info("order is initialized")
      } error { e =>
        raptor.fatalError(new Event('onNeverInitialize, null, "Order"))
        err("order : Init Error!!", e)
      }
    }
  }

  private def isLive(o: Order) = o.orderStatus != null && o.orderStatus.isActive

  /**
   * ORD push: every "ord" record is one leg. Finished legs also go to the watchers of pending sends.
   */
  protected[raptor] def dispatchORD(data: Map[String, Any]) {
    raptor.raptorLooper.run { () =>
      data.get("ord").foreach { list =>
        val builder = new RValueBuilder(raptor)
        list.asInstanceOf[List[Map[String, String]]].foreach { src =>
          builder.src = src
          val o = Order.fromSrc(builder)
          if (!isLive(o)) raptor.sonder.watchersForLooper.toList.foreach(_.dispatchORD(o))
          if (status == Active) {
            processOrder(o)
          } else {
            cacheForInit.append(o)
            info("add order to cache")
          }
        }
      }
    }
  }

  /** Looper side: keep a live leg (unless an older version), drop a finished one; then the UI side. */
  private def processOrder(o: Order) {
    if (isLive(o)) {
      orderMapForLooper.get(o.id) match {
        case Some(now) if now.version != null && o.version != null && o.version < now.version =>
        case _ =>
          orderMapForLooper.put(o.id, o)
          UI.runOnUI { putForUI(o) }
      }
    } else {
      orderMapForLooper.remove(o.id).foreach { old =>
        UI.runOnUI { removeForUI(old) }
      }
    }
  }

  private def bundleForUI(orderId: String) = orderBundleMapForUI.getOrElseUpdate(orderId, new OrderBundle(orderId))

  private def putForUI(o: Order) {
    val kind = if (orderBundleMapForUI.contains(o.orderId)) 'onUpdate else 'onInsert
    val ob = bundleForUI(o.orderId)
    val oldPid = if (ob.isEmpty) null else ob.positionId
    ob.put(o)
    Seq(oldPid, ob.positionId).distinct.foreach(regroupForUI)
    eventDispatcherForUi.dispatch(new Event('onOrder, null, o))
    eventDispatcherForUi.dispatch(new Event('onBundleOrder, null, ob, kind))
  }

  private def removeForUI(o: Order) {
    orderBundleMapForUI.get(o.orderId).foreach { ob =>
      ob.remove(o)
      if (ob.isEmpty) {
        orderBundleMapForUI.remove(o.orderId)
        orderOtherMapForUI.remove(o.orderId)
      }
      Seq(o.positionId, ob.positionId).distinct.foreach(regroupForUI)
      eventDispatcherForUi.dispatch(new Event('onRemove, null, o))
      if (ob.isEmpty) {
        eventDispatcherForUi.dispatch(new Event('onBundleRemove, null, ob))
      } else {
        eventDispatcherForUi.dispatch(new Event('onBundleOrder, null, ob, 'onUpdate))
      }
    }
  }

  /** Rebuilds the close order list of one position. */
  private def regroupForUI(positionId: String) {
    if (positionId != null && positionId.nonEmpty) {
      val obs = orderBundleMapForUI.values.filter(_.positionId == positionId).toSeq.sortBy(_.orderId)
      if (obs.isEmpty) closeOrderBundleMapForUI.remove(positionId) else closeOrderBundleMapForUI.put(positionId, obs)
    }
  }
}
