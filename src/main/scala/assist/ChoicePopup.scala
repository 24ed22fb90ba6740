/*
 * Builds one Item per (value, text) pair and lays the items out in a grid of equal cells, filled
 * row by row across the given number of columns. Clicking an item fires eventName from the popup
 * itself, with the item's value as detail.
 */
package assist

import ui._
import ui.UI.Graph

/**
 * 文字の一覧から1つ選ぶポップアップの中身。選ぶと eventName の Event(detail は値)を上げる。
 * CurrencyPairSelect / GroupingSelector / AshiTypeSelector が使う。
 */
class ChoicePopup[A](items: Seq[(A, String)], eventName: Symbol, columns: Int = 1) extends StyleCompo {
  styleId = 'popupwindow
  padding(4, 4, 4, 4)

  class Item(val value: A, text: String) extends FullStyle {
    styleId = 'combo_item
    padding(8, 4, 8, 4)
    onMeasure = () => (tool.stringWidth(fm, text) + padding.left_right, fm.height + padding.top_bottom)
    onClick { e => ChoicePopup.this.fireEvent(new Event(eventName, ChoicePopup.this, value)) }
    override def paint(g: Graph): Unit = {
      super.paint(g)
      g.font = font
      g.color = getTextColor()
      g.draw(text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, Style.LEFT, Style.CENTER)
    }
  }
  private val list = items.map { case (v, t) => new Item(v, t) }
  list.foreach(append(_))

  onMeasure = () => {
    list.foreach(_.doMeasure())
    // Every cell takes the widest and the tallest item size, with a width of at least 40; e.g. 7
    // items in 3 columns give (7+2)/3 = 3 rows.
    val w = (list.map(_.scroll.w) :+ 40).max
    val h = (list.map(_.scroll.h) :+ 0).max
    val rows = (list.size + columns - 1) / columns
    (w * columns + padding.left_right, h * rows + padding.top_bottom)
  }
  onLayout = () => {
    val w = (list.map(_.scroll.w) :+ 40).max
    val h = (list.map(_.scroll.h) :+ 0).max
    list.zipWithIndex.foreach { case (c, i) =>
      c.doLayoutWith(w, h)
      c.offset(padding.left + (i % columns) * w, padding.top + (i / columns) * h)
    }
  }
}
