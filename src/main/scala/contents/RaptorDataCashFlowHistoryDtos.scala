/*
 * Read-only record of one cash flow history entry: its id, its accept and value date-times, its
 * type, division and status, and its found, book deposit and deposit amounts.
 */
package contents

import raptor.RCashFlowDivision
import raptor.RCashFlowStatus
import raptor.RCashFlowType
import raptor.RDateTime
import raptor.RInt

class RaptorDataCashFlowHistoryDtos(val cashFlowId: String,
  val cashFlowAcceptDateTime: RDateTime,
  val valueDate: RDateTime,
  val cashFlowType: RCashFlowType,
  val cashFlowDivision: RCashFlowDivision,
  val cashFlowStatus: RCashFlowStatus,
  val foundAmount: RInt,
  val bookDepositAmount: RInt,
  val depositAmount: RInt)	{
  
}
