package contents

import CustomOrderScreenEdit.LeftGridView

/**
 * Layout of the editor's list of unused parts: the items one under another, gapH apart, each as
 * wide as the view's client area.
 */
class LeftGridViewLayout(v: LeftGridView) extends (() => Unit) {
  def apply(): Unit = {
    val w = v.client.w - v.padding.left_right
    var y = v.padding.top
    v.children.foreach { c =>
      c.doMeasure()
      c.doLayoutWith(w, c.scroll.h)
      c.offset(v.padding.left, y)
      y += c.client.h + v.gapH
    }
  }
}
