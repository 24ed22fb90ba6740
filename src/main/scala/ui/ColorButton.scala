/*
 * A 45x18 button painted in its chosen color. A click opens ColorChooser, stores the picked color
 * and fires 'onChange, which calls the listeners added through onChange.
 */
package ui

import java.awt.Color

import assist.ColorChooser
import ui.UI.Graph

class ColorButton(_id: Symbol) extends SButton(_id, () => "", 'menu_des_btn) with Popupper {
  private var _color: Color = Color.WHITE
  def getColor(): Color = _color
  /**
   * Fires no 'onChange event; only a pick made in the chooser does.
   */
  def setColor(c: Color): Unit = {
    _color = c
  }
  def onChange(f: Color => Unit): ListenerHandler = {
    on('onChange)(e => f(_color))
  }
  override def paint(g: Graph): Unit = {
    background = _color
    super.paint(g)
  }

  onMeasure = () => ((45, 18))
  onClick { e =>
    val _ = ColorChooser.show(this,
      this,
      _color)(newColor => {
        _color = newColor
        fireEvent(new Event('onChange, this))
      })
    e.consume()
  }
}
