/*
 * A focusable text button whose measured size is its text width plus horizontal padding, at a
 * fixed height of 30. Paint draws the style's background render, a focus border, the centred text
 * and an optional right-aligned icon. Pressing space clicks it through tool.doClick unless
 * disableKeyPressAction is set.
 */
package ui

import java.awt.Color
import java.awt.event.KeyEvent.VK_SPACE

import ui.Style._
import ui.UI._

/**
  * 按钮
  *
  * @param attr                  属性，读取 text、command 和 focus
  * @param disableKeyPressAction 不允许空格按下时发出普通点击事件
  */
class Button(_id: Symbol, attr: Attr = Attr(), _styleID: Symbol = 'button, disableKeyPressAction: Boolean = false) extends Compo with Focusable with FullStyle {
  id = _id
  styleId = _styleID
  var _text: String = attr.asString('text, "")
  var command: String = attr.asString('command, "")

  def text_=(t: String) = _text = t

  def text = _text

  padding.set(24, 4, 24, 4)
  var stringWidth = 0
  onMeasure = () => {
    // With the default 24/24 horizontal padding, text 50 px wide measures as (98, 30).
    stringWidth = (tool.stringWidth(fm, text) * 1.0).toInt
    (stringWidth + padding.left_right, 30)
  }

  override def onAttached = {
    super.onAttached()
    if (attr != null && attr.asBoolean('focus, false)) focus()
  }

  var focusBorder: Color = _

  override def onChangeStyle = {
    super.onChangeStyle()
    // This stays null when the style has no focus_border, and paint then draws no border even
    // while focused.
    focusBorder = style.asColor('focus_border, null)
  }

  override def paint(g: Graph): Unit = {
    style.asRender('bgrender).foreach(_ (this, g))
    val tx = (client.w - stringWidth) / 2
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    if (isFocus && focusBorder != null) {
      g.color = focusBorder
      // Subtracting one from width and height keeps the outline inside the padded w by h area.
      g.sg.drawRect(x, y, w - 1, h - 1)
    }
    g.color = getTextColor()
    g.font = font
    g.draw(text, x, y, w, h, CENTER, CENTER)
    if (icon != null) {
      val ix = client.w - (4 + icon.getIconWidth)
      g.draw(icon(this), ix, y, icon.getIconWidth, h, RIGHT, CENTER)
    }
  }

  override def onKeyPressed(e: java.awt.event.KeyEvent): Unit = {
    super.onKeyPressed(e)
    // Space is handled only after the inherited key handling has run, and other keys are ignored
    // here.
    if (!disableKeyPressAction) e.getKeyCode match {
      case VK_SPACE => tool.doClick(this)
      case _ =>
    }
  }

}
