package assist

import ui._

/**
 * Lot数を入力するポップアップ。「初期値」で init の値を入れる。
 */
class LotAmountInput(v: Option[Int], init: () => Option[Int], spinMax: Int) extends AbstractInput {
  val numberInput = new IntegerInput('input, spinMax.toString.length)
  numberInput.spinMax = raptor.RDecimal(spinMax)
  numberInput.spinMin = raptor.RDecimal(1)
  numberInput.setValue(v)
  append(numberInput, "head")
  numberInput.focus()
  appendUnit("Lot")

  val resetBtn = new SButton('reset, () => "初期値")
  resetBtn.onClick { e => numberInput.setValue(init()) }
  append(resetBtn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  def getValueAsInt: Option[Int] = numberInput.getValueOrError(v)

  override def onEscape() = numberInput.setValue(v)
}

object LotAmountInput {
  def apply(v: Option[Int], init: () => Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, init, spinMax)
  def apply(v: Option[Int], init: Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, () => init, spinMax)
}
