/*
 * Scale slider variant that paints nothing itself. On layout it only measures its children and
 * centres the optional scale-change button, 30 wide, near the bottom edge.
 */
package chart

import ui.UI._
import chart.design.ChartDesignModel

class AutoScaleSlider(chartDesignModel: ChartDesignModel) extends ScaleSlider(chartDesignModel){
  
  override def paint(g:Graph){
  }
  
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    //コンポの大きさを決める
    children.foreach(_.doMeasure)
    
    scaleCangeButton.foreach{b =>
      b.doLayoutWith(30, -1)
      b.offset(client.w / 2 - b.client.w / 2, client.h - padding.bottom - b.client.h - 4)
    }
  }
}
