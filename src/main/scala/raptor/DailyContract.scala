/*
 * Describes one executed contract, either an opening (NEW) or a settlement, together with its
 * opening execution and, for settlements, the closing execution and profit figures. Two factories
 * build it. One takes a contract-search result map, and the other takes already-parsed fields, as
 * order notifications do. The second derives settleProfitLoss as the sum of total and swap
 * profit-loss, while the first reads it from the map.
 */
package raptor

class DailyContract(
    val orderId: String, // ID
    val positionId: String, // ポジションID
    val symbolCode: CP, // 通貨ペア
    val straddle: RStraddle, // ストラドル属性
    val orderSubId: ROrderSubId, // 発注サブID
    val settleType: RSettleType, // 返済区分
    val orderType: ROrderType, // 発注タイプ
    val rate: Option[RDecimal], // 発注価格
    val side: RSide, // 売買区分
    val execQty: RInt, // 約定数量
    val newExecDate: RDateTime, // 新規約定日時
    val newExecRate: RDecimal, // 新規約定価格
    val settleExecDate: Option[RDateTime], // 返済注文を約定日時
    val settleExecRate: Option[RDecimal], // 返済注文を約定価格
    val totalProfitLoss: RInt, // 全決済損益
    val pipProfitLoss: RDecimal, // 値幅損益
    val swapProfitLoss: RInt, // スワップ損益
    val settleProfitLoss: RInt, // 決済損益
    val orderStatus: Option[ROrderStatus] // 注文ステータス
) {
  /**
   * This is the settle date when present and the opening date otherwise, and it is the value that
   * streams filter on and the initial merge compares.
   */
  val execDate = settleExecDate.getOrElse(newExecDate)
  /**
   * Only ContractDB assigns this, in arrival order; it stays 0 until the contract is added.
   */
  private[this] var _seq: Long = 0
  def seq: Long = _seq
  private[raptor] def seq_=(value: Long): Unit = { _seq = value }

  def isOpen(): Boolean = settleType == RSettleType.NEW

  override def toString() = {
    s"C:oid=$orderId pid=$positionId s=$symbolCode execDate=${execDate.asText}"
  }
}

object DailyContract {
  /**
   * Absent profit fields default to zero, and null settle date or rate becomes None. orderStatus
   * is None, since search results carry no status here.
   */
  def apply(data: Raptor.ValueMap, raptor: Raptor) = {
    val builder = new RValueBuilder(raptor)
    builder.src = data
    val cp = builder.getAsCP("symbolCode")
    new DailyContract(
      orderId         = builder.getAsString("orderId"),
      positionId      = builder.getAsString("positionId"),
      symbolCode      = cp,
      straddle        = RStraddle.parse(builder.getAsString("straddle")),
      orderSubId      = ROrderSubId.parse(builder.getAsString("orderSubId")),
      settleType      = RSettleType.parse(builder.getAsString("settleType")),
      orderType       = builder.getAsOrderType("orderType"),
      rate            = Option(builder.getAsRate("rate", cp)),
      side            = builder.getAsSide("side"),
      execQty         = builder.getAsInt("execQty"),
      newExecDate     = builder.getAsDateTime("newExecDate"),
      newExecRate     = builder.getAsRate("newExecRate", cp),
      settleExecDate  = Option(builder.getAsDateTime("settleExecDate")),
      settleExecRate  = Option(builder.getAsRate("settleExecRate", cp)),
      totalProfitLoss = Option(builder.getAsInt("totalProfitLoss")).getOrElse(RInt(0)),
      pipProfitLoss   = Option(builder.getAsDecimalForPips("pipProfitLoss", cp.pipsFlen)).getOrElse(new RDecimal(0, cp.pipsFlen)),
      swapProfitLoss  = Option(builder.getAsInt("swapProfitLoss")).getOrElse(RInt(0)),
      settleProfitLoss = Option(builder.getAsInt("settleProfitLoss")).getOrElse(RInt(0)),
      orderStatus     = None)
  }

  /**
   * settleProfitLoss is computed rather than passed in; for example, a total of 1200 and a swap of
   * -200 give 1000.
   */
  def apply(
    orderId: String, // ID
    positionId: String, // ポジションID
    symbolCode: CP, // 通貨ペア
    straddle: RStraddle, // ストラドル属性
    orderSubId: ROrderSubId, // 発注サブID
    settleType: RSettleType, // 返済区分
    orderType: ROrderType, // 発注タイプ
    rate: Option[RDecimal], // 発注価格
    side: RSide, // 売買区分
    execQty: RInt, // 約定数量
    newExecDate: RDateTime, // 新規約定日時
    newExecRate: RDecimal, // 新規約定価格
    settleExecDate: Option[RDateTime], // 返済注文を約定日時
    settleExecRate: Option[RDecimal], // 返済注文を約定価格
    totalProfitLoss: RInt = RInt(0), // 全決済損益
    pipProfitLoss: RDecimal = RDecimal(0), // 値幅損益
    swapProfitLoss: RInt = RInt(0), // スワップ損益
    orderStatus: ROrderStatus // 注文ステータス
  ): DailyContract = {
    new DailyContract(
      orderId, positionId, symbolCode, straddle, orderSubId,
      settleType, orderType, rate, side, execQty,
      newExecDate, newExecRate, settleExecDate, settleExecRate,
      totalProfitLoss, pipProfitLoss, swapProfitLoss,
      RInt(totalProfitLoss.asLong + swapProfitLoss.asLong),
      Some(orderStatus))
  }
}
