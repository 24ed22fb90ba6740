package ui.layout

import app.ColorTheme

/**
 * Preferred size of a part in a row of the custom order panel. The row style id names a theme
 * style, and the part name is the key read from it; without either, the default is kept.
 */
object RowStyleManager {
  def getDesiredHeight(rowStyleId: String, partName: String, default: Int): Int =
    Option(rowStyleId).flatMap(id => ColorTheme.style(Symbol(id))).map(_.asInt(Symbol(partName), default)).getOrElse(default)
}
