/*
 * Keeps the user's options as a map loaded once from a SettingFile and answers typed getters, each
 * with its own default. Reads go through the int, str and color helpers over that in-memory map,
 * and set updates the map and saves all of it at once. Colours are hex strings turned into Color
 * by ColorUtil.parse. Trend line options use keys of the form "tl.<type>.<option>".
 */
package app

import java.awt.Color

import raptor._
import util.ColorUtil

/**
 * The user's application options, kept in the app settings file. Each getter has the default used
 * while the user has set nothing.
 */
class AppSetting(file: SettingFile) {
  /**
   * Read only at construction, so later changes to the file by anyone else are not seen, and each
   * save overwrites them.
   */
  private var m: Map[String, Any] = file.load()

  def get(key: String): Option[Any] = m.get(key)
  def set(key: String, v: Any): Unit = {
    m += key -> v
    file.save(m)
  }
  /**
   * Accepts a stored Int or a numeric string: "12" gives 12, while "abc", a Double or a missing
   * key gives d.
   */
  private def int(key: String, d: Int): Int = m.get(key) match {
    case Some(i: Int) => i
    case Some(s: String) => s.toIntOption.getOrElse(d)
    case _ => d
  }
  /**
   * Any stored type becomes its text, so a stored Int 5 reads as "5".
   */
  private def str(key: String, d: String): String = m.get(key).map(String.valueOf).getOrElse(d)
  private def color(key: String, d: String): Color = ColorUtil.parse(str(key, d))

  /**
   * Only the sign matters: 3 and 250 both give the pl_font_color_plus colour.
   */
  def getProfitColor(signum: Int): Color = signum match {
    case s if s > 0 => customColor('pl_font_color_plus)
    case s if s < 0 => customColor('pl_font_color_minus)
    case _ => customColor('pl_font_color_zero)
  }
  def getKGProfitColor(signum: Int): Color = getProfitColor(signum)
  def getSideColor(side: RSide): Color =
    if (side == RSide.BUY) color("buy_color", "#D23232") else color("sell_color", "#1E64C8")

  /**
   * Defaults for customColor; a key not listed here falls back to "#333333".
   */
  private val customDefaults = Map(
    "pl_font_color_plus" -> "#1E64C8", "pl_font_color_minus" -> "#D23232", "pl_font_color_zero" -> "#333333",
    "hldiff_font_color_high" -> "#D23232", "hldiff_font_color_low" -> "#1E64C8",
    "hldiff_font_color_diffplus" -> "#D23232", "hldiff_font_color_diffminus" -> "#1E64C8")
  def customColor(key: Symbol): Color = color(key.name, customDefaults.getOrElse(key.name, "#333333"))

  /** Close order of positions; the account's server-saved setting wins over the local one. */
  def getCloseSeq(r: Raptor): Any = r.serverSavedSetting.get("closeSeq").map(_.toInt).getOrElse(int("closeSeq", RCloseSeq.FIFO.code))
  def getCloseOption(r: Raptor): Any = r.serverSavedSetting.get("closeOption").map(_.toInt).getOrElse(int("closeOption", RCloseOption.NOTHING.code))

  def getBSCloseOTypeForQuick: String = str("bsCloseOTypeForQuick", "nari")
  /**
   * A stored code that matches no value gives DISPLAYING; with nothing stored, code 1 is looked
   * up.
   */
  def getCsvOutputType(): RCsvOutputType = RCsvOutputType.values.find(_.code == int("csvOutputType", 1)).getOrElse(RCsvOutputType.DISPLAYING)
  def setCsvOutputType(t: RCsvOutputType): Unit = set("csvOutputType", t.code)
  def getOrderNoConfirmSetting(): Int = int("orderNoConfirm", 0)
  def getDefaultCPCode: Int = int("defaultCPCode", 1)
  def getCPTextType(): Int = int("cpTextType", 1)
  def getChatRecalcInterval: Int = int("chartRecalcInterval", 1000)
  def getDailyContractStartTime(): Int = int("dailyContractStartTime", ContractDB.START_TIME_ZERO)
  def setDailyContractStartTime(t: Int): Unit = set("dailyContractStartTime", t)
  def getPositionSumType: Int = int("positionSumType", 1)
  def getNewsDetailFontType(): RNewsDetailFontType =
    // Option absorbs a null from getByCode, so an unknown code gives BIZ_UDGOTHIC_BOLD.
    Option(RNewsDetailFontType.getByCode(int("newsDetailFontType", 2))).getOrElse(RNewsDetailFontType.BIZ_UDGOTHIC_BOLD)
  def getNationalFlgVisible: Int = int("nationalFlgVisible", 1)
  def getBacsasiVisible(): Int = int("bacsasiVisible", 1)
  def getLotSetting: Int = int("lotSetting", 1)
  /**
   * Only the ARI code gives ARI; any other stored number gives NASI.
   */
  def getDefaultStraddle: RStraddle = if (int("defaultStraddle", RStraddle.NASI.code) == RStraddle.ARI.code) RStraddle.ARI else RStraddle.NASI
  /** Common window scale in percent, used by windows whose own scale is "common". */
  def getWindowScale: Int = int("windowScale", 100)

  // Trend line options, per line type (t is a chart.trendline.TrendLineType).
  def getTrendLineChartDisplayPolicy(t: Any): RTrendLineChartDisplayPolicy =
    RTrendLineChartDisplayPolicy.values.find(_.code == int(s"tl.$t.chart", 1)).getOrElse(RTrendLineChartDisplayPolicy.ALL)
  def getTrendLineAshiDisplayPolicy(t: Any): RTrendLineAshiDisplayPolicy =
    RTrendLineAshiDisplayPolicy.values.find(_.code == int(s"tl.$t.ashi", 1)).getOrElse(RTrendLineAshiDisplayPolicy.ALL)
  /**
   * Int levels become Doubles and other elements are dropped, so Seq(0, 0.5, "x") gives Seq(0.0,
   * 0.5); a value that is not a Seq gives the default levels.
   */
  def getTrendLineDisplayLevels(t: Any): Seq[Double] = m.get(s"tl.$t.levels") match {
    case Some(s: Seq[Any]) => s.collect { case d: Double => d; case i: Int => i.toDouble }
    case _ => Seq(0.0, 0.236, 0.382, 0.5, 0.618, 0.764, 1.0)
  }
  /**
   * True when the stored value is true or the key is missing; a stored false or any other value
   * gives false.
   */
  def getTrendLineDisplayPrice(t: Any, n: Int = 0): Boolean = m.get(s"tl.$t.price.$n").contains(true) || !m.contains(s"tl.$t.price.$n")
  def getTrendLinePricePosition(t: Any): Int = int(s"tl.$t.pricePos", 1)
  def getTrendLineDisplayPriceSize(t: Any): Int = int(s"tl.$t.priceSize", 11)
  /**
   * forall on an Option makes a missing key true, while a present value other than true is false.
   */
  def getTrendLinePChannelMiddleLine: (Boolean, Boolean) = (m.get("tl.middle1").forall(_ == true), m.get("tl.middle2").forall(_ == true))
  def getPipsAndAshiCountDisplay(): RPipsAndAshiCountDisplay =
    RPipsAndAshiCountDisplay.values.find(_.code == int("pipsAndAshiCount", 1)).getOrElse(RPipsAndAshiCountDisplay.TOP_OR_BOTTOM)
  def getPipsAndAshiCountTextSize(): Int = int("pipsAndAshiCountSize", 11)
}
