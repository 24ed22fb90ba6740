/*
 * A mutable integer point. The companion builds new instances from coordinates, a tuple or another
 * Position, while the trait's methods overwrite or shift the same object in place.
 */
package ui

object Position {
  def apply(x: Int = 0, y: Int = 0): Position = {
    val p = new Position {}
    p.x = x
    p.y = y
    p
  }
  def apply(t: (Int,Int)):Position = apply(t._1, t._2)
  /**
   * Copies the point, so later changes to either object leave the other unchanged.
   */
  def apply(p: Position):Position = apply(p.x, p.y)
}

trait Position {
  var x = 0
  var y = 0
  def set(t: (Int,Int)):Unit = {
    x = t._1
    y = t._2
  }
  def set(x:Int, y:Int):Unit = {
    this.x = x
    this.y = y
  }
  def set(p:Position):Unit = {
    this.x = p.x
    this.y = p.y
  }
  def add(p:Position):Unit = {
    this.x += p.x
    this.y += p.y
  }
  def sub(p:Position):Unit = {
    this.x -= p.x
    this.y -= p.y
  }
  def apply(x:Int, y:Int):Unit = set(x, y)
  def toTuple2:(Int,Int) = (x,y)
  override def toString = "p(" + x + "," + y + ")"
}
