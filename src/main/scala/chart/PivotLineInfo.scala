/*
 * Holds one pivot rate's horizontal span; update moves its left end.
 */
package chart

import chart.technical.CDecimal

class PivotLineInfo(val rate:CDecimal, val x2:Double, ashiGap:Double) {
  var x1 = x2 - ashiGap
  def update(x:Double) {
    x1 = x - ashiGap
  }
}
