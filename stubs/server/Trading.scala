// Stand-in for the broker's trading back end (not the broker's code): accounts from data.json,
// orders checked against the pair rules, stored, and executed against the generated rates (market at
// once; limit/stop/trail/trigger/OCO/IF-DONE/IF-OCO when the rate reaches them); fills open and close
// positions, book executions and P/L; each change is pushed as an ORD frame and an EVE type 2.
// Every call runs under Server.lock.
package stubs.server

import scala.collection.mutable
import scala.collection.mutable.{ ArrayBuffer, ListBuffer, LinkedHashMap }
import Common._

class Position(val id: String, val pair: Pair, val side: Int, val orderId: String, val time: Long, var qty: Long,
  val price: Long) {
  var version = 1
  var swap = 0L
  var lock = 2 // 1 locked / 2 unlocked
  def dto: Map[String, String] = Map("positionId" -> id, "version" -> version.toString, "symbolCode" -> pair.code.toString,
    "side" -> side.toString, "entryCiOrderId" -> orderId, "execDateTime" -> fmtDT(time), "positionQty" -> qty.toString,
    "exitPossibleQty" -> qty.toString, "execPrice" -> pair.fmt(price), "openSwapProfitLoss" -> swap.toString,
    "positionLockStatus" -> lock.toString)
  def pushRow: Map[String, String] = Map("id" -> id, "v" -> version.toString, "s" -> pair.code.toString, "bs" -> side.toString,
    "oid" -> orderId, "ed" -> fmtDT(time), "q" -> qty.toString, "epq" -> qty.toString, "ep" -> pair.fmt(price),
    "op" -> swap.toString, "pls" -> lock.toString)
}

/** One order leg. Prices are points of the pair; None = not given. */
class Leg(val orderId: String, val subId: Int, val index: Int, val pair: Pair, val side: Int, val openClose: Int) {
  var version = 1
  var received = now()
  var status = 1
  var qty = 0L
  var otype = 1
  var price: Option[Long] = None
  var trigger: Option[Long] = None
  var adj: Option[Long] = None
  var activate: Option[Long] = None
  var activateUp = true
  var activated = 0L
  var pipSpread = ""
  var expireType = ""; var expireDate = ""; var expireTime = ""; var expireAt = 0L
  var straddle = ""; var closeSeq = ""; var closeOption = ""
  var positionId = ""
  var slippage = ""; var acceptSpread = ""; var repeatEndDate = ""
  var execPrice: Option[Long] = None; var execQty = 0L; var execDate = 0L; var cancelDate = 0L
  var trailBest = 0L
  var changedAt = 0L
  val history = ArrayBuffer[Map[String, String]]()
  def orderDiv = if (openClose == 2) 2 else 1
  def active = status == 1 || status == 23
  def waiting = status == 9 || status == 24
  def live = active || waiting
  def margin = qty * (if (side == 1) pair.buyMargin else pair.sellMargin)
  def p(o: Option[Long]) = o.map(pair.fmt).getOrElse("")
  def dto: Map[String, String] = Map("orderId" -> orderId, "orderSubId" -> subId.toString, "version" -> version.toString,
    "orderReceivedDate" -> fmtDT(received), "executeDate" -> fmtDT(execDate), "symbolCode" -> pair.code.toString,
    "openClose" -> openClose.toString, "buySellType" -> side.toString, "orderStatus" -> status.toString,
    "orderQty" -> qty.toString, "orderType" -> otype.toString, "orderPrice" -> p(price), "orderDiv" -> orderDiv.toString,
    "triggerPrice" -> p(trigger), "adjPrice" -> p(adj), "activatePrice" -> p(activate), "activateDateTime" -> fmtDT(activated),
    "slippage" -> slippage, "pipSpread" -> pipSpread, "orderExpireType" -> expireType, "orderExpireDate" -> expireDate,
    "orderExpireTime" -> expireTime, "correctableFlag" -> (if (live) "1" else "0"), "cancelableFlag" -> (if (live) "1" else "0"),
    "correctDetailFlag" -> (if (history.length > 1) "1" else "0"), "execPrice" -> p(execPrice),
    "execQty" -> (if (execQty > 0) execQty.toString else ""), "orderCancelDateTime" -> fmtDT(cancelDate), "straddle" -> straddle,
    "closeSeq" -> closeSeq, "closeOption" -> closeOption, "orderRequiredMargin" -> (if (orderDiv == 1) margin.toString else "0"),
    "positionId" -> positionId, "acceptSpread" -> acceptSpread, "activateSymbolCode" -> "", "activateTargetRate" -> "",
    "repeatEndDate" -> repeatEndDate)
  /** The leg in an ORD push: the order search fields plus the short keys the client's ContractDB reads. */
  def pushRow(pid: String = "", eq: Long = execQty, ep: Option[Long] = execPrice, pl: (String, String, String) = ("", "", "")) =
    dto ++ Map("id" -> orderId, "s" -> pair.code.toString, "st" -> straddle, "ids" -> subId.toString, "t" -> otype.toString,
      "p" -> p(price), "tr" -> p(trigger), "bs" -> side.toString, "eq" -> (if (eq > 0) eq.toString else ""),
      "ed" -> fmtDT(execDate), "ep" -> p(ep), "os" -> status.toString, "pid" -> pid, "fpl" -> pl._1, "ppl" -> pl._2, "spl" -> pl._3)
  def snapshot(): Unit = history += (dto ++ Map("orderAmount" -> qty.toString, "correctionCompleteDateTime" -> fmtDT(now())))
}

