/*
 * Snapshot of one contract stream: a copy of its records plus quantity and profit-loss totals.
 */
package raptor

import scala.collection.mutable.ListBuffer

class ContractResult(
    val records: ListBuffer[DailyContract],
    val entryExecQty: RInt,
    val exitExecQty: RInt,
    val transactionProfitLoss: RInt,
    val swapProfitLoss: RInt,
    val totalSettledProfitLoss: RInt,
    val pipProfitLoss: RDecimal
) {

}
