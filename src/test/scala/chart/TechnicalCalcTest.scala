package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import chart.technical.{Result, TechCalculator, TechnicalInfo, TechnicalKind}
import raptor.{CP, RCAshiType, RCPrice4, RDateTime, RDecimal}

/**
 * Each indicator's calculator against values worked out by hand on ten hourly bars.
 * Bars are numbered oldest first (0..9); results are newest first, so bar i is at index 9 - i.
 *
 *   bar   0   1   2   3   4   5   6   7   8   9
 *   open 10  10  12  11  13  15  14  12  10  11
 *   high 11  13  12  14  16  16  14  12  12  11
 *   low   8  10  10  11  13  13  11   9   9   8
 *   close 10 12  11  13  15  14  12  10  11   9
 * Bars 0-4 are 19:00-23:00 on Dec 1, bars 5-9 00:00-04:00 on Dec 2.
 */
class TechnicalCalcTest {
  private val ohlc = Seq((10, 11, 8, 10), (10, 13, 10, 12), (12, 12, 10, 11), (11, 14, 11, 13), (13, 16, 13, 15),
    (15, 16, 13, 14), (14, 14, 11, 12), (12, 12, 9, 10), (10, 12, 9, 11), (11, 11, 8, 9))
  private def time(i: Int) = RDateTime.parse(if (i < 5) s"2026/12/01 ${19 + i}:00:00" else s"2026/12/02 0${i - 5}:00:00")
  private def p(v: Int) = RDecimal(v)
  // newest first, as ChartModel keeps mainChartData.rawData1
  private val bars = ohlc.zipWithIndex.map { case ((o, h, l, c), i) => new RCPrice4(time(i), p(o), p(h), p(l), p(c), i) }.reverse.toIndexedSeq
  private val cp = new CP(1, 1000, 0, 0, 0, 0, 0, 0, null, 4, 2, null, null, "USD/JPY", ("USD", "JPY"), ("米ドル", "円"),
    ("米ドル", "円"), false, 0, "", ("", ""), null, (Symbol(""), Symbol("")), 0, 0, false, 0, 0)

  private def info(kind: TechnicalKind, params: (Int, String)*): TechnicalInfo = {
    val i = kind.createInfo(1)
    params.foreach { case (n, v) => i.params(n).param = RDecimal(v) }
    i
  }
  /** The calculator as ChartModel.calcOne runs it on hourly bars (sub data only for another bar type). */
  private def run(i: TechnicalInfo, sub: Option[(IndexedSeq[RCPrice4], RCAshiType)] = None): Seq[Result] = {
    val c = TechCalculator.create(i)
    c.resultBuf =
      if (c.isCalculatePerTerm) c.calculatePerTerm(bars, cp, i.params.map(_ => IndexedSeq.empty[RCPrice4]), RCAshiType.N60, i.params.map(_ => RCAshiType.N60), null)
      else c.calculate(bars, cp, sub.map(_._1), RCAshiType.N60, sub.map(_._2), null)
    c.resultBuf
  }
  /** Value of result r at bar i (oldest-first numbering); NaN when there is none */
  private def at(r: Result, i: Int) = Option(r.data(9 - i)).map(_.f).getOrElse(Double.NaN)
  private def eq(expected: Double, actual: Double) = assertEquals(expected, actual, 1e-9)

