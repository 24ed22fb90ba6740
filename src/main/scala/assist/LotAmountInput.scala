package assist

import ui._

/**
 * Lot数を入力するポップアップ。「初期値」で init の値を入れる。
 * 値は注文数量の単位(Int)で受け渡し、Lot(RLotConverter)で表示・入力する。
 */
class LotAmountInput(v: Option[Int], init: () => Option[Int], spinMax: Int) extends AbstractInput {
  import raptor.RLotConverter.{toRDecimal, toInt}
  val numberInput = new DecimalInput('input, spinMax.toString.length, util.Config.lotFlen)
  numberInput.spinMax = toRDecimal(spinMax)
  numberInput.spinMin = toRDecimal(1)
  numberInput.setValue(v.map(toRDecimal(_)))
  append(numberInput, "head")
  numberInput.focus()
  appendUnit("Lot")

  val resetBtn = new SButton('reset, () => "初期値")
  resetBtn.onClick { e => numberInput.setValue(init().map(toRDecimal(_))) }
  append(resetBtn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  def getValueAsInt: Option[Int] = numberInput.getValueOrError(v.map(toRDecimal(_))).map(toInt)

  override def onEscape() = numberInput.setValue(v.map(toRDecimal(_)))
}

object LotAmountInput {
  def apply(v: Option[Int], init: () => Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, init, spinMax)
  def apply(v: Option[Int], init: Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, () => init, spinMax)
}
