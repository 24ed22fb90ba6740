/*
 * Lays out one labelled account row: a fixed 150-px title on the left, a unit label pinned to the
 * right edge and, just left of it, either a numeric text input or a right-aligned value label,
 * chosen once by valueIsInput. Only the label variant can be updated. The update methods also
 * switch the unit's visibility, and layout reads that flag.
 */
package contents

import ui._

/**
 * 口座ステータスビューの行ビュー
 */
class AccountStatusRowView(title: String, valueIsInput: Boolean, unit: String) extends Compo {

  /** タイトル */
  private val titleLabel = Label(title)
  append(titleLabel)

  /** 値入力 */
  var valueInput: TextInput = null

  /**
   * 値ラベル
   * 右寄せ
   */
  private var valueLabel: Label = null

  // Exactly one of valueInput and valueLabel is created and the other stays null, so callers must
  // match valueIsInput.
  if (valueIsInput) {
    valueInput = TextInput.forNumber('inputAmount, "", 12, "入力してください")
    append(valueInput)
  } else {
    valueLabel = Label("", 'black_label, Style.RIGHT)
    append(valueLabel)
  }

  private val unitLabel = Label(unit, 'black_label)
  append(unitLabel)

  private val gap = 5
  private val childH = 20

  private val titleW = 150
  private val valueW = 130
  private val unitW = 20

  onMeasure = { () =>
    val w = padding.left_right + titleW + gap + valueW + gap + unitW
    val h = padding.top_bottom + childH
    (w, h)
  }

  onLayout = { () =>
    var x = padding.left
    val y = padding.top

    titleLabel.doMeasure
    titleLabel.doLayoutWith(titleW, childH)
    titleLabel.offset(x, y)
    // Later children are placed leftward from the right edge; with zero padding and width 310, the
    // unit sits at 290 and the value at 155, or at 175 when the unit is hidden.
    x = client.w - padding.right

    if (unitLabel.isVisible) {
      x -= unitW
      unitLabel.doMeasure
      unitLabel.doLayoutWith(unitW, childH)
      unitLabel.offset(x, y)
    }

    x -= (valueW + gap)

    if (valueIsInput) {
      valueInput.doMeasure
      valueInput.doLayoutWith(valueW, childH)
      valueInput.offset(x, y)
      x += (valueInput.client.w + gap)
    } else {
      valueLabel.doMeasure
      valueLabel.doLayoutWith(valueW, childH)
      valueLabel.offset(x, y)
      x += (valueLabel.client.w + gap)
    }
  }

  /** 値を更新して単位を表示する */
  def updateValue(value: String) {
    if (!valueIsInput) {
      valueLabel.text = value
      unitLabel.isVisible = true
    }
  }

  /** 値を更新して単位を表示しない */
  def updateValueNoUnit(value: String) {
    if (!valueIsInput) {
      valueLabel.text = value
      unitLabel.isVisible = false
    }
  }
}
