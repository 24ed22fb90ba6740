/*
 * Shows the message followed by a clickable link label, with no close button. Clicking the link
 * fires 'onLinkClick from the toast itself, so owners listen on the toast rather than on the
 * label. The text is laid out after a left gap, and the link is placed linkGap pixels to its
 * right.
 */
package ui
import ui.UI._
import ui.Style._

class LinkNoButtonToast(msg:String, linkMessage:String, var duration:Int, _styleId:Symbol, _linkStyleId:Symbol, val alignH:AlignH) extends Toast{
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

  onMeasure = {() =>
    textArea.parseToLines()
    textArea.doMeasure()

    link.doMeasure()

    (textArea.scroll.w + linkGap + link.scroll.w + padding.left_right + gap*2 , textArea.scroll.h + padding.top_bottom)
  }

  onLayout = {() =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    textArea.doLayoutWith( w - linkGap - link.scroll.w - gap*2, h)
    textArea.offset(x + gap, y )

    // The link gets whatever width the laid-out text leaves, so the text must be laid out first.
    link.doLayoutWith( w - textArea.client.w -  linkGap  - gap*2, h)
    link.offset(x + textArea.client.w + linkGap + gap, y )
  }

  override def doMeasureWithWidth(w: Int): Unit = {
    link.doMeasure()

    // Reserves the link, the gap between text and link, the padding and a gap on each side before
    // wrapping the text.
    val tw = w - (linkGap + link.scroll.w + padding.left_right + gap*2)

    textArea.parseToLines(tw)
    textArea.doMeasure()

    scroll.w = w
    scroll.h = (textArea.scroll.h + padding.top_bottom)
  }

}
