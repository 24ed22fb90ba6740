/*
 * Lays out a title label, a value box and stacked up/down spin buttons in one row. Subclasses plug
 * in the box through valueCompo and the value change through spinUnit. The buttons call spinUnit
 * with +1 or -1, but only while the row is enabled.
 */
package orderform

import ui._

/**
 * 注文フォームの1行: タイトル、数値ボックス(ValueCompoNumber)、▲▼ボタン。
 * 値の増減は spinUnit を上書きして行う。
 */
class FormSpinItemLayout(title: String) extends Compo {
  var titleWidth = 80
  var valueWidth = 110
  var hgap = 4
  val lineHeight = 25

  val label: Label = Label(title)
  append(label)

  private var _valueCompo: ValueCompoNumber = _
  def valueCompo = _valueCompo
  /**
   * Replacing the box removes the old child first, so this setter keeps at most one value box
   * appended.
   */
  def valueCompo_=(c: ValueCompoNumber): Unit = {
    if (_valueCompo != null) remove(_valueCompo)
    _valueCompo = c
    if (c != null) append(c)
  }

  def isSelected: Boolean = true
  def isUnselected: Boolean = !isSelected
  def spinUnit(unit: Int): Unit = {}

  protected val upBtn = new SpinnerBtn.SUp {
    spin = () => if (FormSpinItemLayout.this.isEnabled) spinUnit(1)
  }
  append(upBtn)
  protected val downBtn = new SpinnerBtn.SDown {
    spin = () => if (FormSpinItemLayout.this.isEnabled) spinUnit(-1)
  }
  append(downBtn)

  onMeasure = () => {
    label.doMeasure()
    upBtn.doMeasure()
    downBtn.doMeasure()
    // A title width of 0 or less drops both the title and its gap.
    val tw = if (titleWidth > 0) titleWidth + hgap else 0
    (tw + valueWidth + 2 + upBtn.scroll.w + padding.left_right, lineHeight + padding.top_bottom)
  }

  onLayout = () => {
    var x = padding.left
    val y = padding.top
    val h = client.h - padding.top_bottom
    label.isVisible = titleWidth > 0
    if (titleWidth > 0) {
      label.doLayoutWith(titleWidth, h)
      label.offset(x, y)
      x += titleWidth + hgap
    }
    upBtn.doLayout()
    downBtn.doLayout()
    // The value box takes whatever width is left after the title and buttons, never less than
    // zero; e.g. a client width of 300, no padding, a title of 96 plus gap 4 and 16-pixel buttons
    // give 300-100-16-2 = 182.
    val vw = (client.w - padding.right - x - upBtn.client.w - 2).max(0)
    if (valueCompo != null) {
      valueCompo.doLayoutWith(vw, h)
      valueCompo.offset(x, y)
    }
    val bx = x + vw + 2
    // The two buttons stack with a 1-pixel gap, and the pair is centred vertically.
    val sh = upBtn.client.h + downBtn.client.h + 1
    val by = y + (h - sh) / 2
    upBtn.offset(bx, by)
    downBtn.offset(bx, by + upBtn.client.h + 1)
  }
}