class Account(m: Map[String, Any]) {
  val loginId = str(m, "loginId")
  val password = str(m, "password")
  val name = str(m, "customerName")
  val mfa = str(m, "mfa") == "1"
  val mail = str(m, "mail")
  var consentDocumentId = str(m, "consentDocumentId")
  var cash = long(str(m, "cashAmount"))
  var autoSettlement = toStrMap(map(m, "autoSettlement"))
  var savedSetting = toStrMap(map(m, "serverSavedSetting"))
  val readInfo = mutable.Set[String]()
  val positions = LinkedHashMap[String, Position]()
  val orders = LinkedHashMap[String, ArrayBuffer[Leg]]()
  val execs = ArrayBuffer[(Long, Map[String, String])]() // (time, contract dto)
  def legs = orders.values.flatten
}

/** What one operation changed, pushed at its end. */
class Changes(val acc: Account) {
  val ord = ListBuffer[Map[String, String]]()
  val pos = ListBuffer[Map[String, String]]()
}

class OrderError(val code: String, msg: String) extends Exception(msg)

object Trading {
  var accounts: Map[String, Account] = Map.empty
  private var seq = 1000000L
  private def nextId(prefix: Int): String = { seq += 1; s"$prefix$seq" }
  var alertRatio = "100"; var lossCutRatio = "50"

  def init(data: Map[String, Any]): Unit = {
    accounts = maps(data, "accounts").map(a => new Account(a)).map(a => a.loginId -> a).toMap
    alertRatio = str(data, "alertRatio"); lossCutRatio = str(data, "lossCutRatio")
  }

  def fail(msg: String) = throw new OrderError("WCDA_ORDER_0001", msg)

  // --- valuation --------------------------------------------------------------------------------
  /** Yen value of a price difference on qty of the pair (truncated toward zero), as Kaikei does it. */
  def yenPL(pair: Pair, diff: Long, qty: Long): Long = {
    val v = BigDecimal(java.math.BigDecimal.valueOf(diff * qty * pair.lotAmount, pair.digits))
    val yen = pair.yenPair.flatMap(Market.byCode.get) match {
      case Some(y) => v * BigDecimal(java.math.BigDecimal.valueOf(if (diff > 0) y.bid else y.ask, y.digits))
      case None    => v
    }
    yen.toLong
  }
  def closePrice(pos: Position) = if (pos.side == 1) pos.pair.bid else pos.pair.ask
  def unrealized(pos: Position) = yenPL(pos.pair, (closePrice(pos) - pos.price) * (if (pos.side == 1) 1 else -1), pos.qty)
  def posMargin(pos: Position) = pos.qty * (if (pos.side == 1) pos.pair.buyMargin else pos.pair.sellMargin)

  /**
   * The margin of the waiting opening orders as the program's Kaikei counts it: an OCO's second leg only
   * when its side differs from the first's; per pair only the heavier side, less the pair's heavier position lot.
   */
  def orderMargin(a: Account): Long = {
    val open = a.legs.filter(l => l.live && l.orderDiv == 1 && Set(1, 2, 4, 7, 11, 13)(l.subId)).toSeq
    val second = open.filter(_.subId == 11).flatMap(f => a.orders(f.orderId).find(o => o.subId == 12 && o.side != f.side))
    (open ++ second).groupBy(_.pair).map { case (pair, ls) =>
      val held = a.positions.values.filter(_.pair eq pair)
      def lot(side: Int) = held.filter(_.side == side).map(_.qty).sum
      def total(side: Int) = ls.filter(_.side == side).map(_.qty).sum + lot(side)
      val posLot = lot(1) max lot(2)
      if (total(1) >= total(2)) (total(1) - posLot) * pair.buyMargin else (total(2) - posLot) * pair.sellMargin
    }.sum
  }

