package contents

import raptor._

/**
 * Root of the contract search reply (contractSearchService/getContractInfomationByCondition).
 */
class RaptorDataContractSearch(
  val result: String,
  val message: String,
  val operationNumber: String,
  val contractSearchDtosCnt: RInt,
  val contractSearchDtos: List[RaptorDataContractSearchDtos],
  val totalExecQty: RInt,
  val totalProfitLoss: RInt,
  val totalPipProfitLoss: RDecimal,
  val totalSwapProfitLoss: RInt,
  val totalSettleProfitLoss: RInt,
  val pagingResultDto: RaptorDataPagingResultDto)
