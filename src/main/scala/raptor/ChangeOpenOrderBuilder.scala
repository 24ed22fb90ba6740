/*
 * Builds correction requests for an existing open order. Each entry method stores the order id,
 * currency pair, side and quantity for makeDetailText, points order.service at the correctOrder
 * endpoint and adds one string-valued parameter map per order leg to order.param. The first map
 * always describes the open order. normal and jikan add second and third maps only when those DTOs
 * are passed, while oco always adds exactly two. makeDetailText reads fields that only the entry
 * methods set, so call one of them first.
 */
package raptor

import contents._
import ui._

class ChangeOpenOrderBuilder extends OrderBuilder {

    /**
     * Stays null until normal, jikan or oco runs, so makeDetailText called earlier would show
     * "null" in place of the id.
     */
    private var _orderId : String = null

    override def makeDetailText() : String = {
        // For quantity q the text is cp text, side text, OrderBuilder.lotfmt(q) followed by "Lot",
        // then the order id, separated by spaces.
        s"${_cp.text} ${_side.text} ${OrderBuilder.lotfmt(_qty)}Lot ${_orderId}"
    }

    // 変更注文なので常に true を返す。
    override def isChangeOrder : Boolean = true
        
    /**
     * Every leg takes its quantity from dtoOpen, so OCO legs always carry the open order's
     * quantity. dtoOco2 is checked on its own, so a third leg can be sent without a second.
     */
    def normal(orderId : String, dtoOpen : OpenOrderDto, dtoOco1 : CloseOrderOcoDto = null, dtoOco2 : CloseOrderOcoDto = null, tool : UITool) : Unit = {

        def qtyText(v : Int) : String = v.toString

        // A null decimal becomes an empty string rather than the text "null", so unset prices go
        // out as "".
        def decimalText(v : RDecimal) : String = if (v == null) "" else v.toString

        // Open legs are coded "1" or "3" from the straddle, while closing legs below use "2"
        // literally. Any straddle value other than ARI or NASI raises a MatchError.
        def openCloseCode(v : RStraddle) : String = v match {
            case RStraddle.ARI  => "1"
            case RStraddle.NASI => "3"
        }
        
         // These assignments happen before any map is built, so the detail text matches the
         // request even if a later step throws.
         _orderId = orderId
         _cp      = dtoOpen.cp
         _side    = dtoOpen.side
         _qty     = dtoOpen.orderQty

        val dateStr = OrderBuilder.fmt(dtoOpen.orderExpireDate)
        val timeStr = OrderBuilder.fmt(dtoOpen.orderExpireTime)
        
        // The path is assigned again on every call, and all three entry methods use the same
        // endpoint.
        order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

        order.param += "correctOrderDtoOfFirst" -> Map (
            "orderId"         -> orderId,
            "orderQty"        -> qtyText(dtoOpen.orderQty),
            "openClose"       -> openCloseCode(dtoOpen.straddle),
            "orderExpireType" -> dtoOpen.orderExpireType.code,
            "orderExpireDate" -> dateStr,
            "orderExpireTime" -> timeStr,
            "orderPrice"      -> decimalText(dtoOpen.price),
            "triggerPrice"    -> decimalText(dtoOpen.triggerPrice),
            "adjPrice"        -> decimalText(dtoOpen.adjPrice),
            "activatePrice"   -> decimalText(dtoOpen.activatePrice)
        )

        if (dtoOco1 != null) {
            // The first OCO leg is forced to GTC with empty date and time, whatever the DTO holds.
            order.param += "correctOrderDtoOfSecond" -> Map (
                "orderId"         -> orderId,
                "orderQty"        -> qtyText(dtoOpen.orderQty),
                "openClose"       -> "2",
                "orderExpireType" -> ROrderExpireType.GTC.code,
                "orderExpireDate" -> "",
                "orderExpireTime" -> "",
                "orderPrice"      -> decimalText(dtoOco1.price),
                "triggerPrice"    -> decimalText(dtoOco1.triggerPrice),
                "adjPrice"        -> decimalText(dtoOco1.adjPrice),
                "pipSpread"       -> decimalText(dtoOco1.pipSpread)
            )
        }

        if (dtoOco2 != null) {
            // The second OCO leg sends no order price or expiry, only trigger, adjustment and pip
            // spread.
            order.param += "correctOrderDtoOfThird" -> Map (
                "orderId"         -> orderId,
                "orderQty"        -> qtyText(dtoOpen.orderQty),
                "openClose"       -> "2",
                "orderExpireType" -> "",
                "orderExpireDate" -> "",
                "orderExpireTime" -> "",
                "orderPrice"      -> "",
                "triggerPrice"    -> decimalText(dtoOco2.triggerPrice),
                "adjPrice"        -> decimalText(dtoOco2.adjPrice),
                "pipSpread"       -> decimalText(dtoOco2.pipSpread)
            )
        }
    }

