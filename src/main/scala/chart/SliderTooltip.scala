/*
 * Small box that shows one line of text in A11, with a light fill and a border, and sizes itself
 * to that text.
 */
package chart

import ui._
import ui.UI._
import util.ColorUtil
import app.Fonts

class SliderTooltip extends Paintable {
  var text = ""
  padding(4, 2, 4, 2)
  // Size is the text width and the font height plus the padding, measured with whatever text is
  // set at the time.
  onMeasure = () => {
    val fm = tool.getFontMetrics(font)
    val w = tool.stringWidth(fm, text)
    val h = fm.height
    (w + padding.left_right, h + padding.top_bottom)
  }
  val font = Fonts('A11)
  val bgColor = ColorUtil.parse("#FFFFCC")
  val borderColor = ColorUtil.parse("#FFCC00")
  val textColor = ColorUtil.parse("#000000")
  override def paint(g:Graph){
    import g._
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    //背景
    g.color = bgColor
    sg.fillRect(0, 0, client.w, client.h)
    g.color = borderColor
    // The border is inset by one pixel so that its right and bottom edges stay inside the
    // component.
    sg.drawRect(0, 0, client.w-1, client.h-1)
    g.font = SliderTooltip.this.font
    g.color = textColor
    // Text is right-aligned and vertically centred inside the padding.
    g.draw(text, x, y, w, h, Style.RIGHT, Style.CENTER)
  }
}
