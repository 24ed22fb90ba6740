package contents

import raptor.RInt
import raptor.RDecimal

/**
 * 期間損益集計サービス：リストアイテムDtoクラス
 */
class ProfitLossSummaryDto(
    val entryExecQty:RInt,
    val exitExecQty:RInt,
    val transactionProfitLoss:RInt,
    val swapProfitLoss:RInt,
    val totalSettledProfitLoss:RInt,
    val pipProfitLoss:RDecimal,
    val depositAmount:RInt,
    val withdrawalAmount:RInt,
    val netAmount:RInt
)