  @Test def movingAveragesAndBollingerBands(): Unit = {
    val sma = run(info(TechnicalKind.SMA, 0 -> "3", 1 -> "5"))
    assertTrue(at(sma(0), 1).isNaN)
    eq(11, at(sma(0), 2))                 // (10+12+11)/3
    eq(41.0 / 3, at(sma(0), 6))           // (15+14+12)/3
    eq(10, at(sma(0), 9))                 // (10+11+9)/3
    eq(12.2, at(sma(1), 4))               // (10+12+11+13+15)/5
    eq(11.2, at(sma(1), 9))               // (14+12+10+11+9)/5
    assertTrue(sma(2).data.forall(_ == null)) // 75 bars: never enough

    // EMA 3: a = 2/(3+1) = 1/2, seeded by the SMA of bars 0-2 = 11
    val ema = run(info(TechnicalKind.EMA, 0 -> "3"))(0)
    eq(11, at(ema, 2))
    eq(12, at(ema, 3))                    // 13/2 + 11/2
    eq(13.5, at(ema, 4))                  // 15/2 + 12/2
    eq(13.75, at(ema, 5))                 // 14/2 + 13.5/2
    eq(10.109375, at(ema, 9))             // 12.875, 11.4375, 11.21875, then 9/2 + 11.21875/2

    // Bollinger 3: bars 7-9 closes 10, 11, 9: mean 10, population variance (0+1+1)/3
    val bb = run(info(TechnicalKind.BOLLINGERBANDS, 0 -> "3"))
    val sd = math.sqrt(2.0 / 3)
    eq(10, at(bb(0), 9))
    eq(10 + sd, at(bb(1), 9))
    eq(10 - sd, at(bb(2), 9))
    eq(10 + 2 * sd, at(bb(3), 9))
    eq(10 - 2 * sd, at(bb(4), 9))
    eq(13 + math.sqrt(8.0 / 3), at(bb(1), 4)) // 11, 13, 15: variance (4+0+4)/3
    assertTrue(bb(5).data.isEmpty)            // ±3σ are off by default
  }

  @Test def macdRsiAndUltimateOscillator(): Unit = {
    // MACD 2/3/2: EMA2 (a = 2/3) from bar 1 = 11, 11, 37/3, 127/9; EMA3 (a = 1/2) from bar 2 = 11, 12, 13.5
    val m = run(info(TechnicalKind.MACD, 0 -> "2", 1 -> "3", 3 -> "2"))
    assertTrue(at(m(0), 1).isNaN)
    eq(0, at(m(0), 2))
    eq(1.0 / 3, at(m(0), 3))              // 37/3 - 12
    eq(11.0 / 18, at(m(0), 4))            // 127/9 - 27/2
    // signal: EMA2 of MACD seeded by (0 + 1/3)/2, then 2/3 * 11/18 + 1/3 * 1/6
    eq(1.0 / 6, at(m(1), 3))
    eq(25.0 / 54, at(m(1), 4))
    eq(11.0 / 18 - 25.0 / 54, at(m(2), 4)) // histogram = 4/27
    // the view asks by parameter number: MACD is param 2, signal 3, OSC 4
    val c = TechCalculator.create(info(TechnicalKind.MACD, 0 -> "2", 1 -> "3", 3 -> "2"))
    c.resultBuf = m
    eq(25.0 / 54, c.getResult(3, 5).get.f)

    // RSI 3 (Wilder): changes +2 -1 +2 | +2 -1 ...; first gain avg 4/3, loss avg 1/3: RS 4
    val rsi = run(info(TechnicalKind.RSI, 0 -> "3"))(0)
    assertTrue(at(rsi, 2).isNaN)
    eq(80, at(rsi, 3))
    eq(87.5, at(rsi, 4))                  // gains (4/3*2+2)/3 = 14/9, losses (1/3*2)/3 = 2/9: RS 7
    assertEquals("87.50", rsi.data(5).r.formatString)

    // UO 2/3/4: buying pressure c - min(l, prev c) and true range max(h, prev c) - min(l, prev c)
    // bar 1: 2/3, bar 2: 1/2, bar 3: 2/3, bar 4: 2/3
    val uo = run(info(TechnicalKind.ULTIMATEOSC, 1 -> "2", 2 -> "3", 3 -> "4"))(0)
    assertTrue(at(uo, 3).isNaN)
    eq(100 * (4 * (4.0 / 6) + 2 * (5.0 / 8) + 7.0 / 11) / 7, at(uo, 4))
  }

