/*
 * Contract for named chart data: two price series, a min/max range, visibility and a technical
 * calculation.
 */
package chart

import raptor.RCPrice4
import scala.collection.IndexedSeq

trait ChartData {

  type Data = (IndexedSeq[RCPrice4], IndexedSeq[RCPrice4])
  val chartName:Symbol
  var minmaxD:(Double, Double)
  var visible = true

  def calcTechnical(data:Seq[RCPrice4]):Unit
}
