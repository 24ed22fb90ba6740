/*
 * Paints a 9×9 scroll arrow: the style's 'bg2 colour fills the box, then a triangle in the
 * component's background colour points the way `direction` picks.
 */
package ui

class ArrowButton(direction:Int) extends FullStyle {
  styleId = 'scroll_arrow
  
  onMeasure = {()=>
    (9, 9)
  }
  
  override
  def paint(g:UI.Graph) {
    import client._
    g.color = style.asColor('bg2, null) // arrow background
    g.sg.fillRect(0, 0, w, h)
    val (xp, yp) =
    // Only directions 0 to 3 are matched, and every vertex lies within 1..7, so the triangle stays
    // inside the 9-pixel box.
    direction match {
      case 0 => // up
        (Array( 1, 4, 7 ), Array( 7, 1, 7 ))
      case 1 => // right
        (Array( 1, 1, 7 ), Array( 1, 7, 4 ))
      case 2 => // down
        (Array( 1, 4, 7 ), Array( 1, 7, 1 ))
      case 3 => // left
        (Array( 1, 7, 7 ), Array( 4, 1, 7 ))
    }
    g.color = this.getBgColor
    g.sg.fillPolygon(xp, yp, xp.length)
    g.sg.drawPolygon(xp, yp, xp.length)
  }
}
