/*
 * Titled table: a label on top and a Render.Grid painted below it, with rows added through ++=.
 * Measure adds title height, a 6 px gap and grid height, and takes the wider of title and grid as
 * the width. Grid styles reload on attach, and the grid is painted directly rather than laid out
 * as a child.
 */
package assist

import ui._
import ui.UI.Graph

/**
 * 見出し付きの表(注文確認ダイアログの中身などに使う)。
 */
class GridSection(title: String) extends Compo with Paintable {
  private val grid = new Render.Grid
  grid.columnStyle = new StyleHelper('label)
  grid.dataStyle = new StyleHelper('black_label)
  grid.data = Seq.empty

  val titleLabel = Label(title, 'black_label)
  append(titleLabel)
  val gap = 6

  def columns: Seq[GridCol] = grid.columns
  def columns_=(c: Seq[GridCol]): Unit = grid.columns = c

  def ++=(rows: Iterator[Seq[String]]): this.type = {
    // Appends to the rows already there and consumes the iterator.
    grid.data = grid.data ++ rows.toSeq
    this
  }

  override def onAttached(): Unit = {
    super.onAttached()
    grid.reloadStyle()
  }

  onMeasure = () => {
    titleLabel.doMeasure()
    val (gw, gh) = grid.doMeasure(tool)
    (gw.max(titleLabel.scroll.w) + padding.left_right, titleLabel.scroll.h + gap + gh + padding.top_bottom)
  }

  onLayout = () => {
    titleLabel.doLayout()
    titleLabel.offset(padding.left, padding.top)
  }

  override def paint(g: Graph): Unit = {
    // The grid starts below the title plus the gap; with padding.top 4 and a title 18 high, y =
    // 28.
    val y = padding.top + titleLabel.client.h + gap
    grid.paint(g, padding.left, y, client.w - padding.left_right, client.h - y - padding.bottom)
  }
}
