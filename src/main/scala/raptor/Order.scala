package raptor

/**
 * One order leg. The legs of one composite order (IF-DONE, OCO, IF-OCO) share the orderId and
 * differ in orderSubId (see ROrderSubId). Any field may be null.
 * orderDiv: 1 = open order, 2/3/4 = close order. straddle: 1 = hedging allowed, 2 = not allowed.
 * openClose is the code the order was sent with (1 ARI, 2 close, 3 NASI).
 * positionId is "" for open orders.
 */
class Order(
  val orderId: String,
  val orderSubId: RInt,
  val version: RInt,
  val orderReceivedDate: RDateTime,
  val symbolCode: CP,
  val openClose: RInt,
  val buySellType: RSide,
  val orderStatus: ROrderStatus,
  val orderQty: RInt,
  val orderType: ROrderType,
  val orderPrice: RDecimal,
  val orderDiv: RInt,
  val triggerPrice: RDecimal,
  val adjPrice: RDecimal,
  val activatePrice: RDecimal,
  val activateDateTime: RDateTime,
  val pipSpread: RInt,
  val orderExpireType: ROrderExpireType,
  val orderExpireDate: RDate,
  val orderExpireTime: RTime,
  val correctableFlag: RInt,
  val execPrice: RDecimal,
  val straddle: RInt,
  val closeSeq: RInt,
  val closeOption: RInt,
  val positionId: String,
  val repeatEndDate: RDate) {

  /** Tells the legs of one order apart. */
  def id: String = s"${orderId}_${orderSubId}"

  /** Repeated time-based market order. */
  def isRepeatTimeOrder: Boolean = orderType == ROrderType.TNARI && repeatEndDate != null

  /** The close leg is given as a pip distance from the open price. */
  def isPipUsing: Boolean = pipSpread != null

  def getPipSpreadIfEnabled(): RInt = if (isPipUsing) pipSpread else null

  /** A trigger order whose trigger has not fired yet. */
  def isWaiting: Boolean = activateDateTime == null

  /** Division label of the leg. */
  def kubunText: String = orderSubId.asInt match {
    case 1 | 2 => if (orderDiv.asInt == 1) "新規" else "決済"
    case 4 | 7 | 8 | 13 => "IF"
    case 10 => "IFD"
    case 11 => if (orderDiv.asInt == 1) "OCO1" else "決済OCO1"
    case 12 => if (orderDiv.asInt == 1) "OCO2" else "決済OCO2"
    case 14 => "IFO1"
    case 15 => "IFO2"
    case _ => ""
  }

  /** Two display lines of the expiry; the second one is "" unless the order repeats. */
  def expireText(fmt: RFormatter): (String, String) = orderExpireType match {
    case ROrderExpireType.DAY | ROrderExpireType.GTC => (orderExpireType.text, "")
    case ROrderExpireType.GTDD => (fmt.YMD(orderExpireDate), "")
    case _ =>
      (fmt.YMDHM(orderExpireDate, orderExpireTime), if (isRepeatTimeOrder) s"繰返し終了 ${fmt.YMD(repeatEndDate)}" else "")
  }
}

object Order {
  /**
   * Reads a leg from b.src: a row of the order search ("orderSearchDtos") or an "ord" record of an
   * ORD push, which carries the same field names.
   */
  def fromSrc(b: RValueBuilder): Order = {
    val cp = b.getAsCP("symbolCode")
    new Order(
      b.getAsString("orderId"),
      b.getAsInt("orderSubId"),
      b.getAsInt("version"),
      b.getAsDateTime("orderReceivedDate"),
      cp,
      b.getAsInt("openClose"),
      b.getAsSide("buySellType"),
      b.getAsOrderStatus("orderStatus"),
      b.getAsInt("orderQty"),
      b.getAsOrderType("orderType"),
      b.getAsRate("orderPrice", cp),
      b.getAsInt("orderDiv"),
      b.getAsRate("triggerPrice", cp),
      b.getAsRate("adjPrice", cp),
      getActivatePrice(b),
      b.getAsDateTime("activateDateTime"),
      b.getAsInt("pipSpread"),
      b.getAsExpireType("orderExpireType"),
      b.getAsDate("orderExpireDate"),
      b.getAsTime("orderExpireTime"),
      b.getAsInt("correctableFlag"),
      b.getAsRate("execPrice", cp),
      b.getAsInt("straddle"),
      b.getAsInt("closeSeq"),
      b.getAsInt("closeOption"),
      b.getAsString("positionId"),
      b.getAsDate("repeatEndDate"))
  }

