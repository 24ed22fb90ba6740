/*
 * Builds a table column from attribute values with defaults, keeps its theme style, colour and
 * font resolved from styleId, and paints string cell data. getColumnWithXAt maps a horizontal
 * position to a visible column by adding up widths from the left.
 */
package ui

import java.awt.Color

import app.{ColorTheme, FontInfo}
import ui.Style._
import ui.UI._

object Column {
  val Sortable = 0
  val NotSortable = 1

  // finds the visible column whose horizontal span contains x
  def getColumnWithXAt(model: TableModel, x: Int): Option[Column] = {
    var colL = 0
    model.visibleColumns.find(col => {
      val _colL = colL
      val _colR = colL + col.width
      colL = colL + col.width
      // Both edges are inclusive, so a shared border goes to the left column: with widths 10 and
      // 20, x=10 gives the first column and x=25 gives the second.
      _colL <= x && x <= _colR
    })
  }
}

class Column(
              val id: Symbol,
              attr: Attr
            ) {


  var title: String = attr.asString('title, null)
  val originWidth: Int = attr.asInt('width, 10)
  var width: Int = attr.asInt('width, 10)
  var sortable: Int = attr.asInt('sortable, Column.NotSortable)
  var halign: Int = attr.asInt('halign, CENTER)
  var visibleOnly: Boolean = attr.asBoolean('visibleOnly, false)
  var isClickable: Boolean = attr.asBoolean('clickable, false)
  var sortIndex: Int = _
  var isVisible = true

  // resources
  var styleId: Symbol = attr.asSymbol('styleId, 'table_row)
  var style: Style = _
  var color: Color = _
  var font: FontInfo = _

  // Must run after styleId is set above, and the theme lookup's get throws if no style has that
  // id.
  onChangeStyle()

  def onChangeStyle(): Unit = {
    style = ColorTheme.style(styleId).get
    color = style.asColor('color, Color.WHITE)
    font = style.asFont('font)
  }

  var x: Int = _

  def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int): Unit = {
    g.font = table.tableFont.regularFont()
    data match {
      case txt: String => g.drawS(txt, 0, 0, w, h, halign, CENTER)
      case _ =>
    }
  }
}
