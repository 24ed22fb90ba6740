/*
 * Draws a non-clickable grip of horizontal stripes in the border colour, filling the padded area
 * of the component.
 */
package contents

import ui.UI._
import ui._

class DragHandleMargin extends Unclickable with StyleCompo {
  styleId = 'drag_handle
  onMeasure = () => (10, 10 + padding.top_bottom)
  
  override def paint(g: Graph): Unit = {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    g.color = border
    // Draws 2-pixel stripes every 4 pixels, so h=10 gives stripes at dy 0, 4 and 8.
    for (dy <- Range(0, h, 4)) g.g2.fillRect(x, y+dy, w, 2)
  }
}
