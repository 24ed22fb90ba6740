/*
 * Turns chart bars into smoothed four-price bars. It walks them in oldestFirst order and carries
 * the previous smoothed open and close in two mutable doubles, then returns one Result whose data
 * stays empty.
 */
package chart.technical

import raptor.{CP, RCAshiType, RCPrice4, RDecimal, RTime}
import chart.technical.Calc._

/**
 * 平均足。0 の data4 が平均足（新しい順）。
 * 終値 = (始+高+安+終)/4、始値 = 一つ前の平均足の (始+終)/2（最初は (始+終)/2）、
 * 高値・安値は元の高値・安値と平均足の始値・終値の最大・最小。
 */
class HeikinCalc extends TechCalculator(TechnicalKind.HEIKIN) {
  def calculate(data: Bars, cp: CP): Seq[Result] = {
    val flen = cp.decimalEffectiveDigit
    def d(v: Double) = RDecimal.fromDoubleByRound(v, flen)
    var po, pc = Double.NaN
    val r = oldestFirst(data).map { b =>
      val c = (b.fopen + b.fhigh + b.flow + b.fclose) / 4
      // po is NaN only before the first bar, so that bar opens at the midpoint of its own open and
      // close.
      val o = if (po.isNaN) (b.fopen + b.fclose) / 2 else (po + pc) / 2
      po = o; pc = c
      new RCPrice4(b.logTime, d(o), d(b.fhigh max o max c), d(b.flow min o min c), d(c), b.seqNum)
    }
    Seq(new Result(IndexedSeq.empty, r.reverse))
  }

  def calculate(data: Bars, cp: CP, sub: Option[Bars], ashiType: RCAshiType, subAshiType: Option[RCAshiType], nyclTime: RTime) =
    calculate(data, cp)
}
