/*
 * Thin separator lines: each measures to padding plus a set length and line thickness, and paints
 * one filled bar in the style color.
 */
package ui

import ui.UI._

object Splitter {

  class Horizontal(width: Int = 10, lineWidth: Int = 1) extends StyleCompo {
    styleId = 'splitter
    onMeasure = () => (padding.left_right + width, padding.top_bottom + lineWidth)

    override def paint(g: Graph) = {
      g.color = color
      // The bar spans the client width minus horizontal padding, so it stretches past the measured
      // width when layout gives more room.
      g.g2.fillRect(padding.left, padding.top, client.w - padding.left_right, lineWidth)
    }
  }

  class Vertical(height: Int = 10, lineWidth: Int = 1) extends StyleCompo {
    styleId = 'splitter
    onMeasure = () => (padding.left_right + lineWidth, padding.top_bottom + height)

    override def paint(g: Graph) = {
      g.color = color
      // Same as the horizontal case, with the axes swapped.
      g.g2.fillRect(padding.left, padding.top, lineWidth, client.h - padding.top_bottom)
    }
  }

}
