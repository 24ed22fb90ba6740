/*
 * Presents a single "両建" check box as an RStraddle: checked means ARI and unchecked NASI. Enabling
 * passes through to the check box. The box is centred vertically inside the padding.
 */
package assist

import raptor.RStraddle
import ui._

/**
 * 両建の有無を切り替えるチェック。切り替えると 'onToggle が上がる。
 */
class StraddleSelector extends Compo {
  private val check = new CheckItem('straddle, "両建")
  check.isCheck = false
  append(check)

  def straddle: RStraddle = if (check.isCheck) RStraddle.ARI else RStraddle.NASI
  def straddle_=(s: RStraddle): Unit = {
    check.isCheck = s == RStraddle.ARI
    repaint()
  }

  override def isEnabled_=(f: Boolean): Unit = {
    super.isEnabled_=(f)
    check.isEnabled = f
  }

  /**
   * Registers f for 'onToggle on this component and returns the handler.
   */
  def onToggle(f: Event => Unit): ListenerHandler = on('onToggle)(f)

  onMeasure = () => {
    check.doMeasure()
    (check.scroll.w + padding.left_right, check.scroll.h + padding.top_bottom)
  }
  onLayout = () => {
    check.doLayout()
    check.offset(padding.left, padding.top + (client.h - padding.top_bottom - check.client.h) / 2)
  }
}
