package ui

import util._

/**
 * a scroller holds a viewport, a vertical scroll bar and a horizontal scroll bar
 */
class Scroller(
    var viewport: Compo = null
  ) extends Wheeler {
  
  /**
   * Both bars are appended at construction, so the viewport is always appended after them.
   */
  val barV = new ScrollBarV()
  barV.id = 'scroll_bar_v
  append(barV)
    
  val barH = new ScrollBarH()
  barH.id = 'scroll_bar_h
  append(barH)    
  
  // Bars fire onScroll on this Scroller after changing the viewport offsets; it is consumed here,
  // and the viewport recomputes its position before repainting.
  on('onScroll, { e =>
    e.consume
    viewport.recalcClientPosition
    repaint
  })
  if (viewport != null) setViewport(viewport)
  
  private var hasViewportLayouted = false
  
  // Preferred size is the viewport's whole content size, without bars; a viewport must be set
  // before the first measure.
  onMeasure = {()=>
    viewport.doMeasure
    // overall scroll size
    (viewport.scroll.w, viewport.scroll.h)
  }
  
  onLayout = {()=>
    
    barV.doMeasure()
    barH.doMeasure()
    
    // trigger initial layout of viewport
    if (!hasViewportLayouted) {
      hasViewportLayouted = true
      viewport.doMeasure() // measure again
      viewport.doLayout()
    }
    
    // initially, set viewport size to scroller client size
    viewport.client.set(client)
    
    // determine if scroll bars need to be layout,
    // testing the vertical bar first and then the horizontal one, or the other way round
    if (viewport.client.h < viewport.scroll.h) {
      // need vertical bar
      barV.isVisible = true
      barV.doLayoutWith(-1, client.h)
      // The vertical bar takes its width from the viewport; max 0 stops a negative width when the
      // bar is wider than the scroller.
      viewport.client.w = (client.w - barV.client.w) max 0
      barV.offset.set(viewport.client.w, 0)
      // Narrowing the viewport for the vertical bar can make content overflow horizontally, so
      // this test must come after it.
      if (viewport.client.w < viewport.scroll.w) {
        // also need horizontal bar
        barH.isVisible = true
        barH.doLayoutWith(client.w - barV.client.w, -1)
        viewport.client.h = (client.h - barH.client.h) max 0
        barH.offset.set(0, viewport.client.h)
        // Shorten the vertical bar so it ends above the horizontal bar.
        barV.doLayoutWith(-1, viewport.client.h) // may need to update v bar
      } else {
        // not need horizontal bar
        barH.isVisible = false
      }
    } else {
      if (viewport.client.w < viewport.scroll.w) {
        // need horizontal bar
        barH.isVisible = true
        barH.doLayoutWith(client.w, -1)
        viewport.client.h = (client.h - barH.client.h) max 0
        barH.offset.set(0, viewport.client.h)
        if (viewport.client.h < viewport.scroll.h) {
          // also need vectical bar
          barV.isVisible = true
          barV.doLayoutWith(-1, client.h - barH.client.h)
          viewport.client.w = (client.w - barV.client.w)  max 0
          barV.offset(viewport.client.w, 0)
          barH.doLayoutWith(viewport.client.w, -1) // may need to update h bar
        } else {
          // not need vectical bar
          barV.isVisible = false
        }
      } else {
        // not need horizontal bar & vertical bar
        barH.isVisible = false
        barV.isVisible = false
      }
    }

    // maybe there is some free spaces to scroll for the viewport
    val c = viewport
    // If the viewport grew, pull the offset back so no space shows past the content end. Example:
    // scrollTop 80, client.h 50, scroll.h 100 gives d 30 and newTop 50.
    if (c.scrollTop + c.client.h > c.scroll.h) {
      val d = (c.scrollTop + c.client.h) - c.scroll.h
      val newTop = (c.scrollTop - d) max 0
      if (c.scrollTop != newTop) {
        c.scrollTop = newTop
        barV.doLayoutWith(-1, barV.client.h)
      }
    }
    if (c.scrollLeft + c.client.w > c.scroll.w) {
      val d = (c.scrollLeft + c.client.w) - c.scroll.w
      val newLeft = (c.scrollLeft - d) max 0
      if (c.scrollLeft != newLeft) {
        c.scrollLeft = newLeft
        barH.doLayoutWith(barH.client.w, -1)
      }
    }
    
  }
  
  /**
   * The wheel only scrolls vertically, by amount times barV.step.
   */
  override def onWheel(me:MouseEvent, amount:Int) {
    barV.doScrollWithUnit(amount)
  }
  
  /**
   * The viewport is shared with both bars; it must be set before measure or layout, which read it.
   */
  def setViewport (viewport:Compo) : Compo = {
    this.viewport = viewport
    barV.viewport = viewport
    barH.viewport = viewport
    append(viewport, "viewport")
  }
  
}

object Scroller {
  def offsetNorm (c:Compo) {
    // Offsets are kept between 0 and scroll minus client. The upper bound is floored at 0 so
    // content that fits stays at 0. Example: scroll.h 300, client.h 100 gives 0..200.
    c.scrollTop = RMath.maxmin(c.scrollTop, 0, (c.scroll.h - c.client.h) max 0)
    c.scrollLeft = RMath.maxmin(c.scrollLeft, 0, (c.scroll.w - c.client.w) max 0)
  }
}
