package contents

import raptor._

/**
 * Input of a close leg given as a pip distance from the open price (IF-DONE / IF-OCO close legs).
 */
class CloseOrderPipsaDto(
  val side: RSide = null,
  val orderType: ROrderType = null,
  val adjPrice: RDecimal = null,
  val pipSpread: RDecimal = null,
  val orderExpireDate: RDate = null,
  val orderExpireTime: RTime = null)
