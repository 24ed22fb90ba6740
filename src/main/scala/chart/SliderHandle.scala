/*
 * White bar, 6 pixels wide, drawn between a slider's two arrows. Its height comes from the owner's
 * doLayoutWith, and paint fills the client area inside the padding.
 */
package chart

import java.awt.Color

import ui._
import ui.UI._
import chart.design.ChartDesignModel

class SliderHandle(chartDesignModel: ChartDesignModel) extends Paintable with RightClickable {
  onMeasure = () => {
    (6, 0)
  }
  val design =  chartDesignModel.designCustomizeItem()
  override def paint(g:Graph){
    import g._
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    color = Color.WHITE
    sg.fillRect(x, y, w, h)
  }
}
