/*
 * Fills one composite-order request: an entry order under "inputOrderDtoOfFirst", then
 * opposite-side legs under "inputOrderDtoOfSecond" and "inputOrderDtoOfThird". ifNari or ifStream
 * must run first, because they store cp, side, qty and straddle on the builder and set
 * order.service, and every oco method reads _side to place its leg on the other side. Each oco
 * method also appends a short summary to detailTexts. Writing the same key twice replaces the
 * earlier map, so only the last OCO1 and last OCO2 call count.
 */
package raptor

import ui.UITool

import scala.collection.mutable

class IfOcoOrderBuilder extends OrderBuilder {
  /**
   * Endpoint path that both entry methods assign to order.service.
   */
  val service = "/condor-server-ws/services/compositOrderService/executeCompositOrder"

  def ifNari(cp: CP, straddle: RStraddle, side: RSide, qty: Int, rate: Rate, tool: UITool) = {
    _cp = cp
    _side = side
    _qty = qty
    _straddle = straddle
    // Option(rate) turns a null rate into two empty strings. Otherwise a BUY takes the ask and any
    // other side takes the bid, paired with the quote's seq; for example, BUY with ask 1.2345 and
    // seq 77 gives ("1.2345", "77").
    val tickPrice = Option(rate) match {
      case None => ("", "")
      case Some(x) => (if (side == RSide.BUY) x.ask.toString else x.bid.toString, x.seq.toString)
    }
    order.service = service
    order.param += "inputOrderDtoOfFirst" ->
      Map(

        "orderSubId" -> "13",
        //          детали ордера которые вводит пользователь
        "orderType" -> ROrderType.NARI.code,
        "orderQty" -> qty.toString,
        "symbolCode" -> cp.code,
        "side" -> side.code,
        "openClose" -> (straddle match {
          // ARI maps to "1" and NASI to "3"; any other straddle value throws a MatchError here.
          case RStraddle.ARI => "1"
          case RStraddle.NASI => "3"
        }),
        "straddle" -> straddle.code,
        "closeSeq" -> tool.appSetting.getCloseSeq(tool.raptor),
        "closeOption" -> tool.appSetting.getCloseOption(tool.raptor),
        //          служебные
        "clientTickPrice" -> tickPrice._1,
        "clientTickId" -> tickPrice._2
      )
  }


  /**
   * Unlike ifNari, the entry carries an explicit price, slippage and optional accepted spread,
   * plus the quote's sequence and time.
   */
  def ifStream(cp: CP,
               straddle: RStraddle,
               side: RSide,
               qty: Int,
               price: RDecimal,
               seq: Long,
               time: RDateTime,
               slip: Int,
               spread: Option[Int],
               tool: UITool) = {
    // Stored so that the later oco legs can derive the opposite side.
    _cp = cp
    _side = side
    _qty = qty
    _straddle = straddle
    order.service = service

    // The entry map is built in full per call; a second entry call replaces it under the same key.
    order.param += "inputOrderDtoOfFirst" ->
      Map(

        "orderSubId" -> "8",
        //          детали ордера которые вводит пользователь
        "orderType" -> ROrderType.SASI.code,
        "orderQty" -> qty.toString,
        "symbolCode" -> cp.code,
        "side" -> side.code,
        "openClose" -> (straddle match {
          case RStraddle.ARI => "1"
          // Same openClose mapping as in ifNari: ARI gives "1", NASI gives "3", anything else
          // fails.
          case RStraddle.NASI => "3"
        }),
        "straddle" -> straddle.code,
        "slippagePrice" -> slip.toString,
        "price" -> price.toString,
        "acceptSpread" -> spread.map(_.toString()).getOrElse(""),
        "closeSeq" -> tool.appSetting.getCloseSeq(tool.raptor),
        "closeOption" -> tool.appSetting.getCloseOption(tool.raptor),
        //          служебные
        "clientTickId" -> Option(seq).map(_.toString).getOrElse(""),
        "clientTickCalcDateTime" -> Option(time).map(_.toRaptorFormat).getOrElse("")
      )
  }

