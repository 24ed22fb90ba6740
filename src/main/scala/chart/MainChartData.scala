/*
 * Holds the main chart's two raw price series and tracks their combined low/high range and the
 * length of the longer series. setData replaces each non-empty series and recomputes the range,
 * while resetData clears both series. calcTechnical does nothing here.
 */
package chart

import raptor.RCPrice4
import scala.collection.IndexedSeq

class MainChartData extends ChartData {

  val chartName = 'main
  var minmaxD = (Double.NaN, Double.NaN)
  private var numberOfvisibleData = 0
  private var dataLength = 0
  var rawData1:IndexedSeq[RCPrice4] = IndexedSeq.empty[RCPrice4]
  var rawData2:IndexedSeq[RCPrice4] = IndexedSeq.empty[RCPrice4]
  var heikinData:IndexedSeq[RCPrice4] = IndexedSeq.empty[RCPrice4]

  def isEmpty = rawData1.isEmpty
  private def length = dataLength

  def setData(chartData:Data) = {
    var (dataLength1, dataLength2) = (0, 0)
    val (data1, data2) = chartData

    // An empty input keeps the previously stored series rather than clearing it.
    if (data1.nonEmpty) {
      rawData1 = data1
      dataLength1 = data1.length
    }

    if (data2.nonEmpty) {
      rawData2 = data2
      dataLength2 = data2.length
    }

    // The range spans the lowest low and the highest high; when data1 is empty it is NaN even if
    // data2 has bars.
    minmaxD = (data1.isEmpty, data2.isEmpty) match {
      case (true, _) =>
        (Double.NaN, Double.NaN)
      case (false, true) =>
        getMinMax(data1)
      case (false, false) =>
        val minmax1 = getMinMax(data1)
        val minmax2 = getMinMax(data2)
        (minmax1._1 min minmax2._1, minmax1._2 max minmax2._2)
    }

    dataLength = if (dataLength2 != 0) dataLength1 max dataLength2 else dataLength1
  }

  def resetData = {
    rawData1 = IndexedSeq.empty[RCPrice4]
    rawData2 = IndexedSeq.empty[RCPrice4]
    dataLength = 0
    minmaxD = (Double.NaN, Double.NaN)
  }

  def calcTechnical(data:Seq[RCPrice4]) = ()

  /**
   * Throws on an empty buffer, so setData calls it only for non-empty input.
   */
  private def getMinMax(buffer:collection.Seq[RCPrice4]):(Double, Double) = {
    (buffer.map{_.low}.min.toDouble, buffer.map{_.high}.max.toDouble)
  }
}
