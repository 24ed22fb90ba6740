/*
 * Holds mutable edge thicknesses for the four sides of a box, with sums of opposite sides and copy
 * helpers; the companion builds fresh instances from numbers, AWT Insets or another Border.
 */
package ui

import java.awt.Insets

class Border(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0) {

  /**
   * Total horizontal inset, e.g. left 3 and right 5 give 8.
   */
  def left_right = left + right

  def top_bottom = top + bottom

  def set(left: Int, top: Int, right: Int, bottom: Int) = {
    this.left = left
    this.top = top
    this.right = right
    this.bottom = bottom
  }

  def set(src: Border): Unit = {
    this.left = src.left
    this.top = src.top
    this.right = src.right
    this.bottom = src.bottom
  }

  def apply(l:Int, t:Int, r:Int, b:Int){
    set(l,t,r,b)
  }

  override def toString = {
    s"Border=($left,$top,$right,$bottom)"
  }

}

object Border {

  def apply(left: Int, top: Int, right: Int, bottom: Int) = new Border(left, top, right, bottom)

  def apply(is: Insets) = new Border(is.left, is.top, is.right, is.bottom)

  def apply(is: Border) = new Border(is.left, is.top, is.right, is.bottom)

}
