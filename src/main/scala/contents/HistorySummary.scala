package contents

import java.awt.Color

import app.FontInfo
import ui.{StyleCompo, Style, UI}

/** One "label: value" item of a HistorySummary; value stays null until the first result. */
class HistorySummaryCell(val id: Symbol, val label: String) {
  var value: String = null
  private[contents] var summary: HistorySummary = null

  /** Colour of the value text. */
  def getColor: Color = if (summary == null) Color.BLACK else summary.colorValue
}

/** A cell whose value is a profit: coloured by its sign like the other profit columns. */
class HistorySummaryProfitCell(id: Symbol, label: String) extends HistorySummaryCell(id, label) {
  override def getColor: Color =
    if (value == null || summary == null || summary.tool == null) super.getColor
    else summary.tool.appSetting.getProfitColor(
      if (value.startsWith("-")) -1 else if (value.forall(c => c == '0' || c == '.' || c == ',')) 0 else 1)
}

/**
 * The totals strip under a history list: its cells drawn on one line as "label value", gap
 * apart. Screens may override paint/onMeasure to arrange the cells otherwise.
 */
class HistorySummary(val cells: Seq[HistorySummaryCell], _styleId: Symbol) extends StyleCompo {
  styleId = _styleId
  padding(6, 4, 6, 4)
  cells.foreach(_.summary = this)

  var fontLabel: FontInfo = _
  var colorLabel: Color = _
  var fontValue: FontInfo = _
  var colorValue: Color = _
  private val cellGap = 16

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    fontLabel = style.asFont('font)
    colorLabel = style.asColor('color, Color.DARK_GRAY)
    fontValue = Option(style.asSymbol('value_font, null)).map(_ => style.asFont('value_font)).getOrElse(fontLabel)
    colorValue = style.asColor('value_color, colorLabel)
  }

  /** Sets the value text of the cell id and repaints. */
  def setValue(id: Symbol, text: String): Unit = {
    cells.filter(_.id == id).foreach(_.value = text)
    repaint()
  }

  override def paint(g: UI.Graph): Unit = {
    super.paint(g)
    var x = padding.left
    val y = padding.top
    val h = client.h - padding.top_bottom
    for (c <- cells) {
      g.font = fontLabel
      g.color = colorLabel
      g.draw(c.label, x, y, client.w, h, Style.LEFT, Style.CENTER)
      x += tool.stringWidth(fontLabel, c.label)
      if (c.value != null) {
        g.font = fontValue
        g.color = c.getColor
        g.draw(c.value, x, y, client.w, h, Style.LEFT, Style.CENTER)
        x += tool.stringWidth(fontValue, c.value)
      }
      x += cellGap
    }
  }

  onMeasure = () => {
    val w = cells.map(c => tool.stringWidth(fontLabel, c.label) + tool.stringWidth(fontValue, c.value)).sum +
      cellGap * (cells.size - 1).max(0)
    val h = math.max(tool.getFontMetrics(fontLabel).height, tool.getFontMetrics(fontValue).height)
    (w + padding.left_right, h + padding.top_bottom)
  }
}
