package assist

import ui._

/**
 * Lot数を入力するポップアップ。「初期値」で init の値を入れる。
 */
class LotAmountInput(v: Option[Int], init: () => Option[Int], spinMax: Int) extends NumberPopup[Int, IntegerInput]({
    val numberInput = new IntegerInput('input, spinMax.toString.length)
    numberInput.spinMax = raptor.RDecimal(spinMax)
    numberInput.spinMin = raptor.RDecimal(1)
    numberInput
  }, v, "Lot", 'reset, "初期値")(_.setValue(_)) {
  protected def btnValue = init()

  def getValueAsInt: Option[Int] = numberInput.getValueOrError(v)
}

object LotAmountInput {
  def apply(v: Option[Int], init: () => Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, init, spinMax)
  def apply(v: Option[Int], init: Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, () => init, spinMax)
}
