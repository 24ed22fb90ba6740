/*
 * A smaller text button whose label comes from a function. The function is called again at each
 * measure and paint, so the shown text can change without assigning a field.
 */
package ui

import ui.Style._
import ui.UI._

/**
  * 尺寸比较小的按钮
  *
  * @param text   提供按钮文本的函数
  * @param halign 文本的水平对齐方式
  */
class SButton(_id: Symbol, var text: () => String, _styleID: Symbol = 'sbutton, halign: Int = CENTER) extends FullStyle {
  id = _id
  styleId = _styleID
  padding.set(12, 0, 12, 0)
  var stringWidth = 0
  onMeasure = () => {
    // With the 12/12 horizontal padding, text 40 px wide measures as (64, 22).
    stringWidth = (tool.stringWidth(fm, text()) * 1.0).toInt
    (stringWidth + padding.left_right, 22)
  }

  override def paint(g: Graph): Unit = {
    style.asRender('bgrender).foreach(_ (this, g))
    val tx = (client.w - stringWidth) / 2
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    g.color = getTextColor()
    g.font = font
    g.draw(text(), x, y, w, h, halign, CENTER)
  }
}
