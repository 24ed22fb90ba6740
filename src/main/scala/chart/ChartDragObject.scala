package chart

import ui.{MouseEvent, UI, UITool}

/**
 * An object on the chart that can be dragged.
 */
trait ChartDragObject {

  def onDrag(px: Int, py: Int, evtSrc: MouseEvent): Unit
  def onExit(): Unit
  /**
   * view carries the layout and display range fixed for this paint.
   */
  def paint(g: UI.Graph, view: ChartViewInfo, tool: UITool): Unit
}
