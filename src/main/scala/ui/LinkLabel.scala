/*
 * Draws text the same way Label does, with search-marker highlighting, and then adds a horizontal
 * line under the text to give an underline. Its measuring, preferred-text sizing and factory
 * methods match Label's.
 */
package ui

import ui.Style.{CENTER, LEFT}
import ui.UI.Graph

class LinkLabel(_textProp: () => String, _styleId: Symbol, var halign: Int = LEFT, var valign: Int = CENTER)
  extends SearchLabel {
  this.styleId = _styleId

  var textProp: () => String = _textProp
  def text: String = textProp()
  def text_=(s: String): Unit = {
    textProp = () => s
  }
  // preffered text for measure
  def setPrefferdText(ptext: String): Unit = {
    onMeasure = () => (tool.stringWidth(fm, ptext) + padding.left_right, fm.height + padding.top_bottom)
  }

  override def paint(g: Graph): Unit = {
    super.paint(g)
    val s = textProp()
    if(s != null && s.nonEmpty) {
      g.font = font
      paintSearchLabel(s, halign, valign, g)
      // The line's y is half the content height plus half fm.height, minus one. For example,
      // client.h 30, top_bottom 10 and fm.height 16 give 20/2 + 8 - 1 = 17. The line spans the
      // content width.
      g.drawLineH(
        padding.left,
        ((client.h - padding.top_bottom)/2) + fm.height/2 -1,
        client.w - padding.left_right
      )
    }
  }

  onMeasure = () => {
    val s = textProp()
    if(s != null && s.length > 0) {
      val txt_w = tool.stringWidth(fm, s)
      val txt_h = fm.height
      (
        txt_w + padding.left_right,
        txt_h + padding.top_bottom
      )
    } else {
      (
        padding.left_right ,
        fm.height + padding.top_bottom
      )
    }
  }
}

object LinkLabel {
  def apply(text: String,
            styleId: Symbol = 'label,
            halign: Int = LEFT,
            valign: Int = CENTER
           ) =
    new LinkLabel(() => text, styleId, halign, valign)
  def laziness(textProp: () => String,
               styleId: Symbol = 'label,
               halign: Int = LEFT
              ) =
    new LinkLabel(textProp, styleId, halign, CENTER)
}
