/*
 * Runs the inherited paint, then draws the icon centred across the whole client area, with no text
 * or measuring of its own.
 */
package ui

import ui.Style._
import ui.UI._

/**
  * 图片按钮。应当使用FullStyle样式，会响应所有状态事件。一般只设置背景render，因为没有处理图形和文字的layout。用户可以在bgrender中自行渲染。
  *
  */
class ImageButton(_id: Symbol, attr: Attr = Attr(), _styleID: Symbol) extends Compo with FullStyle {
  id = _id
  styleId = _styleID

  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.draw(icon, 0, 0, client.w, client.h, CENTER, CENTER)
  }


}
