/*
 * Keeps the editable chart design as a map from design key to a small attribute map, seeded from
 * the companion's defaults with saved values laid over them. Reads go through designCustomizeItem,
 * which builds a DesignItem from a snapshot and caches one per monochrome flag. init and setValue
 * empty that cache, so the next read sees the change. parse, apply(src) and toMap restore, copy
 * and export the settings.
 */
package chart.design

import scala.collection.mutable

/**
 * チャートのデザイン（色・文字サイズ・線種・表示）。キーごとに DesignParamEditor と同じ形の Map を持つ：
 * "e" 表示(Boolean) "c" 色("#rrggbb[aa]") "s" 文字サイズ(Int) "i" アイコンサイズ(Int) "l" 線種(Strokes のコード)。
 */
class ChartDesignModel {
  /**
   * LinkedHashMap keeps the insertion order of defaults, so keys lists them in that same order.
   */
  private val data = mutable.LinkedHashMap[String, Map[String, Any]]()
  /**
   * Holds at most two items, keyed by the monochrome flag; any change to data must empty it, or
   * stale DesignItems keep being returned.
   */
  private var cache: Map[Boolean, DesignItem] = Map.empty
  // Runs in the constructor, so a new model holds every default key before any other call.
  init(Map.empty)

  /** 既定値に、保存していた値を重ねる。既定値に無いキーは捨てる */
  def init(param: Map[String, Map[String, Any]]): Unit = {
    data.clear()
    // Saved attributes are also filtered to the names the default already has, then laid over it.
    // For example, saved Map("c" -> "#000000FF", "x" -> 1) over c("#FFFFFFFF") gives Map("c" ->
    // "#000000FF").
    ChartDesignModel.defaults.foreach { case (k, v) => data(k) = v ++ param.getOrElse(k, Map.empty).filter(e => v.contains(e._1)) }
    cache = Map.empty
  }

  /** カスタマイズのリセット */
  def reset(): Unit = init(Map.empty)

  def keys: Seq[String] = data.keys.toList
  /**
   * Throws NoSuchElementException for a key outside defaults, since data only ever holds those
   * keys.
   */
  def getValue(key: String): Map[String, Any] = data(key)
  /**
   * An unknown key is ignored silently. For a known key the new attributes are merged over the old
   * ones, and unlike init no filtering is done, so extra attribute names are kept.
   */
  def setValue(key: String, value: collection.Map[String, Any]): Unit = if (data.contains(key)) {
    data(key) = data(key) ++ value
    cache = Map.empty
  }

  /** 今のデザイン。monochrome は印刷などの白黒用 */
  def designCustomizeItem(monochrome: Boolean = false): DesignItem = cache.get(monochrome) match {
    case Some(d) => d
    case None =>
      // data.toMap takes an immutable snapshot, so later edits to data do not change an item
      // already built.
      val d = new DesignItem(data.toMap, monochrome)
      cache += monochrome -> d
      d
  }

  /**
   * Immutable copy of every key's attributes, used by apply(src) to copy one model into another.
   */
  def toMap: Map[String, Map[String, Any]] = data.toMap
}

object ChartDesignModel {

  /**
   * Anything but a Some holding a Map leaves the defaults in place. The unchecked pattern accepts
   * any Map, so element types are only checked later, when DesignItem casts them.
   */
  def parse(s: Option[Any]): ChartDesignModel = {
    val r = new ChartDesignModel
    s.collect { case m: Map[String, Map[String, Any]] @unchecked => r.init(m) }
    r
  }

  /**
   * Copies through toMap and init, so the two models share no mutable map.
   */
  def apply(src: ChartDesignModel): ChartDesignModel = {
    val r = new ChartDesignModel
    r.init(src.toMap)
    r
  }

  def apply(): ChartDesignModel = new ChartDesignModel

  private val SOLID = chart.Strokes.SOLID_STROKE
  private val DOT = chart.Strokes.DOTTED_STROKE
  /**
   * Builders for attribute maps; the letters match what DesignItem reads with c, f, l and e.
   */
  private def c(color: String) = Map[String, Any]("c" -> color)
  private def cs(color: String, size: Int) = Map[String, Any]("c" -> color, "s" -> size)
  private def cl(color: String, line: Int) = Map[String, Any]("c" -> color, "l" -> line)
  private def ecl(visible: Boolean, color: String, line: Int) = Map[String, Any]("e" -> visible, "c" -> color, "l" -> line)
  private def ec(visible: Boolean, color: String) = Map[String, Any]("e" -> visible, "c" -> color)
  /**
   * Yields two entries. For example, label("positionBuy", "#FFFFFFFF", "#D04040FF") gives
   * "positionBuyText" with colour and size 10, and "positionBuyBG" with colour only.
   */
  private def label(prefix: String, text: String, bg: String) = Seq(prefix + "Text" -> cs(text, 10), prefix + "BG" -> c(bg))

