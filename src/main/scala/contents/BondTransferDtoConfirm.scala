/*
 * Holds the server-confirmed transfer amount and post-withdrawal valid ratio.
 */
package contents

import raptor.RInt
import raptor.RDecimal

class BondTransferDtoConfirm(
  val transferAmount: RInt,
  val validRatio: RDecimal)
