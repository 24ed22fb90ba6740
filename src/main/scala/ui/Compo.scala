/*
 * Base node of a custom widget tree that is painted and hit-tested inside one Swing host, reached
 * through tool.swing. Each compo keeps its children sorted by z, with next links between siblings,
 * and is attached to or detached from a UITool recursively. Geometry runs in stages: doMeasure
 * stores a preferred size in scroll, onLayout sizes and places children, and recalcClientPosition
 * turns offsets into root coordinates in client and the clipped realRect. doPaint, repaint and the
 * hit tests then read those. Mouse input descends to the topmost visible child containing the
 * point, while Events bubble upward through parents until consumed.
 */
package ui

import java.awt

import javax.swing.{SwingUtilities, TransferHandler}

import scala.collection.mutable.ListBuffer
import desktop.{ContentSection, DividedLayout}
import ui.UI.Graph
import util.Log

trait Compo  { thisCompo =>
  var id:Symbol = null
  def idOpt:Option[Symbol] = if(id == null) None else Some(id)

  protected var _isVisible :Boolean = true
  def isVisible = _isVisible
  def isVisible_= (f:Boolean) = _isVisible = f

  protected var _isEnabled:Boolean = true
  def isEnabled = _isEnabled
  def isEnabled_= (f:Boolean) = _isEnabled = f

  var layoutAttr:String = null
  var z=0

  /**
   * Position relative to the parent's client origin before the parent's scroll is applied;
   * convertToRootClient sums these up the chain.
   */
  val offset   = Position()
  var parent:Compo = null
  /**
   * Next sibling in z order, rebuilt by sortChildren and used by iterator to move sideways without
   * indexes.
   */
  var next:Compo   = null
  /**
   * Rectangle in root coordinates: recalcClientPosition sets its position and layout sets its
   * size.
   */
  val client        = Rect()
  var scrollLeft = 0
  var scrollTop  = 0
  /**
   * Content size from the last doMeasure; also the layout size when doLayout is used or a negative
   * size is passed to doLayoutWith.
   */
  val scroll       = Size()
  /**
   * client clipped to the parent's realRect, or zero-sized when it lies outside; repaint uses it
   * to bound the Swing repaint.
   */
  val realRect     = Rect()
  val padding      = new Border()

  var tool:UITool = _

  private var _children = ListBuffer.empty[Compo]

  final def children:Iterator[Compo] = _children.toList.iterator // a copy: callers remove children while iterating
  final def isNoChild = _children.isEmpty

  final def isDisplayable: Boolean = {
    if (tool == null) false
    else tool.swing.isDisplayable
  }

  var onChildrenChanged: ()=>Unit = { () => }

  final def appendAll(chs:Compo*):Unit = {
    for(ch <- chs) append(ch)
  }

  /**
   * The child is attached at once only when this compo already has a tool; otherwise it is
   * attached later together with this subtree.
   */
  final def append(ch:Compo, layoutAttr:String=null): Compo = {
    assert(ch != null)

    if (layoutAttr != null) ch.layoutAttr = layoutAttr
    _children.append(ch)
    sortChildren();
    ch.parent = this
    if(tool != null) {
      ch.attached(tool)
    }
    onChildrenChanged()

    ch
  }

  final def remove(ch:Compo): Unit = {
    val i = _children.indexWhere(_ eq ch)
    // Matching is by reference. For a child after the first, the previous sibling's next link is
    // made to skip it. A compo that is not a child changes nothing but still triggers
    // onChildrenChanged.
    if(i > 0) {
      // Detaching before clearing parent lets the child's onDetached still see its parent.
      ch.detached()
      _children(i-1).next = ch.next
      _children.remove(i)
      ch.parent = null
    } else if(i == 0) {
      ch.detached()
      _children.remove(i)
      ch.parent = null
    }
    onChildrenChanged()
  }

  final def removeMe(): Unit = {
    if (this.parent != null) {
      this.parent.remove(this)
    }
  }

  final def sortChildren(): Unit = {
    // The sort is by descending z and is stable, so equal z keeps insertion order. Children early
    // in the list are painted last and get mouse events first.
    _children = _children.sortBy(_.z * -1)
    val it = _children.iterator
    var old:Compo = null
    while(it.hasNext) {
      val n = it.next()
      n.next = null
      if(old != null) old.next = n
      old = n
    }
  }

  // 自分自身を含む子孫を深さ優先でたどる
  final def iterator = new Iterator[Compo] {
    val start = thisCompo
    var now:Compo = null

    def hasNext = _next != null

    def next() = {
      now = _next
      now
    }

    // Pre-order step: first child, else next sibling, else the next sibling of the nearest
    // ancestor below start. For A with children B (which holds D) and C, the order is A, B, D, C.
    // From C the climb reaches start and yields null, so siblings of start are never visited.
    private def _next:Compo = {
      if(now == null) start
      else if(now._children.size > 0) now._children.head
      else if(now eq start) null
      else if(now.next == null) {
        var p = now.parent
        while(p ne start) {
          if(p.next != null) return p.next
          p = p.parent
        }
        null
      }
      else now.next
    }
  }

