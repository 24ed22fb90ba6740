/*
 * Repeats tick while the compo is held: a press ticks at once, again after 800 ms and then every
 * 50 ms. Release or pointer exit stops the timer. Entering again while still pressed resumes the
 * 50 ms repeat without the initial delay.
 */
package ui

import javax.swing._

trait RepeatBtn extends Compo {
  private var timer:Timer = null

  private var _isPressing = false
  def isPressing = _isPressing

  def tick() : Unit

  private def releaseTimer() : Unit = {
    if(timer != null) {
      timer.stop()
      timer = null
    }
  }

  override protected[ui] def onMousePress(e:MouseEvent) : Unit = {
    super.onMousePress(e)
    _isPressing = true
    releaseTimer()
    tick()
    timer = UI.delay(800) {
      // Skips the ticks if the timer was released before the delay ended.
      if(timer != null) {
        tick()
        timer = UI.repeat(50) { timer => tick() }
      }
    }
  }

  override private[ui] def onMouseRelease(e:MouseEvent) : Unit = {
    super.onMouseRelease(e)
    _isPressing = false
    releaseTimer()
  }

  //TODO dragしている場合！
  override protected[ui] def onMouseEntered(e:MouseEvent) : Unit = {
    super.onMouseEntered(e)
    releaseTimer()
    if(_isPressing) {
      timer = UI.repeat(50) { timer => tick() }
    }
  }

  override protected[ui] def onMouseExited(e:MouseEvent) : Unit = {
    super.onMouseExited(e)
    releaseTimer()
  }
}
