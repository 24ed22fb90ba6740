/*
 * Makes a compo a drop target. The lookup returns the deepest visible receiver under the point, or
 * else this one when any of its dropFlavors is supported by the transfer. The location hooks do
 * nothing by default, with importLocationMoved returning true; only importData must be
 * implemented.
 */
package ui

import java.awt
import java.awt.datatransfer.DataFlavor

import javax.swing.TransferHandler

//--------------------
// Behavior: Catchable
//--------------------

trait DropReceiver extends Compo {
  protected[ui] var dropFlavors:Array[DataFlavor] = _

  def importLocationStart(sender:DragSender,p:awt.Point)     : Unit = {}
  def importLocationMoved(sender:DragSender,p:awt.Point)     : Boolean = true
  def importLocationExited()    : Unit = {} //TODO 始点を戻したい
  def importData(flavor:DataFlavor, data:AnyRef,p:awt.Point) : Unit

  override def getDropReceiverAt(x:Int,y:Int,support:TransferHandler.TransferSupport) : Option[DropReceiver] = {
    if(client.contains(x,y) == false) return None

    children
      .filter(_.isVisible)
      .filter(_.client.contains(x,y))
      .flatMap(_.getDropReceiverAt(x,y,support))
      .toSeq
      .headOption match {
      case Some(a) => Option(a)
      case None => if(isSupportFlavor(support)) Option(this) else None
    }
  }

  private def isSupportFlavor(support:TransferHandler.TransferSupport) = {
    // Null dropFlavors means this compo never accepts a drop itself, though its children still
    // can.
    if(dropFlavors != null) dropFlavors.exists(support.isDataFlavorSupported(_))
    else false
  }
}
