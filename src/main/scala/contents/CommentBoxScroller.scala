/*
 * Scroller for a CommentEditBox that shortens its measured height by ashiChecksHeight and lays
 * itself out again on each scroll.
 */
package contents

import ui._

class CommentBoxScroller(contents:CommentEditBox) extends Scroller(contents) {
  onMeasure =() => {
    viewport.doMeasure()
    barV.doMeasure()
    (viewport.scroll.w + barV.scroll.w, viewport.scroll.h - contents.displayTarget.ashiChecksHeight)
  }
  /**
   * Kept before reassignment so the new onLayout chains to it instead of recursing.
   */
  private val scrollerLayout = onLayout
  onLayout =() => {
    viewport.doMeasure()
    viewport.doLayout()
    scrollerLayout()
  }

  on('onScroll) { _ =>
      doLayoutWith(client.w, client.h)
      recalcClientPosition()
  }
}
