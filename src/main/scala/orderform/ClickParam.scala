package orderform

import raptor.RSide

/**
 * The click that sent an order: the mouse position local to the pressed button, the button's size,
 * the time on the server clock, and the side of the order.
 */
class ClickParam {
  var mousePos: (Int, Int) = (0, 0)
  var btnSize: (Int, Int) = (0, 0)
  var clickTime: Long = 0L
  var side: RSide = null

  /** The same keys as OrderClickInfo's user agent: mx, my, bw, bh, ct (as text: JSON params hold no Long), sd (side code or ""). */
  def toMap: Map[String, Any] = Map(
    "mx" -> mousePos._1, "my" -> mousePos._2,
    "bw" -> btnSize._1, "bh" -> btnSize._2,
    "ct" -> clickTime.toString, "sd" -> Option(side).map(_.code).getOrElse(""))
}
