/*
 * Lets a compo start a Swing drag and serve its own data. startDrag records the pointer in local
 * coordinates, raises the dragging flag and hands the compo to the host as the Transferable;
 * exportDone lowers the flag. The Transferable methods read dragFlavors and getDragData, so
 * implementers must set dragFlavors before a drag.
 */
package ui

import java.awt.datatransfer.{DataFlavor, Transferable}

//--------------------
// Behavior: Draggable
//--------------------

trait DragSender  extends Compo with Transferable {
  private[this] var _isDragging = false
  def isDragging = _isDragging

  protected[this] var dragFlavors:Array[DataFlavor] = _
  def getDragData(flavor:DataFlavor) : AnyRef

  var dndPosition = Position(0,0)

  final def startDrag(me:MouseEvent) = {
    dndPosition.set(me.posOnLocal(this))
    _isDragging = true
    tool.swing.startDrag(this,me.src)
  }

  final def exportDone(a:Transferable,b:Int) = {
    _isDragging = false
  }

  //--------------------------------
  // javax.swing.TransferHandler
  //--------------------------------

  final override def getTransferData(flavor:DataFlavor): AnyRef  = getDragData(flavor)
  final override def getTransferDataFlavors = dragFlavors
  final override def isDataFlavorSupported(flavor:DataFlavor): Boolean = dragFlavors.exists(_ == flavor)

}
