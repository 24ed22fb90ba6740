package assist

import raptor.{CP, RDecimal}
import ui._

/**
 * トレール幅を入力するポップアップ。通貨ペアの最小桁まで入力できる。
 */
class TrailDiffInput(v: Option[RDecimal], cp: CP) extends AbstractInput {
  var initValue: () => Option[RDecimal] = () => None

  val numberInput = new DecimalInput('input, 7, cp.decimalEffectiveDigit)
  numberInput.setValue(v)
  append(numberInput, "head")
  numberInput.focus()

  val resetBtn = new SButton('reset, () => "初期値")
  resetBtn.onClick { e => numberInput.setValue(initValue()) }
  append(resetBtn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  def getValue: Option[RDecimal] = numberInput.getValueOrError(v)

  override def onEscape() = numberInput.setValue(v)
}

object TrailDiffInput {
  def apply(v: Option[RDecimal], cp: CP): TrailDiffInput = new TrailDiffInput(v, cp)
}
