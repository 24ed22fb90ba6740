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

  private var ex: java.util.concurrent.ScheduledExecutorService = null
  def stop(): Unit = if (ex != null) ex.shutdownNow()

  def start(): Unit = {
    val ms = intSetting("tickMs", 500)
    ex = java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
    ex.scheduleAtFixedRate(() => try tick() catch { case e: Throwable => e.printStackTrace() },
      ms, ms, java.util.concurrent.TimeUnit.MILLISECONDS)
  }
}

/** Bar history for charts: a smooth bounded curve per pair (sum of sines), shifted so
 *  that it ends at the live bid; OHLC sampled from it per bar. */
object Chart {
  private val minute = 60000L
  /** chartType -> bar length in ms (16-19: 2/4/8/12 h counted from the NY close). */
  val periods = Map(15 -> 10000L, 2 -> minute, 3 -> 5 * minute, 10 -> 10 * minute, 4 -> 15 * minute, 5 -> 30 * minute,
    6 -> 60 * minute, 11 -> 120 * minute, 12 -> 240 * minute, 13 -> 480 * minute, 14 -> 720 * minute, 7 -> 1440 * minute,
    8 -> 7 * 1440 * minute, 9 -> 30 * 1440 * minute, 16 -> 120 * minute, 17 -> 240 * minute, 18 -> 480 * minute, 19 -> 720 * minute)

  private def curve(p: Pair, t: Long): Double = {
    val d = t / 60000.0
    p.start * 0.02 * (0.6 * math.sin(d / 4001 + p.code) + 0.3 * math.sin(d / 607 + 2 * p.code) + 0.1 * math.sin(d / 59 + 3 * p.code))
  }

  private def nyClose(d: java.time.LocalDate): Long = {
    val noon = d.atTime(12, 0).atZone(JST).toInstant.toEpochMilli
    d.atTime(nyCloseHour(noon), 0).atZone(JST).toInstant.toEpochMilli
  }
  /** Weekdays from d on, a day at a time forward (step 1) or back (-1). */
  private def businessDays(d: java.time.LocalDate, step: Int) = Iterator.iterate(d)(_.plusDays(step)).filter(_.getDayOfWeek.getValue < 6)
  /** Start of business day d: the NY close after the business day before it (Monday's starts on Saturday, as businessDay counts). */
  private def dayStart(d: java.time.LocalDate): Long = nyClose(businessDays(d.minusDays(1), -1).next().plusDays(1))
  /** The date a day (7), week (8, from Sunday as the client counts) or month (9) bar carries for business day d. */
  private def barDate(chartType: Int, d: java.time.LocalDate) = chartType match {
    case 8 => d.minusDays(d.getDayOfWeek.getValue % 7)
    case 9 => d.withDayOfMonth(1)
    case _ => d
  }

  /** Bars of the pair starting at from (or the last count bars up to now when from is None), oldest first. Day, week
   *  and month bars run from the NY close and carry their business date at 00:00; the others align to JST midnight
   *  or to the NY close (16-19). */
  def bars(p: Pair, chartType: Int, count: Int, from: Option[Long]): Seq[Map[String, String]] = {
    val len = periods.getOrElse(chartType, minute)
    val offset = (if (chartType >= 16) nyCloseHour(now()) else 0) * 3600000L - 9 * 3600000L // bars align to JST midnight or NY close
    def align(t: Long) = Math.floorDiv(t - offset, len) * len + offset
    val t = now()
    val shift = p.bid - curve(p, t)
    val spans: Seq[(Long, Long, String)] = if (Set(7, 8, 9)(chartType)) {
      def span(b: java.time.LocalDate) = {
        val s = dayStart(businessDays(b, 1).next())
        (s, dayStart(businessDays(b, 1).dropWhile(barDate(chartType, _) == b).next()) - s, fmtD(b) + ".00.00")
      }
      from match {
        case Some(f) => businessDays(zdt(f).toLocalDate, 1).map(barDate(chartType, _)).distinct.map(span).takeWhile(_._1 <= t).take(count).toSeq
        case None    => businessDays(businessDay(t), -1).map(barDate(chartType, _)).distinct.take(count).toSeq.reverse.map(span)
      }
    } else (from match {
      case Some(f) => Iterator.iterate(align(f))(_ + len).takeWhile(_ <= t).take(count).toSeq
      case None    => (0 until count).reverse.map(i => align(t) - i * len)
    }).map(s => (s, len, fmtMin(s)))
    spans.map { case (s, n, logTime) =>
      val pts = (0 to 8).map(i => math.min(s + n * i / 8, t)).map(x => math.round(curve(p, x) + shift))
      val (o, h, l, c) = (pts.head, pts.max, pts.min, if (s + n > t) p.bid else pts.last)
      Map("logTime" -> logTime, "bidOpenPrice" -> p.fmt(o), "bidHighPrice" -> p.fmt(h max c), "bidLowPrice" -> p.fmt(l min c),
        "bidClosePrice" -> p.fmt(c), "askOpenPrice" -> p.fmt(o + p.spread), "askHighPrice" -> p.fmt((h max c) + p.spread),
        "askLowPrice" -> p.fmt((l min c) + p.spread), "askClosePrice" -> p.fmt(c + p.spread))
    }
  }
}
