/*
 * Read-only holder of bond transfer confirmation amounts, a ratio and a registration string.
 */
package contents

import raptor.RDecimal
import raptor.RInt

class RaptorDataBondTransferConfirmDto(val paymentPossibleAmount: RInt,
val transferAmount: RInt,
val validRatio: RDecimal,
val registFinancial: String)
