/*
 * Holds mutable state for drawing one table row (its data, selection, rollover column and mouse
 * position) alongside abstract height and paint, plus no-op header and mouse hooks.
 */
package ui

trait RowRender {
  var data: RowData = _
  var isSelected = false
  var rowIndex: Int = _

  var isRollover = false
  var rolloveredColumnId: Symbol = null
  var mouse_x: Int = _
  var row_y: Int =_

  var tool: UITool = _

  def height: Int
  def paint(g: UI.Graph, x: Int, y: Int, w: Int, h: Int): Unit
  def paintRowHeader(g: UI.Graph, x: Int, y: Int, w: Int, h: Int): Unit = {/* nop */}

  def mouseMove(oldX: Int, x: Int, y: Int): Unit = {}

  def onPress(me: MouseEvent, x:Int, y: Int) :Unit = {}
}
