package ui

/**
 * Integer twin of FRect. x,y live in pos and w,h in size, so both are live views of this rect.
 * Factory methods return a new instance.
 */
object Rect {
  def apply(x:Int = 0, y:Int = 0, w:Int = 0, h:Int = 0):Rect = new Rect().set(x, y, w, h)
  def apply(r:Rect):Rect = new Rect().set(r)
  def apply(r:java.awt.Rectangle):Rect = new Rect().set(r.x, r.y, r.width, r.height)
}
class Rect {
  val pos  = Position()
  val size = Size()

  def x = pos.x
  def x_=(v:Int) = pos.x = v
  def y = pos.y
  def y_=(v:Int) = pos.y = v
  def w = size.w
  def w_=(v:Int) = size.w = v
  def h = size.h
  def h_=(v:Int) = size.h = v

  def x2 = x+w
  def y2 = y+h
  def cx = x+(w/2)
  def cy = y+(h/2)

  def top = y
  /** Moves the top edge and keeps the bottom fixed, as FRect does. */
  def top_=(_top:Int) = {
    val _b = bottom
    y = _top
    bottom = _b
  }
  def bottom = y2
  def bottom_=(_b:Int) = h = _b - y
  def left = x
  def left_=(_left:Int) = {
    val _r = right
    x = _left
    right = _r
  }
  def right = x2
  def right_=(_r:Int) = w = _r - x

  def set(x:Int, y:Int, w:Int, h:Int):Rect = {
    pos.set(x, y)
    size.set(w, h)
    this
  }
  def set(r:Rect):Rect = set(r.x, r.y, r.w, r.h)

  def home():Rect = {
    pos.set(0, 0)
    this
  }
  def trans(dx:Int, dy:Int):Rect = {
    x += dx
    y += dy
    this
  }
  def sub(b:Border):Rect = {
    x += b.left
    y += b.top
    w -= b.left_right
    h -= b.top_bottom
    this
  }

  /** The left and top edges are inside, the right and bottom edges outside. */
  def contains(x:Int, y:Int):Boolean = {
    val _x = x - this.x
    val _y = y - this.y
    0 <= _y && _y < h && 0 <= _x && _x < w
  }
  def contains(r:Rect):Boolean =
    top <= r.top && left <= r.left && r.right <= right && r.bottom <= bottom

  /** True when the two rects share some area. */
  def isCross(r:Rect):Boolean =
    x < r.x2 && r.x < x2 && y < r.y2 && r.y < y2

  /** Shrinks this rect in place to the overlap; with no overlap, w or h goes negative. */
  def clip(r:Rect):Rect = {
    left = left.max(r.left)
    top = top.max(r.top)
    right = right.min(r.right)
    bottom = bottom.min(r.bottom)
    this
  }

  /** 0 inside, else the distance to the nearest point of the rect. */
  def distance(px:Int, py:Int):Double = {
    val dx = if(px < x) x - px else if(px > x2) px - x2 else 0
    val dy = if(py < y) y - py else if(py > y2) py - y2 else 0
    math.sqrt(dx.toDouble*dx + dy.toDouble*dy)
  }

  override def toString():String = s"r(${x},${y})-(${w},${h})"
}
