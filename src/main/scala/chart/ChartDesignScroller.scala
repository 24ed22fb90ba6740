/*
 * Wraps a chart design view in a scroller and lays it out inside this component's padding.
 */
package chart

import ui._

class ChartDesignScroller(chartDesign:ChartDesignView) extends StyleCompo {

  styleId = 'menu_des

  val scroller = new Scroller( chartDesign )
  append(scroller)

  // The scroller measures after the view, so it sees the view's current size. The width adds the
  // vertical bar and a 20-pixel margin, and the height is fixed at 449.
  onMeasure = () => {
    chartDesign.doMeasure
    scroller.doMeasure
    (scroller.scroll.w + scroller.barV.scroll.w + padding.left_right + 20,449)
  }

  onLayout = () => {
    val x     = padding.left
    val y     = padding.top
    val w     = client.w - padding.left_right
    val h     = client.h - padding.top_bottom

    scroller.doLayoutWith(w,h)
    scroller.offset(x, y)
  }
}
