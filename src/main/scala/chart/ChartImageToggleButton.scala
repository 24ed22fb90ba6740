/*
 * Draws the same button as ChartImageButton, but with a selected flag that holds the pressed look.
 * While selected, the background and border use the press colours and the pressed image is shown.
 * The class never changes the flag itself; the code that owns the button sets it.
 */
package chart

import ui._

class ChartImageToggleButton(imageId:Symbol, delta:Int = 0, expandWidth:Int = 0) extends ChartImageButton(imageId, delta, expandWidth) {
  styleId = 'chart_toolbar_button
  private var _selected = false

  def selected: Boolean = _selected
  /**
   * Only stores the value. It does not repaint, so the caller must call repaint to show the
   * change.
   */
  def selected_=(value: Boolean): Unit = _selected = value

  // 描画
  override def paint(g:Graph):Unit = {
    // 背景
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // Selection takes precedence over hover and disabled colours when painting the background.
    g.color = if (selected) press else getBgColor
    g.fillRoundRect(x + delta, y, w + expandWidth, h)
    g.color = if (selected) pressBorder else getBorderColor
    g.drawRoundRect(x + delta, y, w + expandWidth, h)

    // 画像
    val n = if (isPress || selected) 1 // 押下
    else if (isRollover && isEnabled) 3 // ロールオーバ
    else if (!isEnabled) 2 // 無効
    else 0 // 通常
    // Here n is 1 when pressed or selected, 3 when hovered and enabled, 2 when disabled, and 0
    // otherwise.
    launchImg(n).paintIcon(tool.swing, g.sg, x + (w - imgLen) / 2, y + (h - imgHeight) / 2)
  }
}
