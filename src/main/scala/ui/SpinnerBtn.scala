/*
 * A spinner arrow button that sizes itself from its image, draws a second image frame while
 * pressed, and calls the assigned spin function on each repeat tick.
 */
package ui

import app.Images
import ui.UI._

object SpinnerBtn {
  class Up extends SpinnerBtn('cmn_arrow_unit_up)
  class SUp extends SpinnerBtn('cmn_arrow_unit_s_up)
  class Down extends SpinnerBtn('cmn_arrow_unit_down)
  class SDown extends SpinnerBtn('cmn_arrow_unit_s_down)
}
class SpinnerBtn(imgId: Symbol) extends StyleCompo with RepeatBtn {
  onMeasure = () => {
    val img = Images(imgId)
    (img.getIconWidth, img.getIconHeight)
  }

  var spin: ()=>Unit = null
  onClick { _ => }

  override def paint(g: Graph): Unit = {
    val img = iconImg
    g.draw(img, 0, 0)
  }
  /**
   * spin starts as null, so it must be assigned before the first tick.
   */
  override def tick() = spin()
  def iconImg = {
    val icon = Images(imgId)
    if (isPressing) icon(1) else icon(0)
  }

}
