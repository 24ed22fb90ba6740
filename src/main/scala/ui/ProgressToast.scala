/*
 * Shows the text on the left and an animated activity indicator at the right, centred vertically.
 * Wider horizontal padding of 30 replaces the side gaps the other toasts use. start keeps the
 * toast hidden for its first 500 ms, so a toast closed before then never appears on screen.
 */
package ui
import ui.UI._
import ui.Style._

class ProgressToast(_msg:String, var duration:Int, _styleId:Symbol, val alignH:AlignH) extends Toast{
  message = _msg
  this.styleId = _styleId

  padding(30, 6, 30, 6)

  val indicator = new AnimationIcon('activity_indicator, size = 30)
  append(indicator)

  val gap = 6

  onMeasure = {() =>
    indicator.doMeasure()

    textArea.parseToLines()
    textArea.doMeasure()

    (textArea.scroll.w + padding.left_right + gap + indicator.scroll.w, textArea.scroll.h + padding.top_bottom)
  }

  onLayout = {() =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    indicator.doLayout()
    // Vertically centres the indicator. For example, with h = 40 and a 30 px icon, y is offset by
    // 5.
    indicator.offset(x + w - indicator.client.w, y + (h - indicator.client.h)/2)

    textArea.doLayoutWith(w - (indicator.client.w + gap), h)
    textArea.offset(x,y )

  }

  override def doMeasureWithWidth(w: Int): Unit = {
    indicator.doMeasure()

    val tw = w - (padding.left_right + indicator.scroll.w + gap)

    textArea.parseToLines(tw)
    textArea.doMeasure()

    scroll.w = w
    scroll.h = (textArea.scroll.h + padding.top_bottom)
  }

  private var hiddenTimer:javax.swing.Timer = _

  /**
   * Besides the base close, this disposes the indicator animation and cancels a pending reveal.
   * That stops a late timer from setting isVisible or revalidating after removal.
   */
  override def close(): Unit = {
    super.close()
    indicator.dispose()
    if(hiddenTimer != null){
      hiddenTimer.stop()
      hiddenTimer = null
    }
  }

  override def start(): Unit = {
    isVisible = false
    super.start()

    hiddenTimer = delay(500) {
      isVisible = true
      tool.bs.revalidate()
      // The timer clears its own reference once it has run, so a later close has nothing to stop.
      hiddenTimer = null
    }
  }
}
