/*
 * Shows a MarginStatusSelectList, seeded with the initially selected items, inside a scroller
 * sized for a 3-column by 12-row item grid, within a popup-styled panel that fills its own
 * background.
 */
package contents

import ui.Scroller
import ui.FullStyle
import ui.UI

class MarginStatusItemSelectListPanel(val initalSelectedItems: Seq[String]) extends FullStyle {
  styleId = 'popupwindow

  val gap = 14

  val Row = 12
  val Column = 3

  val GridW = MarginStatusSelectList.itemSizeForPopup.w * Column + 6 + 10
  val GridH = MarginStatusSelectList.itemSizeForPopup.h * Row

  val scrollerSize = (GridW + 1, GridH) // +1PX 보더
  val scroller = new Scroller()
  scroller.onMeasure = { () => scrollerSize }
  append(scroller)

  val selectView = new MarginStatusSelectList(initalSelectedItems)
  scroller.setViewport(selectView)

  onLayout = { () =>
    var y = padding.top

    val w = client.w - padding.left_right
    scroller.viewport.doLayout()

    y += gap
    scroller.doLayoutWith(w + 10, GridH-26)
    scroller.offset(padding.left, y)
  }
  onMeasure = { () =>
    children.foreach(_.doMeasure())
    // The reported width is the grid width plus 10, plus 1 for the border, and the reported height
    // is the grid height plus 10.
    val max_w = GridW + 10
    (max_w + 1, GridH+10)
  }

  override def paint(g: UI.Graph): Unit = {
    g.color = background
    g.sg.fillRect(0, 0, client.w, client.h)
  }
}
