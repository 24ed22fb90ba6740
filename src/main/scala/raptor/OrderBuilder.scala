/*
 * Builds OrderPacket requests for a trading server. Each factory in the companion object creates a
 * fresh packet, sets its service path and fills its param with maps of fields, using empty strings
 * for unused fields. The OrderBuilder trait holds mutable order fields and extra phrases, and
 * makeDetailText joins them into a one-line description. Those fields start as null or zero, so
 * they must be assigned before makeDetailText runs. swapTransfer instead returns an anonymous
 * OrderBuilder whose description is fixed when it is created.
 */
package raptor

import scala.collection.mutable

trait OrderBuilder{
  /**
   * The `= _` initialiser leaves these null or 0, and makeDetailText reads _cp, _side and _qty
   * without null checks.
   */
  var _cp:CP = _
  var _side:RSide = _
  var _qty:Int = _
  var _straddle:RStraddle = _

  /**
   * Extra phrases that makeDetailText appends after the core text, in insertion order.
   */
  val detailTexts = mutable.ListBuffer.empty[String]
  /**
   * Gives the cp text, the side text and lotfmt(_qty) followed by "Lot", then the straddle text if
   * it is set, then each detail text, all joined with single spaces.
   */
  def makeDetailText():String = {
    val s = mutable.ListBuffer.empty[String]
    s += s"${_cp.text} ${_side.text} ${OrderBuilder.lotfmt(_qty)}Lot"
    if(_straddle != null) s += _straddle.text
    s ++= detailTexts
    ( s mkString " " )
  }
  /**
   * Each builder instance owns one packet, which subclasses fill in their constructors.
   */
  val order = new OrderPacket
  def isChangeOrder:Boolean = false
}

object OrderBuilder{
  import ui._
  import raptor.Position

  /**
   * A null value gives an empty string; otherwise the year is space-padded to width 4 and the
   * month and day are zero-padded to two digits, with dots between them.
   */
  def fmt(d:RDate):String = if(d != null) f"${d.year}%4d.${d.month}%02d.${d.day}%02d" else ""
  def fmt(d:RTime):String = if(d != null) f"${d.hour}%02d.${d.minute}%02d" else ""
  /**
   * The lot count goes through RLotConverter.toRDecimal and is rendered with that decimal's
   * toString.
   */
  def lotfmt(l:Int):String = RLotConverter.toRDecimal(l).toString

  /**
   * Sends one map per position id, and every map carries the same status.
   */
  def positionLock(posIds:Seq[String], status:Int):OrderPacket = {
    val order = new OrderPacket
    order.service = "/condor-server-ws/services/positionLockService/update"
    order.param += "positionLockDtos" -> posIds.map(pid => Map(
      "positionId" -> pid,
      "positionLockStatus" -> status
    ))
    order
  }

  //発注取消
  def deleteOrder(orderIds:Seq[String]):OrderPacket = {
    val order = new OrderPacket
    order.service = "/condor-server-ws/services/orderDeleteService/executeOrderDelete"
    order.param += "orderIds" -> orderIds
    order
  }

  /**
   * Builds a SASI-type order with the STREAM sub id; a null price or a None spread is sent as an
   * empty string.
   */
  def zenDotenOpen(tool:UITool, cpCode:Int, straddle:RStraddle, side:RSide, lot:Int, slip:Int, spread:Option[Int], price:RDecimal, seq:Long, time:RDateTime):OrderPacket = {
    val order = new OrderPacket
    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    order.param += "inputOrderDto" -> Map(
      "orderSubId" -> ROrderSubId.STREAM.code.toString
      , "symbolCode" -> cpCode.toString
      , "orderQty" -> lot.toString
      , "orderType" -> ROrderType.SASI.code.toString
      , "slippagePrice" -> slip.toString
      , "side" -> side.code.toString
      , "price" -> Option(price).map(_.toString).getOrElse("")
      , "acceptSpread" -> spread.map(_.toString).getOrElse("")
      , "openClose" -> (straddle match {
        // openClose is "1" for ARI and "3" for NASI; any other straddle throws a MatchError while
        // the map is being built.
        case RStraddle.ARI => "1"
        case RStraddle.NASI => "3"
      })
      , "straddle" -> straddle.code
      , "orderExpireType" -> ""
      , "orderExpireDate" -> ""
      , "orderExpireTime" -> ""
      , "closeSeq" -> tool.appSetting.getCloseSeq(tool.raptor)
      , "closeOption" -> tool.appSetting.getCloseOption(tool.raptor)
      , "clientTickId" -> Option(seq).map(_.toString).getOrElse("")
      , "clientTickCalcDateTime" -> Option(time).map(_.toRaptorFormat).getOrElse("")
    )
    order
  }

