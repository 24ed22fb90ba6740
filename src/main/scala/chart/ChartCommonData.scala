/*
 * Holds chart-wide constants and the mutable debugMode flag, and turns candle types into time
 * spans. calcSubAshiRangeParams calls ratio, which calls durationOf, to find how far a sub-chart
 * of another candle type must reach past the visible area.
 */
package chart

import raptor.RCAshiType

object ChartCommonData {
  var debugMode = false

  val maxAshiCount = 1000
  val minimumAshiAmount = 5

  val defaultAshiWidth = 7
  val defaultCandleGap = 1
  val minAshiWidth = 1
  val maxAshiWidth = 33

  val defalutAshiCoordinate = -10

  val maxSubTechnical = 8

  val verticalMoveDisable = false

  val defaultCurrentRatePip = 500
  val defaultVerticalScaleGapValue = 5L
  val defaultHorizontalScaleGapValue = 5

  import scala.concurrent.duration._

  /**
   * Runs proc once and prints the elapsed time in whole milliseconds; the nanoseconds are
   * integer-divided, so 1.9 ms prints as 1msec.
   */
  def printExecutionTime(proc: () => Unit) = {
    val start = System.nanoTime
    proc.apply
    println(s"${(System.nanoTime - start) / 1000000}msec")
  }

  /**
   * AshiTypeに対応した期間を返す
   */
  def durationOf(ashiType: RCAshiType) = {
    // The match has no default case, so a type not listed here raises MatchError. MONTH is fixed
    // at 30 days.
    ashiType match {
      case RCAshiType.TICK  => 1 milli
      case RCAshiType.SEC10 => 10 seconds
      case RCAshiType.N1    => 1 minutes
      case RCAshiType.N5    => 5 minutes
      case RCAshiType.N10   => 10 minutes
      case RCAshiType.N15   => 15 minutes
      case RCAshiType.N30   => 30 minutes
      case RCAshiType.N60   => 1 hour
      case RCAshiType.N120  => 2 hours
      case RCAshiType.N240  => 4 hours
      case RCAshiType.N480  => 8 hours
      case RCAshiType.N720  => 12 hours
      case RCAshiType.DAY   => 1 day
      case RCAshiType.WEEK  => 7 days
      case RCAshiType.MONTH => 30 days
    }
  }

  /**
   * RCAshiType１本に対する、もうひとつのRCAshiTypeの比率
   * @param from 基準とするRCAshiType
   * @param to 比較するRCAshiType
   * @return from÷toの比率（整数ではない）
   */
  def ratio(from: RCAshiType, to: RCAshiType): Double = {
    // Dividing one Duration by another gives a Double: N60 over N5 gives 12.0, and N5 over N60
    // gives about 0.083.
    durationOf(from) / durationOf(to)
  }

  /**
   * 補助チャートの描画パラメータを計算する
   * @param techAshiType 補助チャートの足種
   * @param chartAshiType チャートの足種
   * @param ashiCoordinate チャートの現在座標
   * @param chartWidth  チャートの描画域幅
   * @param ashiGap １本あたりの描画域
   * @param maxAshiCount メイン足の最大描画本数
   * @param isSkipNullData Nullデータを補正するか
   */
  def calcSubAshiRangeParams(techAshiType: RCAshiType, chartAshiType: RCAshiType,
                             ashiCoordinate: Int,
                             chartWidth: Double, ashiGap: Double,
                             maxAshiCount: Int,
                             isSkipNullData: Boolean = true): (Int, Int, Int, Boolean) = {
    //描画対象となる補助チャート線の描画範囲
    val ratioSteps = ChartCommonData.ratio(techAshiType, chartAshiType).asInstanceOf[Int].min(maxAshiCount)
    // The Int cast truncates, so a sub type shorter than the chart type gives 0 steps. Example:
    // N60 on an N5 chart with ashiCoordinate 100, chartWidth 800 and ashiGap 8 gives 12 steps and
    // returns (88, 896, -96, isSkipNullData).
    val startAshiCoord = ashiCoordinate - ratioSteps
    val startX = chartWidth + (ashiGap * (ratioSteps))
    val endX = -(ashiGap * (ratioSteps))
    (startAshiCoord, startX.asInstanceOf[Int], endX.asInstanceOf[Int], isSkipNullData)
  }

}
