/*
 * Immutable sizes, margins, vertical display range and design for one chart render; it is drawable
 * only when neither range bound is NaN.
 */
package chart

import chart.design.DesignItem

import ui.Border

/**
 * 描画時点のチャート全体画像で固定の情報。基本不変
 */
class ChartViewInfo(
    val height: Int,
    val width: Int,
    val chartWidth: Int,
    val chartHeight: Int,
    val margin: Border,
    val displayMin: Double,
    val displayMax: Double,
    val design: DesignItem) {

  // displayMin/MaxがNaNの場合は描画できない
  def nonDrawable = !isDrawable
  def isDrawable = !displayMin.isNaN && !displayMax.isNaN
}
