/*
 * Shows one line of text that is read from a function on each paint and measure, so the label can
 * follow changing state. Painting and search highlighting go through paintSearchLabel. The
 * companion builds labels from fixed text or from a function, and multi builds a MultiLine from a
 * list of strings.
 */
package ui

import ui.Style.{CENTER, LEFT}
import ui.UI.Graph

class Label(_textProp: () => String, _styleId: Symbol, var halign: Int = LEFT, var valign: Int = CENTER)
  extends Unclickable with SearchLabel {
  this.styleId = _styleId

  var textProp: () => String = _textProp
  def text: String = textProp()
  /**
   * Replaces the text function with one that always returns s.
   */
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
    }
  }

  onMeasure = () => {
    val s = textProp()
    // Null or empty text still measures one fm.height high, so the label keeps its row height.
    if(s != null && s.length > 0) {
      val text_w = tool.stringWidth(fm, s)
      val text_h = fm.height
      (
        text_w + padding.left_right,
        text_h + padding.top_bottom
      )
    } else {
      (
        padding.left_right ,
        fm.height + padding.top_bottom
      )
    }
  }
}

object Label {
  def apply(text: String,
            styleId: Symbol = 'label,
            halign: Int = LEFT,
            valign: Int = CENTER) = new Label(() => text, styleId, halign, valign)
  def laziness(textProp: () => String,
               styleId: Symbol = 'label,
               halign: Int = LEFT) = new Label(textProp, styleId, halign, CENTER)

  def multi(textList: Seq[String],
            gap: Int = 0,
            styleId: Symbol = 'label,
            halign: Int = LEFT
           ) = {
    val rc = textList.size
    val maxText = textList.maxBy(_.length)
    val model = new TextModel {
      override def rowCount: Int = rc
      override def preferredWidthText: String = maxText
      override def iterator: Iterator[String] = textList.iterator
    }
    new MultiLine(model, styleId, halign)
  }
}
