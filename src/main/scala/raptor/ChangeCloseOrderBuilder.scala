/*
 * Builds a request to correct an existing order. Each of normal, jikan and oco copies the symbol,
 * side and order id from the OrderBundle into the builder's fields, points order.service at the
 * correctOrder endpoint and appends parameter maps to order.param. makeDetailText reads those
 * fields, so it gives useful text only after one of the three has run. Null prices are sent as
 * empty strings.
 */
package raptor

import ui.UITool

class ChangeCloseOrderBuilder extends OrderBuilder {
  /**
   * Id of the order being corrected; it stays null until normal, jikan or oco runs, and string
   * concatenation in makeDetailText would then print "null".
   */
  private var _orderId:String = _

  override def isChangeOrder = true

  /**
   * Joins the text of _cp and _side, the lot-formatted quantity with "Lot" appended directly, and
   * the order id, all separated by single spaces.
   */
  override def makeDetailText = {
    _cp.text + " " + _side.text + " " + OrderBuilder.lotfmt(_qty) + "Lot " + _orderId
  }

  def normal(orderBundle:OrderBundle,
             qty:Int,
             sasiPrice:RDecimal,
             csasiPrice:RDecimal,
             trailPrice:RDecimal,
             trigger:RDecimal,
             expire:ROrderExpireType,
             exDate:RDate,
             exTime:RTime,
             tool:UITool) {

    // Turns a null price into an empty string instead of failing on toString, so callers may pass
    // null for any price they leave unset.
    def priceText(v:RDecimal):String = if (v == null) "" else v.toString

    // These four fields feed makeDetailText; jikan and oco open with the same assignments.
    _cp = orderBundle.symbolCode
    _side = orderBundle.buySellType
    _qty = qty
    _orderId = orderBundle.orderId

    order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

    // All prices and expiry settings go into one entry keyed correctOrderDtoOfFirst; openClose is
    // the fixed string "3", and the expiry date and time are formatted by OrderBuilder.fmt.
    order.param += Tuple2("correctOrderDtoOfFirst",
                          Map("orderId"          -> orderBundle.orderId,
                              "orderQty"         -> qty.toString,
                              "openClose"        -> "3",
                              "orderExpireType"  -> expire.code,
                              "orderExpireDate"  -> OrderBuilder.fmt(exDate),
                              "orderExpireTime"  -> OrderBuilder.fmt(exTime),
                              "orderPrice"       -> priceText(sasiPrice),
                              "triggerPrice"     -> priceText(csasiPrice),
                              "adjPrice"         -> priceText(trailPrice),
                              "activatePrice"    -> priceText(trigger) ))
  }

  /**
   * Like normal, but it sends no orderExpireType, adjPrice or activatePrice: only orderPrice and
   * triggerPrice, taken from tsasiPrice and tcsasiPrice.
   */
  def jikan(orderBundle:OrderBundle,
            qty:Int,
            tsasiPrice:RDecimal,
            tcsasiPrice:RDecimal,
            exDate:RDate,
            exTime:RTime,
            tool:UITool) {

    def priceText(v:RDecimal):String = if (v == null) "" else v.toString

    _cp = orderBundle.symbolCode
    _side = orderBundle.buySellType
    _qty = qty
    _orderId = orderBundle.orderId

    order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

    order.param += Tuple2("correctOrderDtoOfFirst",
                          Map("orderId"          -> orderBundle.orderId,
                              "orderQty"         -> qty.toString,
                              "openClose"        -> "3",
                              "orderExpireDate"  -> OrderBuilder.fmt(exDate),
                              "orderExpireTime"  -> OrderBuilder.fmt(exTime),
                              "orderPrice"       -> priceText(tsasiPrice),
                              "triggerPrice"     -> priceText(tcsasiPrice) ))
  }

  /**
   * Splits the correction into two entries that share orderId, orderQty and openClose. The first
   * carries the expiry settings and orderPrice; the second carries triggerPrice and adjPrice.
   */
  def oco(orderBundle:OrderBundle,
          qty:Int,
          sasiPrice:RDecimal,
          csasiPrice:RDecimal,
          trailPrice:RDecimal,
          expire:ROrderExpireType,
          exDate:RDate,
          exTime:RTime,
          tool:UITool) {
    def priceText(v:RDecimal):String = if (v == null) "" else v.toString

    _cp = orderBundle.symbolCode
    _side = orderBundle.buySellType
    _qty = qty
    _orderId = orderBundle.orderId

    order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

    order.param += Tuple2("correctOrderDtoOfFirst",
                          Map("orderId"          -> orderBundle.orderId,
                              "orderQty"         -> qty.toString,
                              "openClose"        -> "3",
                              "orderExpireType"  -> expire.code,
                              "orderExpireDate"  -> OrderBuilder.fmt(exDate),
                              "orderExpireTime"  -> OrderBuilder.fmt(exTime),
                              "orderPrice"       -> priceText(sasiPrice)))

    // This second entry has no expiry fields; csasiPrice is sent as triggerPrice and trailPrice as
    // adjPrice.
    order.param += Tuple2("correctOrderDtoOfSecond",
                          Map("orderId"          -> orderBundle.orderId,
                              "orderQty"         -> qty.toString,
                              "openClose"        -> "3",
                              "triggerPrice"     -> priceText(csasiPrice),
                              "adjPrice"         -> priceText(trailPrice)))

  }

}
