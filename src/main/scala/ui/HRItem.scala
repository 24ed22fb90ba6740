package ui

/**
 * Separator row that draws a one-pixel horizontal line across the padded width, at the vertical
 * middle of the client area.
 */
class HRItem extends StyleCompo {
  private val hrSym = 'hr
  
  styleId = 'menu_hr
  isEnabled = false

  padding(0, 5, 0, 5)

  onMeasure = () => {
    (20, 11)
  }

  override def paint(g:UI.Graph): Unit = {
    super.paint(g)

    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val ly = y + (h / 2)

    // The line color comes from the style's hr entry.
    g.color = style.asColor(hrSym, null)
    g.sg.fillRect(x, ly, w, 1)
  }
}
