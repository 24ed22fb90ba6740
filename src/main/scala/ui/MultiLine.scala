/*
 * Paints the strings of a TextModel as stacked lines, one lineHeight plus gap apart. It measures
 * its height from the model's rowCount and its width from preferredWidthText.
 */
package ui

import ui.UI.Graph

class MultiLine(model: TextModel, _styleId: Symbol, var halign: Int = Style.LEFT) extends FontStyle with Unclickable {
  this.styleId = _styleId

  def lineHeight: Int = fm.height

  var gap: Int = 0

  override def paint(g: Graph): Unit = {
    super.paint(g)
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    g.color = getTextColor()
    g.font = font
    val lh = lineHeight
    model.iterator.foreach { s =>
      // Null or empty strings are skipped and do not move y down.
      if (s != null && s.nonEmpty) {
        g.draw(s, x, y, w, lh, halign, Style.BOTTOM)
        y += lh
        y += gap
      }
    }
  }

  onMeasure = () => {
    val h = model.rowCount match {
      case 0 =>
        0
      case 1 =>
        lineHeight
      case n =>
        // For example, 3 rows with lineHeight 16 and gap 4 give 3*16 + 2*4 = 56.
        n * lineHeight + (n - 1) * gap
    }
    val w = tool.stringWidth(fm, model.preferredWidthText)
    (
      w + padding.left_right,
      h + padding.top_bottom
    )
  }
}
