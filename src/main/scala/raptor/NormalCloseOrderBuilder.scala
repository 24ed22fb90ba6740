/*
 * Builds close-order requests for held positions and summarises them for display. The caller first
 * assigns positions, which pairs each position with a lot quantity. It then calls one of five
 * builders: market, streaming, normal, time-specified or OCO. Each builder sets the same exit
 * service path on the inherited order and adds two params: a cancelOtherOrder flag and
 * exitOrderDtos, a list with one entry per position in positions order. No shown builder reads its
 * tool argument.
 */
package raptor

import ui.UITool

//
// ポジションに対する決済注文を構築する
//

class NormalCloseOrderBuilder extends OrderBuilder {

  // 明細欄のコードと乗数

  override def makeDetailText: String = {

    // Needs at least one position, because tail on an empty Seq throws. A single entry gets the
    // full description; two or more get only a count.
    if (positions.tail.isEmpty) {

      // ポジションは1つ

      positions.head match {
        case (p, qty) =>
          // Joins symbol code, side, formatted quantity with "Lot", and position id, all separated
          // by spaces.
          p.symbolCode.text + " " + p.side.text + " " + OrderBuilder.lotfmt(qty) + "Lot " + p.positionId 
      }

    } else {

      // ポジションは複数

      s"${positions.size}件"
    }
  }

  /**
   * Starts as null, so it must be assigned before makeDetailText or any builder runs. Each Int is
   * the quantity to close for its position.
   */
  var positions: Seq[(Position, Int)] = _

  //
  // 成行決済
  //
  def nari(tool: UITool) {

    //
    // 成行決済注文の「約定条件」以下を構築する
    //
    def makeFirst(qty: Int) =
      // Market close: orderSubId "1", and every price, expiry and tick field is sent blank.
      Map(
        "orderSubId" -> "1",
        "orderType" -> ROrderType.NARI.code,
        "orderQty" -> qty.toString,
        "slippagePrice" -> "",
        "orderExpireType" -> "",
        "orderExpireDate" -> "",
        "orderExpireTime" -> "",
        "price" -> "",
        "triggerPrice" -> "",
        "adjPrice" -> "",
        "activatePrice" -> "",
        "clientTickPrice" -> "",
        "clientTickId" -> ""
      )

    order.service = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder"
    // A market close never asks to cancel other orders.
    order.param += ("cancelOtherOrder" -> "0")
    // Each entry nests the order conditions under inputOrderDtoOfFirst, keyed by the position's
    // id.
    order.param += ("exitOrderDtos" -> (positions.map { pos =>
      Map(
        "positionId" -> pos._1.positionId,
        "inputOrderDtoOfFirst" -> makeFirst(pos._2)
      )
    }.toList))
  }

  //
  // ストリーミング決済
  //
  def streaming(price: RDecimal, seq: Long, time: RDateTime, slippage: Int, spread: Option[Int], tool: UITool) {

    //
    // ストリーミング決済注文の「約定条件」以下を構築する
    //
    def makeFirst(qty: Int) =
      // Streaming close is sent as a SASI order with orderSubId "2". A null price or time becomes
      // "", and a None spread becomes "". The quote's seq and time go into the clientTick fields.
      Map(
        "orderSubId" -> "2",
        "orderType" -> ROrderType.SASI.code,
        "orderQty" -> qty.toString,
        "slippagePrice" -> slippage.toString,
        "orderExpireType" -> "",
        "orderExpireDate" -> "", // 注文有効期限(日付指定の場合、指定日付)
        "orderExpireTime" -> "", // 注文有効期限(時刻指定の場合、指定時刻)
        "price" -> (if (price == null) "" else price.toString),
        "triggerPrice" -> "",
        "adjPrice" -> "",
        "activatePrice" -> "",
        "acceptSpread" -> spread.map(_.toString).getOrElse(""),
        "clientTickId" -> Option(seq).map(_.toString).getOrElse(""),
        "clientTickCalcDateTime" -> Option(time).map(_.toRaptorFormat).getOrElse("")
      )
    
    order.service = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder"
    // As with market close, the cancel flag is fixed at "0".
    order.param += ("cancelOtherOrder" -> "0")
    order.param += ("exitOrderDtos" -> positions.map { pos =>
      Map(
        "positionId" -> pos._1.positionId,
        "inputOrderDtoOfFirst" -> makeFirst(pos._2)
      )
    }.toList)
  }

