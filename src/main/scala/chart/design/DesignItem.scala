/*
 * Turns a snapshot of ChartDesignModel's attribute maps into AWT colours, strokes, fonts and flags
 * for painting. Private helpers parse each attribute kind. Every public value is a lazy val, so a
 * key is parsed only on first use and then kept for the item's lifetime. A missing key, a missing
 * attribute or a value of the wrong type therefore throws when that value is first read, not when
 * the item is built.
 */
package chart.design

import java.awt.{BasicStroke, Color}

import app.{FontInfo, Fonts}
import chart.Strokes

/**
 * ある時点のデザイン（ChartDesignModel のキーごとの値を描画用に解いたもの）。
 * monochrome では色を明るさの同じ灰色にする（透明度はそのまま）。
 */
class DesignItem(values: Map[String, Map[String, Any]], monochrome: Boolean) {
  /**
   * Throws NoSuchElementException when either the design key or the attribute name is absent.
   */
  private def v(key: String, k: String) = values(key)(k)
  private def c(key: String): Color = {
    // Works with or without a leading "#": the first six hex digits are RGB, and digits seven and
    // eight, when present, are alpha.
    val s = v(key, "c").asInstanceOf[String].stripPrefix("#")
    val rgb = Integer.parseInt(s.take(6), 16)
    // A missing alpha means 255, fully opaque; "#3060C0" and "#3060C0FF" give the same colour,
    // while "#3060C080" gives alpha 128.
    val a = if (s.length >= 8) Integer.parseInt(s.slice(6, 8), 16) else 255
    // Shifts split the 24-bit value; for 0x3060C0, red is 0x30 = 48, green is 0x60 = 96 and blue
    // is 0xC0 = 192.
    val col = new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a)
    if (!monochrome) col
    else {
      // Integer-weighted luminance with weights summing to 1000. For (48, 96, 192): (14352 + 56352
      // + 21888) / 1000 = 92, so the result is grey 92 with the original alpha.
      val g = ((col.getRed * 299 + col.getGreen * 587 + col.getBlue * 114) / 1000) min 255
      new Color(g, g, g, a)
    }
  }
  /**
   * The font is looked up by a symbol built from the size attribute; size 11 gives Symbol("M11").
   */
  private def f(key: String): FontInfo = Fonts(Symbol("M" + v(key, "s")))
  /**
   * The "l" attribute must be an Int stroke code, otherwise the cast throws ClassCastException.
   */
  private def l(key: String): BasicStroke = Strokes.getBasicStroke(v(key, "l").asInstanceOf[Int])
  /**
   * Only keys whose default includes "e" can be read here; any other key throws.
   */
  private def e(key: String): Boolean = v(key, "e").asInstanceOf[Boolean]
  /**
   * The line colour and stroke come from the line key, the font and text colour from the text key,
   * and the fill from the background key.
   */
  private def priceLine(line: String, text: String, bg: String) = new PriceLineDesignInfo(l(line), c(line), c(bg), f(text), c(text))

  // 枠・背景・目盛・時間線・文字
  lazy val chartBackgroundColor = c("chartBackground")
  lazy val chartFrameColor = c("chartFrame")
  lazy val charactorColor = c("charactor")
  lazy val charactorFont = f("charactor")
  lazy val scalelineColor = c("scaleline")
  lazy val scalelineStroke = l("scaleline")
  lazy val scalelineFont = f("scalelineText")
  lazy val scalelineFontColor = c("scalelineText")
  lazy val timeLineColor = c("timeLine")
  lazy val timeLineFont = f("timeLine")
  /**
   * Each grid-line level has its own visibility flag, colour and stroke, read from keys that all
   * carry "e", "c" and "l".
   */
  lazy val autoVisible = e("auto")
  lazy val autoColor = c("auto")
  lazy val autoStroke = l("auto")
  lazy val dayVisible = e("day")
  lazy val dayColor = c("day")
  lazy val dayStroke = l("day")
  lazy val weekVisible = e("week")
  lazy val weekColor = c("week")
  lazy val weekStroke = l("week")
  lazy val monthVisible = e("month")
  lazy val monthColor = c("month")
  lazy val monthStroke = l("month")
  lazy val yearVisible = e("year")
  lazy val yearColor = c("year")
  lazy val yearStroke = l("year")

  // ローソク足・ライン・BID/ASK・現在値
  lazy val candleDesign = new CandleDesignInfo(e("candleUpFill"), c("candleUpFill"), c("candleUpFrame"),
    e("candleDownFill"), c("candleDownFill"), c("candleDownFrame"), c("candleCross"))
  lazy val lineChartColor = c("lineChart")
  lazy val lineChartStroke = l("lineChart")
  lazy val areaTopColor = c("areaTop")
  lazy val areaBottomColor = c("areaBottom")
  lazy val bidColor = c("bid")
  lazy val bidStroke = l("bid")
  lazy val askColor = c("ask")
  lazy val askStroke = l("ask")
  lazy val bidaskFillVisible = e("bidaskFill")
  lazy val bidaskFillColor = c("bidaskFill")
  lazy val currentRateLineColor = c("currentRateLine")
  lazy val currentRateLineStroke = l("currentRateLine")
  lazy val currentRateFont = f("currentRateText")
  /**
   * Shares its line colour and stroke with currentRateLineColor and currentRateLineStroke, as both
   * read "currentRateLine".
   */
  lazy val getCurrentRateInfo = priceLine("currentRateLine", "currentRateText", "currentRateBG")
  lazy val getBidInfo = priceLine("bid", "bidText", "bidBG")
  lazy val getAskInfo = priceLine("ask", "askText", "askBG")
  lazy val getBuyAvrInfo = priceLine("buyAvrLine", "buyAvrText", "buyAvrBG")
  lazy val getSellAvrInfo = priceLine("sellAvrLine", "sellAvrText", "sellAvrBG")

  // クロスライン・マウス位置の価格
  lazy val crossLineColor = c("crossLine")
  lazy val crossLineStroke = l("crossLine")
  lazy val crossLineFont = f("crossLineText")
  lazy val crossLineFontColor = c("crossLineText")
  lazy val crossLineAreaFillColor = c("crossLineArea")
  lazy val mousePriceColor = c("mousePriceText")
  lazy val mousePriceFont = f("mousePriceText")
  lazy val mousePriceFillColor = c("mousePriceBG")
  lazy val mousePriceDrawColor = c("mousePriceFrame")

  // 転換点・アラート・計測
  lazy val tenkanFont = f("tenkanText")
  lazy val tenkanYama = c("tenkanYama")
  lazy val tenkanTani = c("tenkanTani")
  lazy val alertColor = c("alert")
  lazy val alertHitColor = c("alertHit")
  lazy val measureLineColor = c("measureLine")
  lazy val measureFont = f("measureText")
  lazy val measureUpIsFill = e("measureUpFill")
  lazy val measureUpFill = c("measureUpFill")
  lazy val measureDownIsFill = e("measureDownFill")
  lazy val measureDownFill = c("measureDownFill")

  // ポジション・注文のラベル
  lazy val positionBuyTextColor = c("positionBuyText")
  lazy val positionBuyTextFont = f("positionBuyText")
  lazy val positionBuyBgColor = c("positionBuyBG")
  lazy val positionSellTextColor = c("positionSellText")
  lazy val positionSellTextFont = f("positionSellText")
  lazy val positionSellBgColor = c("positionSellBG")
  lazy val openOrderBuyTextColor = c("openOrderBuyText")
  lazy val openOrderBuyTextFont = f("openOrderBuyText")
  lazy val openOrderBuyBgColor = c("openOrderBuyBG")
  lazy val openOrderSellTextColor = c("openOrderSellText")
  lazy val openOrderSellTextFont = f("openOrderSellText")
  lazy val openOrderSellBgColor = c("openOrderSellBG")
  lazy val closeOrderBuyTextColor = c("closeOrderBuyText")
  lazy val closeOrderBuyTextFont = f("closeOrderBuyText")
  lazy val closeOrderBuyBgColor = c("closeOrderBuyBG")
  lazy val closeOrderSellTextColor = c("closeOrderSellText")
  lazy val closeOrderSellTextFont = f("closeOrderSellText")
  lazy val closeOrderSellBgColor = c("closeOrderSellBG")
  lazy val triggerOpenOrderBuyTextColor = c("triggerOpenOrderBuyText")
  lazy val triggerOpenOrderBuyTextFont = f("triggerOpenOrderBuyText")
  lazy val triggerOpenOrderBuyBgColor = c("triggerOpenOrderBuyBG")
  lazy val triggerOpenOrderSellTextColor = c("triggerOpenOrderSellText")
  lazy val triggerOpenOrderSellTextFont = f("triggerOpenOrderSellText")
  lazy val triggerOpenOrderSellBgColor = c("triggerOpenOrderSellBG")
  lazy val triggerCloseOrderBuyTextColor = c("triggerCloseOrderBuyText")
  lazy val triggerCloseOrderBuyTextFont = f("triggerCloseOrderBuyText")
  lazy val triggerCloseOrderBuyBgColor = c("triggerCloseOrderBuyBG")
  lazy val triggerCloseOrderSellTextColor = c("triggerCloseOrderSellText")
  lazy val triggerCloseOrderSellTextFont = f("triggerCloseOrderSellText")
  lazy val triggerCloseOrderSellBgColor = c("triggerCloseOrderSellBG")

  // 約定アイコン
  lazy val agreementIconFrameColor = c("agreementIcon")
  /**
   * Read raw as an Int from the "i" attribute rather than through f, so it is a pixel count, not a
   * font.
   */
  lazy val agreementIconSize: Int = v("agreementIcon", "i").asInstanceOf[Int]
  lazy val agreementNewFillColor = c("agreementNewFill")
  lazy val settlementProfitColor = c("settlementProfit")
  lazy val settlementLossColor = c("settlementLoss")

  // リスクリワード
  lazy val rrRewardFill = c("rrRewardFill")
  lazy val rrRiskFill = c("rrRiskFill")
  lazy val rrRewardInfoColor = c("rrRewardInfoText")
  lazy val rrRewardInfoFont = f("rrRewardInfoText")
  lazy val rrRewardInfoFill = c("rrRewardInfoBG")
  lazy val rrRewardInfoBorder = c("rrRewardInfoBorder")
  lazy val rrRiskInfoColor = c("rrRiskInfoText")
  lazy val rrRiskInfoFont = f("rrRiskInfoText")
  lazy val rrRiskInfoFill = c("rrRiskInfoBG")
  lazy val rrRiskInfoBorder = c("rrRiskInfoBorder")
  lazy val rrBuyEntryInfoColor = c("rrBuyEntryInfoText")
  lazy val rrBuyEntryInfoFont = f("rrBuyEntryInfoText")
  lazy val rrBuyEntryInfoFill = c("rrBuyEntryInfoBG")
  lazy val rrBuyEntryInfoBorder = c("rrBuyEntryInfoBorder")
  lazy val rrSellEntryInfoColor = c("rrSellEntryInfoText")
  lazy val rrSellEntryInfoFont = f("rrSellEntryInfoText")
  lazy val rrSellEntryInfoFill = c("rrSellEntryInfoBG")
  lazy val rrSellEntryInfoBorder = c("rrSellEntryInfoBorder")
  lazy val rrBuyBtn = c("rrBuyBtn")
  lazy val rrBuyBtnBorder = c("rrBuyBtnBorder")
  lazy val rrSellBtn = c("rrSellBtn")
  lazy val rrSellBtnBorder = c("rrSellBtnBorder")
  lazy val rrOrderBtn = c("rrOrderBtn")
  lazy val rrOrderBtnFill = c("rrOrderBtnFill")
  lazy val rrSwitchBtnFill = c("rrSwitchBtnFill")
  lazy val rrSwitchBtnBorder = c("rrSwitchBtnBorder")

  // 経済指標のツールチップ
  lazy val economicTooltipText = c("economicTooltipText")
  lazy val economicTooltipFont = f("economicTooltipText")
  lazy val economicTooltipBG = c("economicTooltipBG")
  lazy val economicTooltipBorder = c("economicTooltipBorder")

  // 全体チャート・表示域・手動スケール
  lazy val areaRectDrawColor = c("areaRect")
  lazy val areaRectFillColor = c("areaRectFill")
  lazy val wholeChartBGColor = c("wholeChartBG")
  lazy val wholeChartLineColor = c("wholeChartLine")
  /**
   * wholeChartLine is read for both colour and stroke, so its attribute map must hold both "c" and
   * "l".
   */
  lazy val wholeChartLineStroke = l("wholeChartLine")
  lazy val manualScaleBar1 = c("manualScaleBar1")
  /**
   * The two scale-bar keys carry a colour only; reading any other attribute of them would throw.
   */
  lazy val manualScaleBar2 = c("manualScaleBar2")
}