  def accountInfo(a: Account): Map[String, String] = {
    val pl = a.positions.values.map(unrealized).sum
    val swap = a.positions.values.map(_.swap).sum
    val required = a.positions.values.map(posMargin).sum
    val onOrder = orderMargin(a)
    val received = a.cash + pl + swap
    val notional = a.positions.values.map(p => yenPL(p.pair, closePrice(p), p.qty)).sum
    def pct(r: String) = (BigDecimal(required) * BigDecimal(r) / 100).toLong
    // margin call: what the received margin lacks of the alert level; the waiting withdrawals go to it first
    val call = if (required == 0) 0L else math.max(0L, pct(alertRatio) - received)
    val scheduled = AccountApi.scheduled(a) // still in the cash; not to be ordered with nor withdrawn again
    val covered = math.min(call, scheduled)
    a.autoSettlement.filter { case (k, _) => Set("autoSettlementFlg", "autoSettlementCriterion", "orderDeleteFlg",
      "timeAutoSettlementFlg", "specifiedSettlementDate", "specifiedSettlementTime", "timeOrderDeleteFlg",
      "includeLockPositionFlg", "upperBaseAmount", "lowerBaseAmount")(k) } ++ Map(
      "receivedMargin" -> received.toString, "cashAmount" -> a.cash.toString, "paymentScheduledAmount" -> scheduled.toString,
      "positionProfitLoss" -> pl.toString, "openSwapProfitLoss" -> swap.toString,
      "orderRequiredMargin" -> required.toString, "onOrderRequirdMargin" -> onOrder.toString,
      "orderCapacity" -> (received - scheduled - required - onOrder).toString,
      "paymentPossibleAmount" -> math.max(0L, a.cash + math.min(0L, pl + swap) - required - onOrder - scheduled).toString,
      "alarmBaseAmount" -> pct(alertRatio).toString, "lossCutBaseAmount" -> pct(lossCutRatio).toString,
      "marginCallAmount" -> call.toString, "appropriationAmount" -> covered.toString, "insufficientAmount" -> (call - covered).toString,
      "marginMaintenanceRatio" -> (if (required == 0) "" else (BigDecimal(received) * 100 / BigDecimal(required)).setScale(2, BigDecimal.RoundingMode.DOWN).toString),
      "nowLeverage" -> (if (received <= 0) "0.00" else (BigDecimal(notional) / BigDecimal(received)).setScale(2, BigDecimal.RoundingMode.DOWN).toString))
  }
  def capacity(a: Account): Long = accountInfo(a)("orderCapacity").toLong

  // --- new orders -------------------------------------------------------------------------------
  private def opt(pair: Pair, dto: Map[String, Any], k: String): Option[Long] = Option(str(dto, k)).filter(_.nonEmpty).map(pair.parse)
  private def expireAt(l: Leg): Long = l.expireType match {
    case "1" => nextNyClose(l.received)
    case "6" | "8" =>
      val t = if (l.expireTime.isEmpty) s"${nyCloseHour(now())}.00" else l.expireTime
      parseDT(l.expireDate + "." + t).getOrElse(fail("有効期限が不正です"))
    case "" if Set(10, 11, 12)(l.otype) => // timed orders carry no expiry type: the date and time they go at
      val t = parseDT(l.expireDate + "." + l.expireTime).getOrElse(fail("発注日時が不正です"))
      if (l.repeatEndDate.nonEmpty && t <= now()) t + 86400000L else t // a repeat whose time has passed today starts tomorrow
    case _ => 0L
  }

  /** A leg from one input DTO; close legs take pair, qty and straddle from the first leg or the position. */
  def makeLeg(a: Account, orderId: String, index: Int, dto: Map[String, Any], first: Option[Leg], pos: Option[Position]): Leg = {
    val pair = first.map(_.pair).orElse(pos.map(_.pair)).getOrElse(
      Market.byCode.getOrElse(long(str(dto, "symbolCode"), -1).toInt, fail("通貨ペアが不正です")))
    if (!pair.tradable) fail("この通貨ペアは取引できません")
    val oc = if (pos.isDefined) 2 else long(str(dto, "openClose"), 1).toInt
    val side = str(dto, "side") match {
      case "1" | "2" => str(dto, "side").toInt
      case _ => pos.map(p => 3 - p.side).orElse(first.map(f => 3 - f.side)).getOrElse(fail("売買区分が不正です"))
    }
    val l = new Leg(orderId, long(str(dto, "orderSubId"), 1).toInt, index, pair, side, oc)
    l.otype = long(str(dto, "orderType"), 1).toInt
    l.qty = long(str(dto, "orderQty"), first.map(_.qty).getOrElse(0L))
    l.price = opt(pair, dto, "price"); l.trigger = opt(pair, dto, "triggerPrice")
    l.adj = opt(pair, dto, "adjPrice"); l.activate = opt(pair, dto, "activatePrice")
    l.pipSpread = str(dto, "pipSpread")
    l.expireType = str(dto, "orderExpireType"); l.expireDate = str(dto, "orderExpireDate"); l.expireTime = str(dto, "orderExpireTime")
    l.straddle = first.map(_.straddle).getOrElse(if (str(dto, "straddle").nonEmpty) str(dto, "straddle") else if (oc == 3) "2" else "1")
    l.closeSeq = str(dto, "closeSeq"); l.closeOption = str(dto, "closeOption")
    l.slippage = str(dto, "slippagePrice"); l.acceptSpread = str(dto, "acceptSpread"); l.repeatEndDate = str(dto, "repeatEndDate")
    pos.foreach(p => l.positionId = p.id)
    l.expireAt = expireAt(l)
    if (l.expireAt != 0 && l.expireAt <= now()) fail("有効期限が過ぎています")
    if (l.qty <= 0) fail("注文数量が不正です")
    if (oc == 2) {
      if (pair.exitOrderMaxLot > 0 && l.qty > pair.exitOrderMaxLot) fail("決済注文の最大数量を超えています")
      pos.foreach(p => if (l.qty > p.qty) fail("決済可能数量を超えています"))
    } else if (pair.orderMaxLot > 0 && l.qty > pair.orderMaxLot) fail("1回の注文の最大数量を超えています")
    if (Set(14, 15, 16)(l.otype)) {
      val tr = l.activate.getOrElse(fail("トリガー価格が入力されていません"))
      l.activateUp = tr > (if (side == 1) pair.ask else pair.bid)
    }
    l.otype match {
      case 1 | 10 =>
      case 2 | 11 | 14 => if (l.price.isEmpty && l.pipSpread.isEmpty) fail("指値価格が入力されていません")
      case 3 | 12 | 15 | 17 => if (l.trigger.isEmpty && l.pipSpread.isEmpty) fail("逆指値価格が入力されていません")
      case 9 | 16 => if (l.adj.isEmpty) fail("トレール幅が入力されていません")
      case _ => fail("この注文タイプには対応していません")
    }
    // a close leg that waits for the first leg (IF-DONE, IF-OCO) is not held against today's rate
    if (l.subId != 2 && !(first.isDefined && oc == 2) && (l.otype == 2 || l.otype == 3)) checkSide(l)
    l
  }

