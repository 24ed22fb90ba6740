/*
 * Menu-icon button, 15 by 15, that opens a slider's settings popup. It reloads its icon whenever
 * its style changes.
 */
package chart

import ui._
import ui.UI._
import chart.ScaleSlider._
import app.Images

class SliderSettingButton extends StyleCompo with RightClickable {
  onMeasure = () => {
    (imagesSize.w, imagesSize.h)
  }
  var image:app.Icon = _
  val imageId = 'chart_axis_menu
  override def onChangeStyle{
    super.onChangeStyle
    image = if(styleId == null) Images(imageId) else style.asImage(imageId)
  }
  override def paint(g:Graph){
    import g._
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // Only two frames are used: 1 while pressed, otherwise 0.
    val n = if(isPress) 1 else 0
    image.apply(n).paintIcon(tool.swing, sg, x + ((w - image.getIconWidth)/2) , y + (h - image.getIconHeight)/2)
  }
}
