/*
 * A popup list of check items, one per AccountBarColumnId value, lets the user choose columns. The
 * constructor builds the items, checking those whose names appear in initalSelectedItems. A click
 * on an item fires 'onToggleItem; the list's handler flips that item's check and fires 'onChange.
 * selectedItems reads back the checked names, and clearItems and setAllItems change every item and
 * fire 'onChange.
 */
package contents

import app.{ AccountBarColumnId, Icon }
import assist.{ GridItemCheckButton, GridSelectView }
import ui.UI.Graph
import ui._

object MarginStatusSelectList {
  def itemSize = Size(200, 30)
  def itemSizeForPopup = Size(230, 30)
}

class MarginStatusSelectList(var initalSelectedItems: Seq[String]) extends FullStyle {
  styleId = 'popupwindow

  val myView = new GridSelectView('select, MarginStatusSelectList.itemSizeForPopup)
  append(myView)

  // Must stay after myView is created and appended, since buildItems fills myView.
  buildItems()

  def selectedItems: Seq[String] = {
    def getIndex(s: String) = {
      val idx = initalSelectedItems.indexOf(s)
      // Names not in the initial selection get Int.MaxValue so they sort last, e.g. initial
      // Seq("B","A") with A, B and C checked gives B, A, C.
      if (idx == -1) Int.MaxValue
      else idx
    }
    val sels = myView.children.collect {
      case c: GridItemCheckButton if getChkItem(c).isCheck => getChkItem(c).id.name
    }.toSeq
    sels.sortWith((a, b) => getIndex(a) < getIndex(b))
  }

  def clearItems() {
    myView.children.collect {
      case c: GridItemCheckButton => c
    }.foreach(getChkItem(_).isCheck = false)
    repaint()
    fireEvent(new Event('onChange, null))
  }
  def setAllItems() {
    myView.children.collect {
      case c: GridItemCheckButton => c
    }.foreach(getChkItem(_).isCheck = true)
    repaint()
    fireEvent(new Event('onChange, null))
  }

  /**
   * Relies on makeButton appending the toggler as each button's first child.
   */
  def getChkItem(c: GridItemCheckButton): IconLabelToggler =
    c.children.next.asInstanceOf[IconLabelToggler]

  def makeButton(column: AccountBarColumnId.Value): GridItemCheckButton = {
    val h = GridItemCheckButton('id, MarginStatusSelectList.itemSizeForPopup)
    val chkItem = new IconLabelToggler {
      id = Symbol(column.toString)
      styleId = 'currencypair_chk_icon_on_off
      // Width is the icon plus its gap, the popup item width and horizontal padding; height is the
      // on icon's height.
      onMeasure = () => {
        val h = iconOn.getIconHeight
        (iconOnW + MarginStatusSelectList.itemSizeForPopup.w + padding.left_right, h)
      }
      onLayout = () => {}
      def iconOnW = iconOn.getIconWidth + hgap

      import app.FontInfo
      // fields set from the style
      private var iconOn: Icon = _
      private var iconOff: Icon = _
      private var fontJpText: FontInfo = _
      override def onChangeStyle(): Unit = {
        super.onChangeStyle()
        iconOn = style.asImage('icon_on)
        iconOff = style.asImage('icon_off)
        fontJpText = style.asFont('font_jpText)
      }

      override def onMouseClick(e: MouseEvent): Unit = {
        super.onMouseClick(e)
        // Passes the toggler as the event detail so the list's 'onToggleItem handler can match it.
        fireEvent(new Event('onToggleItem, this, this))
      }

      override def text: String = AccountBarColumnId.text(column)

      override def paint(g: Graph): Unit = {
        val y = padding.top
        val x = padding.left
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom

        val imagesW = iconOnW
        val tx = padding.left + imagesW
        val tw = client.w - padding.left_right - imagesW

        // Draw Icon
        val icon = if (isCheck) iconOn else iconOff
        g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)

        // Draw Text
        g.color = color
        g.font = fontJpText
        g.draw(text, tx, y, tw, h, Style.LEFT, Style.CENTER)
      }
    }

    // Matches by the column's toString, the same string id and selectedItems use.
    chkItem.isCheck = initalSelectedItems.contains(column.toString)
    h.append(chkItem)
    h
  }

  def buildItems(): Unit = {
    // Removes existing buttons first so a rebuild does not duplicate items.
    myView.children.foreach(_.removeMe)

    for (v <- AccountBarColumnId.values) {
      val btn = makeButton(v)
      myView.append(btn)
    }
  }

  on('onToggleItem, (e: Event) => {
    e.detail match {
      case c: IconLabelToggler =>
        // Non-toggler details skip the flip but still fire 'onChange.
        c.isCheck = !c.isCheck
        c.revalidate()
      case _ =>
    }

    fireEvent(new Event('onChange, null))
    revalidate()
  })
  onLayout = () => {
    myView.offset.set(4, 0)
    myView.doLayoutWith(scroll.w, scroll.h)
  }
  onMeasure = () => {
    // The list's measured size is the grid's scroll size after measuring.
    myView.doMeasure()
    (myView.scroll.w, myView.scroll.h)
  }
  override def paint(g: Graph): Unit = {}
}