  /** A limit must lie better than the market, a stop worse. */
  def checkSide(l: Leg): Unit = {
    val mkt = if (l.side == 1) l.pair.ask else l.pair.bid
    l.price.foreach(p => if ((l.side == 1 && p >= mkt) || (l.side == 2 && p <= mkt)) fail("指値価格が現在レートに対して不正です"))
    l.trigger.foreach(p => if ((l.side == 1 && p <= mkt) || (l.side == 2 && p >= mkt)) fail("逆指値価格が現在レートに対して不正です"))
  }

  /** Stores the legs of one order, executes what can execute now, pushes; returns the order id. */
  def place(a: Account, orderId: String, legs: Seq[Leg]): String = {
    val first = legs.head
    if (first.orderDiv == 1) {
      val held = a.positions.values.filter(_.pair eq first.pair).map(_.qty).sum
      if (first.pair.positionMaxLot > 0 && held + first.qty > first.pair.positionMaxLot) fail("建玉の上限を超えています")
      if (first.margin > capacity(a)) fail("発注可能額が不足しています")
    }
    val subs = legs.map(_.subId).toSet
    legs.foreach { l =>
      // the close legs of IF-DONE / IF-OCO wait for the first leg
      l.status = if (l.index > 0 && (subs(4) || subs(7) || subs(13) || subs(8))) 9 else 1
      l.snapshot()
    }
    a.orders(orderId) = ArrayBuffer(legs: _*)
    val c = new Changes(a)
    legs.foreach(l => c.ord += l.pushRow())
    legs.filter(_.active).foreach(l => tryExecute(c, l, force = false))
    flush(c)
    orderId
  }

  // --- execution --------------------------------------------------------------------------------
  /** The price at which the leg executes at the current rate, if it does. */
  def reach(l: Leg): Option[Long] = {
    val pair = l.pair
    val mkt = if (l.side == 1) pair.ask else pair.bid
    def better(p: Long) = if (l.side == 1) mkt <= p else mkt >= p
    def worse(p: Long) = if (l.side == 1) mkt >= p else mkt <= p
    if (Set(10, 11, 12)(l.otype) && l.expireAt != 0) return None // a timed order waits for its time
    if (Set(14, 15, 16)(l.otype) && l.activated == 0) {
      val tr = l.activate.get
      if (if (l.activateUp) mkt >= tr else mkt <= tr) { l.activated = now(); l.trailBest = mkt }
      return None
    }
    l.otype match {
      case 1 => Some(mkt)
      case 2 if l.subId == 2 || l.subId == 7 || l.subId == 8 => // streaming: the shown price within the slippage
        val slip = long(l.slippage) * pair.pip // sent in pips
        if (l.price.exists(p => if (l.side == 1) mkt <= p + slip else mkt >= p - slip)) Some(mkt) else None
      case 2 | 11 | 14 => l.price.filter(better)
      case 3 | 12 | 15 => l.trigger.filter(worse).map(_ => mkt)
      case 17 => // BID/ASK stop: watched on the other side of the quote
        val other = if (l.side == 1) pair.bid else pair.ask
        l.trigger.filter(p => if (l.side == 1) other >= p else other <= p).map(_ => mkt)
      case 9 | 16 => // trailing stop: the stop follows the best price at adj distance
        val w = l.adj.get
        if (l.trailBest == 0) l.trailBest = mkt
        l.trailBest = if (l.side == 1) math.min(l.trailBest, mkt) else math.max(l.trailBest, mkt)
        if (if (l.side == 1) mkt >= l.trailBest + w else mkt <= l.trailBest - w) Some(mkt) else None
      case _ => None
    }
  }

  def tryExecute(c: Changes, l: Leg, force: Boolean): Unit = {
    val at = if (force) Some(if (l.side == 1) l.pair.ask else l.pair.bid) else reach(l)
    at match {
      case Some(price) => fill(c, l, price)
      case None if l.subId == 2 || (l.otype == 1) => // streaming out of slippage (or no rate): rejected
        l.status = 10; l.cancelDate = now(); l.snapshot(); c.ord += l.pushRow()
      case None =>
    }
  }

