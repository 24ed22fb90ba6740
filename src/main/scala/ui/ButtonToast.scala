/*
 * Shows the message with a close image button pinned to the top right, and clicking the button
 * closes the toast. Measuring reserves the button width plus gap on both sides of the text so the
 * text stays centred. Layout puts the button at the right edge and starts the text after a left
 * margin of the same width.
 */
package ui
import ui.UI._
import ui.Style._

class ButtonToast(msg:String, var duration:Int, _styleId:Symbol, val alignH:AlignH) extends Toast{
  message = msg
  this.styleId = _styleId

  padding(6, 6, 6, 6)
  val gap = 30

  val button = ImageCompo.withStyleId('toast_close, 'closebtn, _styleId)
  button.onClick{_=>
    close()
  }
  append(button)


  onMeasure = {() =>
    button.doMeasure()

    textArea.parseToLines()
    textArea.doMeasure()

    (textArea.scroll.w + padding.left_right + (button.scroll.w + gap)*2 , textArea.scroll.h + padding.top_bottom)
  }

  onLayout = {() =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    button.doLayout()
    button.offset(x + w - button.client.w, y)

    textArea.doLayoutWith( w - (button.client.w + gap)*2, h)
    textArea.offset(x + button.client.w + gap, y )

  }

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    button.onChangeStyle()
  }

  override def doMeasureWithWidth(w: Int): Unit = {
    button.doMeasure()

    // Width left for wrapping the text. For example, with w = 400 and a 16 px button: 400 - (12 +
    // 46*2) = 296.
    val tw = w - (padding.left_right + (button.scroll.w + gap)*2)

    textArea.parseToLines(tw)
    textArea.doMeasure()

    scroll.w = w
    scroll.h = (textArea.scroll.h + padding.top_bottom)
  }

}
