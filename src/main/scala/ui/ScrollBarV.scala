/*
 * Vertical scroll bar for `viewport`: the up and down arrows move scrollTop by `step` pixels per
 * unit. Rail clicks above or below the thumb page by one thumb height, and dragging the thumb maps
 * rail position back to scrollTop. Each path clamps through Scroller.offsetNorm, resizes the
 * thumb, fires 'onScroll at the parent and revalidates, so `viewport` must be set first.
 */
package ui

class ScrollBarV extends Compo {
  
  var viewport:Compo = null
  var step = 20
  
  private val arrowUp = new ArrowButton(0)
  arrowUp.id = 'scroll_bar_v_arrow_up
  arrowUp.onPress { _ =>
    doScrollWithUnit(-1)
  }
  
  private val arrowDown = new ArrowButton(2)
  arrowDown.id = 'scroll_bar_v_arrow_down
  arrowDown.onPress { _ =>
    doScrollWithUnit(1)
  }
  
  private val thumb = new FullStyle {
    styleId = 'scroll_thumb
    id = 'scroll_bar_v_thumb
    override def onMousePress(e:MouseEvent) {
      super.onMousePress(e)
      // This is the offset at press time; adding the drag's dy to it tracks the total movement
      // since the press.
      val lastPosition = offset.y
      dragTracer = new DragTracer() {
        def onStart() {
        }
        def onDrag(dx:Int, dy:Int) {
          doScrollWithThumb(lastPosition + dy)
        }
        def onExit() {
        }
      }
    }
    override def paint(g:UI.Graph) {
      g.color = getBgColor
      g.sg.fillRect(scrollLeft, scrollTop + 1, client.w, client.h - 2)
    }
  }
  
  private val rail = new FullStyle {
    styleId = 'scroll_rail
    id = 'scroll_bar_v_rail
    append(thumb)
    override def onMousePress(e:MouseEvent) {
      super.onMousePress(e)
      // y is in rail coordinates, and a click on the thumb itself does nothing.
      val (_, y) = e.posOnLocal(this)
      if (y < thumb.offset.y) {
        doScrollWithThumb(thumb.offset.y - thumb.client.h) // page up
      } else if (y > thumb.offset.y + thumb.client.h) {
        doScrollWithThumb(thumb.offset.y + thumb.client.h) // page down
      }
    }
  }  
  
  append(rail)
  append(arrowUp)
  append(arrowDown)

  onMeasure = {()=>
    arrowUp.doMeasure
    arrowDown.doMeasure
    thumb.doMeasure
    rail.doMeasure
    (
    arrowUp.scroll.w,
    arrowUp.scroll.h * 2
    )
  }
  
  onLayout = {()=>
    import client._ // alias
    
    arrowUp.doLayout
    arrowDown.doLayout
    
    // The controls are active only when the content is taller than the visible height; a hidden
    // thumb skips updateThumb below.
    if (viewport.client.h < viewport.scroll.h) {
      arrowUp.isEnabled = true
      arrowDown.isEnabled = true
      rail.isEnabled = true
      thumb.isVisible = true
    } else {
      arrowUp.isEnabled = false
      arrowDown.isEnabled = false
      rail.isEnabled = false
      thumb.isVisible = false
    }

    arrowUp.offset.set(0, 0)
    arrowDown.offset.set(0, h - arrowDown.client.h)
    // The rail fills the gap between the bottom of the up arrow and the top of the down arrow.
    rail.doLayoutWith(w, arrowDown.offset.y - arrowUp.client.h)
    rail.offset.set(0, arrowUp.client.h)
    if (thumb.isVisible) updateThumb
    
  }
  
  def doScrollWithUnit (units:Int) {
    viewport.scrollTop += step * units
    Scroller.offsetNorm(viewport)
    updateThumb
    parent.fireEvent(new Event('onScroll, this))
    revalidate
  }
  
  private
  def updateThumb {
    /*
    thumb height / rail height == client height / scroll height
    thumb y / rail height == scroll top / scroll height
    */

    val r = rail.client.h.toDouble / viewport.scroll.h
    // The thumb height is the visible height times r, at least 2, plus 1: a rail of 80, content of
    // 320 and client of 160 give r 0.25 and a 41-pixel thumb.
    val thumbSize = ((viewport.client.h * r) max 2d) + 1
    thumb.doLayoutWith(rail.client.w, thumbSize.toInt)
    val thumbPos = viewport.scrollTop * r
    thumb.offset.set(0, thumbPos.toInt)    
  }
  
  private
  def doScrollWithThumb (p:Int) {
    val r = rail.client.h.toDouble / viewport.scroll.h
    // Dividing by r inverts updateThumb: a thumb at 20 with r 0.25 asks for scrollTop 80, which
    // offsetNorm then clamps.
    viewport.scrollTop = (p / r).toInt
    Scroller.offsetNorm(viewport)
    updateThumb
    parent.fireEvent(new Event('onScroll, this))
    revalidate
  }
  
}