  def fill(c: Changes, l: Leg, price: Long): Unit = {
    val a = c.acc
    val t = now()
    var remain = l.qty
    var opened: Option[Position] = None
    val closedRows = ListBuffer[Map[String, String]]()
    def close(p: Position, q: Long): Unit = {
      val sign = if (p.side == 1) 1 else -1
      val pl = yenPL(p.pair, (price - p.price) * sign, q)
      val swap = p.swap * q / p.qty
      val pips = (BigDecimal((price - p.price) * sign) / BigDecimal(p.pair.pip)).setScale(1, BigDecimal.RoundingMode.DOWN).toString
      a.cash += pl + swap
      p.swap -= swap; p.qty -= q; p.version += 1
      l.status = 18
      a.execs += ((t, contract(l, p, q, price, t, Some((pl + swap, pips, swap, pl)))))
      closedRows += l.pushRow(p.id, q, Some(price), ((pl + swap).toString, pips, swap.toString))
      if (p.qty == 0) {
        a.positions.remove(p.id)
        c.pos += p.pushRow + ("v" -> "")
        // other close orders of a closed position lapse
        a.legs.filter(o => o.live && o.positionId == p.id && (o ne l)).foreach { o => o.status = 8; o.cancelDate = t; o.snapshot(); c.ord += o.pushRow() }
      } else c.pos += p.pushRow
      remain -= q
    }
    l.execDate = t; l.execPrice = Some(price); l.execQty = l.qty
    if (l.openClose == 2) {
      a.positions.get(l.positionId) match {
        case Some(p) => close(p, math.min(l.qty, p.qty))
        case None => l.status = 10; l.snapshot(); c.ord += l.pushRow(); return
      }
    } else {
      if (l.openClose == 3) { // no hedging: net against the opposite positions first (closeSeq order)
        val opp = a.positions.values.filter(p => (p.pair eq l.pair) && p.side != l.side && p.lock != 1).toSeq
        val ordered = l.closeSeq match {
          case "2" => opp.reverse
          case "3" | "5" => opp.sortBy(p => (price - p.price) * (if (p.side == 1) 1 else -1))
          case "4" | "6" => opp.sortBy(p => -(price - p.price) * (if (p.side == 1) 1 else -1))
          case _ => opp
        }
        ordered.foreach(p => if (remain > 0) close(p, math.min(remain, p.qty)))
      }
      if (remain > 0) {
        val p = new Position(nextId(2), l.pair, l.side, l.orderId, t, remain, price)
        a.positions(p.id) = p
        opened = Some(p)
        c.pos += p.pushRow
        l.status = if (closedRows.nonEmpty) 19 else 17
        a.execs += ((t, contract(l, p, remain, price, t, None)))
      }
    }
    l.snapshot()
    c.ord ++= closedRows
    opened.foreach(p => c.ord += l.pushRow("", p.qty, Some(price)))
    Common.log(s"fill ${a.loginId} order ${l.orderId}/${l.subId} ${l.pair.text} side=${l.side} qty=${l.qty} at ${l.pair.fmt(price)}")
    linked(c, l, opened, price)
  }

  /** The sub ids of the two legs of an OCO (of OCO and of IF-OCO's close). */
  val oco = Map(11 -> 12, 12 -> 11, 14 -> 15, 15 -> 14)
  /** The program sends an OCO's expiry on its first leg only: the second shares it. */
  def shareExpiry(legs: Seq[Leg]): Unit = for (o1 <- legs; o2 <- legs if o1.subId < o2.subId && oco.get(o1.subId).contains(o2.subId)) {
    o2.expireType = o1.expireType; o2.expireDate = o1.expireDate; o2.expireTime = o1.expireTime; o2.expireAt = o1.expireAt
  }

  /** OCO siblings lapse; the waiting close legs of IF-DONE / IF-OCO start on the new position. */
  def linked(c: Changes, l: Leg, opened: Option[Position], price: Long): Unit = {
    val legs = c.acc.orders(l.orderId)
    val t = now()
    oco.get(l.subId).foreach(s => legs.filter(o => o.subId == s && o.live).foreach { o =>
      o.status = 8; o.cancelDate = t; o.snapshot(); c.ord += o.pushRow() })
    if (Set(4, 7, 13, 8)(l.subId)) legs.filter(_.waiting).foreach { o =>
      opened match {
        case Some(p) =>
          o.positionId = p.id; o.qty = p.qty; o.status = 1
          if (o.pipSpread.nonEmpty) { // pips from the fill price: limit on the profit side, stop on the loss side
            val d = o.pair.pipsToPoints(o.pipSpread) * (if (p.side == 1) 1 else -1)
            if (o.otype == 2) o.price = Some(price + d) else o.trigger = Some(price - d)
          }
        case None => o.status = 8; o.cancelDate = t
      }
      o.snapshot(); c.ord += o.pushRow()
      if (o.active) tryExecute(c, o, force = false)
    }
  }

