/*
 * Tallies incoming orders whose ids are in an expected set, counting receipts, executions and
 * rejects and tracking the lowest and highest execution price, then reports a Watcher status and
 * display texts. setWaitOrderIds must run before addYakujyo, since the id set starts null.
 */
package raptor

import scala.collection.mutable.ListBuffer

class YakujyoModel {
  var originCount: Int = _
  var receiveCount: Int = 0
  var yakujyoCount: Int = 0
  var rejectCount: Int = 0
  var minPrice: RDecimal = _
  var maxPrice: RDecimal = _

  private var originOrderIds: Set[String] = _
  private val recOrd: ListBuffer[Order] = ListBuffer.empty

  def isCompleted = checkComplete()
  /**
   * By default it is complete once as many orders have arrived as ids were expected; setEitherMode
   * swaps in any receipt or reject.
   */
  private var checkComplete: () => Boolean = () => originCount == receiveCount

  def setEitherMode() {
    checkComplete = () => receiveCount > 0 || rejectCount > 0
  }

  def setWaitOrderIds(ids: Seq[String]) {
    originOrderIds = ids.toSet
    originCount = ids.size
  }

  def addYakujyo(ords: Order*) {
    ords.foreach { ord =>
      if (originOrderIds.contains(ord.orderId)) {
        recOrd += ord
        receiveCount += 1
        ord.orderStatus match {
          case a if a.isDone =>
            yakujyoCount += 1
            // Option wraps the initially null bound, so the first done order sets both.
            minPrice = Option(minPrice).map(_ min ord.execPrice) getOrElse ord.execPrice
            maxPrice = Option(maxPrice).map(_ max ord.execPrice) getOrElse ord.execPrice
          case ROrderStatus.REJECT =>
            rejectCount += 1
          case _ =>
        }
      }
    }
  }

  def resultStatus = yakujyoCount match {
    case a if a > 0 => Watcher.DONE
    case _ => rejectCount match {
      case a if a > 0 => Watcher.REJECTED
      case _ => Watcher.NORECEIVED
    }
  }

  def isMultiPrice = minPrice != maxPrice
  def hasReject = originCount > yakujyoCount
  def getPriceText() = if (isMultiPrice) s"${minPrice}～${maxPrice}" else s"${minPrice}"
  def getCountText() = if (hasReject) s"${originCount}件中、${yakujyoCount}" else s"${originCount}"
}
