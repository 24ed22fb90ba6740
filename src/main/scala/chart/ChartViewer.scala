/*
 * Shared chart view state: horizontal position in ashi coordinates, candle spacing, vertical
 * display range, scale-line prices, and mouse and crossline positions. Client x and ashi
 * coordinate convert through chartWidth, ashiCoordinate and ashiGap, counting leftward from the
 * right edge. Implementers fill the range through updateDisplayMinMax.
 */
package chart

import raptor.RDateTime
import scala.Double
import scala.Int
import scala.Option
import scala.Some
import scala.math

trait ChartViewer {

  var chartWidth = 0
  var ashiCoordinate: Int = 0

  var displayMinMax: (Double, Double) = (Double.NaN, Double.NaN)
  def displayMin = displayMinMax._1
  def displayMax = displayMinMax._2

  // Prices at which scale lines are drawn
  var scaleLineData: Seq[Double] = Seq()

  protected var _candleWidth: Int = 7
  def candleWidth = _candleWidth
  def candleWidth_=(candleWidth: Int) { _candleWidth = candleWidth }

  def ashiGap = _candleWidth + candleGap

  protected var _candleGap: Int = 1
  def candleGap = _candleGap
  def candleGap_=(candleGap: Int) { _candleGap = candleGap }

  /** Computes the scale line prices only; has no side effects. None if the range is NaN. */
  def calcScaleLineData(dMinMax:(Double,Double), flen:Int,chartHeight:Int,settingModel: SettingModel,fontHeight:Int) :Option[Seq[Double]]={

    if (dMinMax._1.isNaN() || dMinMax._2.isNaN()) {
      None
    } else {
      val (min, max) = dMinMax
      val isAuto = 'auto == settingModel.verticalScaleGapType
      // Auto mode allows one line per 30 px, up to 6; manual mode allows one per font height, up
      // to 50. For example, chartHeight 180 in auto gives 6.
      val maxLines = if (isAuto) math.min(chartHeight / 30, 6) else math.min(chartHeight / fontHeight, 50)
      val diff = (max - min) * math.pow(10, flen)
      // Takes the first unit whose line count over diff (the range scaled by 10^flen) fits
      // maxLines. For example, flen 2, min 1.23, max 1.57: diff is about 34, unit 1 gives 34 lines
      // and unit 5 gives 6, so gap is 0.05.
      val tmpScaleLineData = ((if (isAuto) Seq(1, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000, 2500000, 5000000)
      else Seq(10, 100, 1000, 10000, 100000, 1000000).map(_ * settingModel.verticalScaleGapValue)): Seq[Double]).find(unit => (diff / unit).toInt <= maxLines) match {
        case None => Seq[Double]()
        case Some(unit) =>
          val gap = unit * math.pow(10, -flen)

          // Align the first line to a multiple of gap
          val mod = min % gap
          // For a negative min, % keeps the sign, so the start steps down further. For example,
          // min -0.07 with gap 0.05 gives mod -0.02 and a start of -0.10.
          val initValue = if (min >= 0) {
            min - mod
          } else {
            min - (gap - math.abs(mod))
          }

          var tmp = Seq[Double]()
          var i = initValue + gap
          while (i <= max) { tmp = tmp :+ i; i += gap }
          tmp
      }
      Some(tmpScaleLineData)
    }
  }

  var mouseX: Option[Int] = None
  var mouseY: Option[Int] = None

  def setMousePos(mx: Option[Int], my: Option[Int]) { mouseX = mx; mouseY = my }

  var crossLineVisible: Boolean = true
  var crosslineX: Option[Int] = None
  var crosslineY: Option[Int] = None
  def ashiCoordinateOfCrossline: Option[Int] = crosslineX.map(x => clientToAshiCoordinate(x))

  /**
   * The right edge maps to ashiCoordinate, and each ashiGap pixels leftward adds one, with
   * truncation. For example, chartWidth 800, gap 8 and x 780 give ashiCoordinate+2.
   */
  def clientToAshiCoordinate(x: Int) = ashiCoordinate + (chartWidth - x) / ashiGap

  var crossLineSyncDateTime = null.asInstanceOf[RDateTime]
  var crossLineSyncPrice: Double = _

  def clientAshiXByTime(time: RDateTime, chartModel: ChartModel): Option[Int] = {
    chartModel.findAshiCoordinate(time, 0) match {
      case Some(a) =>
        // Subtracting half a gap from chartWidth places x at the middle of the coordinate's slot.
        Some(ashiCoordinateToClient(a, chartWidth - ashiGap / 2))
      case None => None
    }
  }
  def ashiCoordinateToClient(coordinate: Int, width: Int) = {
    width - (coordinate - ashiCoordinate) * ashiGap
  }

  def updateDisplayMinMax(): Unit

}
