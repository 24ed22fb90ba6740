/*
 * Draws a horizontal bar whose filled width follows a fraction and repaints whenever that fraction
 * is set.
 */
package ui

import ui.UI._

class ProgressBar(_attr:Attr) extends StyleCompo {
  private var _progress :Double = 0
  styleId = 'progressbar
  def progress = _progress
  def progress_=(p:Double): Unit ={
    _progress = p
    repaint()
  }

  onMeasure = ()=>{
    (10,6)
  }

  override def paint(g: UI.Graph): Unit = {
    super.paint(g)
    import g._
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    g.color = style.asColor('border_color,null)    //border color
    sg.drawRoundRect(padding.left,padding.top, w-1,h-1,5,5)

    // The fill width scales the inner width by the fraction, so 0.25 of 200 gives 50 pixels; the
    // fraction is not clamped.
    val ww = w * _progress
    g.color = style.asColor('bg_color,null)        //background color
    sg.fillRoundRect(padding.left,padding.top,ww.toInt,h,5,5)
  }
}
