package contents

import raptor._

//
//スワップ振替履歴Dto
//
class SwapTransferHistoryDto (
  val swapTransferId: String
, val positionId: String
, val symbolCode: CP
, val swapTransferDateTime: RDateTime
, val swapTransferAmount: RDecimal
)
