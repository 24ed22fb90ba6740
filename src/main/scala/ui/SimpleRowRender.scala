/*
 * Paints one table row: first a background chosen by selection state or odd index, then each
 * visible column that overlaps the horizontal scroll window, drawn inside a region inset by
 * sideMargin. Colors come from the theme style 'table_row, with defaults for absent keys. Mouse
 * moves repaint the table view only when the pointer crosses into or out of a clickable column.
 * Presses on a clickable column go to onCellPress, which does nothing here.
 */
package ui

import app.ColorTheme
import java.awt.Color
import java.awt.Color.{BLACK, WHITE}
import ui.UI._

object SimpleRowRender {
  val sideMargin    = 10
}

class SimpleRowRender (table :Table) extends RowRender {
  import SimpleRowRender._
  import table.tableView.scrollLeft

  protected var style         :Style  = ColorTheme.style('table_row).get
  protected var color         :Color  = style.asColor('color,            WHITE)
  protected var oddbg         :Color  = style.asColor('oddbg,            WHITE)
  protected var selectedColor :Color  = style.asColor('selected_color,   BLACK)
  protected var selectedBg    :Color  = style.asColor('selected_bg,      WHITE)
  /**
   * The rollover default is null, which turns off the rollover fill in paint.
   */
  protected var rolloverBg    :Color  = style.asColor('rollover,         null )

  def height = table.tableFont.regularLineHeight

  def paint (g :Graph, _x :Int, y :Int, w :Int, h :Int) :Unit = {
    val areaL    = scrollLeft
    val areaR    = scrollLeft + w
    var colL     = _x

    // Selection wins over striping; odd rows (rowIndex 1, 3, …) get oddbg, and even unselected
    // rows are left unpainted.
    val bg = if (isSelected) selectedBg else if ((rowIndex&1) != 0) oddbg else null
    bg match {
      case null => // do nothing
      case bg => g.color = bg; g.g2.fillRect(areaL, y, w, h)
    }

    val valBox = getValue(data)
    for (col <- table.model.visibleColumns) {
      val colR = colL + col.width
      // The column span [colL, colR) is tested against the visible range; e.g. scrollLeft 100 and
      // w 200 paint a column at 250..320 but skip one at 0..100.
      if (areaL < colR && colL < areaR) {
        if (isRollover && col.isClickable && rolloverBg!=null && col.x < mouse_x && mouse_x < col.x+col.width) {
          g.color = rolloverBg; g.sg.fillRect(col.x, y, col.width, h)
          // Set only around the paintCell call below and cleared right after it, so only that
          // column's paint sees it.
          rolloveredColumnId = col.id
        }

        g.color = if (isSelected) selectedColor else color
        paintCell(col, valBox(col.id), g, y, h)
        rolloveredColumnId = null
      }
      colL += col.width + table.columnGap
    }
  }

  def paintCell (col :Column, data :Any, g :Graph, y :Int, h :Int) :Unit = {
    val x = col.x + sideMargin
    // Clamped at zero, so a column narrower than twice the margin (20) gives an empty area rather
    // than a negative width.
    val w = (col.width - sideMargin*2) max 0
    g.create(x, y, w, h)
    col.paint(table, this, data, g, w, h)
    g.restore
  }

  override def paintRowHeader (g :Graph, x :Int, y :Int, w :Int, h :Int) = {
    val bg = if (isSelected) selectedBg else if ((rowIndex&1) != 0) oddbg else null
    bg match {
      case null => // do nothing
      case bg => {
        g.color = bg
        g.g2.fillRect(x, y, w, h)
      }
    }
  }

  def getValue (row :RowData) : (Symbol => Any) = row.apply

  override def mouseMove (oldX :Int, x :Int, y :Int) :Unit = {
    val oldCol = findColumnByX(oldX)
    val newCol = findColumnByX(x)
    // Columns are compared by reference, so the view repaints only when the pointer changes column
    // and the old or new one is clickable.
    if (oldCol.getOrElse(null) ne newCol.getOrElse(null)) {
      val a = oldCol.map(_.isClickable).getOrElse(false)
      val b = newCol.map(_.isClickable).getOrElse(false)
      if (a || b)
        table.tableView.repaint
    }
  }

  override def onPress (me :MouseEvent, x :Int, y :Int) :Unit = {
    // Unlike findColumnByX, this hit test includes both column edges and ignores the scroll
    // window.
    table.model.visibleColumns.
      filter   (col => col.isClickable).
      find     (col => { val colR = col.x + col.width; col.x <= x && x <= colR }).
      foreach  (onCellPress(me, _, x, y))
  }

  def onCellPress (me :MouseEvent, col :Column, x :Int, y :Int) :Unit = {}

  private def findColumnByX (x :Int) :Option[Column] = {
    val areaL = scrollLeft
    val areaR = scrollLeft + table.tableView.client.w
    table.model.visibleColumns.
      find(col=> { val colR = col.x + col.width; areaL < colR && col.x < areaR && col.x < x && x < colR })
  }
}
