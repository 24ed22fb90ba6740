/*
 * Builds a horizontal bar of dialog buttons and text labels, each tagged with a Symbol id so it
 * can later be hidden, shown or fetched. The add methods choose a button style and a layout
 * attribute: null packs an item against the right edge, "s" against the left. onMeasure sizes the
 * bar from its visible children, then onLayout places them with gap pixels between neighbours,
 * centred vertically.
 */
package ui

class ButtonBar(var gap:Int = 12) extends Compo{
  import ButtonBar._

  padding(0,0,0,0)
  var isBtnEnabled:Boolean = true
  /**
   * Unlike the other addItemC variants, this goes through addItem0, so the button's enabled state
   * tracks isBtnEnabled.
   */
  def addItemC0(id:Symbol, text:String):Compo = {
    addItem0(id, text,dlgBtn01, null)
  }
  def addItemC1(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn01, null)
  }
  def addItemC2(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn02, null)
  }
  def addItemC3(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn03, null)
  }
  def addItemC4(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn04, null)
  }
  /**
   * textProp is by-name and wrapped in a function, so the label re-reads the text each time the
   * Label invokes it rather than fixing it at creation.
   */
  def addLabel1(id:Symbol, textProp: => String):Compo = {
    val label = append(new Label(() => textProp,labelStyle),"s")
    label.id = id
    label
  }
  def addLabel2(id:Symbol, textProp: => String):Compo = {
    val label = append(new Label(() => textProp,blackLabelStyle),"s")
    label.id = id
    label
  }

  def addItemSC1(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn01, "s")
  }
  def addItemSC2(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn02, "s")
  }
  def addItemSC3(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn03, "s")
  }
  def addItemSC4(id:Symbol, text:String):Compo = {
    addItem(id, text,dlgBtn04, "s")
  }
  def addItem0(id:Symbol, text:String, style:Symbol, layout:String):Compo = {
    // enabled state follows the bar's isBtnEnabled flag
    val btn = new DButton(id, Attr(textKey -> text, focusKey -> false), style) {
      override def isEnabled = isBtnEnabled
    }
    append(btn, layout)
  }
  def addItem(id:Symbol, text:String, style:Symbol, layout:String):Compo = {
    val btn = new DButton(id, Attr(textKey -> text, focusKey -> false), style)
    append(btn, layout)
  }

  /**
   * Acts on the first child with a matching id; an unknown id is silently ignored.
   */
  def hide(id:Symbol):Unit = {
    val opt = children.find(a => a.id == id)
    opt match{
      case Some(a) => a.isVisible = false
      case None => // no action
    }
  }
  def show(id:Symbol):Unit = {
    val opt = children.find(a => a.id == id)
    opt match{
      case Some(a) => a.isVisible = true
      case None => // no action
    }
  }
  def get[T >: Compo](id:Symbol):Option[T] = {
    children.find(a => id == a.id)
  }
  // Width is the sum of visible widths with one gap between each pair: widths 80 and 60 with gap
  // 12 give 152 plus horizontal padding; height is the tallest child plus vertical padding.
  onMeasure = () => {
    children.withFilter(c => c.isVisible).foreach( c => c.doMeasure())
    val cs = children.withFilter(c => c.isVisible).toArray
    if(cs.length > 0)
      (cs.map(c => c.scroll.w ).reduce((a, b) => a + b + gap) + padding.left_right, (cs.map(c => c.scroll.h).max + padding.top_bottom))
    else
      (padding.left_right, padding.top_bottom)
  }
  onLayout = () => {
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    children.withFilter(c => c.isVisible).foreach( c => c.doLayout())

    // items without a layout attribute are aligned to the right edge
    val compos = children.withFilter(c => c.isVisible &&
      c.layoutAttr == null).toArray
    if(compos.length > 0) {
      val rw = compos.map(c => c.client.w).reduce((a,b) => a + b + gap)
      // Starts at the right edge minus the group's total width, so the last item ends at
      // padding.right: client.w 400, padding.right 0 and rw 152 give x 248.
      var x = client.w - (padding.right + rw)
      compos.foreach { ch =>
        // Centres the child in the inner height h below the top padding.
        val _y = y + (h-ch.client.h)/2
        ch.offset(x,_y)
        x += ch.client.w
        x += gap
      }
    }
    // items with layout "s" are aligned to the left edge
    val compos1 = children.withFilter(c => c.isVisible &&
      c.layoutAttr == "s").toArray
    if(compos1.length > 0) {
      var x = padding.left
      compos1.foreach { ch =>
        val _y = y + (h-ch.client.h)/2
        ch.offset(x,_y)
        x += ch.client.w
        x += gap
      }
    }

  }
}
object ButtonBar{
  private val dlgBtn01 = Symbol("dlg_btn01")
  private val dlgBtn02 = Symbol("dlg_btn02")
  private val dlgBtn03 = Symbol("dlg_btn03")
  private val dlgBtn04 = Symbol("dlg_btn04")
  private val labelStyle = Symbol("label")
  private val blackLabelStyle = Symbol("black_label")
  private val textKey = Symbol("text")
  private val focusKey = Symbol("focus")
}