  //TODO 重くないかチェックしなければ
  final def queryByLayout(attr:String): Iterator[Compo] = {
    // A null attr matches the children that have no layout attribute.
    for(x <- _children.iterator if x.layoutAttr == attr) yield x
  }

  final def queryByLayoutFirst(attr:String): Option[Compo] = {
    _children.find(_.layoutAttr == attr)
  }

  /**
   * True only when this compo and every ancestor up to the root are visible.
   */
  def getActualVisible:Boolean = {
    def f(p:Compo):Boolean = {
      //TODO 内部フラグ isAttached てのを作って 再帰なしで速くしよう
      if(p == null) true
      else if(p.isVisible == false) false
      else f(p.parent)
    }
    f(this)
  }

  /**
   * Tool and flag are set before recursing, and children are attached before this compo's own
   * onAttached runs, so that hook sees an attached subtree.
   */
  final def attached(tool:UITool): Unit = {
    this.tool = tool
    _isAttached = true
    children.foreach(_.attached(tool))
    onAttached()
  }

  private var _isAttached:Boolean = false
  final def isAttached:Boolean = _isAttached // ルートからつながってる

  def onAttached():Unit = {}
  def onDetached():Unit = {}

  /**
   * Reverse order of attached: children first, then onDetached while isAttached is still true,
   * then the flag is cleared; traits rely on this to undo registrations.
   */
  final def detached(): Unit = {
    children.foreach(_.detached())
    onDetached()
    _isAttached = false
  }

  final def doLayoutWith(width:Int,height:Int): Unit = {
    // A negative size falls back to the measured one; e.g. doLayoutWith(-1, 40) after measuring
    // 120x30 lays out at 120x40.
    client.w = if(width >= 0) width else scroll.w
    client.h = if(height >= 0) height else scroll.h
    onLayout()
  }

  final def doLayout(): Unit = {
    client.size(scroll)
    onLayout()
  }

  var onLayout:()=> Unit = { () => }

  final def doMeasure(): Unit = {
    val (w,h) = onMeasure()
    this.scroll(w,h)
  }

  /**
   * Returns (width, height); by default every compo measures 10x10.
   */
  var onMeasure:()=> (Int,Int) = {() => (10,10)} //width,height

  //------------------------------------
// Up to here Lifecycle
  //------------------------------------

  /**
   * clipRectはコンポ座標系
   */
  protected[ui] def doPaint(g:Graph,clipRect:Rect): Unit = {
    if(isAttached == false) {
      return
    }
    // Copies the clip so the caller's rectangle stays unchanged for its other children, then
    // narrows it to this compo.
    val _clipRect = Rect(clipRect)
    _clipRect.clip(client)

    if(isNeedPaint) {
      g.create(_clipRect.x,_clipRect.y,_clipRect.w,_clipRect.h)
      // The shift puts the painting origin at client's top-left minus the scroll; e.g. client.x
      // 100, clip.x 120 and scrollLeft 0 give a shift of -20.
      val dx = client.x  - _clipRect.x
      val dy = client.y  - _clipRect.y
      g.sg.translate(dx-scrollLeft,dy-scrollTop)

      paint(g)
      g.restore()
    }
    // Reverse list order paints the lowest z first, so higher z ends up on top; hidden, empty and
    // non-overlapping children are skipped.
    _children.reverseIterator.filter(_.isVisible).filter(c => {
      c.client.w > 0 && c.client.h>0
    }).foreach(c => {
      if(_clipRect.isCross(c.client)) {
        c.doPaint(g,_clipRect)
      }
    })
  }

  def paint(g:Graph) : Unit = {}
  /**
   * When false, paint is skipped for this compo only; children are painted either way, and
   * Paintable sets it to true.
   */
  protected[this] var isNeedPaint = false

  def repaint(): Unit = {
    if(isDisplayable == false || isAttached == false) return
    if(realRect.size.w == 0 || realRect.size.h == 0) return
    tool.swing.doRepaint(realRect.x,realRect.y,realRect.w,realRect.h)
  }

