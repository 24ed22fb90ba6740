/*
 * Builds the service request for an order that opens a position. Each public method first copies
 * the instrument, side, quantity and straddle into the inherited fields `_cp`, `_side`, `_qty` and
 * `_straddle`. It then points `order.service` at either the normal order service or the composite
 * order service and adds one to three string maps to `order.param`. Single-leg orders use one map
 * under `inputOrderDto`. The IF-DONE, IF-OCO and OCO forms use `inputOrderDtoOfFirst` for the
 * opening leg and `inputOrderDtoOfSecond`/`inputOrderDtoOfThird` for the legs that follow. Every
 * value is text, and an optional price that is null is sent as "".
 */
package raptor

import contents._
import ui._
import OrderBuilder.fmt

/**
 * Holds no state of its own; `_cp`, `_side`, `_qty`, `_straddle`, `order` and `fmt` come from
 * OrderBuilder. A later call on the same instance overwrites `order.service` and the four fields,
 * and adds its maps to `order.param`.
 */
class NormalOpenOrderBuilder extends OrderBuilder {

  //--------------------normal order--------------------

  //成立
  def nariOpen(cp:CP, straddle:RStraddle, side:RSide, qty:Int, rate:Rate, tool:UITool) {
    // Sends the NARI type code with orderSubId "1". The tick price and id come from the live Rate,
    // and closeSeq and closeOption are read from the app settings for tool.raptor.
    _cp = cp
    _side = side
    _qty = qty
    _straddle = straddle

    // A BUY takes rate.ask and any other side takes rate.bid, each paired with rate.seq. For
    // example, BUY with ask 110.25 and seq 42 gives ("110.25", "42"). A null rate gives ("", "").
    val tickPrice = if (rate != null) (if (side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // Single-leg orders go to the normal order service. The composite methods further down use a
    // different path.
    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    // The whole leg is one map stored under the single key inputOrderDto.
    order.param += ("inputOrderDto"->Map(
        "orderSubId"->"1"
        ,"symbolCode"->cp.code
        ,"orderQty"->qty.toString
        ,"orderType"->ROrderType.NARI.code
        ,"side"->side.code
        ,"openClose"-> (straddle match {
          // ARI maps to openClose "1" and NASI to "3". Any other RStraddle value matches neither
          // case and throws MatchError while the map is being built. At that point service and the
          // four fields are already set, but no param is added.
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"->straddle.code
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"clientTickPrice"->tickPrice._1
        ,"clientTickId"->tickPrice._2
      ))
  }

  //即時
  def rapidOpen(cp:CP, straddle:RStraddle, side:RSide, qty:Int, rate:Rate, tool:UITool) {
    // Works out the tick pair the same way as nariOpen and also sends the NARI type code. Unlike
    // nariOpen, it lists slippage, expiry, price, trigger, adj and activate keys explicitly with
    // "" values.
    _cp = cp
    _side = side
    _qty = qty
    _straddle = straddle

    // Same rule as in nariOpen: ask for BUY, bid otherwise, paired with seq; a null rate gives two
    // empty strings.
    val tickPrice = if (rate != null) (if (side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // Same normal order service path as nariOpen.
    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    // Key order in this map differs from nariOpen, but Map lookups don't depend on insertion
    // order.
    order.param += ("inputOrderDto"->Map(
        "orderSubId"->"1"
        ,"orderType"->ROrderType.NARI.code
        ,"orderQty"->qty.toString
        ,"symbolCode"->cp.code
        ,"side"->side.code
        ,"openClose"->(straddle match {
          // Same straddle-to-openClose rule as the other methods: ARI gives "1", NASI gives "3",
          // and anything else throws MatchError.
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"->straddle.code
        ,"slippagePrice"->""
        ,"orderExpireType"->""
        ,"orderExpireDate"->""
        ,"orderExpireTime"->""
        ,"price"->""
        ,"triggerPrice"->""
        ,"adjPrice"->""
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"activatePrice"->""
        ,"clientTickPrice"->tickPrice._1
        ,"clientTickId"->tickPrice._2
      ))
  }

  //留意　ストリーミング価格に限りclientTickCalcDateTimeを送っている
  def streamingOpen(cp:CP, straddle:RStraddle, side:RSide, qty:Int, slip:Int, spread:Option[Int], price:RDecimal, seq:Long, time:RDateTime, tool:UITool) {
    // Sends the SASI type code with orderSubId "2". It takes tick data from the seq and time
    // arguments instead of a Rate, and is the only method that sends clientTickCalcDateTime.
    _cp = cp
    _side = side
    _qty = qty
    _straddle = straddle

    // Single-leg, so it uses the normal order service.
    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    // slip is sent as its integer text, and spread None becomes "". Because seq is a Long,
    // Option(seq) is always Some, so clientTickId always carries seq's digits. time is a
    // reference, so a null time becomes "" and any other value is rendered with toRaptorFormat.
    order.param += ("inputOrderDto"->Map(
        "orderSubId"->"2"
        ,"symbolCode"->cp.code
        ,"orderQty"->qty.toString
        ,"orderType"->ROrderType.SASI.code
        ,"slippagePrice"->slip.toString
        ,"side"->side.code
        ,"openClose"->(straddle match {
          // Same openClose mapping; no clientTickPrice is sent in this method.
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"->straddle.code
        ,"price"->(if (price == null) "" else price.toString)
        ,"acceptSpread"->spread.map(_.toString).getOrElse("")
        ,"orderExpireType"->""
        ,"orderExpireDate"->""
        ,"orderExpireTime"->""
        ,"triggerPrice"->""
        ,"adjPrice"->""
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"activatePrice"->""
        ,"clientTickId"-> Option(seq).map(_.toString).getOrElse("")
        ,"clientTickCalcDateTime"-> Option(time).map(_.toRaptorFormat).getOrElse("")
      ))
  }

  /**
   * Builds a single leg entirely from the dto, including its orderType and orderExpireType codes,
   * so one method serves whatever type the dto carries.
   */
  def normalOpen(dto:OpenOrderDto, tool:UITool) {
    _cp = dto.cp
    _side = dto.side
    _qty = dto.orderQty
    _straddle = dto.straddle

    // rate is a local null, so the expression below always yields ("", "") and clientTickPrice and
    // clientTickId are sent empty. The same holds in every method from here down.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dto.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // Expiry date and time are turned into text by OrderBuilder.fmt before being placed in the
    // map.
    val dateStr = fmt(dto.orderExpireDate)
    val timeStr = fmt(dto.orderExpireTime)

    // Still a single leg, so it uses the normal order service.
    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    // Each nullable price field (price, triggerPrice, adjPrice, activatePrice) is checked
    // separately, so any subset may be "".
    order.param += ("inputOrderDto"->Map(
        "orderSubId"->"1"
        ,"symbolCode"->dto.cp.code
        ,"orderQty"->dto.orderQty.toString
        ,"orderType"->dto.orderType.code
        ,"side"->dto.side.code
        ,"openClose"-> (dto.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"->dto.straddle.code
        ,"orderExpireType"-> dto.orderExpireType.code
        ,"orderExpireDate"->dateStr
        ,"orderExpireTime"->timeStr
        ,"price"->(if (dto.price == null) "" else dto.price.toString)
        ,"triggerPrice"->(if (dto.triggerPrice == null) "" else dto.triggerPrice.toString)
        ,"adjPrice"->(if (dto.adjPrice == null) "" else dto.adjPrice.toString)
        ,"activatePrice"->(if (dto.activatePrice == null) "" else dto.activatePrice.toString)
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"clientTickPrice"->tickPrice._1
        ,"clientTickId"->tickPrice._2
      ))
  }

  //--------------------if order--------------------
  //if OCOPips
  def normalIfOcoPip(dtoOpen:OpenOrderDto, dtoOco1:CloseOrderPipsaDto, dtoOco2:CloseOrderPipsaDto, tool:UITool) {
    // Builds a three-part composite request: an opening leg from dtoOpen and two closing legs from
    // dtoOco1 and dtoOco2. Only dtoOpen feeds the four inherited fields.
    _cp = dtoOpen.cp
    _side = dtoOpen.side
    _qty = dtoOpen.orderQty
    _straddle = dtoOpen.straddle

    // Local null rate, so the tick pair is always two empty strings.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dtoOpen.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    val dateStr = fmt(dtoOpen.orderExpireDate)
    val timeStr = fmt(dtoOpen.orderExpireTime)

    // Multi-leg requests use the composite order service instead of the normal one.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // The opening leg uses orderSubId "13", as in normalIfOco and timeOco. It carries symbol,
    // quantity and straddle; the closing legs carry none of these.
    order.param += ("inputOrderDtoOfFirst"->Map(
        "orderSubId"->"13"
        ,"symbolCode"->dtoOpen.cp.code
        ,"orderQty"->dtoOpen.orderQty.toString
        ,"orderType"->dtoOpen.orderType.code.toString
        ,"side"->dtoOpen.side.code
        ,"openClose"-> (dtoOpen.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"->dtoOpen.straddle.code
        ,"orderExpireType"-> dtoOpen.orderExpireType.code
        ,"orderExpireDate"->dateStr
        ,"orderExpireTime"->timeStr
        ,"price"->(if (dtoOpen.price == null) "" else dtoOpen.price.toString)
        ,"triggerPrice"->(if (dtoOpen.triggerPrice == null) "" else dtoOpen.triggerPrice.toString)
        ,"adjPrice"->(if (dtoOpen.adjPrice == null) "" else dtoOpen.adjPrice.toString)
        ,"activatePrice"->(if (dtoOpen.activatePrice == null) "" else dtoOpen.activatePrice.toString)
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"clientTickPrice"->tickPrice._1
        ,"clientTickId"->tickPrice._2
      ))
    // The first closing leg always sends the SASI type code, whatever dtoOco1.orderType holds. It
    // fixes openClose "2" and the GTC expiry code, and sends only side and pipSpread besides
    // those.
    order.param += ("inputOrderDtoOfSecond"->Map(
        "orderSubId"->"14"
        ,"orderType"->ROrderType.SASI.code.toString
        ,"side"->dtoOco1.side.code
        ,"openClose"->"2"
        ,"orderExpireType"->ROrderExpireType.GTC.code
        ,"pipSpread"->(if (dtoOco1.pipSpread == null) "" else dtoOco1.pipSpread.toString)
      ))
    // The second closing leg takes its type from dtoOco2 and sends adjPrice and pipSpread. It has
    // no orderExpireType key.
    order.param += ("inputOrderDtoOfThird"->Map(
        "orderSubId"->"15"
        ,"orderType"->dtoOco2.orderType.code
        ,"side"->dtoOco2.side.code.toString
        ,"openClose"->"2"
        ,"adjPrice"->(if (dtoOco2.adjPrice == null) "" else dtoOco2.adjPrice.toString)
        ,"pipSpread"->(if (dtoOco2.pipSpread == null) "" else dtoOco2.pipSpread.toString)
      ))
  }

  //if DonePips
  def normalIfDonePip(dtoOpen:OpenOrderDto, dtoDone:CloseOrderPipsaDto, tool:UITool) {
    // Composite request with one opening leg and one closing leg whose values are given in pips
    // (CloseOrderPipsaDto).
    _cp = dtoOpen.cp
    _side = dtoOpen.side
    _qty = dtoOpen.orderQty
    _straddle = dtoOpen.straddle

    // Local null rate, so the clientTick fields are always empty.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dtoOpen.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    val dateStr = fmt(dtoOpen.orderExpireDate)
    val timeStr = fmt(dtoOpen.orderExpireTime)

    // Composite service, two legs.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // Opening leg with orderSubId "4", shared with normalIfDone and timeDone.
    order.param += ("inputOrderDtoOfFirst" -> Map(
        "orderSubId" -> "4"
        , "symbolCode" -> dtoOpen.cp.code
        , "orderQty" -> dtoOpen.orderQty.toString
        , "orderType" -> dtoOpen.orderType.code.toString
        , "side" -> dtoOpen.side.code
        , "openClose" -> (dtoOpen.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        , "straddle" -> dtoOpen.straddle.code
        , "orderExpireType" -> dtoOpen.orderExpireType.code
        , "orderExpireDate" -> dateStr
        , "orderExpireTime" -> timeStr
        , "price" -> (if (dtoOpen.price == null) "" else dtoOpen.price.toString)
        , "triggerPrice" -> (if (dtoOpen.triggerPrice == null) "" else dtoOpen.triggerPrice.toString)
        , "adjPrice" -> (if (dtoOpen.adjPrice == null) "" else dtoOpen.adjPrice.toString)
        , "activatePrice" -> (if (dtoOpen.activatePrice == null) "" else dtoOpen.activatePrice.toString)
        , "closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        , "closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        , "clientTickPrice"->tickPrice._1
        , "clientTickId"->tickPrice._2
      ))
    // Closing leg with orderSubId "10". It takes its type and side from dtoDone, fixes openClose
    // "2" and GTC, and sends adjPrice and pipSpread.
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10"
        , "orderType" -> dtoDone.orderType.code
        , "side" -> dtoDone.side.code
        , "openClose" -> "2"
        , "orderExpireType" -> ROrderExpireType.GTC.code
        , "adjPrice" -> (if (dtoDone.adjPrice == null) "" else dtoDone.adjPrice.toString)
        , "pipSpread" -> (if (dtoDone.pipSpread == null) "" else dtoDone.pipSpread.toString)
      ))
  }

  //if done
  def normalIfDone(dtoOpen:OpenOrderDto, dtoDone:CloseOrderOcoDto, tool:UITool) {
    // Same two-leg layout and subIds as normalIfDonePip, but the closing dto is a
    // CloseOrderOcoDto, so the done leg can also carry price and triggerPrice.
    _cp = dtoOpen.cp
    _side = dtoOpen.side
    _qty = dtoOpen.orderQty
    _straddle = dtoOpen.straddle

    // Local null rate, so the tick pair is always ("", "").
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dtoOpen.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    val dateStr = fmt(dtoOpen.orderExpireDate)
    val timeStr = fmt(dtoOpen.orderExpireTime)

    // Composite service.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // Opening leg with orderSubId "4".
    order.param += ("inputOrderDtoOfFirst" -> Map(
        "orderSubId" -> "4"
        , "symbolCode" -> dtoOpen.cp.code
        , "orderQty" -> dtoOpen.orderQty.toString
        , "orderType" -> dtoOpen.orderType.code
        , "side" -> dtoOpen.side.code
        , "openClose" -> (dtoOpen.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        , "straddle" -> dtoOpen.straddle.code
        , "orderExpireType" -> dtoOpen.orderExpireType.code
        , "orderExpireDate" -> dateStr
        , "orderExpireTime" -> timeStr
        , "price" -> (if (dtoOpen.price == null) "" else dtoOpen.price.toString)
        , "triggerPrice" -> (if (dtoOpen.triggerPrice == null) "" else dtoOpen.triggerPrice.toString)
        , "adjPrice" -> (if (dtoOpen.adjPrice == null) "" else dtoOpen.adjPrice.toString)
        , "activatePrice" -> (if (dtoOpen.activatePrice == null) "" else dtoOpen.activatePrice.toString)
        , "closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        , "closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        , "clientTickPrice"->tickPrice._1
        , "clientTickId"->tickPrice._2
      ))
    // Closing leg with orderSubId "10" and the GTC expiry code. Each of its four price fields is
    // null-checked on its own.
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10"
        , "orderType" -> dtoDone.orderType.code
        , "side" -> dtoDone.side.code
        , "openClose" -> "2"
        , "orderExpireType" -> ROrderExpireType.GTC.code
        , "price" -> (if (dtoDone.price == null) "" else dtoDone.price.toString)
        , "triggerPrice" -> (if (dtoDone.triggerPrice == null) "" else dtoDone.triggerPrice.toString)
        , "adjPrice" -> (if (dtoDone.adjPrice == null) "" else dtoDone.adjPrice.toString)
        , "pipSpread" -> (if (dtoDone.pipSpread == null) "" else dtoDone.pipSpread.toString)
      ))
  }

  //if OCO
  def normalIfOco(dtoOpen:OpenOrderDto, dtoOco1:CloseOrderOcoDto, dtoOco2:CloseOrderOcoDto, tool:UITool) {
    // Three-leg composite request with price-based closing legs (CloseOrderOcoDto). The layout
    // mirrors normalIfOcoPip.
    _cp = dtoOpen.cp
    _side = dtoOpen.side
    _qty = dtoOpen.orderQty
    _straddle = dtoOpen.straddle

    // Local null rate, so the tick pair is always empty.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dtoOpen.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    val dateStr = fmt(dtoOpen.orderExpireDate)
    val timeStr = fmt(dtoOpen.orderExpireTime)

    // Composite service.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // Opening leg with orderSubId "13".
    order.param += ("inputOrderDtoOfFirst" -> Map(
        "orderSubId" -> "13"
        , "symbolCode" -> dtoOpen.cp.code
        , "orderQty" -> dtoOpen.orderQty.toString
        , "orderType" -> dtoOpen.orderType.code
        , "side" -> dtoOpen.side.code
        , "openClose" -> (dtoOpen.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        , "straddle" -> dtoOpen.straddle.code
        , "orderExpireType" -> dtoOpen.orderExpireType.code
        , "orderExpireDate" -> dateStr
        , "orderExpireTime" -> timeStr
        , "price" -> (if (dtoOpen.price == null) "" else dtoOpen.price.toString)
        , "triggerPrice" -> (if (dtoOpen.triggerPrice == null) "" else dtoOpen.triggerPrice.toString)
        , "adjPrice" -> (if (dtoOpen.adjPrice == null) "" else dtoOpen.adjPrice.toString)
        , "activatePrice" -> (if (dtoOpen.activatePrice == null) "" else dtoOpen.activatePrice.toString)
        , "closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        , "closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        , "clientTickPrice"->tickPrice._1
        , "clientTickId"->tickPrice._2
      ))
    // First closing leg: the type is fixed to SASI regardless of dtoOco1. It sends price and
    // pipSpread with openClose "2" and GTC.
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "14"
        , "orderType" -> ROrderType.SASI.code.toString
        , "side" -> dtoOco1.side.code
        , "openClose" -> "2"
        , "orderExpireType" -> ROrderExpireType.GTC.code
        , "price" -> (if (dtoOco1.price == null) "" else dtoOco1.price.toString)
        , "pipSpread" -> (if (dtoOco1.pipSpread == null) "" else dtoOco1.pipSpread.toString)
      ))
    // Second closing leg: the type comes from dtoOco2, with triggerPrice, adjPrice and pipSpread.
    // Like the other third legs, it sets no orderExpireType.
    order.param += ("inputOrderDtoOfThird" -> Map(
        "orderSubId" -> "15"
        , "orderType" -> dtoOco2.orderType.code
        , "side" -> dtoOco2.side.code.toString
        , "openClose" -> "2"
        , "triggerPrice" -> (if (dtoOco2.triggerPrice == null) "" else dtoOco2.triggerPrice.toString)
        , "adjPrice" -> (if (dtoOco2.adjPrice == null) "" else dtoOco2.adjPrice.toString)
        , "pipSpread" -> (if (dtoOco2.pipSpread == null) "" else dtoOco2.pipSpread.toString)
      ))
  }

  //--------------------time order--------------------

  //指定成立・繰り返し
  def timeOpen(dto:OpenOrderDto, tool:UITool) {
    // Single leg for a timed order. orderExpireType is always sent as "" whatever the dto holds,
    // and it adds repeatInterval and repeatEndDate. It omits the adjPrice and activatePrice keys.
    _cp = dto.cp
    _side = dto.side
    _qty = dto.orderQty
    _straddle = dto.straddle

    // Local null rate, so the clientTick fields are empty.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dto.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // The repeat end date goes through the same fmt as the expiry date and time.
    val repEndDateStr = fmt(dto.repeatEndDate)
    val dateStr = fmt(dto.orderExpireDate)
    val timeStr = fmt(dto.orderExpireTime)

    // Normal order service.
    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    // repeatInterval is placed in the map as it comes from the dto, with no null check.
    order.param += ("inputOrderDto"->Map(
        "orderSubId"->"1"
        ,"symbolCode"->dto.cp.code
        ,"orderQty"->dto.orderQty.toString
        ,"orderType"->dto.orderType.code
        ,"side"->dto.side.code
        ,"openClose"-> (dto.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"->dto.straddle.code
        ,"orderExpireType"-> ""
        ,"orderExpireDate"->dateStr
        ,"orderExpireTime"->timeStr
        ,"price"->(if (dto.price == null) "" else dto.price.toString)
        ,"triggerPrice"->(if (dto.triggerPrice == null) "" else dto.triggerPrice.toString)
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"clientTickPrice"->tickPrice._1
        ,"clientTickId"->tickPrice._2
        ,"repeatInterval"-> dto.repeatInterval
        ,"repeatEndDate"-> repEndDateStr
      ))
  }

  //指定 IFDONE
  def timeDone(dtoOpen:OpenOrderDto, dtoDone:CloseOrderPipsaDto, tool:UITool) {
    // Timed IF-DONE: the opening leg carries the repeat fields and an empty orderExpireType. The
    // closing leg's expiry depends on its type.
    _cp = dtoOpen.cp
    _side = dtoOpen.side
    _qty = dtoOpen.orderQty
    _straddle = dtoOpen.straddle

    // Local null rate, so the tick pair is always two empty strings.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dtoOpen.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // Repeat end date of the opening leg, formatted with fmt.
    val repEndDateStr = fmt(dtoOpen.repeatEndDate)

    // Expiry of the opening leg; its expiry type is still sent as "".
    val openDateStr = fmt(dtoOpen.orderExpireDate)
    val openTimeStr = fmt(dtoOpen.orderExpireTime)

    // The done leg's expiry type is chosen from its order type.
    val doneOrderType = dtoDone.orderType
    // TNARI, TSASI and TCSASI send an empty expiry type, and every other type sends the GTC code.
    // For example, a TSASI done leg gives "", while SASI gives the GTC code.
    val doneExpireType = doneOrderType match {
      case ROrderType.TNARI | ROrderType.TSASI | ROrderType.TCSASI => ""
      case _ => ROrderExpireType.GTC.code.toString
    }
    // Unlike the other close legs, the done leg here also sends its own formatted expiry date and
    // time.
    val doneDateStr = fmt(dtoDone.orderExpireDate)
    val doneTimeStr = fmt(dtoDone.orderExpireTime)

    // Composite service.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // Opening leg with orderSubId "4".
    order.param += ("inputOrderDtoOfFirst" -> Map(
        "orderSubId" -> "4"
        , "symbolCode" -> dtoOpen.cp.code
        , "orderQty" -> dtoOpen.orderQty.toString
        , "orderType" -> dtoOpen.orderType.code.toString
        , "side" -> dtoOpen.side.code
        , "openClose" -> (dtoOpen.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        , "straddle" -> dtoOpen.straddle.code
        , "orderExpireType" -> ""
        , "orderExpireDate" -> openDateStr
        , "orderExpireTime" -> openTimeStr
        , "price" -> (if (dtoOpen.price == null) "" else dtoOpen.price.toString)
        , "triggerPrice" -> (if (dtoOpen.triggerPrice == null) "" else dtoOpen.triggerPrice.toString)
        , "closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        , "closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        , "clientTickPrice"->tickPrice._1
        , "clientTickId"->tickPrice._2
        , "repeatInterval" -> dtoOpen.repeatInterval
        , "repeatEndDate" -> repEndDateStr
      ))
    // Closing leg with orderSubId "10", using the expiry type computed above.
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "10"
        , "orderType" -> dtoDone.orderType.code
        , "side" -> dtoDone.side.code
        , "openClose" -> "2"
        , "orderExpireType" -> doneExpireType
        , "orderExpireDate" -> doneDateStr
        , "orderExpireTime" -> doneTimeStr
        , "adjPrice" -> (if (dtoDone.adjPrice == null) "" else dtoDone.adjPrice.toString)
        , "pipSpread" -> (if (dtoDone.pipSpread == null) "" else dtoDone.pipSpread.toString)
      ))
  }

  //指定 OCO
  def timeOco(dtoOpen:OpenOrderDto, dtoOco1:CloseOrderPipsaDto, dtoOco2:CloseOrderPipsaDto, tool:UITool) {
    // Timed IF-OCO: the opening leg is built as in timeDone, and the two closing legs are built as
    // in normalIfOcoPip.
    _cp = dtoOpen.cp
    _side = dtoOpen.side
    _qty = dtoOpen.orderQty
    _straddle = dtoOpen.straddle

    // Local null rate, so the clientTick fields are empty.
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dtoOpen.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // Repeat end date and expiry are all formatted with fmt.
    val repEndDateStr = fmt(dtoOpen.repeatEndDate)
    val dateStr = fmt(dtoOpen.orderExpireDate)
    val timeStr = fmt(dtoOpen.orderExpireTime)

    // Composite service.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // Opening leg with orderSubId "13", an empty orderExpireType, and the repeat fields.
    order.param += ("inputOrderDtoOfFirst" -> Map(
        "orderSubId" -> "13"
        , "symbolCode" -> dtoOpen.cp.code
        , "orderQty" -> dtoOpen.orderQty.toString
        , "orderType" -> dtoOpen.orderType.code.toString
        , "side" -> dtoOpen.side.code
        , "openClose" -> (dtoOpen.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        , "straddle" -> dtoOpen.straddle.code
        , "orderExpireType" -> ""
        , "orderExpireDate" -> dateStr
        , "orderExpireTime" -> timeStr
        , "price" -> (if (dtoOpen.price == null) "" else dtoOpen.price.toString)
        , "triggerPrice" -> (if (dtoOpen.triggerPrice == null) "" else dtoOpen.triggerPrice.toString)
        , "closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        , "closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        , "clientTickPrice"->tickPrice._1
        , "clientTickId"->tickPrice._2
        , "repeatInterval" -> dtoOpen.repeatInterval
        , "repeatEndDate" -> repEndDateStr
      ))
    // First closing leg with a fixed SASI type and GTC; only side and pipSpread come from dtoOco1.
    order.param += ("inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> "14"
        , "orderType" -> ROrderType.SASI.code.toString
        , "side" -> dtoOco1.side.code
        , "openClose" -> "2"
        , "orderExpireType" -> ROrderExpireType.GTC.code
        , "pipSpread" -> (if (dtoOco1.pipSpread == null) "" else dtoOco1.pipSpread.toString)
      ))
    // Second closing leg with its type from dtoOco2; it sends adjPrice and pipSpread and no expiry
    // type.
    order.param += ("inputOrderDtoOfThird" -> Map(
        "orderSubId" -> "15"
        , "orderType" -> dtoOco2.orderType.code
        , "side" -> dtoOco2.side.code.toString
        , "openClose" -> "2"
        , "adjPrice" -> (if (dtoOco2.adjPrice == null) "" else dtoOco2.adjPrice.toString)
        , "pipSpread" -> (if (dtoOco2.pipSpread == null) "" else dtoOco2.pipSpread.toString)
      ))
  }

  //--------------------OCO order--------------------

  //新規　OCO
  def OcoOpen(dto1:OpenOrderDto, dto2:OpenOcoDto, tool:UITool) {
    // New OCO with two opening legs: dto1 gives the full leg, and dto2 gives a pared-down second
    // leg. Only dto1 sets the inherited fields.
    _cp = dto1.cp
    _side = dto1.side
    _qty = dto1.orderQty
    _straddle = dto1.straddle

    // Local null rate, so the tick pair is always ("", "").
    val rate:Rate = null
    val tickPrice = if (rate != null) (if (dto1.side == RSide.BUY) rate.ask.toString else rate.bid.toString, rate.seq.toString) else ("", "")

    // Expiry is taken from dto1 only; the second leg sends no expiry keys.
    val dateStr = fmt(dto1.orderExpireDate)
    val timeStr = fmt(dto1.orderExpireTime)

    // Composite service.
    order.service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"
    // First leg with orderSubId "11". It carries symbol, quantity, straddle, expiry and prices,
    // but no activatePrice.
    order.param += ("inputOrderDtoOfFirst"->Map(
        "orderSubId"->"11"
        ,"symbolCode"->dto1.cp.code
        ,"orderQty"->dto1.orderQty.toString
        ,"orderType"->dto1.orderType.code
        ,"side"->dto1.side.code
        ,"openClose"-> (dto1.straddle match {
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"straddle"-> dto1.straddle.code
        ,"orderExpireType"-> dto1.orderExpireType.code
        ,"orderExpireDate"->dateStr
        ,"orderExpireTime"->timeStr
        ,"price"->(if (dto1.price == null) "" else dto1.price.toString)
        ,"triggerPrice"->(if (dto1.triggerPrice == null) "" else dto1.triggerPrice.toString)
        ,"adjPrice"->(if (dto1.adjPrice == null) "" else dto1.adjPrice.toString)
        ,"closeSeq"->tool.appSetting.getCloseSeq(tool.raptor)
        ,"closeOption"->tool.appSetting.getCloseOption(tool.raptor)
        ,"clientTickPrice"->tickPrice._1
        ,"clientTickId"->tickPrice._2
      ))
    // Second leg with orderSubId "12". It has no symbol, quantity or straddle of its own, and its
    // openClose comes from dto1's straddle, not dto2's.
    order.param += ("inputOrderDtoOfSecond"->Map(
        "orderSubId"->"12"
        ,"orderType"->dto2.orderType.code
        ,"side"->dto2.side.code
        ,"openClose"-> (dto1.straddle match {
          // The mapping follows dto1.straddle, so both legs carry the same openClose value.
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        })
        ,"price"->(if (dto2.price == null) "" else dto2.price.toString)
        ,"triggerPrice"->(if (dto2.triggerPrice == null) "" else dto2.triggerPrice.toString)
        ,"adjPrice"->(if (dto2.adjPrice == null) "" else dto2.adjPrice.toString)
      ))
  }

}
