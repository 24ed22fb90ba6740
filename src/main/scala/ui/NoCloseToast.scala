/*
 * A text-only toast with no child controls, which keeps a gap of 30 on each side within the
 * padding, both when sized freely and when wrapped to a given width. Closing is left to its
 * creator, for example the click handler that Toast.forNoClose attaches.
 */
package ui
import ui.UI._
import ui.Style._

class NoCloseToast(msg:String, var duration:Int, _styleId:Symbol, val alignH:AlignH) extends Toast{
  message = msg
  this.styleId = _styleId

  padding(6, 6, 6, 6)
  val gap = 30

  onMeasure = {() =>
    textArea.parseToLines()
    textArea.doMeasure()

    (textArea.scroll.w + padding.left_right + gap*2 , textArea.scroll.h + padding.top_bottom)
  }

  onLayout = {() =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    textArea.doLayoutWith( w - gap*2, h)
    textArea.offset(x + gap, y )

  }

  override def doMeasureWithWidth(w: Int): Unit = {
    val tw = w - (padding.left_right +  gap*2)

    textArea.parseToLines(tw)
    textArea.doMeasure()

    scroll.w = w
    scroll.h = (textArea.scroll.h + padding.top_bottom)
  }

}
