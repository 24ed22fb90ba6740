package assist

import java.awt.Color

import ui._
import ui.UI.Graph

/**
 * A colour palette popup under base. Clicking a swatch closes it and calls back with that colour;
 * with alpha given, the colour gets that alpha. The current colour is framed.
 */
object ColorChooser {
  private val cols = 10
  private val cell = 18
  private val gap = 2

  /** A row of greys, then rows of ten hues from strong and dark to pale. */
  val palette: Seq[Color] = {
    val greys = (0 until cols).map { i => val v = 255 - i * 255 / (cols - 1); new Color(v, v, v) }
    val sb = Seq((0.25f, 1f), (0.5f, 1f), (1f, 1f), (1f, 0.75f), (1f, 0.5f), (0.5f, 0.6f))
    greys ++ sb.flatMap { case (s, b) => (0 until cols).map(i => Color.getHSBColor(i.toFloat / cols, s, b)) }
  }

  def show(root: PopupRoot, base: Compo, c: Color, alpha: Option[Int] = None)(callback: Color => Unit): Unit = {
    var popup: Popup = null
    val p = new Palette(c, { col =>
      popup.close()
      callback(alpha.map(a => new Color(col.getRed, col.getGreen, col.getBlue, a)).getOrElse(col))
    })
    popup = new Popup(p)
    root.showAsPulldown(base, popup)
  }

  private class Palette(current: Color, onSelect: Color => Unit) extends StyleCompo {
    styleId = 'box
    padding(6, 6, 6, 6)
    private val rows = (palette.size + cols - 1) / cols

    onMeasure = () => (padding.left_right + cols * (cell + gap) - gap, padding.top_bottom + rows * (cell + gap) - gap)

    private def indexAt(x: Int, y: Int): Option[Int] = {
      val cx = (x - padding.left) / (cell + gap)
      val cy = (y - padding.top) / (cell + gap)
      val i = cy * cols + cx
      if (x >= padding.left && y >= padding.top && cx < cols && i < palette.size) Some(i) else None
    }

    onClickD { (e, me) =>
      val (x, y) = me.posOnLocal(this)
      indexAt(x, y).foreach(i => onSelect(palette(i)))
    }

    override def paint(g: Graph): Unit = {
      super.paint(g)
      for ((col, i) <- palette.zipWithIndex) {
        val x = padding.left + (i % cols) * (cell + gap)
        val y = padding.top + (i / cols) * (cell + gap)
        g.color = col
        g.sg.fillRect(x, y, cell, cell)
        val sel = current != null && col.getRGB == (current.getRGB | 0xff000000)
        g.color = if (sel) Color.BLACK else Color.GRAY
        g.sg.drawRect(x, y, cell - 1, cell - 1)
        if (sel) {
          g.color = Color.WHITE
          g.sg.drawRect(x + 1, y + 1, cell - 3, cell - 3)
        }
      }
    }
  }
}
