package contents

import raptor.{CP, RDecimal, RInt, ROrderType, RSide, RStraddle}

/**
 * State of one new-order window, handed to the order form's tabs: the initial values taken from
 * the open parameters (OpenOrder.onInit removes those keys from param) and, in change mode, the id
 * of the order being changed.
 */
class OpenModel {
  var originCPOpt: Option[CP] = None
  var originSideOpt: Option[RSide] = None
  var originLotOpt: Option[Int] = None
  var originStraddleOpt: Option[RStraddle] = None
  var originPrice: Option[RDecimal] = None
  var originClearPrice: Option[Boolean] = None
  var originPrice1: Option[RDecimal] = None
  var originPrice2: Option[RDecimal] = None
  var originPrice3: Option[RDecimal] = None
  var originPipsa1: Option[RInt] = None
  var originPipsa2: Option[RInt] = None
  var originTrigger: Option[RDecimal] = None
  var originTrail1: Option[RDecimal] = None
  var originTrail2: Option[RDecimal] = None
  var originTrail3: Option[RDecimal] = None
  var originClosePips: Option[Map[String, Any]] = None

  /** Id of the order being changed; null for a new order. */
  var changeOrderId: String = null
  /** Tab shown first ('nari, 'normal, 'jikan, 'oco or 'stream). */
  var openTab: Symbol = 'nari
  /** Order type preselected in that tab; null leaves the tab's own default. */
  var oType: ROrderType = null
  /** In change mode: whether the order was found in the order DB. */
  var changeFound: Boolean = false

  def isChangeMode: Boolean = changeOrderId != null
  def nonChangeMode(): Boolean = !isChangeMode
}
