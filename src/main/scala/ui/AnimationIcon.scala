/*
 * Plays a frame animation as a UI component: a repeating timer repaints the current frame and then
 * advances the index, and paint draws that frame inside the padding.
 */
package ui

import javax.swing._

import app._

/**
 * 帧动画
 * Frame Animation
 */
class AnimationIcon(_id:Symbol, val interval: Int = 100, val loop: Boolean = true, val size: Int = 0) extends Compo {
  isNeedPaint = true
  val images = Images(_id)
  private var _currentFrame = 0
  def currentFrame = _currentFrame
  def nextFrame(){
    _currentFrame = _currentFrame + 1
    // Wraps only when loop is set; with five entries in images.other the index runs 0 to 3, then
    // returns to 0.
    if(loop && currentFrame >= images.other.length - 1)  _currentFrame = 0
  }
  
  private var timer:Option[Timer] = Some(UI.repeat(interval){ timer=>
    repaint()
    nextFrame()
  })
  def start(){ timer.foreach(_.start()) }
  def stop(){ timer.foreach(_.stop()) }
  def isPlaying() = timer match{
    case Some(a) => a.isRunning()
    case None => false
  }
  // A positive size gives a square box of size plus padding; otherwise the images' own width and
  // height are used.
  onMeasure = ()=> if(size > 0) (size + padding.left_right, size + padding.top_bottom) else (images.getIconWidth + padding.left_right, images.getIconHeight + padding.top_bottom)
  override def paint(g: UI.Graph): Unit = {
    super.paint(g)
    images(currentFrame).paintIcon(tool.swing, g.sg, padding.left, padding.top)
  }
  /**
   * Once timer is None, start does nothing and isPlaying returns false.
   */
  def dispose(){
    stop()
    timer = None
  }
}
