/*
 * Split is a container that divides its area between two children and a divider bar, and the
 * companion builds vertical (stacked) or horizontal (side-by-side) pairs. The shared ratio field
 * is the link: dragging the divider rewrites it and calls revalidate, and onLayout reads it to
 * size the children. While dragging, onDragSplit events carry the ratio, and onChangeSplit is
 * fired when the drag ends. When only one child is visible, that child gets the whole padded area.
 */
package ui

import ui.Implicits._

class Split extends Compo:
  /**
   * Share of the space, minus the divider, given to the first child (upper or left).
   */
  var ratio: Double = 0.5

  // Children are measured, but the split always reports a fixed 10×10 preferred size regardless of
  // them.
  onMeasure = () => {
    children.foreach(_.doMeasure())
    (10, 10)
  }

object Split:
  def vertical2(upper:Compo, lower:Compo, dividerSize:Int=6): Split =
    var split = Split()
    split.append(upper)
    split.append(lower)
    val divider = new Compo:
      // The divider only exists visually when both panes do, matching the (true, true) layout
      // case.
      override def isVisible: Boolean = upper.isVisible && lower.isVisible
      override def onMouseMoved(e: MouseEvent): Unit =
        super.onMouseMoved(e)
        this.tool.setCursor(Cursor.ResizeN)

      onMeasure = ()=> (dividerSize, dividerSize)
      onPress(e=>{
        // members not found on the tracer resolve to the divider
        dragTracer = new DragTracer:
          // Divider position captured once at press; each drag step adds dy to it rather than
          // accumulating.
          private var baseY=offset.y
          def onStart(): Unit = {}
          def onDrag(dx: Int, dy: Int): Unit =
            val minY = split.padding.top
            val maxY = split.client.h - split.padding.bottom - scroll.h
            // Clamp example: top 4, bottom 4, client h 200, divider 6 gives range 4..190; base 100
            // with dy 120 clamps to 190, so upperH 186, lowerH 0, ratio 1.0.
            val divY = (baseY+dy).max(minY).min(maxY)
            val upperH = divY - split.padding.top
            val lowerH = split.client.h - split.padding.top_bottom - upperH - scroll.h
            split.ratio = upperH.toDouble / (upperH+lowerH).toDouble
            split.revalidate()
            tool.setCursor(Cursor.ResizeN)
            fireEvent(Event(Symbol("onDragSplit"), split, split.ratio))
          def onExit(): Unit =
            fireEvent(Event(Symbol("onChangeSplit"), split, split.ratio))
      })

    split.append(divider)
    split.onLayout = () => {
      val x = split.padding.left
      val y = split.padding.top
      val w = split.client.w - split.padding.left_right
      val h = split.client.h - split.padding.top_bottom
      (upper.isVisible, lower.isVisible) match
        case (true, true) =>
          // Divider is laid out first because its height is subtracted before the ratio is
          // applied.
          divider.doLayoutWith(w, -1)
          val ch = h - divider.scroll.h
          upper.doLayoutWith(w, (ch * split.ratio).toInt)
          // Lower takes whatever upper actually got, so toInt rounding goes to lower: ch 195,
          // ratio 0.5 gives 97 and 98.
          lower.doLayoutWith(w, ch - upper.client.h)
          upper.offset(x, y)
          divider.offset(x, y + upper.client.h)
          // Lower is pinned to the bottom edge rather than placed after the divider.
          lower.offset(x, y + h - lower.client.h)
        case (true, false) =>
          upper.doLayoutWith(w, h)
          upper.offset(x, y)
        case (false, true) =>
          lower.doLayoutWith(w, h)
          lower.offset(x, y)
        // Both hidden: nothing is laid out or moved.
        case (false, false) =>
    }
    split

  def horizontal2(left:Compo, right:Compo, dividerSize:Int=6): Split =
    val split = Split()
    split.append(left)
    split.append(right)
    val divider = new Compo:
      override def isVisible: Boolean = left.isVisible && right.isVisible
      override def onMouseMoved(e: MouseEvent): Unit =
        super.onMouseMoved(e)
        this.tool.setCursor(Cursor.ResizeE)

      onMeasure = ()=> (dividerSize, dividerSize)
      onPress(e=>{
        // members not found on the tracer resolve to the divider
        dragTracer = new DragTracer:
          private var baseX=offset.x
          def onStart(): Unit = {}
          def onDrag(dx: Int, dy: Int): Unit =
            val minX = split.padding.left
            val maxX = split.client.w - split.padding.right - scroll.w
            // Same clamping as the vertical case, mirrored onto the x axis.
            val divX = (baseX+dx).max(minX).min(maxX)
            val upperW = divX - split.padding.left
            val lowerW = split.client.w - split.padding.left_right - upperW - scroll.w
            split.ratio = upperW.toDouble / (upperW+lowerW).toDouble
            split.revalidate()
            tool.setCursor(Cursor.ResizeE)
            fireEvent(Event(Symbol("onDragSplit"), split, split.ratio))
          def onExit(): Unit =
            fireEvent(Event(Symbol("onChangeSplit"), split, split.ratio))
      })

    split.append(divider)
    split.onLayout = () =>{
      val x = split.padding.left
      val y = split.padding.top
      val w = split.client.w - split.padding.left_right
      val h = split.client.h - split.padding.top_bottom
      (left.isVisible, right.isVisible) match
        case (true, true) =>
          divider.doLayoutWith(-1, h)
          val cw = w - divider.scroll.w
          left.doLayoutWith((cw * split.ratio).toInt, h)
          // Right takes the remainder after left's rounded width.
          right.doLayoutWith(cw - left.client.w, h)
          left.offset(x, y)
          divider.offset(x+left.client.w, y)
          right.offset(x+w-right.client.w, y)
        case (true, false) =>
          left.doLayoutWith(w, h)
          left.offset(x, y)
        case (false, true) =>
          right.doLayoutWith(w, h)
          right.offset(x, y)
        case (false, false) =>
    }
    split
