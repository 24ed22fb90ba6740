package contents

import raptor._

/**
 * Input of an open (new) order leg, filled by the order form and read by NormalOpenOrderBuilder and
 * ChangeOpenOrderBuilder. Every field may be null when the form does not use it; straddle must be
 * ARI or NASI. repeatInterval is sent as it is (String or Int).
 */
class OpenOrderDto(
  val cp: CP = null,
  val side: RSide = null,
  val orderQty: Int = 0,
  val straddle: RStraddle = null,
  val orderType: ROrderType = null,
  val orderExpireType: ROrderExpireType = null,
  val orderExpireDate: RDate = null,
  val orderExpireTime: RTime = null,
  val price: RDecimal = null,
  val triggerPrice: RDecimal = null,
  val adjPrice: RDecimal = null,
  val activatePrice: RDecimal = null,
  val repeatInterval: Any = null,
  val repeatEndDate: RDate = null)
