/*
 * Defines the calculator behind each technical kind. A calculator takes the chart bars plus
 * optional bars of another period or pair, returns one Result per line, and later answers value
 * lookups from resultBuf. Subclasses share helpers that turn Double arrays into Results, reversing
 * oldest-first arrays so index 0 is the newest bar. They also share onSource, which picks the
 * chart bars or the sub bars realigned by toMain. The companion create binds a TechnicalInfo to
 * the calculator its kind makes.
 */
package chart.technical

import raptor.{CP, RCAshiType, RCPrice4, RTime}
import chart.technical.Calc._

/**
 * 1つの kind の計算機。ChartModel.techCalcMap に置かれ、テクニカル用 looper で計算する。
 * resultBuf の並びは、特に断りの無い限りパラメータの並びと同じ。
 */
abstract class TechCalculator(val kind: TechnicalKind) {
  /**
   * Null until create assigns it; getTechInfo wraps the null as None.
   */
  var techInfo: TechnicalInfo = null
  /**
   * Filled from outside after calculate; until then getResult finds nothing and answers None.
   */
  var resultBuf: Seq[Result] = Seq.empty

  def getTechInfo: Option[TechnicalInfo] = Option(techInfo)
  def isCalculatePerTerm: Boolean = kind.isCalculatePerTerm
  def isCalculatePerTechnical: Boolean = kind.isCalculatePerTechnical

  /**
   * Without an attached info, a fresh default set is built on every call, so edits to those rows
   * are not kept.
   */
  protected def params: IndexedSeq[TechParam] = getTechInfo.map(_.params).getOrElse(kind.createInfo(0).params)

  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime): Seq[Result]

  /** 線ごとに足種を持つ kind 用。subData と subAshiTypes はパラメータと同じ並び */
  def calculatePerTerm(data: Bars, cp: CP, subData: Seq[Bars], ashiType: RCAshiType, subAshiTypes: Seq[RCAshiType], nyclTime: RTime): Seq[Result] =
    // The default passes only the first sub series and its period on, so kinds without per-line
    // data behave as if calculate were called.
    calculate(data, cp, subData.headOption, ashiType, subAshiTypes.headOption, nyclTime)

  /** パラメータ番号から resultBuf の番号へ */
  protected def resultIndex(lineIndex: Int): Int = lineIndex

  /** lineIndex 番目の線の、座標 coordinate の値 */
  def getResult(lineIndex: Int, coordinate: Int): Option[CDecimal] =
    // Each step can miss and give None: an unknown line, a coordinate plus offset outside data, or
    // a null entry. Only data is read, so series held in data4 never yield a value here. Example:
    // offset 25 at coordinate 0 reads data(25).
    resultBuf.lift(resultIndex(lineIndex)).flatMap(r => r.data.lift(coordinate + r.offset)).flatMap(Option(_))

  //---------------------------------------------
  protected def toResult(v: IndexedSeq[Double], flen: Int, offset: Int = 0) = new Result(v.map(CDecimal(_, flen)), offset = offset)
  /** 古い順の配列を新しい順の結果にする */
  protected def toResultOld(v: Array[Double], flen: Int, offset: Int = 0) = toResult(v.reverseIterator.toIndexedSeq, flen, offset)
  /**
   * Shared empty Result for disabled or uncomputable lines, so the returned sequence stays aligned
   * with params.
   */
  protected val empty = new Result(IndexedSeq.empty)

  /** 足種が違う時は sub で計算してチャートの足に並べ直す */
  protected def onSource(data: Bars, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType])(f: IndexedSeq[RCPrice4] => Array[Double]): IndexedSeq[Double] =
    (sub, subAshiType) match {
      // f runs on sub only when a sub series and its period are both given and that period differs
      // from the chart's. An empty sub then yields an empty series without calling toMain; in
      // every other case the chart bars are used.
      case (Some(s), Some(a)) if a != ashiType => if (s.isEmpty) IndexedSeq.empty else toMain(data, s, f(oldestFirst(s)).reverseIterator.toIndexedSeq)
      case _ => f(oldestFirst(data)).reverseIterator.toIndexedSeq
    }
}

object TechCalculator {
  def create(info: TechnicalInfo): TechCalculator = {
    val c = info.kind.createCalculator
    c.techInfo = info
    c
  }
}

