/*
 * Horizontal scroll bar for `viewport`: arrow buttons sit at both ends, with a rail between them
 * that holds a draggable thumb. The arrows move scrollLeft by `step` pixels per unit. Rail clicks
 * page by one thumb width, and thumb drags map rail position back to scrollLeft. Each path clamps
 * through Scroller.offsetNorm, resizes the thumb, fires 'onScroll at the parent and revalidates,
 * so `viewport` must be set first.
 */
package ui

class ScrollBarH extends Compo {
  
  var viewport:Compo = null
  var step = 10
  
  private val arrowLeft = new ArrowButton(3)
  arrowLeft.id = 'scroll_bar_h_arrow_left
  arrowLeft.onPress { _ =>
    doScrollWithUnit(-1)
  }
  
  private val arrowRight = new ArrowButton(1)
  arrowRight.id = 'scroll_bar_h_arrow_right
  arrowRight.onPress { _ =>
    doScrollWithUnit(1)
  }  
  
  private val thumb = new FullStyle {
    styleId = 'scroll_thumb
    override def onMousePress(e:MouseEvent) {
      super.onMousePress(e)
      // This is the thumb's offset at press time; each drag's dx is added to it, so the thumb
      // tracks the total movement since the press.
      val lastPressX = offset.x
      dragTracer = new DragTracer() {
        def onStart() {
        }
        def onDrag(dx:Int, dy:Int) {
          doScrollWithThumb(lastPressX + dx)
        }
        def onExit() {
        }
      }
    }
    override def paint(g:UI.Graph) {
      g.color = getBgColor
      g.sg.fillRect(scrollLeft + 1, scrollTop, client.w - 2, client.h)
    }    
  }
  
  private val rail = new FullStyle {
    styleId = 'scroll_rail
    append(thumb)
    override def onMousePress(e:MouseEvent) {
      super.onMousePress(e)
      val (x, _) = e.posOnLocal(this)
      // The click position is in rail coordinates, and a click on the thumb itself does nothing
      // here.
      if (x < thumb.offset.x) {
        doScrollWithThumb(thumb.offset.x - thumb.client.w) // page left
      } else if (x > thumb.offset.x + thumb.client.w) {
        doScrollWithThumb(thumb.offset.x + thumb.client.w) // page right
      }
    }
  }  
  
  append(rail)
  append(arrowLeft)
  append(arrowRight)
  
  onMeasure = {()=>
    arrowLeft.doMeasure
    arrowRight.doMeasure
    thumb.doMeasure
    rail.doMeasure
    (
    arrowLeft.scroll.w * 2,
    arrowLeft.scroll.h
    )
  }
  
  onLayout = {()=>
    import client._ // alias
    
    arrowLeft.doLayout
    arrowRight.doLayout
    
    arrowLeft.offset.set(0, 0)
    arrowRight.offset.set(w - arrowRight.client.w, 0)
    rail.doLayoutWith(w - (arrowRight.client.w + arrowLeft.client.w), h)
    rail.offset.set(arrowLeft.client.w, 0)
    // The arrows, rail and thumb are active only when the content is wider than the visible width.
    if (viewport.client.w < viewport.scroll.w) {
      arrowLeft.isEnabled = true
      arrowRight.isEnabled = true
      rail.isEnabled = true
      thumb.isVisible = true
    } else {
      arrowLeft.isEnabled = false
      arrowRight.isEnabled = false
      rail.isEnabled = false
      thumb.isVisible = false
    }
    if (thumb.isVisible) updateThumb
    
  }
  
  def doScrollWithUnit (units:Int) {
    viewport.scrollLeft += step * units
    Scroller.offsetNorm(viewport)
    updateThumb
    parent.fireEvent(new Event('onScroll, this))
    revalidate
  }

  private
  def doScrollWithThumb (p:Int) {
    // This inverts updateThumb: a rail of 100 and content of 400 give r 0.25, so a thumb at 30
    // asks for scrollLeft 120 before clamping.
    val r = rail.client.w.toDouble / viewport.scroll.w
    viewport.scrollLeft = (p / r).toInt
    Scroller.offsetNorm(viewport)
    updateThumb
    parent.fireEvent(new Event('onScroll, this))
    revalidate
  }

  private  
  def updateThumb {
    /*
    thumb width / rail width == client width / scroll width
    thumb x / rail width == scroll left / scroll width
    */

    val r = rail.client.w.toDouble / viewport.scroll.w
    // The thumb width is the visible width times r, at least 2, plus 1; a client of 200 with r
    // 0.25 gives a 51-pixel thumb.
    val thumbSize = ((viewport.client.w * r) max 2d) + 1
    thumb.doLayoutWith(thumbSize.toInt, rail.client.h)
    val thumbPos = viewport.scrollLeft * r
    thumb.offset.set(thumbPos.toInt, 0)
  }
  
}
