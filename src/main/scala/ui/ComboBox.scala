/*
 * Drop-down selector over a list of items: pressing it opens a scrolling popup with one ComboItem
 * row per current item. Clicking a row stores that item as the selection, closes the popup and
 * fires a selectChanged event that onSelectChanged handlers receive. Subclasses supply toText and
 * the two placeholder texts, and text shows either the selection or the matching placeholder.
 */
package ui

import ui.UI.Graph
trait ComboBox[A] extends FullStyle with Popupper {
  self =>
  styleId = 'combo
  padding(6, 6, 6, 6)

  def items = _items
  def items_=(value: Seq[A]) {
    // The selection is cleared before the list is swapped, so it never refers to an item outside
    // the new items.
    hidePopup()
    selected = None
    _items = value
  }
  private var _items: Seq[A] = Seq.empty
  private var _selected: Option[A] = None

  def selected = _selected
  // Only an item contained in the current items can become the selection
  def selected_=(value: Option[A]) {
    value match {
      case Some(v) => _selected = items.find(_ == v)
      case None => _selected = None
    }
  }

  def toText(item: A): String

  def whenEmpty: String

  def whenNotSelected: String

  def text = selected map toText getOrElse (if (items.isEmpty) whenEmpty else whenNotSelected)

  def textAlign: Int = Style.LEFT

  onPress { e =>
    onPressFunc()
    if (this.items.nonEmpty) {
      val (items) = (this.items)
      val c = new ComboList(items)
      val scr = new Scroller(c)
      scr.onMeasure = () => {
        c.doMeasure()
        val a = Option(c.children) flatMap (it => if (it.hasNext) Some(it.next) else None)
        // The first row's measured height sizes the popup, with 30 used when the list has no
        // children, so at most ten rows show before scrolling.
        val itemHeight = a map (_.scroll.h) getOrElse 30
        val maxHeight = itemHeight * 10

        val w = c.scroll.w
        val h = c.scroll.h
        // With rows 20 high and 15 items, h is 300, which is over maxHeight 200, so the popup is
        // 201 high and widened by the vertical bar's width.
        if (h > maxHeight) {
          scr.barV.doMeasure()
          (w + scr.barV.scroll.w + 1, maxHeight + 1)
        } else {
          (w + 1, h + 1)
        }
      }
      pulldown(new Popup(scr))
    }
  }

  def onPressFunc(): Unit = {}

  /**
   * The result is never empty, because the current text and both placeholders are measured along
   * with every item text.
   */
  def preferredWidth = {
    (items.map(toText) ++ Seq(text, whenEmpty, whenNotSelected)).map(s => tool.stringWidth(fm, s)).max
  }

  onMeasure = () => (padding.left_right + preferredWidth + 6 + icon.getIconWidth, padding.top_bottom + fm.height)

  def onSelectChanged(f: Event => Unit) = on('selectChanged) { e: Event =>
    f(e)
    e.consume()
  }

  override def paint(g: Graph) {
    if (isRollover) {
      g.color = strong
      g.g2.fillRoundRect(0, 0, client.w, client.h, 5, 5)
    }
    g.color = border
    g.g2.drawRoundRect(0, 0, client.w - 1, client.h - 1, 5, 5)


    import padding._
    val (x, y, w, h) = (left, top, client.w - left_right, client.h - top_bottom)

    g.draw(icon, x, y, w, h, Style.RIGHT, Style.CENTER)

    g.font = font
    g.color = color
    g.draw(text, x, y, w, h, textAlign, Style.CENTER)
  }

  class ComboList(source: Seq[A]) extends FullStyle {
    source.foreach { item =>
      append(new ComboItem(item, toText(item)))
    }

    Layout.setVerticalLayoutTo(this, 0)
  }

  class ComboItem(val value: A, text: => String) extends FullStyle {
    styleId = 'combo_item

    padding.set(self.padding)

    onMeasure = () => (self.client.w, padding.top_bottom + fm.height)

    // Setting the selection before firing selectChanged, with this row as the source, lets
    // handlers read the new selection.
    onClick { e =>
      self.selected = Some(value)
      self.hidePopup()
      self.revalidate()
      self.fireEvent(new Event('selectChanged, this))
    }

    override def paint(g: Graph) {
      super.paint(g)
      import padding._
      val (x, y, w, h) = (left, top, client.w - left_right, client.h - top_bottom)
      g.font = font
      g.color = color
      g.draw(text, x, y, w, h, textAlign, Style.CENTER)
    }
  }
}
