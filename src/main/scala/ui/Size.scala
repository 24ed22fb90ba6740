package ui

/**
 * Mutable width and height. The companion apply builds a new instance; the instance apply and set
 * change this one in place.
 */
object Size {
  def apply(w:Int = 0, h:Int = 0):Size = {
    val s = new Size
    s.set(w, h)
    s
  }
}
class Size {
  var w = 0
  var h = 0

  def set(w:Int, h:Int):Unit = {
    this.w = w
    this.h = h
  }
  def set(s:Size):Unit = set(s.w, s.h)

  def apply(w:Int, h:Int):Unit = set(w, h)
  def apply(s:Size):Unit = set(s)

  def asTuple2:(Int,Int) = (w, h)

  override def toString = "s(" + w + "," + h + ")"
}
