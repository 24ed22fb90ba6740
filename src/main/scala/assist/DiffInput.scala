package assist

import ui._

/**
 * pip差を入力するポップアップ。
 */
class DiffInput(v: Option[Int], unit: String) extends AbstractInput {
  var initValue: () => Option[Int] = () => None

  val numberInput = new IntegerInput('input, 5)
  numberInput.setValue(v)
  append(numberInput, "head")
  numberInput.focus()
  appendUnit(unit)

  val resetBtn = new SButton('reset, () => "初期値")
  resetBtn.onClick { e => numberInput.setValue(initValue()) }
  append(resetBtn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  def getValueAsInt: Option[Int] = numberInput.getValueOrError(v)

  override def onEscape() = numberInput.setValue(v)
}

object DiffInput {
  def forPip(v: Option[Int]): DiffInput = new DiffInput(v, "pips")
}
