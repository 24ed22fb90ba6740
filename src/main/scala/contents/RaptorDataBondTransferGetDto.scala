/*
 * Read-only holder of the payable amount and the instant transfer upper and lower limits.
 */
package contents

import raptor.RInt

class RaptorDataBondTransferGetDto(val paymentPossibleAmount: RInt,
  val instantlyUpperLimitAmount: RInt,
  val instantlyLowerLimitAmount: RInt)	{
  
}
