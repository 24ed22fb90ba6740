package assist

import ui._

/**
 * 数値をひとつ入力するポップアップ。"head" に入力欄 numberInput と単位(null なら無し)、"tool" に
 * 補助ボタン(押すと btnValue を入れる)、右下に OK。Esc で開いたときの値 v に戻す。
 * setTo は欄の型に合わせて値を入れる。
 */
abstract class NumberPopup[T, I <: BaseNumberInput](val numberInput: I, v: Option[T], unit: String, btnId: Symbol, btnText: String)(setTo: (I, Option[T]) => Unit) extends AbstractInput {
  protected def btnValue: Option[T]

  setTo(numberInput, v)
  append(numberInput, "head")
  numberInput.focus()
  if (unit != null) appendUnit(unit)

  val btn = new SButton(btnId, () => btnText)
  btn.onClick { e => setTo(numberInput, btnValue) }
  append(btn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  override def onEscape() = setTo(numberInput, v)
}
