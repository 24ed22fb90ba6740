/*
 * Abstract framed number display. Subclasses give the text, sign, selection, error and read-only
 * state and the spin action, and each paint copies these into one shared Render.Unit before
 * drawing it inside the padding.
 */
package orderform

import ui._
import ui.UI.Graph

/**
 * 枠付きの数値表示(単位付き)。エラー時は赤く表示する。
 * クリックでポップアップ入力を開くのは利用側(onPress)、ホイールと上下ボタンは onSpin に回す。
 */
abstract class ValueCompoNumber extends StyleCompo with Rolloverable with Wheeler {
  styleId = 'orderitem_numinput

  def isError: Boolean
  def valueText: String
  def isSelected: Boolean
  def signum: Int
  def onSpin(amount: Int): Unit
  def isReadOnly: Boolean

  private val _render = new Render.Unit
  _render.padding(0, 4, 0, 4)
  _render.style = new StyleHelper('orderitem_numinput)
  _render.valueStyle = new StyleHelper('orderitem_numvalue)
  _render.unitStyle = new StyleHelper('orderitem_unit)
  def render(): Render.Unit = _render

  // 読み取り専用の間はクリックもホイールも受けない
  override def isEnabled = super.isEnabled && (parent == null || !isReadOnly)

  onMeasure = () => (80, 25)

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    // The Render.Unit holds its own style helpers, so it must reload them here.
    _render.reloadStyle()
  }

  /**
   * Negated, so a wheel amount of 1 calls onSpin(-1).
   */
  override def onWheel(me: MouseEvent, amount: Int): Unit = onSpin(-amount)

  override def paint(g: Graph): Unit = {
    super.paint(g)
    // The error and enabled looks show only while selected.
    _render.isError = isSelected && isError
    _render.isEnabled = isSelected && isEnabled
    _render.signum = signum
    _render.value = valueText
    _render.paint(g, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom)
    // The frame is drawn only if the style defines 'focus_border.
    if (isRollover && isEnabled && style != null) {
      Option(style.asColor('focus_border, null)).foreach { c =>
        g.color = c
        g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
      }
    }
  }
}