  def contract(l: Leg, p: Position, q: Long, price: Long, t: Long, settle: Option[(Long, String, Long, Long)]): Map[String, String] = {
    val f = p.pair.fmt _
    Map("execId" -> nextId(3), "orderId" -> l.orderId, "positionId" -> p.id, "symbolCode" -> p.pair.code.toString,
      "straddle" -> l.straddle, "orderSubId" -> l.subId.toString, "settleType" -> (if (settle.isDefined) "2" else "1"),
      "orderType" -> l.otype.toString, "rate" -> l.p(l.price.orElse(l.trigger)), "side" -> l.side.toString, "execQty" -> q.toString,
      "newExecDate" -> fmtDT(p.time), "newExecRate" -> f(p.price),
      "settleExecDate" -> (if (settle.isDefined) fmtDT(t) else ""), "settleExecRate" -> (if (settle.isDefined) f(price) else ""),
      "totalProfitLoss" -> settle.map(_._1.toString).getOrElse(""), "pipProfitLoss" -> settle.map(_._2).getOrElse(""),
      "swapProfitLoss" -> settle.map(_._3.toString).getOrElse(""), "settleProfitLoss" -> settle.map(_._4.toString).getOrElse(""),
      "yenConvertRate" -> p.pair.yenPair.flatMap(Market.byCode.get).map(y => y.fmt(y.bid)).getOrElse("1"),
      "commission" -> "0", "channel" -> "1", "channelName" -> "PC")
  }

  /** Called for each pair whose rate moved: expiries (an OCO leg with its partner), then the orders the new rate reaches. */
  def onRate(pair: Pair): Unit = for (a <- accounts.values) {
    val c = new Changes(a)
    val t = now()
    a.legs.filter(l => (l.pair eq pair) && l.live).toSeq.foreach { l =>
      if (l.live && l.expireAt != 0 && l.expireAt <= t) {
        if (l.otype == 10 && l.active) { tryExecute(c, l, force = true); repeat(a, l) } // timed orders go at market
        else if (Set(11, 12)(l.otype) && l.active) { l.expireAt = 0; tryExecute(c, l, force = false) } // or stand as limit / stop
        else (l +: a.orders(l.orderId).filter(o => o.live && oco.get(l.subId).contains(o.subId))).foreach { o =>
          o.status = 20; o.cancelDate = t; o.snapshot(); c.ord += o.pushRow() }
      } else if (l.active) tryExecute(c, l, force = false)
    }
    flush(c)
  }

  /** A repeat timed market order goes again the next day at the same time, up to its end date. */
  def repeat(a: Account, l: Leg): Unit = if (l.repeatEndDate.nonEmpty) {
    val next = fmtDT(l.expireAt + 86400000L)
    if (parseDT(l.repeatEndDate).exists(end => l.expireAt + 86400000L < end + 86400000L)) try {
      val id = nextId(1)
      place(a, id, Seq(makeLeg(a, id, 0, Map("symbolCode" -> l.pair.code.toString, "openClose" -> l.openClose.toString,
        "side" -> l.side.toString, "orderType" -> "10", "orderQty" -> l.qty.toString, "straddle" -> l.straddle,
        "closeSeq" -> l.closeSeq, "closeOption" -> l.closeOption, "repeatEndDate" -> l.repeatEndDate,
        "orderExpireDate" -> next.take(10), "orderExpireTime" -> next.slice(11, 16)), None, None)))
    } catch { case e: OrderError => Common.log(s"repeat order ${l.orderId} not renewed: ${e.getMessage}") }
  }

  def flush(c: Changes): Unit = if (c.ord.nonEmpty || c.pos.nonEmpty) {
    val info = accountInfo(c.acc)
    val cf = if (info("marginMaintenanceRatio").nonEmpty && BigDecimal(info("marginMaintenanceRatio")) < BigDecimal(alertRatio)) "1" else "0"
    PushServer.sendToUser(c.acc.loginId, Map("kind" -> "ORD", "cf" -> cf, "ord" -> c.ord.toList, "pos" -> c.pos.toList))
    PushServer.sendToUser(c.acc.loginId, Map("kind" -> "EVE", "type" -> "2"))
  }

  // --- the order endpoints ---------------------------------------------------------------------
  def normalOrder(a: Account, req: Map[String, Any]): Seq[String] = {
    val id = nextId(1)
    Seq(place(a, id, Seq(makeLeg(a, id, 0, map(req, "inputOrderDto"), None, None))))
  }

  def compositOrder(a: Account, req: Map[String, Any]): Seq[String] = {
    val id = nextId(1)
    val dtos = Seq("inputOrderDtoOfFirst", "inputOrderDtoOfSecond", "inputOrderDtoOfThird").map(map(req, _)).filter(d => str(d, "orderSubId").nonEmpty)
    val first = makeLeg(a, id, 0, dtos.head, None, None)
    // the legs after the first (OCO2, DONE, IF-OCO) carry no pair or quantity of their own
    val rest = dtos.tail.zipWithIndex.map { case (d, i) => makeLeg(a, id, i + 1, d, Some(first), None) }
    shareExpiry(first +: rest)
    Seq(place(a, id, first +: rest))
  }

