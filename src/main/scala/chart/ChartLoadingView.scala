/*
 * Shows a loading message with a reload button that starts hidden, sizing itself to its largest
 * child and stacking the button under the text.
 */
package chart

import ui._

// Now Loading ...
// ロード中に表示する View
class ChartLoadingView extends StyleCompo {
  val loadingMessage = "Now Loading ..."
  val textArea = new TextArea('mes)
  this.append(this.textArea)
  this.textArea.setText(this.loadingMessage)

  val reloadBtn = new SButton('reloadBtn, () => "再読み込み", 'sbutton_active)
  this.reloadBtn.isVisible = false
  this.append(this.reloadBtn)

  this.onMeasure = () => {
    this.textArea.parseToLines()
    this.children.foreach(_.doMeasure())
    // 子供(View) の中で一番大きい物を選び、それを親のサイズとする
    val w = this.children.map(_.scroll.w).max
    val h = this.children.map(_.scroll.h).max
    (w + this.padding.left_right, h + this.padding.top_bottom)
  }

  this.onLayout = () => {
    val x = this.padding.left
    var y = this.padding.top
    val w = this.client.w - this.padding.left_right
    val h = this.client.h - this.padding.top_bottom
    val gap = 5

    // *** テキスト ***
    this.textArea.doMeasure()
    this.textArea.doLayout()
    this.textArea.offset(x, y)
    // Moves y past the text plus the gap so the button lands below it.
    y += this.textArea.scroll.h + gap

    // *** リロードボタン(リロードが必要な場合のみ) ***
    if (this.reloadBtn.isVisible) {
      this.reloadBtn.doMeasure()
      this.reloadBtn.doLayout()
      this.reloadBtn.offset(x, y)
    }
  }
}
