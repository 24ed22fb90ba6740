/*
 * Declares every technical kind as a singleton. Each one supplies its default rows, the calculator
 * that reads those rows by position, and flags that choose any extra bar data. Oscillators also
 * give a fixed range, scale lines and a digit rule. dependency turns the flags and current rows
 * into the extra bar series to fetch, and getByCode maps stored codes back to kinds.
 */
package chart.technical

import java.awt.{BasicStroke, Color}

import chart.Strokes
import raptor.{RCAshiType, RDecimal}
import chart.technical.TechParam._

/** オシレーターの固定目盛線 */
case class ScaleLine(price: RDecimal, lineStyle: Option[BasicStroke] = None, color: Option[Color] = None)

/** テクニカルが必要とする別の足データ（通貨ペアと足種） */
case class Dependency(cpCode: Int, ashiType: RCAshiType)

/**
 * テクニカルの種類。code は RSubChartKey と保存に使うので一意。
 */
abstract class TechnicalKind(val code: Int, val text: String) {
  /** 線ごとに足種を選べる（線ごとに計算する） */
  def isCalculatePerTerm: Boolean = false
  /** テクニカル全体で1つの足種（params(ashiTypeParamIndex) の足種） */
  def isCalculatePerTechnical: Boolean = false
  def ashiTypeParamIndex: Int = 0
  def paramSeq: Seq[String] = Nil
  def isDefinedOutputParam: Boolean = false

  /** 既定値のパラメータ */
  protected def defaultParams(defaultCpCode: Int): IndexedSeq[TechParam]
  /**
   * Each call builds new TechParam objects, so two infos never share mutable rows.
   */
  def createInfo(defaultCpCode: Int): TechnicalInfo = new TechnicalInfo(this, defaultParams(defaultCpCode))
  def createCalculator: TechCalculator

  /** 別に取得する足データ。線ごとの kind はパラメータと同じ並び */
  def dependency(cpCode: Int, ashiType: RCAshiType, techInfo: Option[TechnicalInfo]): Seq[Dependency] = {
    // Without saved settings the defaults are used, built with the chart's pair code as the
    // default pair.
    val params = techInfo.map(_.params).getOrElse(defaultParams(cpCode))
    // Per-line kinds request one series per row, in row order. A per-technical kind requests only
    // the period of the row at ashiTypeParamIndex, or nothing if that row is missing. Other kinds
    // request none.
    if (isCalculatePerTerm) params.map(p => Dependency(cpCode, p.getSubAshiType(ashiType)))
    else if (isCalculatePerTechnical) params.lift(ashiTypeParamIndex).map(p => Dependency(cpCode, p.getSubAshiType(ashiType))).toSeq
    else Nil
  }

  override def toString = text
}

/** サブチャート（OscillatorView）に描く種類 */
abstract class OscillatorKind(code: Int, text: String) extends TechnicalKind(code, text) {
  /** 固定の値範囲。無い時は null */
  def fixedMinMax(): (Double, Double) = null
  /** 固定の目盛線。無い時は null */
  def fixedVScaleLine(info: TechnicalInfo): Seq[ScaleLine] = null
  /** 値の小数桁。-1 はチャートの通貨ペアの桁、-2 はその1桁多い */
  def flen: Int = -2
}

object TechnicalKind {
  private def c(rgb: Int) = new Color(rgb)
  /**
   * Both moving-average kinds share three lines of periods 5, 25 and 75, each with its own period
   * and shift; only the averaging function differs.
   */
  private def ma(code: Int, text: String, f: (Array[Double], Int) => Array[Double]) = new TechnicalKind(code, text) {
    override def isCalculatePerTerm = true
    protected def defaultParams(cp: Int) = IndexedSeq(
      line("ma1", "短期", c(0xE0A000), 5, ashi = true, shift = true),
      line("ma2", "中期", c(0xD03070), 25, ashi = true, shift = true),
      line("ma3", "長期", c(0x3070D0), 75, ashi = true, shift = true))
    def createCalculator = new MovingAverageCalc(this, f)
  }

  val SMA: TechnicalKind = ma(1, "単純移動平均", Calc.sma)
  val EMA: TechnicalKind = ma(2, "指数平滑移動平均", Calc.ema)

  val BOLLINGERBANDS: TechnicalKind = new TechnicalKind(3, "ボリンジャーバンド") {
    override def isCalculatePerTerm = true
    // Row order matters to BollingerCalc. The centre row comes first and supplies the period, each
    // later row's value from 1 to 9 is its multiplier, and the id prefix gives the sign.
    protected def defaultParams(cp: Int) = IndexedSeq(
      line("center", "中心線", c(0xA0A0A0), 21, ashi = true),
      line("plus1", "+σ", c(0x4080C0), 1, 1, 9, ashi = true),
      line("minus1", "-σ", c(0x4080C0), 1, 1, 9, ashi = true),
      line("plus2", "+2σ", c(0x40A060), 2, 1, 9, ashi = true),
      line("minus2", "-2σ", c(0x40A060), 2, 1, 9, ashi = true),
      line("plus3", "+3σ", c(0xC06040), 3, 1, 9, ashi = true, enabled = false),
      line("minus3", "-3σ", c(0xC06040), 3, 1, 9, ashi = true, enabled = false))
    def createCalculator = new BollingerCalc
  }

