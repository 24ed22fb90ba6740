/*
 * Draws an endpoint marker in the graphics' current colour, centred on a chart point, with the
 * shape chosen by PointState and an optional size and offset.
 */
package chart.trendline

import java.awt.geom.Point2D

import ui.UI.Graph

object LinePaintable {
  /**
   * 端点の印を今の色で描く。Square は枠付きの四角、Circle は塗った円、Normal は描かない。
   * 印は点を中心にし、offsetX/offsetY だけずらす。
   */
  def paintPoint(g: Graph, p: Point2D, state: PointState, w: Int = 7, h: Int = 7, offsetX: Int = 0, offsetY: Int = 0): Unit = {
    // With the default 7×7 size and a point at (100, 50), the marker's top-left corner is (97,
    // 47).
    val x = p.getX.toInt - w / 2 + offsetX
    val y = p.getY.toInt - h / 2 + offsetY
    state match {
      case PointState.Square =>
        g.sg.fillRect(x, y, w, h)
        val c = g.sg.getColor
        g.sg.setColor(java.awt.Color.WHITE)
        // The white square is inset 2 pixels on each side, which leaves a 2-pixel frame; the saved
        // colour is put back afterwards.
        g.sg.fillRect(x + 2, y + 2, w - 4, h - 4)
        g.sg.setColor(c)
      case PointState.Circle =>
        g.sg.fillOval(x - 1, y - 1, w + 2, h + 2)
      case PointState.Normal =>
    }
  }
}