  //
  // 通常決済
  //
  def normal(
    otype: ROrderType,
    sasiPrice: RDecimal, csasiPrice: RDecimal, trailPrice: RDecimal, trigger: RDecimal,
    expire: ROrderExpireType, exDate: RDate, exTime: RTime, otherCancel: Boolean, tool: UITool) {

    //
    // 通常決済注文の「約定条件」以下を構築する
    //
    def makeFirst(qty: Int): Map[String, Any] = {

      // The caller picks the order type and expiry. Any price argument left null is sent as "", so
      // a stop order can pass only csasiPrice.
      Map(
        "orderSubId" -> "1",
        "orderType" -> otype.code,
        "orderQty" -> qty.toString,
        "orderExpireType" -> expire.code,
        "orderExpireDate" -> OrderBuilder.fmt(exDate),
        "orderExpireTime" -> OrderBuilder.fmt(exTime),
        "price" -> (if (sasiPrice != null) sasiPrice.toString else ""),
        "triggerPrice" -> (if (csasiPrice != null) csasiPrice.toString else ""),
        "adjPrice" -> (if (trailPrice != null) trailPrice.toString else ""),
        "activatePrice" -> (if (trigger != null) trigger.toString else "")
      )
    }

    order.service = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder"
    // true maps to "1" and false to "0". The same mapping is used by jikan and oco.
    order.param += ("cancelOtherOrder" -> (if (otherCancel) "1" else "0"))
    order.param += ("exitOrderDtos" -> positions.map { pos =>
      Map(
        "positionId" -> pos._1.positionId,
        "inputOrderDtoOfFirst" ->
          makeFirst(pos._2)
      )
    }.toList)
  }
      
  //
  // 時間指定決済
  //
  def jikan(
    otype: ROrderType, tsasiPrice: RDecimal, tcsasiPrice: RDecimal,
    exDate: RDate, exTime: RTime, otherCancel: Boolean, tool: UITool) {

    //
    // 時間指定決済注文の「約定条件」以下を構築する
    //
    def makeFirst(qty: Int): Map[String, Any] = {
      
      // Unlike normal, expiry is always GTD, so exDate and exTime set the deadline. Trail and
      // activate prices are not sent at all.
      Map(
        "orderSubId" -> "1",
        "orderType" -> otype.code,
        "orderQty" -> qty.toString,
        "orderExpireType" -> ROrderExpireType.GTD.code,
        "orderExpireDate" -> OrderBuilder.fmt(exDate),
        "orderExpireTime" -> OrderBuilder.fmt(exTime),
        "price" -> (if (tsasiPrice != null) tsasiPrice.toString else ""),
        "triggerPrice" -> (if (tcsasiPrice != null) tcsasiPrice.toString else "")
      )
    }

    order.service = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder"
    order.param += ("cancelOtherOrder" -> (if (otherCancel) "1" else "0"))
    order.param += ("exitOrderDtos" -> positions.map { pos =>
      Map(
        "positionId" -> pos._1.positionId,
        "inputOrderDtoOfFirst" -> makeFirst(pos._2)
      )
    }.toList)
  }

  //
  // OCO決済
  //
  def oco(sasiPrice: RDecimal, otype2: ROrderType, csasiPrice: RDecimal, trailPrice: RDecimal,
    expire: ROrderExpireType, exDate: RDate, exTime: RTime, otherCancel: Boolean, tool: UITool) {

    //
    // OCO決済注文の「約定条件」以下を構築する
    //
    def makeFirst(qty: Int): Map[String, Any] = {

      // Returns two sibling legs instead of one condition map. The limit leg is SASI with subId
      // "11" and carries the quantity and expiry. The stop leg, subId "12", uses otype2 and
      // carries only trigger and adjust prices.
      Map(
        "inputOrderDtoOfFirst" -> Map(
          // 価格系
          "orderSubId" -> "11",
          "orderType" -> ROrderType.SASI.code,
          "orderQty" -> qty.toString,
          "orderExpireType" -> expire.code,
          "orderExpireDate" -> OrderBuilder.fmt(exDate),
          "orderExpireTime" -> OrderBuilder.fmt(exTime),
          "price" -> (if (sasiPrice != null) sasiPrice.toString else "")
        ),

        "inputOrderDtoOfSecond" -> Map(
          // ストップ系
          "orderSubId" -> "12",
          "orderType" -> otype2.code,
          "triggerPrice" -> (if (csasiPrice != null) csasiPrice.toString else ""),
          "adjPrice" -> (if (trailPrice != null) trailPrice.toString else "")
        )
      )
    }

    order.service = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder"
    order.param += ("cancelOtherOrder" -> (if (otherCancel) "1" else "0"))
    // The two legs are merged with ++ beside positionId, so each entry has three keys: positionId,
    // inputOrderDtoOfFirst and inputOrderDtoOfSecond.
    order.param += ("exitOrderDtos" -> positions.map { pos =>
      Map(
        "positionId" -> pos._1.positionId
      ) ++ makeFirst(pos._2)
    }.toList)
  }
}
