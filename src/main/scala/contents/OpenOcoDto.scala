package contents

import raptor._

/**
 * Input of the second leg of an OCO open order.
 */
class OpenOcoDto(
  val side: RSide = null,
  val orderType: ROrderType = null,
  val price: RDecimal = null,
  val triggerPrice: RDecimal = null,
  val adjPrice: RDecimal = null)
