/*
 * Places visible children row by row on a grid of equal itemSize cells, columns per row, with hgap
 * and vgap between cells.
 */
package assist

import ui._

/**
 * 同じ大きさの項目(GridItemCheckButton など)を格子に並べる。列数は columns。
 */
class GridSelectView(_id: Symbol, val itemSize: Size) extends Compo {
  id = _id
  var columns = 2
  var hgap = 4
  var vgap = 4

  private def items = children.filter(_.isVisible).toSeq

  onMeasure = () => {
    val n = items.size
    // The width uses at most n columns and at least one; 3 items with columns 2 give cols 2 and
    // rows 2.
    val cols = columns.min(n).max(1)
    val rows = (n + columns - 1) / columns
    (cols * itemSize.w + (cols - 1) * hgap + padding.left_right,
      rows * itemSize.h + (rows - 1).max(0) * vgap + padding.top_bottom)
  }

  onLayout = () => {
    items.zipWithIndex.foreach { case (c, i) =>
      c.doMeasure()
      c.doLayoutWith(itemSize.w, itemSize.h)
      // Item i goes to column i % columns and row i / columns; with 2 columns, i = 3 lands at
      // column 1, row 1.
      c.offset(padding.left + (i % columns) * (itemSize.w + hgap), padding.top + (i / columns) * (itemSize.h + vgap))
    }
  }
}
