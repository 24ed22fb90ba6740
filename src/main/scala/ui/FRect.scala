/*
 * Mutable double-precision rectangle held as origin x, y and size w, h, with its edges and centre
 * worked out on demand. The companion apply methods build one through set. Mutators change the
 * instance in place and return it, so calls can chain. Each edge setter keeps the opposite edge
 * fixed, which lets compose grow the rectangle to a union and clip shrink it to an intersection.
 */
package ui

object FRect {
  def apply(x:Int = 0, y:Int = 0, w:Int = 0, h:Int = 0):FRect = {
    val r = new FRect {}
    r.set(x, y, w, h)
    r
  }
  def apply(s:FRect):FRect = {
    val r = new FRect {}
    r.set(s.x, s.y, s.w, s.h)
    r
  }
  /**
   * Reads x, y, w, h from positions 0 to 3, so a shorter sequence throws.
   */
  def apply(list:Seq[Double]):FRect = {
    val r = new FRect {}
    r.set(list(0), list(1), list(2), list(3))
    r
  }
}
class FRect {
  var x = 0.0
  var y = 0.0
  var w = 0.0
  var h = 0.0

  def x2 = x+w
  def y2 = y+h
  def cx = x+(w/2)
  def cy = y+(h/2)

  def top = y
  /**
   * Keeps bottom fixed: with y=10 and h=20, setting top to 15 gives y=15 and h=15.
   */
  def top_=(_top:Double) = {
    val _b = bottom
    y = _top
    bottom = _b
  }
  def bottom = y2
  def bottom_=(_b:Double) = {
    h = _b - y
  }

  def left = x
  def left_=(_left:Double) = {
    val _r = right
    x = _left
    right = _r
  }
  def right = x2
  def right_=(_r:Double) = {
    w = _r - x
  }

  def set(x:Double, y:Double, w:Double, h:Double):FRect = {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this
  }
  def set(r:FRect):FRect = {
    this.x = r.x;
    this.y = r.y;
    this.w = r.w;
    this.h = r.h;
    this
  }
  def home():FRect = {
    this.x = 0; this.y = 0;
    this
  }
  def trans(x:Double, y:Double):FRect = {
    this.x += x;
    this.y += y;
    this
  }
  def trans(p:Position):FRect = {
    this.x += p.x;
    this.y += p.y;
    this
  }
  def sub(b:Border):FRect = {
    this.x += b.left;
    this.y += b.top;
    this.w -= b.left_right
    this.h -= b.top_bottom
    this
  }
  def expand(b:Border):FRect = {
    this.x -= b.left;
    this.y -= b.top;
    this.w += b.left_right
    this.h += b.top_bottom
    this
  }
  /**
   * A point on the left or top edge counts as inside, but one on the right or bottom edge does
   * not.
   */
  def contains(x:Double, y:Double):Boolean = {
    val _x = x - this.x
    val _y = y - this.y
    0 <= _y && _y < h &&
      0 <= _x && _x < w
  }
  def contains(rect:Rect):Boolean = {
    this.top<=rect.top &&
      this.left<=rect.left &&
      rect.right<=this.right &&
      rect.bottom<=this.bottom
  }
  def compose(rect:FRect) = {
    this.left = this.left.min(rect.left)
    this.top = this.top.min(rect.top)
    this.right = this.right.max(rect.right)
    this.bottom = this.bottom.max(rect.bottom)
  }
  def clip(rect:FRect) = {
    this.left = this.left.max(rect.left)
    this.top = this.top.max(rect.top)
    this.right = this.right.min(rect.right)
    this.bottom = this.bottom.min(rect.bottom)
  }

  def toSeq = Seq(x, y, w, h)

  override def toString():String = {
    s"r(${x},${y})-(${w},${h})"
  }
}
