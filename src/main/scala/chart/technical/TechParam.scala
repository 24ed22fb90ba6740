/*
 * Models one settings row or drawn line. Constructor arguments fix the defaults and decide which
 * controls exist, while the mutable fields hold the user's current choices. toMap flattens those
 * choices into plain values, and load reads them back, applying each one only where the matching
 * control exists. The companion builds the usual row shapes.
 */
package chart.technical

import java.awt.Color

import chart.Strokes
import raptor.{RCAshiType, RDecimal}

/**
 * テクニカルの1パラメータ（または1本の線）。設定ダイアログがその場で書き換える。
 */
class TechParam(
    val id: String,
    val text: String,
    val isDrawable: Boolean = false,
    val hasEnabled: Boolean = false,
    var enabled: Boolean = true,
    val initParam: RDecimal = null,
    val inputLen: Int = 3,
    val minmaxParam: (RDecimal, RDecimal) = null,
    val initColor: Color = null,
    val hasLineType: Boolean = false,
    val initLineType: Int = Strokes.SOLID_STROKE,
    val hasOffset: Boolean = false,
    val initOffset: Int = 0,
    val inputLenOffset: Int = 3,
    val minmaxOffset: (Int, Int) = null,
    val initCpCode: Option[Int] = None,
    val initAshiTypeCode: Option[Int] = None,
    val isRadioOnly: Boolean = false,
    val items: Seq[(String, String)] = Nil,
    val initValueText: String = null) {

  /**
   * Current values start from the init arguments; the dialog and load overwrite them in place.
   */
  var param: RDecimal = initParam
  var lineColor: Color = initColor
  var lineType: Int = initLineType
  var offset: Int = initOffset
  var cpCode: Option[Int] = initCpCode
  var ashiTypeCode: Option[Int] = initAshiTypeCode
  var valueText: String = initValueText

  /**
   * Whether a value or colour field exists is decided by its default being non-null, and load
   * relies on that.
   */
  def hasParam = initParam != null
  def hasLineColor = initColor != null

  /** 値（未入力は既定値） */
  def value: RDecimal = if (param != null) param else initParam
  /**
   * Truncates toward zero, so 2.9 gives 2.
   */
  def intValue: Int = value.toDouble.toInt

  /** この線の足種。コード0（なし）はチャートの足種 */
  def getSubAshiType(chartAshi: RCAshiType): RCAshiType = ashiTypeCode match {
    // Code 0 and unknown codes fall back to the chart's period; Option guards against the lookup
    // returning null.
    case Some(c) if c != 0 => Option(RCAshiType.getByCode(c)).getOrElse(chartAshi)
    case _ => chartAshi
  }

  /**
   * Absent values are written as an empty string, colour 0 or code -1, so every key is always
   * present.
   */
  def toMap: Map[String, Any] = Map(
    "enabled" -> enabled,
    "param" -> Option(param).map(_.toString).getOrElse(""),
    "lineColor" -> Option(lineColor).map(_.getRGB).getOrElse(0),
    "lineType" -> lineType,
    "offset" -> offset,
    "cpCode" -> cpCode.getOrElse(-1),
    "ashiTypeCode" -> ashiTypeCode.getOrElse(-1),
    "valueText" -> Option(valueText).getOrElse(""))

  /** toMap で保存した値を戻す。無い・型違いの項目は今の値のまま */
  def load(m: Map[String, Any]): Unit = {
    m.get("enabled").collect { case b: Boolean => enabled = b }
    // An empty string, which toMap writes for no value, leaves the current value in place.
    if (hasParam) m.get("param").collect { case s: String if s.nonEmpty => param = RDecimal(s) }
    // The second Color argument keeps the alpha bits that getRGB stored.
    if (hasLineColor) m.get("lineColor").collect { case i: Int => lineColor = new Color(i, true) }
    m.get("lineType").collect { case i: Int => lineType = i }
    m.get("offset").collect { case i: Int => offset = i }
    // Codes are restored only for rows that have one by default, and the -1 written for None fails
    // the i >= 0 guard.
    if (cpCode.isDefined) m.get("cpCode").collect { case i: Int if i >= 0 => cpCode = Some(i) }
    if (ashiTypeCode.isDefined) m.get("ashiTypeCode").collect { case i: Int if i >= 0 => ashiTypeCode = Some(i) }
    if (isRadioOnly) m.get("valueText").collect { case s: String if s.nonEmpty => valueText = s }
  }
}

object TechParam {
  private def dec(v: Double, flen: Int) = RDecimal.fromDoubleByRound(v, flen)

  /** 描画する線。period は期間などの値（無い時は -1） */
  def line(id: String, text: String, color: Color, period: Double = -1, flen: Int = 0, max: Double = 999,
           ashi: Boolean = false, shift: Boolean = false, enabled: Boolean = true) =
    // A negative period means no value field. The lower bound is one unit of the last digit, so
    // flen 2 gives 0.01. Shift lines allow offsets from -100 to 100, and ashi lines start on code
    // 0, the chart's own period.
    new TechParam(id, text, isDrawable = true, hasEnabled = true, enabled = enabled,
      initParam = if (period < 0) null else dec(period, flen),
      minmaxParam = if (period < 0) null else (dec(math.pow(10, -flen), flen), dec(max, flen)),
      initColor = color, hasLineType = true,
      hasOffset = shift, minmaxOffset = if (shift) (-100, 100) else null,
      initAshiTypeCode = if (ashi) Some(0) else None)

  /** 値だけの入力 */
  def input(id: String, text: String, v: Double, flen: Int = 0, min: Double = 1, max: Double = 999) =
    new TechParam(id, text, initParam = dec(v, flen), minmaxParam = (dec(min, flen), dec(max, flen)))

  /** 色だけの項目 */
  def color(id: String, text: String, c: Color, hasEnabled: Boolean = false) =
    new TechParam(id, text, hasEnabled = hasEnabled, initColor = c)

  /** ラジオボタンだけの行 */
  def radio(id: String, text: String, items: Seq[(String, String)], v: String) =
    new TechParam(id, text, isRadioOnly = true, items = items, initValueText = v)

  /** 通貨ペアを選ぶ線 */
  def cp(id: String, text: String, cpCode: Int, color: Color) =
    new TechParam(id, text, isDrawable = true, initColor = color, hasLineType = true, initCpCode = Some(cpCode))
}
