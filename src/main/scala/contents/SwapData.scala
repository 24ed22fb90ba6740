/*
 * A mutable holder for one currency pair's swap search figures.
 */
package contents

import raptor.CP
import raptor.RDecimal

class SwapData {
  var cp: CP = null
  var dayCount: Long = _
  var swapBuy: RDecimal = _
  var swapSell: RDecimal = _
  var liquidationPrice: RDecimal = _
}
