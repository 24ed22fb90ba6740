package chart

class Line(val p1x: Double, val p1y: Double, val p2x: Double, val p2y: Double) {
  /**
   * 直線の方程式 Ax + By + C = 0 を求める
   *
   * ax + by + c = 0 式を変形すると以下のようになる
   * y = - (a / b)x - (c / b)
   *
   * X座標が0の時のY座標は、-(c / b)となる
   */
  val a = p1y - p2y
  /**
   * A vertical line has b = 0, so intersectY divides by zero. For (0,0)-(2,4), a is -4, b is 2 and
   * c is 0, so intersectY(1) is 2.
   */
  val b = p2x - p1x
  val c = (p1x * p2y) - (p2x * p1y)

  /**
   * 指定X座標での直線Y座標を求める
   */
  def intersectY(x: Double) = {
    (-1 * ((a * x) + c)) / b
  }

  /**
   * 指定Y座標での直線X座標を求める
   */
  def intersectX(y: Double) = {
    (-1 * ((b * y) + c)) / a
  }

  override def toString() = {
    s"((${p1x},${p1y}):(${p2x},${p2y})) ${a},${b},${c}"
  }

}
