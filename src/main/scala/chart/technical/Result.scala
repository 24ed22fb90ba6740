/*
 * Holds one computed series, either as plain values in data or as four-price bars in data4; length
 * and minmax use data4 whenever it is non-empty, and data otherwise.
 */
package chart.technical

import raptor.RCPrice4

/**
 * 計算結果の1系列。index 0 が最新足。
 * offset はシフト本数（正で未来側へずらす）：座標 co の値は data(co + offset)。
 */
class Result(val data: IndexedSeq[CDecimal], val data4: IndexedSeq[RCPrice4] = IndexedSeq.empty, val offset: Int = 0) {
  def length: Int = if (data4.nonEmpty) data4.length else data.length

  /** 値の範囲。値が無い時は (NaN, NaN) */
  lazy val minmax: (Double, Double) = {
    val vs =
      if (data4.nonEmpty) data4.filter(_ != null).flatMap(p => Seq(p.fhigh, p.flow))
      else data.filter(_ != null).map(_.f)
    val fs = vs.filterNot(_.isNaN)
    if (fs.isEmpty) (Double.NaN, Double.NaN) else (fs.min, fs.max)
  }
}
