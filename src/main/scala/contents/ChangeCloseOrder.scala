/*
 * Opens the close-order change screen for one order id, passing the tool a "changecloseorder"
 * contents whose "target" map holds "order" plus any optional price, trail or trigger values. The
 * class reuses CloseOrder and changes only its kind, its capture prefix and its empty-table text.
 */
package contents

import ui.UITool
import scala.collection.mutable.HashMap
import raptor.RDecimal

object ChangeCloseOrder {
  def openContents(tool: UITool, oid: String) {
    // Only this plain open looks for an existing window with the same order id and brings it to
    // the front; the chart variants always open a new one.
    val always = tool.desktopManager.getActiveContents.collect { case a: ChangeCloseOrder => a }
      .find { a => a.changeOrderId == oid }
    
    always match {
      case Some(b) =>
        tool.getWindowControler(b).toFront
      case None =>
        tool.openContents("changecloseorder", Map( "target" -> Map("order" -> oid) ) )
    }
  }
  def openContentsForChart(tool: UITool, oid: String, p1: RDecimal = null, p2: RDecimal = null, trig: RDecimal = null) {
    // Null arguments are left out, so a call with only trig gives a target of order and trigger.
    var p = new HashMap[String, String]() ++ Map("order" -> oid)
    if (p1 != null) p += ("price1" -> p1.toString)
    if (p2 != null) p += ("price2" -> p2.toString)
    if (trig != null) p += ("trigger" -> trig.toString)

    tool.openContents("changecloseorder", Map( "target" -> p.toMap ) )
  }
  def openContentsForTrailChart(tool: UITool, oid: String, t1: RDecimal = null, t2: RDecimal = null, trig: RDecimal = null) {
    var p = new HashMap[String, String]() ++ Map("order" -> oid)
    if (t1 != null) p += ("trail1" -> t1.toString)
    if (t2 != null) p += ("trail2" -> t2.toString)
    if (trig != null) p += ("trigger" -> trig.toString)

    tool.openContents("changecloseorder", Map( "target" -> p.toMap ) )
  }
}

class ChangeCloseOrder(paramJson: String) extends CloseOrder(paramJson) {
  override def kind: String = "changecloseorder"
  override def sendCapturePrefix: String = "決済注文変更"
  // Text shown when the table has no rows.
  table.emptyText = "ご指定の決済注文は既に約定しているか、取消されています。"
}
