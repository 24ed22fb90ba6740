/*
 * Draws table cell content onto a UI.Graph: Unit paints one value with an optional unit label, and
 * Grid paints a header row of GridCol titles followed by rows of strings. Both hold StyleHelper
 * references that reloadStyle refreshes, and paint reads these styles, so they must be set first.
 * Grid.doMeasure replaces the line heights with font heights, so calling it before paint keeps
 * layout and drawing in step.
 */
package ui

object Render {

	class Unit {
		val padding = new Border()
		var signum = 0
		var unit: String = _
		var value: String = _
		var gap = 2
		var style: StyleHelper = _
		var valueStyle: StyleHelper = _
		var unitStyle: StyleHelper = _
		var customizeColor = () => null.asInstanceOf[java.awt.Color]
		var plColor = (sign: Int) => null.asInstanceOf[java.awt.Color]
		var isEnabled = true
		var isError = false
		var halign = Style.RIGHT
		var valign = Style.CENTER

		var tableFont: TableFont = _

		def reloadStyle () = {
			if (style != null) style.reload
			if (unitStyle != null) unitStyle.reload
			if (valueStyle != null) valueStyle.reload
		}

		/**
		 * The background is filled only when the chosen error or normal background color is
		 * non-null. Text is drawn inside the area shrunk by padding, between g.create and
		 * g.restore.
		 */
		def paint (g: UI.Graph, x: Int, y: Int, _w: Int, _h: Int): scala.Unit = {
			val color = if (isError) style.errorBg else style.bg
			Option(color).foreach{ c =>
				g.color = c
				g.sg.fillRect(x, y, _w, _h) 
			}

			var w = _w - padding.left_right 
			var h = _h - padding.top_bottom

			g.create(x + padding.left, y + padding.top, w, h)

			var _vw = w
			if (unit != null)
			{
				val info = Option(tableFont).map(_.editUnitFont()).getOrElse(unitStyle.font)
				g.font = info

				// Color priority is disabled, then error, then plColor for the signum, then the
				// unit style's color; a null disabled or error color falls through to plColor.
				g.color = Option(if (!isEnabled)
								unitStyle.style.asColor('disable_color)
							else if (isError)
								unitStyle.errorColor
							else null)
							.getOrElse(
								Option(plColor(signum))
								.getOrElse(unitStyle.color)
							)

				// unit text is right-aligned; the value gets the remaining width
				var unitWidth = g.sg.getFontMetrics().stringWidth(unit)
				g.draw(unit, w - unitWidth, 0, unitWidth, h, Style.LEFT, valign)
				// For example, with w 100, unit width 20 and gap 2, the value gets the first 78
				// pixels.
				_vw -= unitWidth + gap
			}
			 
			val info = Option(tableFont).map(_.editValueFont()).getOrElse(valueStyle.font)
			g.font = info
			g.color = if (! isEnabled)
							valueStyle.style.asColor('disable_color)
						else if (isError) 
							valueStyle.errorColor
						else Option(customizeColor()).orElse(Option(plColor(signum))).getOrElse(valueStyle.color)

			g.draw(value, 0, 0, _vw, h, halign, valign)

			g.restore()

		}
	}

	class Grid  {

		var columnLineH = 30
		var dataLineH = 30
		var lineGap = 2

		var columnStyle: StyleHelper = _
		var dataStyle: StyleHelper = _

		var columns = Seq.empty[GridCol]
		var data: Seq[Seq[String]] = _

		def reloadStyle () = {
			if (columnStyle != null) columnStyle.reload
			if (dataStyle != null) dataStyle.reload
		}

		def paint(g: UI.Graph, x: Int, _y: Int, _w: Int, _h: Int): scala.Unit = {
			import Style._

			var y = _y

			g.color = columnStyle.color
			g.font = columnStyle.font

			var _x = x
			columns.foreach { col => 
				g.draw(col.title, _x, y, col.width, columnLineH, CENTER, CENTER)
				_x += col.width
			}

			y += columnLineH + lineGap

			g.color = dataStyle.color
			g.font = dataStyle.font

			data foreach { row =>
				var _x = x
				// zip stops at the shorter side, so extra cells or extra columns are not drawn.
				row.zip(columns).foreach {case (value, col) => 
					g.draw(value, _x, y, col.width, dataLineH, col.halign, CENTER)
					_x += col.width
				}
				y += dataLineH + lineGap
			}
		}

		def doMeasure(tool: UITool): (Int, Int) = {
			columnLineH = tool.getFontMetrics(columnStyle.font).height
			dataLineH = tool.getFontMetrics(dataStyle.font).height

			val len = data.length
			// With 3 rows, dataLineH 20 and lineGap 2, dh is 64. With no rows it is minus lineGap,
			// so the returned height is just columnLineH.
			val dh = len*dataLineH + (len -1)*lineGap

			val w = columns.map(_.width).sum

			(w, columnLineH + dh + lineGap)
		}
	}
}

object GridCol {
	def apply(title: String, width: Int, halign: Int) = {
		new GridCol(title, width, halign)
	}
}

class GridCol (
	val title: String,
	val width: Int,
	val halign: Int,
)
