package contents

import java.awt.Color

import app.ColorTheme
import ui.RowRender
import ui.Table
import ui.UI._
import ui.Style
import raptor.ROrderType
import ui.Attr
import ui.Column
import ui.TableFont

/**
 * Renders one table row per close order, stacking the order's entries vertically and laying each
 * entry out as fixed-offset columns.
 */
class CLOrderRowRender(table: Table) extends RowRender {

  /**
   * Row height grows with the entry count, e.g. three entries at a 20 px line height give 60 px.
   */
  def height = data.asInstanceOf[CLOrderRow].order.count * table.tableFont.regularLineHeight

  /**
   * Its width is overwritten on every paint to match the current font size.
   */
  val lotCol = new UnitColumn(null, Attr('width -> 94, 'unit -> "Lot", 'styleId -> 'position_row_closeorder))

  val execCol = new Column(null, Attr('width -> 200, 'halign -> Style.LEFT, 'styleId -> 'position_row_closeorder))
  val expireCol = new Column(null, Attr('width -> 130, 'halign -> Style.LEFT, 'styleId -> 'position_row_closeorder))
  val trigCol = new Column(null, Attr('width -> 200, 'halign -> Style.LEFT, 'styleId -> 'position_row_closeorder))

  override def paint(g: Graph, _x: Int, _y: Int, w: Int, _h: Int): Unit = {

    // The editing background spans the visible scrolled area rather than starting at _x.
    val areaL = table.tableView.scrollLeft;
    val areaR = table.tableView.scrollLeft + w;

    val bg = if (isEditing) editingBg else null;

    if (bg != null) {
      g.color = bg;
      g.g2.fillRect(areaL, _y, w, _h);
    }

    g.font = table.tableFont.regularFont();
    g.color = if (isEditing) editingColor else color;

    val fmt = table.tool.raptor.fmtForUI;
    val row = data.asInstanceOf[CLOrderRow];
    val lineCount = row.order.count;
    // Integer division splits the row evenly and relies on height having been count times the line
    // height.
    val lineH = _h / lineCount;
    var y = _y;
    var x = _x;

    // Clips to the column's cell at the current line, so y must already point at that line.
    def draw(s: String, col: Column, xPos: Int): Unit = {
      g.create(xPos, y, col.width, lineH);
      col.paint(table, this, s, g, col.width, lineH);
      g.restore;
    }

    // Entries are read with 1-based indices.
    for (i <- (1 to lineCount)) {
      val o = row.order(i);
      x = _x + 50
      g.draw(o.kubunText, x, y, w, lineH, Style.LEFT, Style.CENTER);
      val execTextM = Map(
        TableFont.LARGE -> 96,
        TableFont.MEDIUM -> 80,
        TableFont.SMALL -> 64)

      // With MEDIUM font, columns land at _x+130 (lot), _x+254 (exec), _x+464 (expire) and _x+624
      // (trigger). Unknown sizes fall back to the MEDIUM widths.
      x += execTextM.getOrElse(table.tableFont.getSizeType, 80)

      val lotM = Map(
        TableFont.LARGE -> 114,
        TableFont.MEDIUM -> 94,
        TableFont.SMALL -> 74)

      lotCol.width = lotM.getOrElse(table.tableFont.getSizeType, 94)

      // Quantity appears only on the first line and is hidden while editing.
      if (i == 1 && !isEditing) {
        draw(fmt.lot(o.orderQty), lotCol, x);
      }

      x += lotCol.width; x += 30;

      val execM = Map(
        TableFont.LARGE -> 220,
        TableFont.MEDIUM -> 200,
        TableFont.SMALL -> 180)

      execCol.width = execM.getOrElse(table.tableFont.getSizeType, 200)

      // While editing, exec text stays visible only for TNARI orders.
      if (o.orderType == ROrderType.TNARI || !isEditing) {
        draw(OrderList.execTextForPosition(tool, o), execCol, x);
      }
      x += execCol.width; x += 10;

      val expireM = Map(
        TableFont.LARGE -> 170,
        TableFont.MEDIUM -> 150,
        TableFont.SMALL -> 130)

      expireCol.width = expireM.getOrElse(table.tableFont.getSizeType, 150)

      // Expiry is shown once, on the first line.
      if (i == 1) {
        draw(o.expireText(fmt)._1, expireCol, x);
      }
      x += expireCol.width; x += 10;

      // Empty for orders outside the trigger series; otherwise a waiting label with the activation
      // price until activateDateTime is set, then the price and timestamp.
      def trigText = {
        if (!o.orderType.isTrigSeries) ""
        else {
          if (o.activateDateTime == null) {
            "トリガ待機中 " + fmt(o.activatePrice)
          } else {
            fmt(o.activatePrice) + " " + fmt.YMDHMS(o.activateDateTime)
          }
        }
      };

      draw(trigText, trigCol, x);
      y += lineH;
    }
  }

  /**
   * The get throws if the theme lacks this style.
   */
  protected var style = ColorTheme.style('position_row_closeorder).get
  protected var editingColor: Color = style.asColor('editing_color, Color.BLACK);
  protected var editingBg: Color = style.asColor('editing_bg, Color.WHITE);
  var color = style.asColor('color, Color.WHITE);

  /**
   * The header gets only the editing background, with no text.
   */
  override def paintRowHeader(g: Graph, x: Int, y: Int, w: Int, h: Int): Unit = {
    val bg = if (isEditing) editingBg else null;
    if (bg != null) {
      g.color = bg;
      g.g2.fillRect(x, y, w, h);
    }
  }

  var isEditing: Boolean = false;

}