    /**
     * Builds the correction for a repeating order. Its first leg adds repeatInterval and
     * repeatEndDate, and it sends empty orderExpireType and activatePrice instead of values from
     * the DTO.
     */
    def jikan(orderId : String, dtoOpen : OpenOrderDto, dtoOco1 : CloseOrderPipsaDto = null, dtoOco2 : CloseOrderPipsaDto = null, tool : UITool) : Unit = {

        def qtyText(v : Int) : String = v.toString

        def decimalText(v : RDecimal) : String = if (v == null) "" else v.toString

        def openCloseCode(v : RStraddle) : String = v match {
            case RStraddle.ARI  => "1"
            case RStraddle.NASI => "3"
        }
        
        _orderId = orderId
        _cp      = dtoOpen.cp
        _side    = dtoOpen.side
        _qty     = dtoOpen.orderQty

        val repEndDateStr = OrderBuilder.fmt(dtoOpen.repeatEndDate)
        val openDateStr   = OrderBuilder.fmt(dtoOpen.orderExpireDate)
        val openTimeStr   = OrderBuilder.fmt(dtoOpen.orderExpireTime)

		// TNARI・TSASI・TCSASI は有効期限種別を空にし、それ以外は GTC とする。
        val oco1ExpireType : String = if (dtoOco1 == null) null else {
            dtoOco1.orderType match {
            case ROrderType.TNARI | ROrderType.TSASI | ROrderType.TCSASI => ""
            // qtyText is reused here to turn the Int GTC code into text.
            case _                                                       => qtyText(ROrderExpireType.GTC.code)
            }
        }
        // Both strings are null when dtoOco1 is null, but they are read only inside the dtoOco1 !=
        // null block.
        val oco1DateStr = if (dtoOco1 == null) null else OrderBuilder.fmt(dtoOco1.orderExpireDate)
        val oco1TimeStr = if (dtoOco1 == null) null else OrderBuilder.fmt(dtoOco1.orderExpireTime)
        
        order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

        order.param += "correctOrderDtoOfFirst" -> Map (
            "orderId"         -> orderId,
            "orderQty"        -> qtyText(dtoOpen.orderQty),
            "openClose"       -> openCloseCode(dtoOpen.straddle),
            "orderExpireType" -> "",
            "orderExpireDate" -> openDateStr,
            "orderExpireTime" -> openTimeStr,
            "orderPrice"      -> decimalText(dtoOpen.price),
            "triggerPrice"    -> decimalText(dtoOpen.triggerPrice),
            "adjPrice"        -> decimalText(dtoOpen.adjPrice),
            "activatePrice"   -> "",
            "repeatInterval"  -> dtoOpen.repeatInterval,
            "repeatEndDate"   -> repEndDateStr
        )

        if (dtoOco1 != null) {
            // Unlike normal, this leg sends empty order and trigger prices, and its expiry comes
            // from oco1ExpireType and the DTO's own date and time.
            order.param += "correctOrderDtoOfSecond" -> Map (
                "orderId"         -> orderId,
                "orderQty"        -> qtyText(dtoOpen.orderQty),
                "openClose"       -> "2",
                "orderExpireType" -> oco1ExpireType,
                "orderExpireDate" -> oco1DateStr,
                "orderExpireTime" -> oco1TimeStr,
                "orderPrice"      -> "",
                "triggerPrice"    -> "",
                "adjPrice"        -> decimalText(dtoOco1.adjPrice),
                "pipSpread"       -> decimalText(dtoOco1.pipSpread)
            )
        }

        if (dtoOco2 != null) {
            // Only the adjustment price and pip spread vary here; every other price and expiry
            // field is empty.
            order.param += "correctOrderDtoOfThird" -> Map (
                "orderId"         -> orderId,
                "orderQty"        -> qtyText(dtoOpen.orderQty),
                "openClose"       -> "2",
                "orderExpireType" -> "",
                "orderExpireDate" -> "",
                "orderExpireTime" -> "",
                "orderPrice"      -> "",
                "triggerPrice"    -> "",
                "adjPrice"        -> decimalText(dtoOco2.adjPrice),
                "pipSpread"       -> decimalText(dtoOco2.pipSpread)
            )
        }
    }

    /**
     * Corrects a two-sided open OCO. Both maps are always added and there is no third leg. dto2
     * must not be null, because its fields are read without a check.
     */
    def oco(orderId : String, dto1 : OpenOrderDto, dto2 : OpenOcoDto, tool : UITool) : Unit = {

        def qtyText(v : Int) : String = v.toString

        def decimalText(v : RDecimal) : String = if (v == null) "" else v.toString

        def openCloseCode(v : RStraddle) : String = v match {
            case RStraddle.ARI  => "1"
            case RStraddle.NASI => "3"
        }
        
         _orderId = orderId
         _cp      = dto1.cp
         _side    = dto1.side
         _qty     = dto1.orderQty

        val dateStr = OrderBuilder.fmt(dto1.orderExpireDate)
        val timeStr = OrderBuilder.fmt(dto1.orderExpireTime)
        
        order.service = "/condor-server-ws/services/orderCorrectService/correctOrder"

        order.param += "correctOrderDtoOfFirst" -> Map (
            "orderId"         -> orderId,
            "orderQty"        -> qtyText(dto1.orderQty),
            "openClose"       -> openCloseCode(dto1.straddle),
            "orderExpireType" -> dto1.orderExpireType.code,
            "orderExpireDate" -> dateStr,
            "orderExpireTime" -> timeStr,
            "orderPrice"      -> decimalText(dto1.price),
            "triggerPrice"    -> decimalText(dto1.triggerPrice),
            "adjPrice"        -> decimalText(dto1.adjPrice),
            "activatePrice"   -> ""
        )

        // This leg reuses dto1's quantity and straddle code rather than "2", so it is sent as a
        // second open leg. Its expiry fields and pipSpread are empty.
        order.param += "correctOrderDtoOfSecond" -> Map (
            "orderId"         -> orderId,
            "orderQty"        -> qtyText(dto1.orderQty),
            "openClose"       -> openCloseCode(dto1.straddle),
            "orderExpireType" -> "",
            "orderExpireDate" -> "",
            "orderExpireTime" -> "",
            "orderPrice"      -> decimalText(dto2.price),
            "triggerPrice"    -> decimalText(dto2.triggerPrice),
            "adjPrice"        -> decimalText(dto2.adjPrice),
            "pipSpread"       -> ""
        )
    }
}
