/*
 * Draws the bar-type button with the text of ashiTypeCode centred, and builds the choice popup of
 * bar types. Its width comes from a fixed sample label, not the current text, so changing the type
 * does not resize the button.
 */
package assist

import raptor.RCAshiType
import ui._
import ui.UI.Graph

/**
 * 足種の選択ボタン。押したときの一覧は createAshiPopup で作る(呼び出し側が開く)。
 * withTick が false なら Tick を出さない。
 */
class AshiTypeSelector(withTick: Boolean) extends FullStyle with Popupper {
  styleId = 'sbutton
  padding(8, 2, 8, 2)
  var ashiTypeCode: Int = RCAshiType.N1.code
  private def text = Option(RCAshiType.getByCode(ashiTypeCode)).map(_.text).getOrElse("")
  onMeasure = () => (tool.stringWidth(fm, "12時間足") + padding.left_right, 22)
  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    g.color = getTextColor()
    g.draw(text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, Style.CENTER, Style.CENTER)
  }
}

object AshiTypeSelector {
  /** 足種の一覧。選ぶと 'onAshi(detail は足種コード Int) */
  def createAshiPopup(withTick: Boolean = true): ChoicePopup[Int] =
    // TICK is left out only when withTick is false; the choices fill three columns.
    new ChoicePopup[Int](RCAshiType.values.filter(a => withTick || a != RCAshiType.TICK).map(a => a.code -> a.text), 'onAshi, 3)
}
