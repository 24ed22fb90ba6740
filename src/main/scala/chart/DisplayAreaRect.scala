/*
 * Draws the viewport marker for the overview chart: an outline in the design's draw colour and an
 * inset fill in its fill colour, both read from the design model on every paint. Its own preferred
 * size is 10 by 10.
 */
package chart

import chart.design.ChartDesignModel
import ui._

class DisplayAreaRect(chartDesign: ChartDesignModel) extends StyleCompo {

  id = 'areaRectView
  padding(0, 0, 1, 0)

  //描画
  override def paint(g: UI.Graph) {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val design = chartDesign.designCustomizeItem()
    g.color = design.areaRectDrawColor
    g.sg.drawRect(x, y, w, h - 1)

    g.color = design.areaRectFillColor
    // The fill starts 2 px in from the left and top and ends 1 px before the right side of the
    // outline, so the outline stays visible.
    g.sg.fillRect(x + 2, y + 2, w - 3, h - 4)
  }

  //measure
  onMeasure = () => {
    (10, 10)
  }

  //Layout
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

  }
}