  private var revalidateCount = 0 //TODO いるか？
  final def revalidate(): Unit = {
    if(isDisplayable == false || isAttached == false) return

    // Coalesces calls: each queued block decrements the count, and only the block that brings it
    // to zero does the work. Three calls before the UI thread runs give counts 2, 1, 0, so only
    // the third block measures, lays out, positions and repaints.
    revalidateCount += 1
    UI.runOnUI {
      revalidateCount -= 1
      if(isDisplayable && revalidateCount == 0) {
        doMeasure()
        // Keeps the current client size, so only the content is measured and laid out again.
        doLayoutWith(client.w,client.h)
        recalcClientPosition()
        repaint()
      } else {
        if(revalidateCount >= 5) {
          Log.dev(s"revalidate: many canceled cnt=${revalidateCount}")
        }
      }
    }
  }

  /**
   * Same steps as revalidate, run synchronously and without a repaint.
   */
  final def doLayoutImmidiate() : Unit = {
    if(isDisplayable) {
      doMeasure()
      doLayoutWith(client.w,client.h)
      recalcClientPosition()
    }
  }

  /*
    全ての client の位置を再帰的にセットします。
   */
  final def recalcClientPosition(): Unit = {
    // Runs top-down, so the parent's realRect is already current when the child clips against it;
    // calling this on a subtree assumes its ancestors are up to date.
    val (cx,cy) = convertToRootClient(0,0)
    client.pos(cx,cy)
    realRect.set(client)
    if(this.parent != null)  {
      if(realRect.isCross(parent.realRect)) {
        realRect.clip(parent.realRect)
      } else {
        realRect.size.set(0,0) // 範囲外
      }
    }

    children.foreach(_.recalcClientPosition())
  }

  private[ui] def getCompoAt(x:Int,y:Int) : Option[Compo] = {
    // Returns the deepest visible compo containing the point. Children are tried lazily in z order
    // and the first hit wins; with no hit, this compo is returned.
    if(client.contains(x,y) == false) return None
    children
      .filter(_.isVisible)
      .map(_.getCompoAt(x,y))
      .find(_ match {
        case None => false
        case Some(a) => true
      }) match {
      case Some(a) => a
      case None => Option(this)
    }
  }

  private[ui] def getDropReceiverAt(x:Int,y:Int,support:TransferHandler.TransferSupport) : Option[DropReceiver] = {
    if(client.contains(x,y) == false) return None

    // Compo itself never accepts drops; it only searches its children, and DropReceiver overrides
    // this. A ContentSection found under a DividedLayout whose isClockOnly holds yields no
    // receiver.
    children
      .filter(_.isVisible)
      .filter(_.client.contains(x,y))
      .flatMap(_.getDropReceiverAt(x,y,support))
      .collectFirst { case r => r } match {
      case Some(s:ContentSection) => {
        s.parent match {
          case p:DividedLayout if p.isClockOnly => None
          case _ => Some(s)
        }
      }
      case other => other
    }
  }

  final protected[ui] def convertToRootClient(x:Int,y:Int): (Int,Int) = {

    // Adds this offset, subtracts the parent's scroll and recurses; a child at offset (10,5)
    // inside a root with scrollTop 20 maps local (0,0) to (10,-15).
    val _x = x + this.offset.x
    val _y = y + this.offset.y

    if(parent != null) parent.convertToRootClient(_x-parent.scrollLeft,_y-parent.scrollTop)
    else (_x,_y)
  }

  //------------------------------
  // カーソル
  //------------------------------

  var cursor:awt.Cursor = null

  //------------------------------
  // Event Handling: Dispatch
  //------------------------------

  def fireEvent(event:Event) : Unit = {
    // Each compo's own listeners run, then its parent's, until one consumes the event or the root
    // has been passed.
    var c = this
    while(c != null) {
      c.processEvent(event)
      c = if(event.hasConsume) null else c.parent
    }
  }

  protected[ui] def processEvent(event:Event) = eventDispatcher.dispatch(event)
  private val eventDispatcher = new EventDispatcher

  final def on(eventName:Symbol)(f: Event=>Unit): ListenerHandler =
    eventDispatcher.on(eventName)(f)

  /**
   * The DummyImplicit gives this overload a different erased signature from the curried form.
   */
  final def on(eventName:Symbol, f: Event=>Unit)(implicit d: DummyImplicit): ListenerHandler = on(eventName)(f)

