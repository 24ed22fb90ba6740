/*
 * Shows a label as a clickable calendar button that sizes itself to its text and paints press and
 * hover feedback.
 */
package contents

import ui._
import ui.UI._
import ui.Style._

class ReportCalendarDateButton(_id:Symbol, attr:Attr = Attr()) extends FullStyle {
	id = _id
	styleId = 'calendar_month_button
	var _text = attr.asString('text, "")
	def text = _text
	var _current = attr.asString('current, "")
	var command = attr.asString('command, "")
	
	padding.set(6, 6, 6, 6)
	var stringWidth = 0
	// A 40-pixel label measures 52 wide, with 6 padding per side.
	onMeasure = () => {
		stringWidth = (tool.stringWidth(fm, _text) * 1.0).toInt
		(stringWidth + padding.left_right, fm.height + padding.top_bottom)
	}

	override def paint(g:Graph):Unit = {
		// Press outranks rollover, so a pressed button gets a fill but no outline.
		if(isPress) {
			g.color = getBgColor
			g.sg.fillRect(0, 0, client.w, client.h)
		} else if(isRollover) {
			g.color = getBorderColor
			// Subtracting one keeps the outline's right and bottom edges inside the client area.
			g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
		}

		val tx = (client.w - stringWidth) / 2
		g.color = getTextColor
		g.font = font
		g.draw(_text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, CENTER, CENTER)
	}
}