  def exitOrder(a: Account, req: Map[String, Any]): Seq[String] = maps(req, "exitOrderDtos").map { e =>
    val pos = a.positions.getOrElse(str(e, "positionId"), fail("ポジションが見つかりません"))
    if (str(req, "cancelOtherOrder") == "1") cancel(a, a.legs.filter(l => l.live && l.positionId == pos.id).map(_.orderId).toSeq.distinct)
    val id = nextId(1)
    val d1 = map(e, "inputOrderDtoOfFirst")
    val first = makeLeg(a, id, 0, d1, None, Some(pos))
    val second = Some(map(e, "inputOrderDtoOfSecond")).filter(d => str(d, "orderSubId").nonEmpty)
      .map(d => makeLeg(a, id, 1, Map("orderQty" -> first.qty.toString) ++ d, None, Some(pos)))
    place(a, id, first +: second.toSeq)
  }

  def correct(a: Account, req: Map[String, Any]): Seq[String] = {
    val c = new Changes(a)
    val ids = Seq("correctOrderDtoOfFirst", "correctOrderDtoOfSecond", "correctOrderDtoOfThird").zipWithIndex.flatMap { case (k, i) =>
      val d = map(req, k)
      if (d.isEmpty) None else {
        val legs = a.orders.getOrElse(str(d, "orderId"), fail("注文が見つかりません"))
        val l = legs.find(_.index == i).getOrElse(fail("注文が見つかりません"))
        if (!l.live) fail("この注文は変更できません")
        def set(k: String)(f: Long => Unit) = if (str(d, k).nonEmpty) f(l.pair.parse(str(d, k)))
        if (str(d, "orderQty").nonEmpty) legs.foreach(_.qty = long(str(d, "orderQty")))
        set("orderPrice")(v => l.price = Some(v)); set("triggerPrice")(v => l.trigger = Some(v))
        set("adjPrice")(v => { l.adj = Some(v); l.trailBest = 0 }); set("activatePrice")(v => l.activate = Some(v))
        if (str(d, "pipSpread").nonEmpty) l.pipSpread = str(d, "pipSpread")
        if (Seq("orderExpireType", "orderExpireDate", "orderExpireTime").exists(k => str(d, k).nonEmpty)) { // an empty one keeps the leg's
          if (d.contains("orderExpireType")) l.expireType = str(d, "orderExpireType")
          if (d.contains("orderExpireDate")) l.expireDate = str(d, "orderExpireDate")
          if (d.contains("orderExpireTime")) l.expireTime = str(d, "orderExpireTime")
        }
        if (str(d, "repeatEndDate").nonEmpty) l.repeatEndDate = str(d, "repeatEndDate")
        l.expireAt = expireAt(l)
        if (l.active && (l.otype == 2 || l.otype == 3)) checkSide(l)
        l.version += 1
        l.status = if (l.waiting) 24 else 23
        l.snapshot()
        Some(l.orderId)
      }
    }
    val changed = ids.distinct.flatMap(a.orders.get)
    changed.foreach(legs => shareExpiry(legs.toSeq))
    c.ord.clear(); changed.flatten.foreach(l => c.ord += l.pushRow())
    changed.flatten.filter(_.active).foreach(l => tryExecute(c, l, force = false))
    flush(c)
    ids.distinct
  }

  def cancel(a: Account, orderIds: Seq[String]): Seq[String] = {
    val c = new Changes(a)
    val t = now()
    for (id <- orderIds; l <- a.orders.getOrElse(id, fail("注文が見つかりません")) if l.live) {
      l.status = 8; l.cancelDate = t; l.snapshot(); c.ord += l.pushRow()
    }
    flush(c)
    orderIds
  }

  /** Market close of every position of a pair (or all) and side (or both), as one order per position. */
  def allSettlement(a: Account, req: Map[String, Any], fok: Boolean): Seq[String] = {
    val sym = str(req, "symbolCode"); val side = str(req, "buySellType")
    val targets = a.positions.values.filter(p => (sym.isEmpty || p.pair.code.toString == sym) &&
      (side.isEmpty || p.side.toString == side) && p.lock != 1).toSeq
    if (targets.isEmpty) fail("決済対象のポジションがありません")
    if (fok) {
      if (str(req, "checkQtyFlg") == "1" && targets.map(_.qty).sum != long(str(req, "allSettlementQty"))) fail("決済数量が一致しません")
      val pair = targets.head.pair
      val mkt = if (targets.head.side == 1) pair.bid else pair.ask
      val price = pair.parse(str(req, "price")); val slip = long(str(req, "slippagePrice")) * pair.pip // sent in pips
      if (math.abs(mkt - price) > slip) fail("スリッページの範囲を超えたため約定しませんでした")
    }
    targets.map { p =>
      val id = nextId(1)
      place(a, id, Seq(makeLeg(a, id, 0, Map("orderSubId" -> (if (fok) "2" else "1"), "orderType" -> "1",
        "orderQty" -> p.qty.toString), None, Some(p))))
    }
  }