  /**
   * These helpers consume after the handler so the event bubbles no further; the D variants cast
   * the event detail to a MouseEvent.
   */
  final def onClick(f: Event=>Unit): ListenerHandler =
    on('click){ x => f(x); x.consume }

  final def onClickD(f: (Event,MouseEvent)=>Unit): ListenerHandler =
    on('click){ x => f(x,x.detail.asInstanceOf[MouseEvent]); x.consume }

  final def onPress(f: Event=>Unit): ListenerHandler =
    on('press){ x => f(x); x.consume }

  final def onPressD(f: (Event,MouseEvent)=>Unit): ListenerHandler =
    on('press){ x => f(x,x.detail.asInstanceOf[MouseEvent]); x.consume }

  //===============================================
  // Event Handling
  //===============================================

  /*
    マウスイベントを補足するためのメソッドです。子供に先に補足されると補足されません。
   */

  //--------------------
  // Rollover
  //--------------------

  protected[ui] def onMouseExited(e:MouseEvent): Unit = {
    isRollover = false
  }

  protected[ui] def onMouseEntered(e:MouseEvent): Unit = {
    isRollover = true
    tool.setCursor(cursor)
  }

  var isRollover = false

  //--------------------
  // Press
  //--------------------
  var isPress = false

  protected[this] var lastPressPositionOpt:Option[Position] = None

  /**
   * Acts only between a press and its release: isPress follows whether the pointer is over the
   * compo, and the drag tracer gets the screen offset from the press point.
   */
  private[ui] def onMouseDragged(e:MouseEvent): Unit = if(lastPressPositionOpt.isDefined) {
    (isRollover,isPress) match {
      case (true , false) => { isPress = true; repaint()}
      case (false,  true) => { isPress = false; repaint()}
      case _ =>
    }
    if(dragTracer != null) {
      val (x,y) = e.posOnScreen
      val lastPressPosition = lastPressPositionOpt.get
      dragTracer.onMouseDragging(x - lastPressPosition.x, y - lastPressPosition.y)
    }
  }

  protected[ui] def onMouseMoved(e:MouseEvent): Unit = {
  }

  protected[ui] def onMousePress(e:MouseEvent): Unit = {
    isPress = true
    // Stored in screen coordinates, the unit onMouseDragged compares against.
    lastPressPositionOpt = Some(Position(e.posOnScreen))
    repaint()

    fireEvent(Event.pressEvent(this,e))
    this match {
      case f:Focusable => f.focus()
      case _ =>
    }
  }

  private[ui] def onMouseRelease(e:MouseEvent): Unit = if(lastPressPositionOpt.isDefined) {
    try {
      if (dragTracer != null) {
        dragTracer.onMouseDragExited()
        dragTracer = null
      }
      // A click fires only when the release point hit-tests back to this same compo; the finally
      // ends the press even if the tracer or a handler throws.
      tool.swing.scaledGetCompoAt(e.src.getX, e.src.getY) match {
        case Some(c) if c eq this =>
          isRollover = true
          onMouseClick(e)
        case _ =>
      }
    } finally {
      lastPressPositionOpt = None
    }
  }

  protected[ui] def onMouseClick(e:MouseEvent): Unit = {
    fireEvent(Event.clickEvent(this,e))
    isPress = false
    repaint()
  }

  /**
   * Offers the event to visible children under the point in z order and stops at the first one
   * that consumes it. If none does and this compo is enabled, it takes the press and consumes the
   * event: any button for RightClickable, otherwise only the left button. A disabled compo leaves
   * the event unconsumed for its caller.
   */
  private[ui] def processMouseEvent(me:MouseEvent) : Unit = {
    val (cx,cy) = me.pos

    children
      .withFilter(_.isVisible)
      .withFilter(_.client.contains(cx,cy))
      .find(c => {
        c.processMouseEvent(me)
        me.isConsume
      }) match {
      case Some(consumer) => ()
      case None =>
        if(isEnabled) {
          if(this.isInstanceOf[RightClickable]) {
            onMousePress(me)
          } else {
            if(SwingUtilities.isLeftMouseButton(me.src)) {
              onMousePress(me)
            }
          }

          me.consume(this)
        }
    }
  }

  /**
   * Same descent as for mouse events, but an enabled compo only consumes the wheel event and takes
   * no action.
   */
  private[ui] def processWheelEvent(me:MouseEvent) : Unit = {
    val (cx,cy) = me.pos

    children
      .withFilter(_.isVisible)
      .withFilter(_.client.contains(cx,cy))
      .find(c => {
        c.processWheelEvent(me)
        me.isConsume
      }) match {
      case Some(consumer) => ()
      case None =>
        if(isEnabled) {
          me.consume(this)
        }
    }
  }

  var dragTracer:DragTracer = _

  override def toString: String = s"${getClass.getName}(id:${id})"

  //--------------------
  // Utils
  //--------------------

  def locationOnScreen:(Int,Int) = {
    // client is in unscaled root coordinates, so it is multiplied by the host's scale before the
    // host's screen location is added.
    val sp1 = tool.swing.getLocationOnScreen
    val (sx,sy) = ((client.x * tool.swing.scale).toInt,(client.y * tool.swing.scale).toInt)
    (sx + sp1.x,sy + sp1.y)
  }
}

object Compo {
  /**
   * Truncates toward zero when imported, e.g. 12.9 becomes 12.
   */
  implicit def CompoD2i(d:Double):Int = d.toInt
}
