/*
 * Rate field that opens a RateInput popup anchored to itself on press. When the popup closes, its
 * value becomes value and is checked, and a 'click event fires for owners to react. The popup's
 * "初期値" restores the value the box held before opening.
 */
package assist

import raptor.{CP, RDecimal, RSide}
import ui._
import ui.UI.Graph

/**
 * レートの入力欄。押すと RateInput のポップアップを開き、閉じたときの値を value にする。
 */
class RateInputBox(popupRoot: PopupRoot) extends FullStyle {
  styleId = 'combo
  padding(6, 4, 6, 4)

  var cp: CP = _
  var side: RSide = RSide.BUY
  var value: RDecimal = _
  var isError: Boolean = false

  /** 値が空か 0 以下ならエラー */
  def checkError(): Unit = {
    // A null value is an error, and so are 0 and -0.1.
    isError = value == null || value.signum <= 0
    repaint()
  }

  onPress { e =>
    // Without a pair there is no rate to look up, so presses are ignored.
    if (cp != null) {
      val ed = RateInput(value, cp, side)
      ed.initValue = () => value
      val p = new Popup(ed, (p: Popup) => {
        value = ed.getValue()
        checkError()
        isRollover = false
        fireEvent(new Event('click, this))
      })
      popupRoot.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(this, ed, 0, 0))
    }
  }

  onMeasure = () => (tool.stringWidth(fm, "000.00000") + padding.left_right, fm.height + padding.top_bottom)

  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    // Red only while enabled; a disabled box keeps the normal text colour.
    g.color = if (isError && isEnabled) java.awt.Color.RED else getTextColor()
    g.draw(Option(value).map(_.toString).getOrElse(""), padding.left, padding.top,
      client.w - padding.left_right, client.h - padding.top_bottom, Style.RIGHT, Style.CENTER)
  }
}
