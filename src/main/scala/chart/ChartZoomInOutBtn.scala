/*
 * Pairs a zoom-in button and a zoom-out button side by side; each press asks the assigned
 * ChartView to change candle width by plus or minus 2. Layout reads the main chart's candle width
 * and gap to turn off whichever button has reached its limit. It then gives each button half the
 * width, with a 1px gap between them. The panel paints a divider line in that gap.
 */
package chart

import ui._

/**
  * X軸拡大縮小系コントロール
  */
class ChartZoomInOutBtn() extends FullStyle with Area51 {
  styleId = 'chart_toolbar_button
  /**
   * Must be assigned before the first layout or press, because both read it without a null check.
   */
  var chartView:ChartView = null

  val incrementCandleWidthBtn = new ChartImageButton('chart_zoom_in, expandWidth = 8) {
    id = 'incrementCandleWidth
    override def onMousePress(e: MouseEvent): Unit = {
      // The zoom call with 2 widens the candles.
      super.onMousePress(e)
      // Zoom処理
      chartView.zoom( 2 )
    }
  }
  incrementCandleWidthBtn.setTooltipText("足幅増加")
  append(incrementCandleWidthBtn)

  val decrementCandleWidthBtn = new ChartImageButton('chart_zoom_out,delta = -8, expandWidth = 8) {
    id = 'decrementCandleWidth
    override def onMousePress(e: MouseEvent): Unit = {
      super.onMousePress(e)
      // The zoom call with -2 narrows the candles.
      chartView.zoom( -2 )
    }
  }
  decrementCandleWidthBtn.setTooltipText("足幅減少")
  append(decrementCandleWidthBtn)

  // 枠線描画のためマウスイベント発生時に全体再描画
  onAreaExited( e =>
    repaint()
  )
  onAreaEntered( e =>
    repaint()
  )

  /**
    * 子ボタンを横並びにしたサイズを計測
    */
  onMeasure = () => {
    children.foreach(_.doMeasure)
    val gap = 1
    // With both buttons at their fixed 30px, the width is 30 + 1 + 30 = 61 before padding.
    val w = children.map(_.scroll.w).reduce(_ + gap + _)
    val h = children.map(_.scroll.h).max
    (padding.left_right + w , padding.top_bottom + h)
  }

  /**
    * ボタン配置
    */
  onLayout = () => {
    var x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // Zoom-out stops only at the minimum width with no gap between candles, because a gap can
    // still shrink at the minimum width.
    if ( chartView.mainChartView.candleWidth == ChartCommonData.minAshiWidth && chartView.mainChartView.candleGap == 0 )
      decrementCandleWidthBtn.isEnabled = false
    else decrementCandleWidthBtn.isEnabled = true

    if ( chartView.mainChartView.candleWidth == ChartCommonData.maxAshiWidth )
      incrementCandleWidthBtn.isEnabled = false
    else incrementCandleWidthBtn.isEnabled = true

    incrementCandleWidthBtn.doMeasure()
    // Each button is laid out at half the inner width, whatever its own measured size.
    incrementCandleWidthBtn.doLayoutWith(w / 2, h)
    incrementCandleWidthBtn.offset(x, y)
    x += incrementCandleWidthBtn.client.w

    x += 1 // 境界線表示用に1px空ける

    decrementCandleWidthBtn.doMeasure()
    decrementCandleWidthBtn.doLayoutWith(w / 2, h)
    decrementCandleWidthBtn.offset(x, y)
  }

  /**
   * 境界を表示
   */
  override def paint(g:Graph): Unit = {
    // 枠
    g.color =
      // The divider is drawn in the strong colour only while the pointer is over a button that is
      // enabled.
      if ( (incrementCandleWidthBtn.isEnabled && incrementCandleWidthBtn.isRollover ) || ( decrementCandleWidthBtn.isEnabled && decrementCandleWidthBtn.isRollover ) ) strongBorder
      else border
    // The divider is a 1px column at the exact centre of the client area.
    val (x, y, h) = (client.w / 2, 0, client.h)
    g.sg.fillRect(x, y, 1, h)
  }
}
