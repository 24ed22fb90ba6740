package assist

import ui._

/**
 * 円の金額を入力するポップアップ。「全額」で参照額(ref)を入れる。
 */
class TransferAmountInput(v: Option[Long], ref: Option[Long], spinMax: Long, spinMin: Long) extends AbstractInput {
  val numberInput = new LongInput('input, spinMax.toString.length)
  numberInput.spinMax = new raptor.RDecimal(spinMax, 0)
  numberInput.spinMin = new raptor.RDecimal(spinMin, 0)
  numberInput.acceptMinus = spinMin < 0
  numberInput.setValue(v)
  append(numberInput, "head")
  numberInput.focus()
  appendUnit("円")

  val allBtn = new SButton('all, () => "全額")
  allBtn.onClick { e => numberInput.setValue(ref) }
  allBtn.isVisible = ref.isDefined
  append(allBtn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  def getValueAsLong: Option[Long] = numberInput.getValueOrError(v)

  override def onEscape() = numberInput.setValue(v)
}

object TransferAmountInput {
  def apply(v: Option[Long], ref: Option[Long], spinMax: Long, spinMin: Long): TransferAmountInput =
    new TransferAmountInput(v, ref, spinMax, spinMin)
}
