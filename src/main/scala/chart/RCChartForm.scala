package chart

import raptor.RValue

/**
 * Chart display forms, each with a numeric code used for lookup and a Japanese label that toString
 * returns.
 */
sealed abstract class RCChartForm(val code: Int, val text: String) extends RValue {
  override def toString(): String = text
}
object RCChartForm {
  case object LINE extends RCChartForm(2, "ライン")
  case object AREA extends RCChartForm(5, "エリア")
  case object CANDLE extends RCChartForm(1, "ローソク")
  case object HEIKIN extends RCChartForm(3, "平均足")
  case object BIDASK extends RCChartForm(4, "BID＋ASK")
  case object BAR_HLC extends RCChartForm(6, "バーHLC")
  case object BAR_OHLC extends RCChartForm(7, "バーOHLC")

  /**
   * This order differs from code order: CANDLE (code 1) comes first.
   */
  val values: Seq[RCChartForm] = Array[RCChartForm](CANDLE, LINE, HEIKIN, BIDASK, AREA, BAR_HLC, BAR_OHLC).toSeq

  def getByCode(code: Int): RCChartForm = values.find(_.code == code) match {
    case Some(a) => a
    case None    => null
  }

  /**
   * An empty string gives null, and so does an unknown code; non-numeric text makes toInt throw
   * NumberFormatException.
   */
  def parse(s: String): RCChartForm = {
    if (s.isEmpty) null else getByCode(s.toInt)
  }
}
