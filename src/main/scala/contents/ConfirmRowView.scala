/*
 * Lays out one confirmation line: a right-aligned title with a full-width colon appended, in a
 * 105-px column, then a right-aligned 200-px value label that updateValue can replace.
 */
package contents

import ui._

/**
 * 確認ビューの行ビュー
 */
class ConfirmRowView(title: String, value: String) extends Compo {

  /** タイトル */
  private val titleLabel = Label(title + "：", 'label, Style.RIGHT)
  append(titleLabel)

  /** 値 */
  private val valueLabel = Label(value, 'black_label, Style.RIGHT)
  append(valueLabel)

  private val gap = 5
  private val childH = 20

  private val titleW = 105
  private val valueW = 200

  onMeasure = { () =>
    val w = padding.left_right + titleW + gap + valueW
    val h = padding.top_bottom + childH
    (w, h)
  }

  onLayout = { () =>
    var x = padding.left
    val y = padding.top

    titleLabel.doMeasure
    titleLabel.doLayoutWith(titleW, childH)
    titleLabel.offset(x, y)
    // The value starts 5 px after the title, at 110 with zero padding.
    x += (titleLabel.client.w + gap)

    valueLabel.doMeasure
    valueLabel.doLayoutWith(valueW, childH)
    valueLabel.offset(x, y)
  }

  /** 値を更新する */
  def updateValue(value: String) {
    valueLabel.text = value
  }
}
