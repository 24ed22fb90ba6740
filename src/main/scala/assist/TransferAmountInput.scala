/*
 * Yen amount popup on a LongInput bounded by spinMin and spinMax and sized to spinMax's digit
 * count. A minus sign is accepted only when spinMin is negative. The "全額" button fills ref and is
 * hidden when ref is None.
 */
package assist

import ui._

/**
 * 円の金額を入力するポップアップ。「全額」で参照額(ref)を入れる。
 */
class TransferAmountInput(v: Option[Long], ref: Option[Long], spinMax: Long, spinMin: Long) extends NumberPopup[Long, LongInput]({
    val numberInput = new LongInput('input, spinMax.toString.length)
    numberInput.spinMax = new raptor.RDecimal(spinMax, 0)
    numberInput.spinMin = new raptor.RDecimal(spinMin, 0)
    numberInput.acceptMinus = spinMin < 0
    numberInput
  }, v, "円", 'all, "全額")(_.setValue(_)) {
  protected def btnValue = ref
  btn.isVisible = ref.isDefined

  def getValueAsLong: Option[Long] = numberInput.getValueOrError(v)
}

object TransferAmountInput {
  def apply(v: Option[Long], ref: Option[Long], spinMax: Long, spinMin: Long): TransferAmountInput =
    new TransferAmountInput(v, ref, spinMax, spinMin)
}
