/*
 * Builds a correction request for an existing open order by filling `order.service` and named
 * parameter maps in `order.param`, one map per leg. `normalEasy` or `ocoEasy` records the order
 * id, symbol, side and quantity from the base bundle and writes the first leg; `ocoEasy` also
 * writes the second leg. `done` and `doneOCO` then add the closing leg or legs. They read the
 * stored id and quantity, so they must run after one of the easy methods.
 */
package raptor

import ui.UITool

/**
 * Builds a correction request for an existing open order.
 */
class ChangeNormalOpenOrderBuilder extends OrderBuilder {
  override def isChangeOrder = true

  /**
   * Left uninitialised (null) until `normalEasy` or `ocoEasy` copies it from the base bundle.
   */
  private var _orderId: String = _

  override def makeDetailText: String =
    // Shows symbol, side, formatted lot quantity and the order id being corrected.
    s"${_cp.text} ${_side.text} ${OrderBuilder.lotfmt(_qty)}Lot ${_orderId}"

  /**
   * Only the first leg is written here; expiry settings come from the bundle's `o1`, and the
   * prices come from the caller.
   */
  def normalEasy(base: OrderBundle, orderQty: Int, sasi: RDecimal, csasi: RDecimal, trail: RDecimal, tool: UITool): Unit = {
    this._orderId = base.orderId
    this._cp = base.symbolCode()
    this._side = base.buySellType
    this._qty = orderQty

    order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

    order.param += "correctOrderDtoOfFirst" -> Map(
      "orderId" -> _orderId,
      "orderQty" -> fi(orderQty),
      "openClose" -> base.straddle.asString(),
      "orderExpireType" -> Option(base.o1.orderExpireType).map(_.code).getOrElse(""),
      "orderExpireDate" -> OrderBuilder.fmt(base.o1.orderExpireDate),
      "orderExpireTime" -> OrderBuilder.fmt(base.o1.orderExpireTime),
      "orderPrice" -> fd(sasi),
      "triggerPrice" -> fd(csasi),
      "adjPrice" -> fd(trail),
      "activatePrice" -> fd(base.o1.activatePrice))

  }

  def fi(v: Int): String = v.toString()
  /**
   * Null maps to an empty string, so an unset optional field is sent as "" rather than being
   * omitted.
   */
  def fi(v: RInt): String = if (v == null) "" else v.asString
  def fd(v: RDecimal): String = if (v == null) "" else v.toString()

  def done(
    sasi: RDecimal,
    csasi: RDecimal,
    trail: RDecimal,
    pip: RInt,
    expire: ROrderExpireType,
    exDate: RDate,
    exTime: RTime) = {
    // A null expire type becomes "", matching how `fi` and `fd` handle null.
    val expireType = if (expire == null) "" else expire.code.toString()

    // The second leg reuses the id and quantity stored by the easy method, so the close matches
    // the opened size.
    order.param += "correctOrderDtoOfSecond" -> Map(
      "orderId" -> _orderId,
      "orderQty" -> fi(this._qty),
      "openClose" -> "2", // Open 1 Close 2
      "orderExpireType" -> expireType,
      "orderExpireDate" -> OrderBuilder.fmt(exDate),
      "orderExpireTime" -> OrderBuilder.fmt(exTime),
      "orderPrice" -> fd(sasi),
      "triggerPrice" -> fd(csasi),
      "adjPrice" -> fd(trail),
      "pipSpread" -> fi(pip))

  }

  /**
   * An OCO close is split into two legs: the second is a good-till-cancelled limit with only price
   * and pip spread, and the third carries only trigger and trail values.
   */
  def doneOCO(sasi1: RDecimal, pip1: RInt, csasi2: RDecimal, trail2: RDecimal, pip2: RInt) = {
    order.param += "correctOrderDtoOfSecond" -> Map(
      "orderId" -> _orderId,
      "orderQty" -> fi(this._qty),
      "openClose" -> "2", // Open 1 Close 2
      "orderExpireType" -> ROrderExpireType.GTC.code,
      "orderExpireDate" -> "",
      "orderExpireTime" -> "",
      "orderPrice" -> fd(sasi1),
      "triggerPrice" -> "",
      "adjPrice" -> "",
      "pipSpread" -> fi(pip1))

    order.param += "correctOrderDtoOfThird" -> Map(
      "orderId" -> _orderId,
      "orderQty" -> fi(this._qty),
      "openClose" -> "2", // Open 1 Close 2
      "orderExpireType" -> "",
      "orderExpireDate" -> "",
      "orderExpireTime" -> "",
      "orderPrice" -> "",
      "triggerPrice" -> fd(csasi2),
      "adjPrice" -> fd(trail2),
      "pipSpread" -> fi(pip2))

  }

  def ocoEasy(base: OrderBundle,
    orderQty: Int,
    sasi1: RDecimal,
    csasi1: RDecimal,
    trail1: RDecimal,
    sasi2: RDecimal,
    csasi2: RDecimal,
    trail2: RDecimal,
    tool: UITool) {

    this._orderId = base.orderId
    this._cp = base.symbolCode()
    this._side = base.buySellType
    this._qty = orderQty

    // Unlike `normalEasy`, this writes both OCO legs in one call.
    order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

    order.param += "correctOrderDtoOfFirst" -> Map(
      "orderId" -> _orderId,
      "orderQty" -> fi(orderQty),
      "openClose" -> base.straddle.asString,
      "orderExpireType" -> base.o1.orderExpireType.code,
      "orderExpireDate" -> OrderBuilder.fmt(base.o1.orderExpireDate),
      "orderExpireTime" -> OrderBuilder.fmt(base.o1.orderExpireTime),

      "orderPrice" -> fd(sasi1),
      "triggerPrice" -> fd(csasi1),
      "adjPrice" -> fd(trail1),
      "activatePrice" -> ""
      )

    // The second leg sends empty expiry fields and pip spread, so only its prices differ.
    order.param += "correctOrderDtoOfSecond" -> Map(
      "orderId" -> _orderId,
      "orderQty" -> fi(orderQty),
      "openClose" -> base.straddle.asString,

      "orderExpireType" -> "",
      "orderExpireDate" -> "",
      "orderExpireTime" -> "",

      "orderPrice" -> fd(sasi2),
      "triggerPrice" -> fd(csasi2),
      "adjPrice" -> fd(trail2),
      "pipSpread" -> "")

  }

}
