/*
 * Heading row for a menu that paints its title left-aligned and vertically centered inside the
 * padded client area.
 */
package ui

class H3Item(title:String) extends FontStyle {
  private val menuH3Sym = 'menu_h3

  styleId = menuH3Sym

  padding(6, 0, 6, 0)

  // Width is the title width plus left and right padding; height is fixed at 22.
  onMeasure = () => {
    (tool.stringWidth(fm, title) + padding.left_right, 22)
  }

  override def paint(g:UI.Graph): Unit = {
    super.paint(g)
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    g.font = font
    g.color = getTextColor
    g.draw(title, x, y, w, h, Style.LEFT, Style.CENTER)
  }
}
