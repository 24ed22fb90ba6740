/*
 * Small component that paints horizontal bars in its border colour inside its padding and keeps a
 * reference to a target component.
 */
package contents
import ui._

/**
  * 拖拽手柄
  */
class DragHandle[T <: Compo](val target: T) extends StyleCompo {
  styleId = 'drag_handle
  onMeasure = () => {
    (10, 10 + padding.top_bottom)
  }

  override def paint(g: UI.Graph): Unit = {
    val x = padding.left
    val y = padding.top
    // Inner area after padding; with h of 10, Range gives stripe offsets 0, 4 and 8.
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    g.color = border

    // Horizontal grip stripes, 2px tall every 4px
    for (dy <- Range(0, h, 4)) {
      g.g2.fillRect(x, y + dy, w, 2)
    }
  }
}
