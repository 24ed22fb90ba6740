package app

import raptor.RDecimal
import ui._

/**
 * Popup editor of one number: an input clamped to min..max, its unit, and a button that puts back
 * the default. getValue is the entered value (None when empty or not a number).
 */
class RDecimalInput(min: RDecimal, max: RDecimal, default: RDecimal, value: RDecimal, unit: Option[String] = None,
                    maxLength: Int = 10, flen: Int = -1) extends Compo with StyleCompo with FocusRoot with PopupLocater.PopupOffsetter {
  styleId = 'popupwindow
  padding(8, 6, 8, 6)

  private val fl = if (flen >= 0) flen else value.flen
  val input = new DecimalInput('input, maxLength, fl)
  input.maxLength = maxLength
  input.spinMin = min
  input.spinMax = max
  input.acceptMinus = min.signum < 0
  input.setValue(Option(value))
  append(input)
  input.focus()
  unit.foreach(u => append(Label(u)))
  val resetBtn = new SButton('reset, () => "初期値")
  resetBtn.onClick { e =>
    input.setValue(Option(default))
    e.consume()
  }
  append(resetBtn)
  Layout.setHorizontalLayoutTo(this, 6)

  def getValue: Option[RDecimal] = input.getValueOrError(None).map(v => (v max min) min max)

  /** The popup is placed so that the input's left middle sits on the base point. */
  def popupOffset: (Int, Int) = (padding.left, client.h / 2)
}