  /**
   * First leg placed by pip distance instead of price; sasipip 20 adds the text "OCO1:" +
   * shortText + "20pips".
   */
  def oco1ForSasiWithPip(sasipip: Int): mutable.HashMap[String, Any] = {
    detailTexts ++= Seq[String]("OCO1:" + ROrderType.SASI.shortText + sasipip + "pips")
    // Returns the param map itself after adding the leg.
    return order.param += "inputOrderDtoOfSecond" -> Map(
      "orderSubId" -> "14",
      "orderType" -> ROrderType.SASI.code,
      "slippagePrice" -> "",
      "side" -> RSide.opposite(_side).code,
      "openClose" -> "2",
      "pipSpread" -> sasipip.toString,
      "orderExpireType" -> ROrderExpireType.GTC.code,
      "price" -> "",
      "triggerPrice" -> "",
      "adjPrice" -> "")
  }

  /**
   * First leg at a fixed price, with pipSpread left out.
   */
  def oco1ForSasi(sasi: RDecimal): mutable.HashMap[String, Any] = {
    detailTexts ++= Seq[String]("OCO1:" + ROrderType.SASI.shortText + sasi)
    return order.param += "inputOrderDtoOfSecond" -> Map(
      "orderSubId" -> "14",
      "orderType" -> ROrderType.SASI.code,
      "side" -> RSide.opposite(_side).code,
      "openClose" -> "2",
      "orderExpireType" -> ROrderExpireType.GTC.code,
      "price" -> sasi.toString,
      "triggerPrice" -> "",
      "adjPrice" -> "")
  }

  /**
   * Only this method returns the order packet, so a caller can chain it as the last step.
   */
  def oco2ForCSasiWithPip(csasipip: Int): OrderPacket = {
    detailTexts += "OCO2:" + ROrderType.CSASI.shortText + csasipip + "pips"
    order.param += "inputOrderDtoOfThird" -> Map(
      "orderSubId" -> "15",
      "orderType" -> ROrderType.CSASI.code,
      "slippagePrice" -> "",
      "side" -> RSide.opposite(_side).code,
      "openClose" -> "2",
      "pipSpread" -> csasipip.toString,
      "price" -> "",
      "triggerPrice" -> "",
      "adjPrice" -> "")
    return order
  }

  /**
   * Second leg set by trigger price alone, without the slippage, pipSpread or price keys.
   */
  def oco2ForCSasi(csasi: RDecimal): Unit = {
    detailTexts += "OCO2:" + ROrderType.CSASI.shortText + csasi
    order.param += "inputOrderDtoOfThird" ->
      Map(
      "orderSubId" -> "15",
      "orderType" -> ROrderType.CSASI.code,
      "side" -> RSide.opposite(_side).code,
      "openClose" -> "2",
      "triggerPrice" -> csasi.toString,
      "adjPrice" -> "")
  }

  /**
   * Same shape as oco2ForCSasi but with the BACSASI order type.
   */
  def oco2ForBACSasi(csasi: RDecimal): Unit = {
    detailTexts += "OCO2:" + ROrderType.BACSASI.shortText + csasi
    order.param += "inputOrderDtoOfThird" ->
      Map(
        "orderSubId" -> "15",
        "orderType" -> ROrderType.BACSASI.code,
        "side" -> RSide.opposite(_side).code,
        "openClose" -> "2",
        "triggerPrice" -> csasi.toString,
        "adjPrice" -> "")
  }

  /**
   * The trail amount goes into adjPrice, while price, triggerPrice and pipSpread stay empty.
   */
  def oco2ForTrail(trail: RDecimal): Unit = {
    detailTexts += "OCO2:" + ROrderType.TRAIL.shortText + trail
    order.param += "inputOrderDtoOfThird" -> Map(
      "orderSubId" -> "15",
      "orderType" -> ROrderType.TRAIL.code,
      "slippagePrice" -> "",
      "side" -> RSide.opposite(_side).code,
      "openClose" -> "2",
      "pipSpread" -> "",
      "price" -> "",
      "triggerPrice" -> "",
      "adjPrice" -> trail.toString)
  }

  /**
   * Pip-distance form of the BACSASI leg; bacsasipip 15 goes into pipSpread as "15".
   */
  def oco2ForBACSasiWithPip(bacsasipip: Int): Unit = {
    detailTexts += "OCO2:" + ROrderType.BACSASI.shortText + bacsasipip + "pips"
    order.param += "inputOrderDtoOfThird" -> Map(
      "orderSubId" -> "15",
      "orderType" -> ROrderType.BACSASI.code,
      "slippagePrice" -> "",
      "side" -> RSide.opposite(_side).code,
      "openClose" -> "2",
      "pipSpread" -> bacsasipip.toString,
      "price" -> "",
      "triggerPrice" -> "",
      "adjPrice" -> "")
  }
}
