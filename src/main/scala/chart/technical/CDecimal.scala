package chart.technical

import raptor.RDecimal

/**
 * 計算結果の1値。表示用のRDecimalと描画用のDoubleを持つ。
 * r は null のことがある（f は NaN）。
 */
class CDecimal(val r: RDecimal, val f: Double) {
  override def toString = String.valueOf(r)
}

object CDecimal {
  def apply(r: RDecimal): CDecimal = new CDecimal(r, if (r == null) Double.NaN else r.toDouble)

  /** 計算値から作る。NaN は null（値なし） */
  def apply(d: Double, flen: Int): CDecimal =
    if (d.isNaN || d.isInfinite) null else new CDecimal(RDecimal.fromDoubleByRound(d, flen), d)
}
