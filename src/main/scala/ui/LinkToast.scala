/*
 * Combines the link toast and the button toast: the message, then the link, with a close button at
 * the top right. The button width plus gap is reserved on both sides, so the button is measured or
 * laid out before its size is read. Clicking the link fires 'onLinkClick on the toast, and
 * clicking the button closes it.
 */
package ui
import ui.UI._
import ui.Style._

class LinkToast(msg:String, linkMessage:String, var duration:Int, _styleId:Symbol, _linkStyleId:Symbol, val alignH:AlignH) extends Toast{
  message = msg
  this.styleId = _styleId

  padding(6, 6, 6, 6)
  val gap = 30
  val linkGap = 20

  val link = LinkLabel(linkMessage, styleId = _linkStyleId)
  link.onClick{_=>
    fireEvent(new Event('onLinkClick, this))
  }
  append(link)

  val button = ImageCompo.withStyleId('toast_close, 'closebtn, _styleId)
  button.onClick{_=>
    close()
  }
  append(button)


  onMeasure = {() =>
    button.doMeasure()

    textArea.parseToLines()
    textArea.doMeasure()

    link.doMeasure()

    (textArea.scroll.w + linkGap + link.scroll.w + padding.left_right + (button.scroll.w + gap)*2 , textArea.scroll.h + padding.top_bottom)
  }

  onLayout = {() =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    button.doLayout()
    button.offset(x + w - button.client.w, y)

    textArea.doLayoutWith( w - linkGap - link.scroll.w -  (button.client.w + gap)*2, h)
    textArea.offset(x + button.client.w + gap, y )

    // The link takes the width left after the text's laid-out width. Its offset is the left margin
    // plus the text width plus linkGap.
    link.doLayoutWith( w - textArea.client.w -  linkGap  - (button.client.w + gap)*2, h)
    link.offset(x + textArea.client.w + linkGap + button.client.w + gap, y )

  }

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    button.onChangeStyle()
  }

  override def doMeasureWithWidth(w: Int): Unit = {
    button.doMeasure()
    link.doMeasure()

    // For example, with w = 500, a 60 px link and a 16 px button: 500 - (20 + 60 + 12 + 92) = 316
    // px for the text.
    val tw = w - (linkGap + link.scroll.w + padding.left_right + (button.scroll.w + gap)*2)

    textArea.parseToLines(tw)
    textArea.doMeasure()

    scroll.w = w
    scroll.h = (textArea.scroll.h + padding.top_bottom)
  }

}
