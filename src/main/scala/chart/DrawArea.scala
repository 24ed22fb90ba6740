/*
 * Tracks one market session's shaded extent. Each setPrice call widens the high and low over the
 * open, high, low and close of one or two bars, and moves areaEndX one slot left of the latest
 * bar's x.
 */
package chart

import raptor._

class DrawArea(val marketInfo:MarketInfo, 
               val areaStartX:Double,
               candleWidth:Double,
               candleGap:Double) {
  var areaEndX = 0.0
  var highPrice = Double.MinValue
  var lowPrice = Double.MaxValue
  def setPrice(price:RCPrice4, latestX:Double, price2:Option[RCPrice4]) {
    highPrice = Seq(price.fopen, price.fhigh, price.flow, price.fclose, highPrice).max
    lowPrice = Seq(price.fopen, price.fhigh, price.flow, price.fclose, lowPrice).min

    price2.foreach { p =>
      highPrice = Seq(p.fopen, p.fhigh, p.flow, p.fclose, highPrice).max
      lowPrice = Seq(p.fopen, p.fhigh, p.flow, p.fclose, lowPrice).min
    }
    areaEndX = latestX - (candleWidth + candleGap)
  }
}
