package app

import java.awt.Color
import assist.ColorChooser
import ui._
import ui.UI.Graph

/** A label and a colour swatch; the swatch opens the colour chooser and shows the chosen colour. */
class ColorBtnItem(_id: Symbol, text: String) extends Compo {
  id = _id
  val label = Label(text)
  val btn = new SButton('btn, () => "", 'menu_des_btn) with Popupper {
    background = Color.WHITE
    onMeasure = () => (45, 18)
    override def onChangeStyle(): Unit = {
      val c = background
      super.onChangeStyle()
      background = c
    }
    override def getBgColor(): Color = background
    onClick { e =>
      if (isEnabled) ColorChooser.show(this, this, background)(c => { background = c; repaint() })
      e.consume()
    }
  }
  if (text.nonEmpty) append(label)
  append(btn)
  Layout.setHorizontalLayoutTo(this, 6)
}
