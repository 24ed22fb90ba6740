/*
 * Supplies the render for each row and receives style-change notifications.
 */
package ui

trait RowRenderFactory {

  def getRowRender(row: RowData): RowRender

  def onChangeStyle(): Unit
}
