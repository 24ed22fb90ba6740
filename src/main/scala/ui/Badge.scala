package ui

import ui.Style.CENTER
import ui.UI.Graph

/**
 * text is by-name, so it is re-read on every measure and paint.
 */
class Badge(compo: Compo, text: => String) extends FontStyle {
  styleId = 'badge
  // One level above the decorated component so the badge draws over it.
  z = compo.z + 1
  padding(4, 1, 4, 1)
  onMeasure = () => {
    (padding.left_right + tool.stringWidth(fm, text),
      padding.top_bottom + fm.height)
  }
  // Sits on the top-right corner of the decorated component, overlapping it by a third of its height
  onLayout = () => {
    offset(compo.offset.x + compo.client.w - client.w + padding.right,
      compo.offset.y - client.h * 2 / 3)
  }
  override def paint(g: Graph): Unit = {
    g.color = background
    g.fillRoundRect(0, 0, client.w, client.h, client.h)
    g.font = font
    g.color = color
    g.draw(text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, CENTER, CENTER)
  }
}