  /** キーと既定値（この並びで設定画面に出る） */
  val defaults: Seq[(String, Map[String, Any])] = Seq(
    "chartBackground" -> c("#FFFFFFFF"),
    "chartFrame" -> c("#A0A0A0FF"),
    "charactor" -> cs("#333333FF", 11),
    "candleUpFrame" -> c("#D04040FF"),
    "candleUpFill" -> ec(true, "#F08080FF"),
    "candleDownFrame" -> c("#3060C0FF"),
    "candleDownFill" -> ec(true, "#7090E0FF"),
    "candleCross" -> c("#606060FF"),
    "lineChart" -> cl("#3060C0FF", SOLID),
    "areaTop" -> c("#3060C080"),
    "areaBottom" -> c("#3060C010"),
    "bid" -> cl("#D04040FF", SOLID),
    "ask" -> cl("#3060C0FF", SOLID),
    "bidaskFill" -> ec(true, "#C0C0C040"),
    "currentRateLine" -> cl("#E08000FF", DOT),
    "currentRateText" -> cs("#FFFFFFFF", 11),
    "currentRateBG" -> c("#E08000FF"),
    "bidText" -> cs("#FFFFFFFF", 11),
    "bidBG" -> c("#D04040FF"),
    "askText" -> cs("#FFFFFFFF", 11),
    "askBG" -> c("#3060C0FF"),
    "scaleline" -> cl("#E4E4E4FF", SOLID),
    "scalelineText" -> cs("#555555FF", 10),
    "timeLine" -> cs("#555555FF", 10),
    "auto" -> ecl(true, "#E4E4E4FF", SOLID),
    "day" -> ecl(true, "#C8C8C8FF", DOT),
    "week" -> ecl(false, "#B0B0B0FF", DOT),
    "month" -> ecl(true, "#A0A0A0FF", DOT),
    "year" -> ecl(true, "#909090FF", SOLID),
    "crossLine" -> cl("#707070FF", DOT),
    "crossLineText" -> cs("#FFFFFFFF", 10),
    "crossLineArea" -> c("#707070FF"),
    "mousePriceText" -> cs("#333333FF", 10),
    "mousePriceBG" -> c("#FFFFE0FF"),
    "mousePriceFrame" -> c("#909090FF"),
    "tenkanText" -> cs("#000000FF", 9),
    "tenkanYama" -> c("#D04040FF"),
    "tenkanTani" -> c("#3060C0FF"),
    "alert" -> c("#E0A000FF"),
    "alertHit" -> c("#FF6000FF"),
    "measureLine" -> c("#606060FF"),
    "measureText" -> cs("#333333FF", 10),
    "measureUpFill" -> ec(true, "#F0808040"),
    "measureDownFill" -> ec(true, "#7090E040"),
    "buyAvrLine" -> cl("#D04040FF", DOT),
    "buyAvrText" -> cs("#FFFFFFFF", 10),
    "buyAvrBG" -> c("#D04040FF"),
    "sellAvrLine" -> cl("#3060C0FF", DOT),
    "sellAvrText" -> cs("#FFFFFFFF", 10),
    "sellAvrBG" -> c("#3060C0FF")) ++
    label("positionBuy", "#FFFFFFFF", "#D04040FF") ++
    label("positionSell", "#FFFFFFFF", "#3060C0FF") ++
    label("openOrderBuy", "#D04040FF", "#FBE0E0FF") ++
    label("openOrderSell", "#3060C0FF", "#E0E8FBFF") ++
    label("closeOrderBuy", "#D04040FF", "#FFFFFFFF") ++
    label("closeOrderSell", "#3060C0FF", "#FFFFFFFF") ++
    label("triggerOpenOrderBuy", "#A03030FF", "#F0D0D0FF") ++
    label("triggerOpenOrderSell", "#305090FF", "#D0D8F0FF") ++
    label("triggerCloseOrderBuy", "#A03030FF", "#FFF4F4FF") ++
    label("triggerCloseOrderSell", "#305090FF", "#F4F6FFFF") ++ Seq(
    "agreementIcon" -> Map[String, Any]("c" -> "#404040FF", "i" -> 10),
    "agreementNewFill" -> c("#E0A000FF"),
    "settlementProfit" -> c("#D04040FF"),
    "settlementLoss" -> c("#3060C0FF"),
    "rrRewardFill" -> c("#40A06040"),
    "rrRiskFill" -> c("#D0404040"),
    "rrRewardInfoText" -> cs("#FFFFFFFF", 10),
    "rrRewardInfoBG" -> c("#40A060FF"),
    "rrRewardInfoBorder" -> c("#308050FF"),
    "rrRiskInfoText" -> cs("#FFFFFFFF", 10),
    "rrRiskInfoBG" -> c("#D04040FF"),
    "rrRiskInfoBorder" -> c("#A03030FF"),
    "rrBuyEntryInfoText" -> cs("#FFFFFFFF", 10),
    "rrBuyEntryInfoBG" -> c("#D04040FF"),
    "rrBuyEntryInfoBorder" -> c("#A03030FF"),
    "rrSellEntryInfoText" -> cs("#FFFFFFFF", 10),
    "rrSellEntryInfoBG" -> c("#3060C0FF"),
    "rrSellEntryInfoBorder" -> c("#204090FF"),
    "rrBuyBtn" -> c("#FFFFFFFF"),
    "rrBuyBtnBorder" -> c("#A03030FF"),
    "rrSellBtn" -> c("#FFFFFFFF"),
    "rrSellBtnBorder" -> c("#204090FF"),
    "rrOrderBtn" -> c("#FFFFFFFF"),
    "rrOrderBtnFill" -> c("#E08000FF"),
    "rrSwitchBtnFill" -> c("#FFFFFFFF"),
    "rrSwitchBtnBorder" -> c("#909090FF"),
    "economicTooltipText" -> cs("#333333FF", 10),
    "economicTooltipBG" -> c("#FFFFF0FF"),
    "economicTooltipBorder" -> c("#909090FF"),
    "areaRect" -> c("#3060C0FF"),
    "areaRectFill" -> c("#3060C020"),
    "wholeChartBG" -> c("#F6F6F6FF"),
    "wholeChartLine" -> cl("#3060C0FF", SOLID),
    "manualScaleBar1" -> c("#C0C0C0FF"),
    "manualScaleBar2" -> c("#909090FF"))
}
