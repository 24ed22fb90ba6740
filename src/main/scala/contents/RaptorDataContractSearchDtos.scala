package contents

import raptor._

/**
 * One execution row of the contract search reply ("contractSearchDtos").
 */
class RaptorDataContractSearchDtos(
  val execId: String,
  val positionId: String,
  val orderId: String,
  val orderSubId: ROrderSubId,
  val symbolCode: CP,
  val settleType: RSettleType,
  val side: RSide,
  val execQty: RInt,
  val totalProfitLoss: RInt,
  val straddle: RStraddle,
  val orderType: ROrderType,
  val rate: RDecimal,
  val newExecDate: RDateTime,
  val settleExecDate: RDateTime,
  val newExecRate: RDecimal,
  val settleExecRate: RDecimal,
  val pipProfitLoss: RDecimal,
  val yenConvertRate: RDecimal,
  val swapProfitLoss: RInt,
  val settleProfitLoss: RInt,
  val commission: RInt,
  val channel: RInt,
  val channelName: String)
