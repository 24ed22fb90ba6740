/*
 * Keeps one risk-reward line per chart code in a mutable map, plus a visibility flag, and converts
 * both to and from a nested Map[String, Any] for saving. getSaveParam writes each line's fields as
 * plain values, with points and line style as nested maps. setSaveParam reads the same keys back
 * and rebuilds a RiskRewardLine only when every required field is present with the expected type.
 * Loading adds to the existing map without clearing it, so codes absent from the saved data keep
 * their current lines.
 */
package contents

import java.awt.Color

import raptor._
import chart.trendline.TrendLine.Point
import chart.trendline._

class RiskRewardTool {

  var riskRewardIsVisible = false
  private val riskRewardDB = collection.mutable.Map.empty[CP.Code, RiskRewardLine]

  def getRiskReward(cpCode: CP.Code): Option[RiskRewardLine] =
    riskRewardDB get cpCode

  def setRiskReward(cpCode: CP.Code, line: RiskRewardLine): Unit =
    riskRewardDB.put(cpCode, line)

  def removeRiskReward(cpCode: CP.Code): Unit =
    riskRewardDB.remove(cpCode)

  //================================================================================
  // セーブ＆ロード
  //================================================================================
  def setSaveParam(a: Map[String, Any]): Unit = {
    // Yields None unless time is a String, price a Double and ashiOffset an Int, so an Int-valued
    // price is rejected rather than widened.
    def decodePoint(m: Map[String, Any]) = for {
      time <- m.get("time").collect{case s: String => RDateTime.parse(s)}
      price <- m.get("price").collect{case d: Double => d}
      ashiOffset <- m.get("ashiOffset").collect{case i: Int => i}
    } yield Point(time, price, ashiOffset)

    // A missing key or a non-Boolean value leaves the current flag unchanged.
    a.get("riskRewardIsVisible").foreach{
      case b: Boolean => riskRewardIsVisible = b
      case _ =>
    }

    // Entries with a missing or mistyped field are skipped
    a.get("riskRewardDB").foreach{
      case db: Map[String, Map[String, Any]] =>
        db.foreach{case (cpCode, m2) =>
          for {
            ashiType <- m2.get("ashiType").collect {case i: Int => RCAshiType.getByCode(i)}
            // The collect gives Option[Option[Point]]; flatten turns an undecodable point into
            // None, which drops the whole entry.
            from <- m2.get("from").collect {case a: Map[String, Any] => decodePoint(a)}.flatten
            to <- m2.get("to").collect {case a: Map[String, Any] => decodePoint(a)}.flatten
            third <- m2.get("third").collect {case a: Map[String, Any] => decodePoint(a)}.flatten
            fourth <- m2.get("fourth").collect {case a: Map[String, Any] => decodePoint(a)}.flatten
            range <- m2.get("range").collect {case i: Int => i}
            // The ratio is saved as a Double and re-rounded here with RiskRewardLine.RATIO_FLEN.
            riskRewardRatio <- m2.get("riskRewardRatio").collect {case d: Double => RDecimal.fromDoubleByRound(d, RiskRewardLine.RATIO_FLEN)}
            riskPips <- m2.get("riskPips").collect {case i: Int => i}
            rewardPips <- m2.get("rewardPips").collect {case i: Int => i}
            lot <- m2.get("lot").collect {case i: Int => i}
            isSell <- m2.get("isSell").collect {case b: Boolean => b}
            lineSetting <- m2.get("lineSetting").collect {case m: Map[String, Any] => {
              for {
                color <- m.get("color").collect {case i: Int => new Color(i)}
                width <- m.get("width").collect {case i: Int => i}
                lineType <- m.get("lineType").collect {case i: String => DrawLineType.get(i)}.flatten
                extendType <- m.get("extendType").collect {case s: String => ExtendType.get(s)}.flatten
              } yield {
                LineSetting(color, width, lineType, extendType)
              }
            }}.flatten
          } yield {
            // The three optional x positions are read outside the for. A missing or non-Int value,
            // including the null that getSaveParam writes for None, becomes None instead of
            // dropping the entry.
            val rr = new RiskRewardLine(
              ashiType, from, to, third, fourth, range,
              riskRewardRatio, riskPips, rewardPips, lot, isSell,
              lineSetting,
              m2.get("topRectOptX").collect {case i: Int => Option(i)}.flatten,
              m2.get("entryRectOptX").collect {case i: Int => Option(i)}.flatten,
              m2.get("bottomRectOptX").collect {case i: Int => Option(i)}.flatten
            )
            // Saved keys are matched as strings and parsed with toInt before use as the map key.
            riskRewardDB.put(cpCode.toInt, rr)
          }
        }
      case _ =>
    }
  }

  def getSaveParam(): Map[String, Any] = {
    // The time is stored as text from asText, which setSaveParam turns back with RDateTime.parse.
    def encodePoint(p: Point) = Map("time" -> p.time.asText(), "price" -> p.price, "ashiOffset" -> p.ashiOffset)

    Map(
      "riskRewardIsVisible" -> riskRewardIsVisible,
      "riskRewardDB" -> riskRewardDB.map{case (cpCode, line) =>
        // These names and value types must match what setSaveParam reads; a renamed or retyped key
        // makes that line silently skipped on the next load.
        cpCode -> Map(
          "ashiType" -> line.ashiType.code,
          "from" -> encodePoint(line.from),
          "to" -> encodePoint(line.to),
          "third" -> encodePoint(line.third),
          "fourth" -> encodePoint(line.fourth),
          "range" -> line.range,
          "riskRewardRatio" -> line.riskRewardRatio.toDouble,
          "riskPips" -> line.riskPips,
          "rewardPips" -> line.rewardPips,
          "lot" -> line.lot,
          "isSell" -> line.isSell,
          "lineSetting" -> Map(
            "color" -> line.lineSetting.color.getRGB,
            "width" -> line.lineSetting.width,
            "lineType" -> line.lineSetting.lineType.name,
            "extendType" -> line.lineSetting.extendType.name
          ),
          "topRectOptX" -> line.topRectOptX.getOrElse(null),
          "entryRectOptX" -> line.entryRectOptX.getOrElse(null),
          "bottomRectOptX" -> line.bottomRectOptX.getOrElse(null)
        )
      }
    )
  }

}
