/*
 * Draws a chart toolbar button as a rounded rectangle in the current style's background and border
 * colours, with one of four state images from the Images entry for imageId centred on it. The
 * measured size is fixed. The delta and expandWidth parameters move and widen the rectangle past
 * the button's client area.
 */
package chart

import app.{Icon, Images}
import ui._

class ChartImageButton(imageId:Symbol, val delta:Int = 0, val expandWidth:Int = 0) extends FullStyle with Tooltiper {
  styleId = 'chart_toolbar_button

  /**
   * 子を計測し、固定サイズを返す。
   */
  onMeasure = () => {
    // Children are still measured, but they do not affect the result: the button always reports 30
    // by 22.
    children.foreach{_.doMeasure}
    (30, 22)
  }

  override def onChangeStyle: Unit = {
    super.onChangeStyle
    // Fetches the image again after a style change, so the icon follows the new style.
    launchImg = Images(imageId)
  }

  var launchImg:Icon = Images(imageId)
  val imgLen = launchImg.getIconWidth
  val imgHeight = launchImg.getIconHeight

  // 描画
  override def paint(g:Graph):Unit = {
    // 背景
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    g.color = getBgColor
    // With delta = -8 and expandWidth = 8, the rectangle starts 8px left of the padding and keeps
    // its right edge at x + w.
    g.fillRoundRect(x + delta, y, w + expandWidth, h)
    g.color = getBorderColor
    g.drawRoundRect(x + delta, y, w + expandWidth, h)

    // 画像
    val n = if (isPress) 1 // 押下
    else if (isRollover && isEnabled) 3 // ロールオーバ
    else if (!isEnabled) 2 // 無効
    else 0 // 通常
    // Picks image n by state: 1 pressed, 3 hovered and enabled, 2 disabled, otherwise 0. The image
    // is centred inside the padded area.
    launchImg(n).paintIcon(tool.swing, g.sg, x + (w - imgLen) / 2, y + (h - imgHeight) / 2)
  }
}
