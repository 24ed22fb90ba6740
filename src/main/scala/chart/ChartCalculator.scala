package chart

import raptor.RCPrice4

object ChartCalculator {

  /**
   * 同時線＝０、陽線＝１、陰線＝－１を判定
   */
  def judgeChartForm(rcPrice4: RCPrice4): Int = {
    if (rcPrice4.open == rcPrice4.close)
      0
    else if (rcPrice4.open < rcPrice4.close)
      1
    else
      -1
  }

  /**
   * 上ひげの判定
   */
  def hasUpperLine(rcPrice4: RCPrice4): Boolean = {
    rcPrice4.open.max(rcPrice4.close) < rcPrice4.high
  }

  /**
   * 下ひげの判定
   */
  def hasLowerLine(rcPrice4: RCPrice4): Boolean = {
    rcPrice4.open.min(rcPrice4.close) > rcPrice4.low
  }

  /**
   * クライアント座標の値(絶対位置)を、チャート表示内容の座標値に変換
   * @param height クライアントの高さ
   * @param min  チャート表示の最小値
   * @param max  チャート表示の最大値
   * @param point 変換するクライアントの値
   */
  def clientToValue(height: Long, min: Double, max: Double, point: Long): Double = {
    // Equal min and max are allowed and give min. With height 100, min 0, max 50 and point 20: 80
    // * 50 / 100 + 0 = 40.
    if (min > max) assert(false)
    (height - point) * (max - min) / height + min
  }

  /**
   * チャート表示内容の値を、クライアント座標の値(絶対位置)に変換
   * @param height クライアントの高さ
   * @param min  チャート表示の最小値
   * @param max  チャート表示の最大値
   * @param value 変換するチャート値
   */
  def valueToClient(height: Long, min: Double, max: Double, value: Double): Int = {
    assert((max - min) > 0)
    // Client y grows downward, so max maps to 0. With height 100, min 0, max 50 and value 40, y is
    // 20. The Int cast truncates toward zero, so adding 0.5 rounds only non-negative y.
    val y = height - ((value - min) * height) / (max - min)
    (y + 0.5).asInstanceOf[Int]
  }

  /**
   * valueToClientの丸めない版
   */
  def valueToClientF(height: Long, min: Double, max: Double, value: Double): Double = {
    assert((max - min) > 0)
    val y = height - ((value - min) * height) / (max - min)
    // The 0.5 offset is kept so results line up with the rounded version.
    y + 0.5
  }
}
