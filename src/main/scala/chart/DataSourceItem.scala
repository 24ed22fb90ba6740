/*
 * Clickable label for one data-source setting. It measures to its text width and font height plus
 * padding. It draws the text left-aligned and vertically centred, and underlines it while strong.
 */
package chart

import ui._
import ui.Style.{LEFT, CENTER}

/**
 * 通貨ペア、足種別、データ種別、表示形式などの設定項目の表示コンポーネント
 */
class DataSourceItem(_styleID:Symbol = 'sbutton) extends FullStyle with Area51 with Popupper {
  id = 'chartdatasourceitem
  styleId = _styleID
  padding(0, 1, 0, 1)
  onClick((e) => {})

  var text:String = ""

  onMeasure = () => {
    val tw = tool.stringWidth(fm, text)
    val th = fm.height
    (tw+padding.left_right, th+padding.top_bottom)
  }

  def setText(s:String):Unit = {
    text = s
  }

  /**
   * Strong while hovered or while isCPAreaEnter is set from outside; subclasses replace this rule
   * with their own flags.
   */
  override def isStrong:Boolean = {
    isRollover || isCPAreaEnter
  }

  var isCPAreaEnter:Boolean = false

  var isAshiAreaEnter:Boolean = false

  override def paint(g:UI.Graph):Unit = {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // テキストを描画
    g.color = style.asColor('color)
    g.font  = style.asFont('font)
    g.draw(text, x, y, w, h, LEFT, CENTER)

    // ストロングモードの時はアンダーラインを描く
    if (isStrong) {
      val fm = g.sg.getFontMetrics()
      val lh = (fm.getAscent() + fm.getDescent())
      // The underline sits just under the vertically centred text: with h=20 and
      // ascent+descent=14, (20-14)/2=3, so y=y+17.
      g.sg.fillRect(x, y + h - (h-lh)/2, w, 1)
    }
  }
}