  /**
   * Builds a NARI order on the side opposite the position, for the position's whole
   * exitPossibleQty.
   */
  def dotenOpen(pos:Position, rate:Rate):OrderPacket = {
    val order = new OrderPacket

    // A BUY position reports the rate's bid and any other side reports the ask, paired with the
    // rate's seq; a null rate gives two empty strings.
    val tickPrice = Option(rate) match {
      case None => ("","")
      case Some(rate) =>
        val price = pos.side match {
          case RSide.BUY  => rate.bid.toString
          case _ => rate.ask.toString
        }
        (price, rate.seq.toString)
    }


    order.service = "/condor-server-ws/services/normalOrderService/executeNormalOrder"
    order.param += "inputOrderDto" -> Map(
      "orderSubId" -> "1"
      , "symbolCode" -> pos.symbolCode.code.toString
      , "orderQty" -> pos.exitPossibleQty.asLong.toString
      , "orderType" -> ROrderType.NARI.code.toString
      , "slippagePrice" -> ""
      , "side" -> RSide.opposite(pos.side).code.toString
      , "straddle" -> "1"
      , "openClose" -> "1"
      , "orderExpireType" -> ""
      , "orderExpireDate" -> ""
      , "orderExpireTime" -> ""
      , "closeSeq" -> ""
      , "closeOption" -> ""
      , "clientTickPrice" -> tickPrice._1
      , "clientTickId" -> tickPrice._2
    )
    order
  }

  /**
   * Builds a single exit entry for the position, priced from the same bid/ask choice as dotenOpen,
   * with every field of the second leg left empty.
   */
  def rapidClose(pos:Position, rate:Rate):OrderPacket = {
    val order = new OrderPacket

    val tickPrice = Option(rate) match {
      case None => ("","")
      case Some(rate) =>
        val price = pos.side match {
          case RSide.BUY  => rate.bid.toString
          case _ => rate.ask.toString
        }
        (price, rate.seq.toString)
    }

    order.service = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder"
    order.param += "cancelOtherOrder" -> "0"
    order.param += "exitOrderDtos" -> List(Map(
      "positionId" -> pos.positionId
      , "inputOrderDtoOfFirst" -> Map(
        "orderSubId" -> "1"
        , "orderQty" -> pos.exitPossibleQty.asString
        , "orderType" -> "1"
        , "slippagePrice" -> ""
        , "orderExpireType" -> ""
        , "orderExpireDate" -> ""
        , "orderExpireTime" -> ""
        , "price" -> ""
        , "triggerPrice" -> ""
        , "adjPrice" -> ""
        , "clientTickPrice" -> tickPrice._1
        , "clientTickId" -> tickPrice._2
      )
      , "inputOrderDtoOfSecond" -> Map(
        "orderSubId" -> ""
        , "orderQty" -> ""
        , "orderType" -> ""
        , "triggerPrice" -> ""
        , "adjPrice" -> ""
      )
    ))
    order
  }

  /**
   * A cpCode of 0 and a null side are sent as empty strings rather than as values.
   */
  def allSettlement(cpCode:Int, side:RSide = null):OrderPacket = {
    val order = new OrderPacket
    order.service = "/condor-server-ws/services/allSettlementService/executeAllSettlement"
    order.param += "symbolCode" -> (if(cpCode == 0) "" else cpCode.toString)
    order.param += "buySellType" -> (if(side == null) "" else side.code.toString)
    order
  }

  def allSettlementFOK(cpCode:Int, side:RSide, allLot:Option[Int], slip:Int, spread:Option[Int], price:RDecimal, seq:Long, time:RDateTime):OrderPacket = {
    val order = new OrderPacket
    order.service = "/condor-server-ws/services/allSettlementService/executeAllSettlementFOK"
    order.param += "symbolCode" -> (if(cpCode == 0) "" else cpCode.toString)
    order.param += "buySellType" -> (if(side == null) "" else side.code.toString)
    // With a quantity, checkQtyFlg is "1" and allSettlementQty is added; without one, the flag is
    // "2" and no quantity key is sent.
    allLot match {
      case Some(a) =>
        order.param += "checkQtyFlg" -> "1"
        order.param += "allSettlementQty" -> a.toString
      case None =>
        order.param += "checkQtyFlg" -> "2"
    }
    order.param += "orderSubId" -> ROrderSubId.STREAM.code.toString
    order.param += "orderType" -> ROrderType.SASI.code.toString
    // price.toString is called directly here, so price must not be null.
    order.param += "price" -> price.toString
    order.param += "slippagePrice" -> slip.toString
    order.param += "acceptSpread" -> spread.map(_.toString).getOrElse("")
    order.param += "clientTickId" -> Option(seq).map(_.toString).getOrElse("")
    order.param += "clientTickCalcDateTime" -> Option(time).map(_.toRaptorFormat).getOrElse("")

    order
  }

  //スワップポイント振替
  def swapTransfer(positions:Seq[(Position,Int)]):OrderBuilder = {
    // detail text is built once, when the order is created
    val detail = if(positions.tail.isEmpty){
      // Taken when positions holds exactly one element; an empty sequence already fails at tail.
      val (p,amount) = positions.head
      s"${p.symbolCode.text} ${p.side.text} ${amount.toString}円 ${p.positionId}"
    }else {
      // With several positions, only their count is shown.
      s"${positions.size}件"
    }

    new OrderBuilder {

      // The override keeps the unset _cp, _side and _qty fields from being read.
      override def makeDetailText() = detail


      order.service = "/condor-server-ws/services/swapTransferService/executeSwapTransfer"
      // swapTransferAmount is sent as an Int, not converted to a string like most other fields.
      order.param += "swapTransferPositionDtos" -> positions.map{ pos => Map(
          "positionId" -> pos._1.positionId
          , "swapTransferAmount" -> pos._2
          )
        }.toList

    }
  }
}