/** 移動平均（線ごとに期間・足種・シフト） */
class MovingAverageCalc(kind: TechnicalKind, f: (Array[Double], Int) => Array[Double]) extends TechCalculator(kind) {
  /**
   * Passing Nil for the per-line data makes onSource use the chart bars for every line.
   */
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    calculatePerTerm(data, cp, Nil, ashiType, Nil, nyclTime)
  override def calculatePerTerm(data: Bars, cp: CP, subData: Seq[Bars], ashiType: RCAshiType, subAshiTypes: Seq[RCAshiType], nyclTime: RTime) =
    // One Result per parameter, in parameter order, each with its own period, sub series and
    // shift; disabled lines get the shared empty Result. Values keep one digit more than the pair.
    params.zipWithIndex.map { case (p, i) =>
      if (!p.enabled) empty
      else toResult(onSource(data, subData.lift(i), ashiType, subAshiTypes.lift(i))(b => f(closes(b), p.intValue)), cp.decimalEffectiveDigit + 1, p.offset)
    }
}

/** ボリンジャーバンド。0 が中心線（期間）、以降は ±σ の線（倍率） */
class BollingerCalc extends TechCalculator(TechnicalKind.BOLLINGERBANDS) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    calculatePerTerm(data, cp, Nil, ashiType, Nil, nyclTime)
  override def calculatePerTerm(data: Bars, cp: CP, subData: Seq[Bars], ashiType: RCAshiType, subAshiTypes: Seq[RCAshiType], nyclTime: RTime) = {
    // Every line uses the first parameter's period; the other rows' values serve only as
    // multipliers.
    val n = params(0).intValue
    params.zipWithIndex.map { case (p, i) =>
      // k is 0 for the centre line and negated for ids starting with minus. For example, minus2
      // with value 2 gives k = -2, which gives mean minus two standard deviations.
      val k = if (i == 0) 0.0 else p.value.toDouble * (if (p.id.startsWith("minus")) -1 else 1)
      if (!p.enabled) empty
      else toResult(onSource(data, subData.lift(i), ashiType, subAshiTypes.lift(i)) { b =>
        val c = closes(b)
        val m = sma(c, n)
        val s = stdev(c, n)
        Array.tabulate(c.length)(j => m(j) + k * s(j))
      }, cp.decimalEffectiveDigit + 1)
    }
  }
}

/** 一目均衡表：0 転換線 1 基準線 2 先行スパン1 3 先行スパン2 4 遅行スパン */
class IchimokuCalc extends TechCalculator(TechnicalKind.ICHIMOKU) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) = {
    val (n1, n2, n3) = (params(0).intValue, params(1).intValue, params(3).intValue)
    // With the default kijun period 26, shift is 25. The two leading spans get offset 25 and the
    // lagging close gets -25, so coordinate co reads data(co + 25) or data(co - 25).
    val shift = n2 - 1
    def line(f: IndexedSeq[RCPrice4] => Array[Double]) = onSource(data, sub, ashiType, subAshiType)(f)
    val flen = cp.decimalEffectiveDigit + 1
    Seq(
      toResult(line(b => midHL(highs(b), lows(b), n1)), flen),
      toResult(line(b => midHL(highs(b), lows(b), n2)), flen),
      toResult(line { b =>
        val t = midHL(highs(b), lows(b), n1)
        val k = midHL(highs(b), lows(b), n2)
        Array.tabulate(t.length)(i => (t(i) + k(i)) / 2)
      }, flen, shift),
      toResult(line(b => midHL(highs(b), lows(b), n3)), flen, shift),
      toResult(line(b => closes(b)), cp.decimalEffectiveDigit, -shift))
  }
}

/** パラボリック SAR：0 が SAR */
class ParabolicCalc extends TechCalculator(TechnicalKind.PARABOLIC) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) = {
    val b = oldestFirst(data)
    // Step and maximum come from parameters 1 and 2; parameter 0 is the drawn line. Any sub bars
    // are ignored.
    Seq(toResultOld(parabolic(highs(b), lows(b), closes(b), params(1).value.toDouble, params(2).value.toDouble), cp.decimalEffectiveDigit))
  }
}

/** ジグザグ：0 が転換点だけを持つ疎な系列 */
class ZigZagCalc extends TechCalculator(TechnicalKind.ZIGZAG) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) = {
    val b = oldestFirst(data)
    // The parameter is a percentage, so the default 0.3 is passed as 0.003.
    Seq(toResultOld(zigzag(highs(b), lows(b), params(0).value.toDouble / 100), cp.decimalEffectiveDigit))
  }
}

/**
 * ピボット：0 R3 1 R2 2 R1 3 P 4 S1 5 S2 6 S3。
 * sub は日足・週足・月足。チャートの各足に、その足を含む期間の一つ前の期間の高値・安値・終値から求めた値を当てる。
 */