  val ICHIMOKU: TechnicalKind = new TechnicalKind(4, "一目均衡表") {
    override def isCalculatePerTechnical = true
    // Only the first row offers a period choice, matching ashiTypeParamIndex 0. IchimokuCalc reads
    // periods from rows 0, 1 and 3, and the last two rows hold only cloud colours.
    protected def defaultParams(cp: Int) = IndexedSeq(
      line("tenkan", "転換線", c(0xD04040), 9, ashi = true),
      line("kijun", "基準線", c(0x4060D0), 26),
      line("spanA", "先行スパン1", c(0x40A060)),
      line("spanB", "先行スパン2", c(0xC08040), 52),
      line("chikou", "遅行スパン", c(0x9060C0)),
      color("cloudUp", "雲(上昇)", new Color(0x40, 0xA0, 0x60, 60)),
      color("cloudDown", "雲(下降)", new Color(0xC0, 0x80, 0x40, 60)))
    def createCalculator = new IchimokuCalc
  }

  val PARABOLIC: TechnicalKind = new TechnicalKind(5, "パラボリック") {
    // ParabolicCalc reads step and maximum at positions 1 and 2, each with two decimals between
    // 0.01 and 1.
    protected def defaultParams(cp: Int) = IndexedSeq(
      line("sar", "SAR", c(0xD07030)),
      input("step", "加速因子", 0.02, 2, 0.01, 1),
      input("max", "最大値", 0.2, 2, 0.01, 1))
    def createCalculator = new ParabolicCalc
  }

  val ZIGZAG: TechnicalKind = new TechnicalKind(6, "ジグザグ") {
    // Default 0.3 with two decimals, capped at 99.
    protected def defaultParams(cp: Int) = IndexedSeq(line("zigzag", "変動率(%)", c(0x3080C0), 0.3, 2, 99))
    def createCalculator = new ZigZagCalc
  }

  private def pivot(code: Int, text: String, sub: RCAshiType) = new TechnicalKind(code, text) {
    protected def defaultParams(cp: Int) = IndexedSeq(
      line("r3", "R3", c(0xC04040)), line("r2", "R2", c(0xC04040)), line("r1", "R1", c(0xC04040)),
      line("p", "P", c(0x808080)),
      line("s1", "S1", c(0x4060C0)), line("s2", "S2", c(0x4060C0)), line("s3", "S3", c(0x4060C0)),
      radio("priceTerm", "価格表示", Seq("1" -> "表示する", "0" -> "表示しない"), "1"))
    // The pair is the chart's own and the period is fixed per kind, whatever the chart period or
    // settings.
    override def dependency(cpCode: Int, ashiType: RCAshiType, techInfo: Option[TechnicalInfo]) = Seq(Dependency(cpCode, sub))
    def createCalculator = new PivotCalc(this)
  }
  /**
   * The three pivot kinds differ only in code, name and fixed sub period.
   */
  val PIVOT_DAILY: TechnicalKind = pivot(7, "ピボット(日足)", RCAshiType.DAY)
  val PIVOT_WEEKLY: TechnicalKind = pivot(8, "ピボット(週足)", RCAshiType.WEEK)
  val PIVOT_MONTHLY: TechnicalKind = pivot(9, "ピボット(月足)", RCAshiType.MONTH)

  private def otherCpDependency(cpCode: Int, ashiType: RCAshiType, techInfo: Option[TechnicalInfo]) =
    // The compared pair comes from the first row's cpCode, fetched at the chart's period; without
    // saved settings nothing is requested.
    techInfo.flatMap(_.params.headOption).flatMap(_.cpCode).map(Dependency(_, ashiType)).toSeq

  val OTHER_CP: TechnicalKind = new TechnicalKind(10, "比較チャート") {
    protected def defaultParams(cp: Int) = IndexedSeq(TechParam.cp("cp", "通貨ペア", cp, c(0xC06000)))
    override def dependency(cpCode: Int, ashiType: RCAshiType, techInfo: Option[TechnicalInfo]) = otherCpDependency(cpCode, ashiType, techInfo)
    // Rebased, so the other pair's closes sit at the chart's latest price.
    def createCalculator = new OtherCpCalc(this, true)
  }

