// Stand-in for the broker's rate feed (not the broker's code): one rate generator per currency pair,
// a bounded random walk from the pair's starting price in data.json, bid < ask by the pair's spread.
// Prices are kept as whole points (10^-decimalEffectiveDigit).
package stubs.server

import scala.collection.mutable
import Common._

class Pair(val m: Map[String, Any]) {
  val code = str(m, "symbolCode").toInt
  val digits = str(m, "decimalEffectiveDigit").toInt
  val pipsDigits = str(m, "decimalEffectiveDigitBasisPips").toInt
  val text = str(m, "currencyPairText")
  val lotAmount = long(str(m, "lotAmount"))
  val buyMargin = long(str(m, "buyMargin"))
  val sellMargin = long(str(m, "sellMargin"))
  val orderMaxLot = long(str(m, "orderMaxLot"))
  val exitOrderMaxLot = long(str(m, "exitOrderMaxLot"))
  val positionMaxLot = long(str(m, "positionMaxLot"))
  val tradable = str(m, "forYenConversionOnlyFlag") == "2"
  val yenPair: Option[Int] = Option(str(m, "yenEvaluationSymbolCode")).filter(_.nonEmpty).map(_.toInt)
  val spread = long(str(m, "spreadPoints"), 1)
  val step = str(m, "stepPoints").toDouble
  val start = parse(str(m, "startPrice"))
  val swapBuy = long(str(m, "swapBuy"))
  val swapSell = long(str(m, "swapSell"))
  /** Master fields as the client reads them (the stand-in's own fields are left out). */
  val master: Map[String, String] = toStrMap(m) -- Seq("spreadPoints", "stepPoints", "startPrice", "swapBuy", "swapSell")

  private var mid: Double = start.toDouble
  var bid: Long = 0; var ask: Long = 0; var seq: Long = 0; var time: Long = 0
  var high: Long = 0; var low: Long = 0; var highTime: Long = 0; var lowTime: Long = 0
  val open: Long = start - spread / 2
  /** Recent ticks (time, bid, ask, seq), oldest first. */
  val ticks = mutable.ArrayBuffer[(Long, Long, Long, Long)]()

  def fmt(p: Long): String = java.math.BigDecimal.valueOf(p, digits).toPlainString
  def parse(s: String): Long = BigDecimal(s.trim).setScale(digits, BigDecimal.RoundingMode.HALF_UP).underlying.unscaledValue.longValue
  def pip: Long = math.pow(10, digits - pipsDigits).toLong
  /** Pips ("5" or "5.5") as points. */
  def pipsToPoints(s: String): Long = (BigDecimal(s.trim) * pip).toLong

  def move(rnd: java.util.Random, s: Long, t: Long): Unit = {
    mid += rnd.nextGaussian() * step
    // bounded: stay within 3% of the starting price (reflect at the edges)
    val lo = start * 0.97; val hi = start * 1.03
    if (mid < lo) mid = lo + (lo - mid)
    if (mid > hi) mid = hi - (mid - hi)
    bid = math.round(mid - spread / 2.0)
    ask = bid + spread
    seq = s; time = t
    if (high == 0 || bid > high) { high = bid; highTime = t }
    if (low == 0 || bid < low) { low = bid; lowTime = t }
    ticks += ((t, bid, ask, s))
    if (ticks.length > 5000) ticks.remove(0, 1000)
  }

  def priceDto: Map[String, String] = Map("symbolCode" -> code.toString, "seq" -> seq.toString,
    "bidRate" -> fmt(bid), "askRate" -> fmt(ask), "changeRatio" -> fmt(bid - open),
    "openPrice" -> fmt(open), "highPrice" -> fmt(high), "lowPrice" -> fmt(low),
    "highTime" -> fmtDT(highTime), "lowTime" -> fmtDT(lowTime),
    "previousClosePrice" -> fmt(open), "calcTime" -> fmtDT(time))

  /** One record of a MKT push: code,time,ask,bid,seq (ask before bid). */
  def mktRecord: String = s"$code,${fmtDT(time)},${fmt(ask)},${fmt(bid)},$seq"
}

object Market {
  var pairs: Seq[Pair] = Nil
  var byCode: Map[Int, Pair] = Map.empty
  private var seq = 0L
  private val rnd = new java.util.Random()

  def init(data: Map[String, Any]): Unit = {
    pairs = maps(data, "pairs").map(new Pair(_))
    byCode = pairs.map(p => p.code -> p).toMap
    val t = now()
    pairs.foreach { p => seq += 1; p.move(rnd, seq, t) }
  }

  /** Moves every pair one step (some stay still), executes what the new rates reach, pushes MKT. */
  def tick(): Unit = Server.lock.synchronized {
    val t = now()
    val moved = pairs.filter(_ => rnd.nextInt(3) > 0)
    moved.foreach { p => seq += 1; p.move(rnd, seq, t) }
    if (moved.nonEmpty) {
      PushServer.broadcastMkt(moved.map(_.mktRecord).mkString(";"), moved.map(_.code).toSet)
      moved.foreach(Trading.onRate)
    }
  }

  def start(): Unit = {
    val ms = intSetting("tickMs", 500)
    val ex = java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
    ex.scheduleAtFixedRate(() => try tick() catch { case e: Throwable => e.printStackTrace() },
      ms, ms, java.util.concurrent.TimeUnit.MILLISECONDS)
  }
}
