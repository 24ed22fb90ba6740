/*
 * Carries the chosen transfer type, typed amount and fetched account data to the confirm dialog,
 * and derives source and destination account names for display.
 */
package contents

import raptor.RCashFlowType

/** 引数 */
class Args(
  val cashFlowType: RCashFlowType,
  val transferAmount: String,
  val dtoGet: BondTransferDtoGet) {

  val txts = cashFlowType match {
    case RCashFlowType.RECEIPT_FX_FROM_SECCFD => ("証券CFD", "FX")
    case RCashFlowType.TRANSFER_FX_TO_SECCFD => ("FX", "証券CFD")
    case RCashFlowType.RECEIPT_FX_FROM_COMCFD => ("商品CFD", "FX")
    case RCashFlowType.TRANSFER_FX_TO_COMCFD => ("FX", "商品CFD")
  }

  val detailsValue = txts._1 + "口座から" + txts._2 + "口座に振替"
  val withdrawalAccountValue = txts._1 + "口座"
}
