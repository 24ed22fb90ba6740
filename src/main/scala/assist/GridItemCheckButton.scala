/*
 * Fixed-size grid cell: it measures as the given size and stretches each child to the inner area
 * left by the padding. The companion apply also sets the id.
 */
package assist

import ui._

/**
 * GridSelectView の1マス。中に置いたトグル(最初の子)を、マスの大きさいっぱいに置く。
 */
class GridItemCheckButton(val size: Size) extends Compo {
  onMeasure = () => (size.w, size.h)
  onLayout = () => {
    children.foreach { c =>
      c.doMeasure()
      // Every child gets the whole inner area, so two children would overlap.
      c.doLayoutWith(client.w - padding.left_right, client.h - padding.top_bottom)
      c.offset(padding.left, padding.top)
    }
  }
}

object GridItemCheckButton {
  def apply(id: Symbol, size: Size): GridItemCheckButton = {
    val b = new GridItemCheckButton(size)
    b.id = id
    b
  }
}
