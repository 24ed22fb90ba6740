/*
 * Arrow image component, 15 by 15, used at each end of a scale slider band. showTooltip and
 * isDragging are set by the owning slider's hover and drag handlers.
 */
package chart

import ui._
import ui.UI._
import chart.ScaleSlider._
import app.Images

class Slider(imageId:Symbol) extends StyleCompo with RightClickable {
  onMeasure = () => {
    (imagesSize.w, imagesSize.h)
  }
  var image:app.Icon = _
  override def onChangeStyle{
    super.onChangeStyle
    // Uses the plain Images entry when no style is set, and otherwise the style's image.
    image = if(styleId == null) Images(imageId) else style.asImage(imageId)
  }
  var showTooltip = false
  var isDragging = false
  override def paint(g:Graph){
    import g._
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // Icon frame: 1 while pressed, 3 on rollover when enabled, 2 when disabled, otherwise 0.
    // Pressing wins over every other state.
    val n = if(isPress) 1 else if(isRollover && isEnabled) 3 else if(!isEnabled) 2 else 0
    image.apply(n).paintIcon(tool.swing, sg, x + ((w - image.getIconWidth)/2) , y + (h - image.getIconHeight)/2)
  }
}
