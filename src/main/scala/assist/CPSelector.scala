/*
 * A button face that shows the current pair's text centred; setting cp remeasures and repaints it,
 * and its width is the text width, never under 60, plus padding.
 */
package assist

import raptor.CP
import ui._
import ui.UI.Graph

/**
 * 通貨ペアの表示ボタン。押したときは呼び出し側が CurrencyPairSelect を開く。
 */
class CPSelector extends FullStyle with Area51 {
  styleId = 'sbutton
  padding(8, 2, 8, 2)
  private var _cp: CP = null
  def cp: CP = _cp
  def cp_=(c: CP): Unit = { _cp = c; revalidate(); repaint() }
  protected def text = Option(cp).map(_.text).getOrElse("")
  onMeasure = () => (tool.stringWidth(fm, text).max(60) + padding.left_right, 22)
  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    g.color = getTextColor()
    g.draw(text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, Style.CENTER, Style.CENTER)
  }
}
