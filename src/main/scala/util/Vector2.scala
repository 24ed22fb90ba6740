/*
 * Mutable 2D vector whose add, mul and normalize work in place; the companion's create methods
 * build the offset from a start point to an end point.
 */
package util

import ui.Position

class Vector2(var x: Double = 0.0, var y: Double = 0.0) {
  def add(v: Vector2) {
    x += v.x
    y += v.y
  }

  def mul(n: Double) {
    x *= n
    y *= n
  }

  /**
   * Divides by the length and returns this; a zero vector gets NaN components.
   */
  def normalize = {
    val n = norm()
    x /= n
    y /= n
    this
  }

  def norm() = Math.sqrt(x * x + y * y)
}

object Vector2 {
  def create(x0: Double, y0: Double, x1: Double, y1: Double) =
    new Vector2(x1 - x0, y1 - y0)

  def create(from: Position, to: Position) =
    new Vector2(to.x - from.x, to.y - from.y)
}