  val TENKAN: TechnicalKind = new TechnicalKind(11, "転換点") {
    protected def defaultParams(cp: Int) = IndexedSeq(input("term", "期間", 5, 0, 1, 99))
    def createCalculator = new TenkanCalc
  }

  val MACD: OscillatorKind = new OscillatorKind(20, "MACD") {
    // The first two rows are inputs and the drawn lines sit at positions 2, 3 and 4, which
    // MacdCalc's resultIndex depends on.
    protected def defaultParams(cp: Int) = IndexedSeq(
      input("short", "短期", 12),
      input("long", "長期", 26),
      line("macd", "MACD", c(0xD04040)),
      line("signal", "シグナル", c(0x4060D0), 9),
      new TechParam("osc", "OSC", isDrawable = true, hasEnabled = true, initColor = c(0x808080)),
      color("plusFrame", "プラス(枠)", c(0x40A060)),
      color("plusFill", "プラス(塗り)", c(0x80D0A0)),
      color("minusFrame", "マイナス(枠)", c(0xC04040)),
      color("minusFill", "マイナス(塗り)", c(0xE09090)),
      radio("coloringMode", "色分け", Seq("0" -> "ゼロ基準", "1" -> "前の足との比較"), "0"))
    def createCalculator = new MacdCalc
  }

  /**
   * Turns plain integers into scale lines with default style and colour.
   */
  private def percentLines(lines: Int*) = lines.map(v => ScaleLine(RDecimal(v)))

  val RSI: OscillatorKind = new OscillatorKind(21, "RSI") {
    protected def defaultParams(cp: Int) = IndexedSeq(line("rsi", "RSI", c(0xC06090), 14, 0, 99))
    // Fixed 0 to 100 scale; together with the scale lines and flen 0 below, the same settings
    // recur for the ultimate oscillator.
    override def fixedMinMax() = (0.0, 100.0)
    override def fixedVScaleLine(info: TechnicalInfo) = percentLines(0, 30, 50, 70, 100)
    override def flen = 0
    def createCalculator = new RsiCalc
  }

  val ULTIMATEOSC: OscillatorKind = new OscillatorKind(22, "アルティメットオシレーター") {
    protected def defaultParams(cp: Int) = IndexedSeq(
      line("uo", "UO", c(0x3080C0)),
      input("term1", "期間1", 7), input("term2", "期間2", 14), input("term3", "期間3", 28))
    override def fixedMinMax() = (0.0, 100.0)
    override def fixedVScaleLine(info: TechnicalInfo) = percentLines(0, 30, 50, 70, 100)
    override def flen = 0
    def createCalculator = new UltimateCalc
  }

  val HEIKIN: OscillatorKind = new OscillatorKind(23, "平均足") {
    protected def defaultParams(cp: Int) = IndexedSeq(
      color("upFrame", "陽線(枠)", c(0xD04040)),
      color("upFill", "陽線(塗り)", c(0xF0A0A0), hasEnabled = true),
      color("downFrame", "陰線(枠)", c(0x4060D0)),
      color("downFill", "陰線(塗り)", c(0xA0B0F0), hasEnabled = true),
      color("cross", "同値", c(0x808080)))
    // Uses the chart pair's digits, matching the rounding HeikinCalc applies.
    override def flen = -1
    def createCalculator = new HeikinCalc
  }

  val OTHER_CP_OSC: OscillatorKind = new OscillatorKind(24, "比較チャート") {
    protected def defaultParams(cp: Int) = IndexedSeq(TechParam.cp("cp", "通貨ペア", cp, c(0xC06000)))
    override def dependency(cpCode: Int, ashiType: RCAshiType, techInfo: Option[TechnicalInfo]) = otherCpDependency(cpCode, ashiType, techInfo)
    // Not rebased, so the other pair keeps its own prices in the sub chart.
    def createCalculator = new OtherCpCalc(this, false)
  }

  /** メインチャートに描く種類（右クリック「トレンド系」） */
  val trendKinds: Seq[TechnicalKind] = Seq(SMA, EMA, BOLLINGERBANDS, ICHIMOKU, PARABOLIC, ZIGZAG, PIVOT_DAILY, PIVOT_WEEKLY, PIVOT_MONTHLY, OTHER_CP)
  /** サブチャートに描く種類（右クリック「オシレータ系」） */
  val oscillatorKinds: Seq[OscillatorKind] = Seq(MACD, RSI, ULTIMATEOSC, HEIKIN, OTHER_CP_OSC)
  /**
   * TENKAN is in values but in neither menu list, so it is reachable only by code.
   */
  val values: Seq[TechnicalKind] = trendKinds ++ oscillatorKinds :+ TENKAN

  /**
   * First kind with the code, or None for unknown codes.
   */
  def getByCode(code: Int): Option[TechnicalKind] = values.find(_.code == code)
}
