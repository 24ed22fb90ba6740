/*
 * Numeric helpers for clamping, vector length and finiteness checks.
 */
package util

object RMath {
  def maxmin(v:Int, min:Int, max:Int) = Math.min(Math.max(v, min), max)
  def scale(dx: Double, dy: Double) = Math.sqrt(dx * dx + dy * dy)
  def isFinite(v: Double) = !(v.isNaN || v.isInfinity)
}
