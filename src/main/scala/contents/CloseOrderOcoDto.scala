package contents

import raptor._

/**
 * Input of a close leg given as a price (IF-DONE / IF-OCO close legs); pipSpread is set instead of
 * a price when the leg is given as a pip distance.
 */
class CloseOrderOcoDto(
  val side: RSide = null,
  val orderType: ROrderType = null,
  val price: RDecimal = null,
  val triggerPrice: RDecimal = null,
  val adjPrice: RDecimal = null,
  val pipSpread: RDecimal = null)
