/*
 * Builds an if-done composite order request by filling the inherited order with a first leg and
 * then a closing second leg, both sent to one service path. A first-leg method, ifNari at the
 * current rate or ifStream at a given price, stores the pair, side, quantity and straddle and
 * writes the first leg's parameters. A done method must come after it, because each second leg
 * reads the stored side and is always placed on the opposite side, with openClose "2" and GTC
 * expiry. Each done method also adds a short text describing the second leg to detailTexts.
 */
package raptor

import ui.UITool

class IfDoneOrderBuilder extends OrderBuilder {

  val service = "/condor-server-ws/services/compositOrderService/executeCompositOrder";

  def ifNari(cp:CP, straddle:RStraddle, side:RSide, qty:Int, rate:Rate, tool:UITool) = {
    // The stored side is what every done method later flips to get the second leg's side.
    this._cp = cp
    this._side = side
    this._qty = qty
    this._straddle = straddle
    // price and tick id of the rate the order is placed on
    val tickPrice = if ( rate == null ) {
      ("", "")
    } else {
      (if (side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString);
    }
    order.service = service
    // The straddle decides openClose: ARI sends "1", NASI sends "3", and any other straddle throws
    // a MatchError before the leg is added.
    order.param += ("inputOrderDtoOfFirst" -> Map (
        "orderSubId" -> "4",
        "orderType" -> ROrderType.NARI.code,
        "orderQty" -> qty.toString,
        "symbolCode" -> cp.code,
        "side" -> side.code,
        "openClose" -> (straddle match {case RStraddle.ARI => "1"; case RStraddle.NASI => "3"}),
        "straddle" -> straddle.code,
        "closeSeq" -> tool.appSetting.getCloseSeq(tool.raptor),
        "closeOption" -> tool.appSetting.getCloseOption(tool.raptor),
        "clientTickPrice" -> tickPrice._1,
        "clientTickId" -> tickPrice._2
    ))
    order
  }

  /**
   * Builds the first leg as a SASI order at the caller's price with the given slippage. A spread
   * of None is sent as an empty acceptSpread, and a null time as an empty clientTickCalcDateTime.
   */
  def ifStream(cp:CP, straddle:RStraddle, side:RSide, qty:Int, price:RDecimal, seq:Long, time:RDateTime,
               slip:Int, spread:Option[Int], tool:UITool) = {
    this._cp = cp
    this._side = side
    this._qty = qty
    this._straddle = straddle
    order.service = service
    order.param += ("inputOrderDtoOfFirst" -> Map (
        "orderSubId" -> "7",
        "orderType" -> ROrderType.SASI.code,
        "orderQty" -> qty.toString,
        "symbolCode" -> cp.code,
        "side" -> side.code,
        "openClose" -> (straddle match {case RStraddle.ARI => "1"; case RStraddle.NASI => "3"}),
        "straddle" -> straddle.code,
        "slippagePrice" -> slip.toString,
        "price" -> price.toString,
        "acceptSpread" -> spread.map(_.toString).getOrElse(""),
        "closeSeq" -> tool.appSetting.getCloseSeq(tool.raptor),
        "closeOption" -> tool.appSetting.getCloseOption(tool.raptor),
        "clientTickId" -> Option(seq).map(_.toString).getOrElse(""),
        "clientTickCalcDateTime" -> Option(time).map(_.toRaptorFormat()).getOrElse("")
    ))
    order
  }

  /**
   * The assert limits the pip-based second leg to SASI, CSASI or BACSASI, and the pip distance
   * goes in pipSpread while the price fields stay empty.
   */
  def doneWithPip(orderType:ROrderType, pip:Int) = {
    assert(orderType == ROrderType.SASI
        || orderType == ROrderType.CSASI
        || orderType == ROrderType.BACSASI)
    // For example, a pip value of 20 adds "DONE:" followed by the type's short text and "20pips".
    detailTexts += ("DONE:" + orderType.shortText + pip + "pips")
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10",
        "orderType" -> orderType.code,
        "slippagePrice" -> "",
        "side" -> RSide.opposite(_side).code,
        "openClose" -> "2",
        "pipSpread" -> pip.toString,
        "orderExpireType" -> ROrderExpireType.GTC.code,
        "price" -> "",
        "triggerPrice" -> "",
        "adjPrice" -> ""
    ))
  }

  /**
   * The trail amount is sent as adjPrice, and pipSpread, price and triggerPrice stay empty.
   */
  def doneForTrail(trail:RDecimal) = {
    detailTexts += ("DONE:" + ROrderType.TRAIL.shortText + trail.toString)
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10",
        "orderType" -> ROrderType.TRAIL.code,
        "slippagePrice" -> "",
        "side" -> RSide.opposite(_side).code,
        "openClose" -> "2",
        "pipSpread" -> "",
        "orderExpireType" -> ROrderExpireType.GTC.code,
        "price" -> "",
        "triggerPrice" -> "",
        "adjPrice" -> trail.toString
    ))
  }

  /**
   * A plain SASI second leg carries its limit in the price field, not in triggerPrice.
   */
  def doneForSasi(price:RDecimal) = {
    detailTexts += ("DONE:" + ROrderType.SASI.shortText + price.toString)
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10",
        "orderType" -> ROrderType.SASI.code,
        "side" -> RSide.opposite(_side).code,
        "openClose" -> "2",
        "orderExpireType" -> ROrderExpireType.GTC.code,
        "price" -> price.toString,
        "triggerPrice" -> "",
        "adjPrice" -> ""
    ))
  }

  /**
   * CSASI carries the given price as triggerPrice and leaves price empty.
   */
  def doneForCSasi(price:RDecimal) = {
    detailTexts += ("DONE:" + ROrderType.CSASI.shortText + price.toString)
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10",
        "orderType" -> ROrderType.CSASI.code,
        "side" -> RSide.opposite(_side).code,
        "openClose" -> "2",
        "orderExpireType" -> ROrderExpireType.GTC.code,
        "price" -> "",
        "triggerPrice" -> price.toString,
        "adjPrice" -> ""
    ))
  }

  /**
   * BACSASI uses the same layout as CSASI, with the price as triggerPrice and an empty price
   * field.
   */
  def doneForBACSasi(price:RDecimal) = {
    detailTexts += ("DONE:" + ROrderType.BACSASI.shortText + price.toString)
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10",
        "orderType" -> ROrderType.BACSASI.code,
        "side" -> RSide.opposite(_side).code,
        "openClose" -> "2",
        "orderExpireType" -> ROrderExpireType.GTC.code,
        "price" -> "",
        "triggerPrice" -> price.toString,
        "adjPrice" -> ""
    ))
  }

}
