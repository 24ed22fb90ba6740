/*
 * Decimal popup for a trail width with no unit label: up to 7 digits, decimals up to the pair's
 * effective digit count. Its "初期値" button fills initValue(), None by default.
 */
package assist

import raptor.{CP, RDecimal}
import ui._

/**
 * トレール幅を入力するポップアップ。通貨ペアの最小桁まで入力できる。
 */
class TrailDiffInput(v: Option[RDecimal], cp: CP)
  extends NumberPopup[RDecimal, DecimalInput](new DecimalInput('input, 7, cp.decimalEffectiveDigit), v, null, 'reset, "初期値")(_.setValue(_)) {
  var initValue: () => Option[RDecimal] = () => None
  protected def btnValue = initValue()

  def getValue: Option[RDecimal] = numberInput.getValueOrError(v)
}

object TrailDiffInput {
  def apply(v: Option[RDecimal], cp: CP): TrailDiffInput = new TrailDiffInput(v, cp)
}