  /** The trigger price is quoted in the trigger pair ("activateSymbolCode") when there is one. */
  def getActivatePrice(b: RValueBuilder): RDecimal = {
    val cp = Option(b.getAsCP("activateSymbolCode")).getOrElse(b.getAsCP("symbolCode"))
    b.getAsRate("activatePrice", cp)
  }

  /** Orders by expiry; no order comes first, no expiry (GTC) last. */
  def compareByExpire(a: Order, b: Order): Int = expireKey(a) compare expireKey(b)

  private def expireKey(o: Order): Long = {
    if (o == null) Long.MinValue
    else if (o.orderExpireType == ROrderExpireType.GTC || o.orderExpireDate == null) Long.MaxValue
    else {
      val t = Option(o.orderExpireTime).map(t => t.hour * 100 + t.minute).getOrElse(2400)
      o.orderExpireDate._longtime * 10000 + t
    }
  }
}

/**
 * All live legs of one order (one orderId), in leg order: o1 is the first leg (normal, IF or OCO1),
 * o2 and o3 the legs that follow it. The bundle is updated in place on the UI thread.
 */
class OrderBundle(val orderId: String) {
  private var legs = Vector.empty[Order]
  // The last first leg; it keeps the bundle's own values readable after its legs are gone.
  private var head: Order = _

  private[raptor] def put(o: Order) {
    legs = (legs.filterNot(_.orderSubId == o.orderSubId) :+ o).sortBy(l => (OrderBundle.legNo(l), l.orderSubId.value))
    head = legs.head
  }
  private[raptor] def remove(o: Order) {
    legs = legs.filterNot(_.orderSubId == o.orderSubId)
    if (legs.nonEmpty) head = legs.head
  }
  private[raptor] def isEmpty = legs.isEmpty

  /** Leg i (1-based), or null. */
  def apply(i: Int): Order = if (i >= 1 && i <= legs.size) legs(i - 1) else null
  def o1: Order = apply(1)
  def o2: Order = apply(2)
  def o3: Order = apply(3)
  def count: Int = legs.size

  def symbolCode(): CP = head.symbolCode
  def buySellType: RSide = head.buySellType
  /** The openClose code of the first leg (1 ARI, 3 NASI), sent back unchanged when the order is changed. */
  def straddle: RInt = head.openClose
  def orderQty: RInt = head.orderQty
  def orderReceivedDate: RDateTime = head.orderReceivedDate
  def positionId: String = head.positionId

  /** Every leg that belongs with the first one has arrived. */
  def isReady: Boolean = count == OrderBundle.expectedCount(head)

  /** The order is live and the server allows correcting it. */
  def isChangeable: Boolean = o1 != null && o1.orderStatus != null && o1.orderStatus.isActive &&
    o1.correctableFlag != null && o1.correctableFlag.asInt == 1
}

object OrderBundle {
  /** 1 for a first leg, 2 and 3 for the legs that follow it. */
  private def legNo(o: Order): Int = o.orderSubId.asInt match {
    case 10 | 12 | 14 => 2
    case 15 => 3
    case _ => 1
  }
  /** Number of legs an order with first leg o has. */
  private def expectedCount(o: Order): Int = o.orderSubId.asInt match {
    case 4 | 7 | 11 | 14 => 2
    case 8 | 13 => 3
    case _ => 1
  }
}

/** Chart side data of an order: the horizontal label position (like PositionOther). */
case class OrderOther(pos: Double)
