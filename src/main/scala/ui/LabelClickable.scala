/*
 * A focusable text label. While focused it fills its background with the active color, it picks
 * the text color by error, disabled or normal state, and it fires an onValidate event each time it
 * loses focus. As in Label, the text comes from a replaceable function, and the companion builds
 * instances from fixed text or from a function.
 */
package ui

import ui.Style.CENTER
import ui.UI.Graph

class LabelClickable(_textProp: () => String, _id: Symbol, _styleId: Symbol, halign: Int = CENTER)
  extends Focusable with FullStyle {

  this.id = _id
  this.styleId = _styleId
  var errorMode: Boolean = false

  var textProp: () => String = _textProp
  def text: String = textProp()
  def text_=(s: String): Unit = {
    textProp = () => s
  }

  override def paint(g: Graph): Unit = {
    super.paint(g)
    if(isFocus) {
      // The focus fill covers the whole client area before the text is drawn over it.
      g.color = style.asColor('bg_active, null)
      g.sg.fillRect(0,0,client.w,client.h)
    }
    val s = textProp()
    if(s != null && s.length > 0) {
      // errorMode wins over the disabled color, so a disabled label in error mode still shows the
      // error color.
      if (errorMode) {
        g.color = style.asColor('error_color, null)
      } else {
        if (!isEnabled) {
          g.color = disableColor
        } else {
          g.color = color
        }
      }
      g.font = font
      g.draw(textProp(), padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, halign, Style.CENTER)
    }
  }

  override def onBlur(): Unit = {
    super.onBlur()
    // Fired on every blur, whether or not the text changed.
    fireEvent(new Event('onValidate, this))
  }

  onMeasure = () => {
    val s = textProp()
    if(s != null && s.length > 0) {
      val text_w = tool.stringWidth(fm, s)
      val text_h = fm.height
      (
        text_w + padding.left_right,
        text_h + padding.top_bottom
      )
    } else {
      (
        padding.left_right ,
        fm.height + padding.top_bottom
      )
    }
  }
}

object LabelClickable {
  def apply(text: String,
            _id: Symbol,
            styleId: Symbol = 'label,
            halign: Int = CENTER) =
    new LabelClickable(() => text, _id, styleId, halign)
  def laziness(textProp: () => String,
            _id: Symbol,
            styleId: Symbol = 'label,
            halign: Int = CENTER) =
    new LabelClickable(textProp, _id, styleId, halign)
}
