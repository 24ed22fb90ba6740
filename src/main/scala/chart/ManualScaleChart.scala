/*
 * Holds manual vertical bounds, where NaN means unset, next to the current rate and the data range
 * that implementers supply.
 */
package chart

trait ManualScaleChart {
  var manualMin = Double.NaN
  var manualMax = Double.NaN
  def displayMin: Double
  def displayMax: Double

  def initializeManualMinMax {
    manualMin = Double.NaN
    manualMax = Double.NaN
  }

  def getCurrentRate(): Double
  def getChartDataMinMax(): Option[(Double, Double)]
  var currentRatePip: Int
  var verticalMoveDisable: Boolean
}
