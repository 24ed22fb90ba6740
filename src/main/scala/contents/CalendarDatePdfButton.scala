/*
 * A text button that sizes itself to its text plus padding, fills its background while pressed,
 * outlines itself on rollover, and can draw a PDF icon.
 */
package contents

import app.Images
import ui._

class CalendarDatePdfButton(_id: Symbol, attr:Attr = Attr(), _styleID:Symbol='calendar_date_button) extends FullStyle {
  id = _id
  styleId = _styleID

  var _text = attr.asString('text, "")
  var _current = attr.asString('current, "")
  var _iconpdf = attr.asString('iconpdf, "")

  def text = _text

  var command = attr.asString('command, "")

  padding.set(1, 1, 20, 6)

  var stringWidth = 0

  // Stores the text width in stringWidth, then returns width and height with the padding added.
  onMeasure = () => {
    stringWidth = (tool.stringWidth(fm, _text) * 1.0).toInt
    (stringWidth + padding.left_right, fm.height + padding.top_bottom)
  }

  override def paint(g: UI.Graph) = {
    if (isPress) {
      g.color = getBgColor
      g.sg.fillRect(0, 0, client.w, client.h)
    } else if (isRollover) {
      g.color = getBorderColor
      // Subtracting one from width and height keeps the outline's right and bottom edges inside
      // the client area.
      g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
    }
    val tx = (client.w - stringWidth) / 2
    g.color = getTextColor
    g.font = font

    // Only the exact string "true" shows the icon.
    if(_iconpdf=="true") {
      g.draw(Images('icon_pdf),  padding.left + 14, padding.top + 2)
    }

    g.draw(_text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom,
      Style.CENTER, Style.CENTER)
  }

}