  def positionLock(a: Account, req: Map[String, Any]): Seq[String] = {
    val c = new Changes(a)
    maps(req, "positionLockDtos").foreach { d =>
      a.positions.get(str(d, "positionId")).foreach { p => p.lock = str(d, "positionLockStatus").toInt; p.version += 1; c.pos += p.pushRow }
    }
    flush(c); Nil
  }

  def swapTransfer(a: Account, req: Map[String, Any]): Seq[String] = {
    val c = new Changes(a)
    maps(req, "swapTransferPositionDtos").foreach { d =>
      val p = a.positions.getOrElse(str(d, "positionId"), fail("ポジションが見つかりません"))
      val amount = long(str(d, "swapTransferAmount"))
      if (amount <= 0 || amount > p.swap) fail("振替額が不正です")
      p.swap -= amount; a.cash += amount; p.version += 1; c.pos += p.pushRow
    }
    flush(c); Nil
  }

  // --- searches --------------------------------------------------------------------------------
  def paging(req: Map[String, Any], total: Int): (Int, Int, Map[String, String]) = {
    val t = map(req, "tableResultConditionDto")
    val size = long(str(t, "pageRowSize"), math.max(total, 1).toLong).toInt
    val page = long(str(t, "pageIndex"), 1).toInt.max(1)
    val from = math.min((page - 1) * size, total)
    val to = math.min(from + size, total)
    (from, to, Map("count" -> (to - from).toString, "totalCount" -> total.toString, "pageIndex" -> page.toString,
      "pageRowSize" -> size.toString, "totalPageCount" -> ((total + size - 1) / size).max(1).toString, // an empty result is one empty page
      "currentRowFrom" -> (if (to > from) (from + 1).toString else "0"), "currentRowTo" -> to.toString))
  }
  private def inRange(t: Long, from: String, to: String) =
    parseDT(from).forall(t >= _) && parseDT(to).forall(t <= _)

  def contracts(a: Account, req: Map[String, Any]): Map[String, Any] = {
    val c = map(req, "contractSearchConditionDto")
    val rows = a.execs.reverse.filter { case (t, d) => inRange(t, str(c, "execDateTimeFrom"), str(c, "execDateTimeTo")) &&
      Seq("symbolCode", "settleType", "side").forall(k => str(c, k).isEmpty || str(c, k) == d(k)) }.map(_._2).toSeq
    val (from, to, pg) = paging(c, rows.length)
    def sum(k: String) = rows.map(r => long(r(k))).sum.toString
    Map("contractSearchDtos" -> rows.slice(from, to), "pagingResultDto" -> pg, "operationNumber" -> nextId(9),
      "contractSearchDtosCnt" -> rows.length.toString, "totalExecQty" -> sum("execQty"), "totalProfitLoss" -> sum("totalProfitLoss"),
      "totalPipProfitLoss" -> rows.map(r => BigDecimal(if (r("pipProfitLoss").isEmpty) "0" else r("pipProfitLoss"))).sum.toString,
      "totalSwapProfitLoss" -> sum("swapProfitLoss"), "totalSettleProfitLoss" -> sum("settleProfitLoss"))
  }

  def orderSearch(a: Account, req: Map[String, Any]): Map[String, Any] = {
    val c = map(req, "orderSearchConditionDto")
    val keys = Map("symbolCode" -> "symbolCode", "side" -> "buySellType", "orderStatus" -> "orderStatus", "orderSubId" -> "orderSubId")
    val rows = a.legs.toSeq.filter { l =>
      inRange(l.received, str(c, "orderReceivedDateTimeFrom"), str(c, "orderReceivedDateTimeTo")) &&
      (str(c, "execDateTimeFrom").isEmpty && str(c, "execDateTimeTo").isEmpty || l.execDate > 0 &&
        inRange(l.execDate, str(c, "execDateTimeFrom"), str(c, "execDateTimeTo"))) &&
      (str(c, "orderDiv").isEmpty || str(c, "orderDiv") == l.orderDiv.toString ||
        str(c, "orderDiv") != "1" && l.orderDiv == 2)
    }.map(_.dto).filter(d => keys.forall { case (k, f) => str(c, k).isEmpty || str(c, k) == d(f) })
    val t = map(c, "tableResultConditionDto")
    val sorted = {
      val k = if (str(t, "sortname").nonEmpty) str(t, "sortname") else "orderReceivedDate"
      val s = rows.sortBy(d => (d.getOrElse(k, ""), d("orderId"), d("orderSubId").toInt))
      if (str(t, "sortorder") == "ASC") s else s.reverse
    }
    val (from, to, pg) = paging(c, sorted.length)
    Map("orderSearchDtos" -> sorted.slice(from, to), "pagingResultDto" -> pg, "operationNumber" -> nextId(9),
      "orderSearchDtosCnt" -> sorted.length.toString)
  }

  def orderDetail(a: Account, req: Map[String, Any]): Map[String, Any] = {
    val rows = a.orders.getOrElse(str(req, "orderId"), Nil).flatMap(_.history).toSeq.reverse
    val (from, to, pg) = paging(req, rows.length)
    Map("orderSearchDtos" -> rows.slice(from, to), "pagingResultDto" -> pg, "operationNumber" -> nextId(9),
      "orderSearchDtosCnt" -> rows.length.toString)
  }
}