class PivotCalc(kind: TechnicalKind) extends TechCalculator(kind) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    sub.filter(_.nonEmpty) match {
      case None => Seq.fill(7)(empty)
      case Some(s) =>
        // Entry j takes its price from entry j + 1 of the sub bars. The last entry and null bars
        // give NaN, which then spreads into every line for that entry.
        def prev(f: RCPrice4 => Double) = s.indices.map(j => s.lift(j + 1).filter(_ != null).map(f).getOrElse(Double.NaN))
        val (h, l, c) = (prev(_.fhigh), prev(_.flow), prev(_.fclose))
        // Example: high 110, low 100, close 105 give P 105, R1 110, S1 100, R2 115, S2 95, R3 120
        // and S3 90.
        val pv = s.indices.map(j => (h(j) + l(j) + c(j)) / 3)
        val lines: Seq[Int => Double] = Seq(
          j => h(j) + 2 * (pv(j) - l(j)),
          j => pv(j) + (h(j) - l(j)),
          j => 2 * pv(j) - l(j),
          j => pv(j),
          j => 2 * pv(j) - h(j),
          j => pv(j) - (h(j) - l(j)),
          j => l(j) - 2 * (h(j) - pv(j)))
        lines.map(f => toResult(toMain(data, s, s.indices.map(f)), cp.decimalEffectiveDigit))
    }
}

/**
 * 別の通貨ペア。0 がその終値をチャートの足に並べたもの。
 * rebase ならメインチャートの最新値に合わせて比率で換算する（メインチャートに重ねる時）。
 */
class OtherCpCalc(kind: TechnicalKind, rebase: Boolean) extends TechCalculator(kind) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    sub.filter(_.nonEmpty) match {
      case None => Seq(empty)
      case Some(s) =>
        val v = toMain(data, s, s.map(b => if (b == null) Double.NaN else b.fclose))
        // Divides the first chart close by the first aligned value; for example, 150 and 1.1 give
        // about 136.36. A missing side makes the rate NaN, and without rebase the rate is 1.
        val rate = if (!rebase) 1.0 else (for (m <- data.headOption; o <- v.headOption) yield m.fclose / o).getOrElse(Double.NaN)
        Seq(toResult(v.map(_ * rate), if (rebase) cp.decimalEffectiveDigit else 6))
    }
}

/** 転換点：0 の data4 は、山の足に high、谷の足に low を持つ */
class TenkanCalc extends TechCalculator(TechnicalKind.TENKAN) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) = {
    val n = params(0).intValue
    val b = oldestFirst(data)
    val (h, l) = (highs(b), lows(b))
    // 前の n 本より高く（安く）、後の n 本（最新足側は有るだけ）以上（以下）の足を山（谷）とする
    val r = b.indices.map { i =>
      if (i < n) null
      else {
        // The right window is clipped at the last index, so bars near that end are judged on fewer
        // neighbours, and the final bar on none.
        val after = i + 1 to (i + n).min(b.length - 1)
        // Left neighbours must be strictly lower and right ones merely no higher. With n = 2,
        // highs 3, 4, 6, 6, 5 make the third bar a peak but not the fourth, because 6 is not above
        // 6.
        val yama = (i - n until i).forall(h(_) < h(i)) && after.forall(h(_) <= h(i))
        val tani = (i - n until i).forall(l(_) > l(i)) && after.forall(l(_) >= l(i))
        // A bar may be both peak and trough. Other bars stay null, and turning bars carry only
        // high and/or low with sequence number 0.
        if (!yama && !tani) null
        else new RCPrice4(b(i).logTime, null, if (yama) b(i).high else null, if (tani) b(i).low else null, null, 0)
      }
    }
    Seq(new Result(IndexedSeq.empty, r.reverse))
  }
}

/** MACD：0 MACD 1 シグナル 2 OSC（パラメータ 2,3,4） */
class MacdCalc extends TechCalculator(TechnicalKind.MACD) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) = {
    val c = closes(oldestFirst(data))
    val s = ema(c, params(0).intValue)
    val l = ema(c, params(1).intValue)
    val macd = Array.tabulate(c.length)(i => s(i) - l(i))
    val sig = ema(macd, params(3).intValue)
    val osc = Array.tabulate(c.length)(i => macd(i) - sig(i))
    val flen = cp.decimalEffectiveDigit + 1
    Seq(toResultOld(macd, flen), toResultOld(sig, flen), toResultOld(osc, flen))
  }
  /**
   * Drawn lines are parameters 2, 3 and 4, so parameter 3 maps to resultBuf(1). The inputs 0 and 1
   * map to negative indexes, and lift answers those with None.
   */
  override protected def resultIndex(lineIndex: Int) = lineIndex - 2
}

/** RSI：0 が RSI */
class RsiCalc extends TechCalculator(TechnicalKind.RSI) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    Seq(toResultOld(rsi(closes(oldestFirst(data)), params(0).intValue), 2))
}

/** アルティメットオシレーター：0 が UO（期間はパラメータ 1,2,3） */
class UltimateCalc extends TechCalculator(TechnicalKind.ULTIMATEOSC) {
  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    Seq(toResultOld(ultimate(oldestFirst(data), params(1).intValue, params(2).intValue, params(3).intValue), 2))
}
