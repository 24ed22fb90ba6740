/*
 * Paints one list row of fixed height 26: an on or off icon depending on isSelected, then the
 * row's text when data(null) is a String. Colors, font and icons come from the listview_row theme
 * style at construction time.
 */
package ui

import app.ColorTheme
import java.awt.Color
import Style.{LEFT, CENTER}

class SimpleListRowRender extends RowRender {

  var style = ColorTheme.style('listview_row).get
  var color = style.asColor('color, Color.WHITE)
  var font = style.asFont('font)
  var iconOn = style.asImage('icon_on)
  var iconOff = style.asImage('icon_off)

  override def height(): Int = 26

  override def paint(g: UI.Graph, _x: Int, y: Int, w: Int, h: Int): Unit = {
    var x = _x

    if( isSelected ) {
      // The icon is drawn at x 18 regardless of _x, while the text starts 4 past _x + 18 + icon
      // width, e.g. 38 for _x 0 and a 16-pixel icon.
      g.draw(iconOn, 18, y, iconOn.getIconWidth, h, LEFT, CENTER)
      x += 18+iconOn.getIconWidth
    } else {
      g.draw(iconOff, 18, y, iconOff.getIconWidth, h, LEFT, CENTER)
      x += 18+iconOff.getIconWidth
    }

    g.font = font
    g.color = color

    data(null) match {
      case text:String =>
        g.draw(text, x+4, y, w, h, LEFT, CENTER)
      case _ =>
    }
  }
}