  @Test def parabolicIchimokuAndZigZag(): Unit = {
    // SAR 0.02/0.2: up (close 1 >= close 0), SAR 8 (low 0), EP 11 (high 0)
    val sar = run(info(TechnicalKind.PARABOLIC))(0)
    eq(8, at(sar, 1))                     // 8 + .02*3 = 8.06, held at the previous low 8; new EP 13, AF .04
    eq(8, at(sar, 2))                     // 8 + .04*5 = 8.2, held at the low of bar 0
    eq(8.2, at(sar, 3))                   // new EP 14, AF .06
    eq(8.548, at(sar, 4))                 // 8.2 + .06*5.8; new EP 16, AF .08
    eq(8.548 + .08 * (16 - 8.548), at(sar, 5))
    eq(16, at(sar, 7))                    // low 9 breaks ~10.197: down, SAR = EP 16, EP 9, AF .02
    eq(15.86, at(sar, 8))                 // 16 + .02*(9-16)

    // Ichimoku 3/5/7
    val ich = run(info(TechnicalKind.ICHIMOKU, 0 -> "3", 1 -> "5", 3 -> "7"))
    eq(13, at(ich(0), 4))                 // bars 2-4: (16+10)/2
    eq(10, at(ich(0), 9))                 // bars 7-9: (12+8)/2
    eq(12, at(ich(1), 9))                 // bars 5-9: (16+8)/2
    eq(11, at(ich(2), 9))                 // (10+12)/2 ...
    assertEquals(4, ich(2).offset)        // ... drawn kijun-1 bars ahead
    eq(12, at(ich(3), 9))                 // bars 3-9: (16+8)/2
    assertEquals(-4, ich(4).offset)       // the close 9 drawn 4 bars back
    eq(9, at(ich(4), 9))

    // ZigZag 25%: trough 8 (bar 0) -> peak 16 (bar 4; low 11 < 16*.75) -> trough 9 (bar 7; high 12 > 9*1.25)
    // -> peak 12 (bar 8; low 8 < 12*.75) -> the open trough 8 (bar 9)
    val zz = run(info(TechnicalKind.ZIGZAG, 0 -> "25"))(0)
    assertEquals(Map(0 -> 8.0, 4 -> 16.0, 7 -> 9.0, 8 -> 12.0, 9 -> 8.0),
      (0 to 9).filterNot(at(zz, _).isNaN).map(i => i -> at(zz, i)).toMap)
  }

  @Test def dailyPivotAndHeikinAshi(): Unit = {
    // daily bars, newest first; Dec 1 (bars 0-4): high 16, low 8, close 15 -> P = 39/3 = 13
    val days = IndexedSeq(new RCPrice4(RDateTime.parse("2026/12/02 00:00:00"), p(15), p(16), p(8), p(9), 1),
      new RCPrice4(RDateTime.parse("2026/12/01 00:00:00"), p(10), p(16), p(8), p(15), 0))
    val pv = run(info(TechnicalKind.PIVOT_DAILY), Some(days -> RCAshiType.DAY))
    // R3 = H+2(P-L), R2 = P+(H-L), R1 = 2P-L, P, S1 = 2P-H, S2 = P-(H-L), S3 = L-2(H-P)
    assertEquals(Seq(26.0, 21.0, 18.0, 13.0, 10.0, 5.0, 2.0), pv.map(at(_, 5)))
    assertEquals(pv.map(at(_, 5)), pv.map(at(_, 9)))
    assertTrue(at(pv(3), 4).isNaN)        // Dec 1 has no day before it

    // Heikin-Ashi: close = (o+h+l+c)/4, open = (previous HA open + HA close)/2, first open = (o+c)/2
    val ha = run(info(TechnicalKind.HEIKIN))(0).data4.reverse
    def oc(i: Int) = (ha(i).fopen, ha(i).fclose)
    assertEquals((10.0, 9.75), oc(0))     // (10+10)/2, 39/4
    assertEquals((9.875, 11.25), oc(1))   // (10+9.75)/2, 45/4
    assertEquals((10.5625, 11.25), oc(2)) // (9.875+11.25)/2, 45/4
    assertEquals((12.0, 10.0), (ha(2).fhigh, ha(2).flow))
  }
}
