/*
 * Lists the account bar's columns and gives each one its Japanese display text and a flag for
 * whether it is a profit/loss column. All values are declared in one statement, so their ids
 * follow the declaration order. The text and profit lookups are private tables keyed by value, and
 * withNameOpt finds a column by its name without throwing.
 */
package app

/** Columns of the account (margin status) bar, in the order the column chooser lists them. */
object AccountBarColumnId extends Enumeration {
  val deposit, effectiveMargin, required, order, valuationPL, plExceptLock, plLock, effectiveRatio,
      orderable, withdrawable, request, positionPL, positionPLLock, positionPLExceptLock,
      unrealizedSwap, unrealizedSwapLock, unrealizedSwapExceptLock, alert, lossCut, leverage,
      newContractZero, settlementZero, pipPLZero, swapPLZero, tradingPLZero, settlementPLZero,
      newContractNycl, settlementNycl, pipPLNycl, swapPLNycl, tradingPLNycl, settlementPLNycl = Value

  private val texts: Map[Value, String] = Map(
    deposit -> "預託保証金", effectiveMargin -> "有効証拠金", required -> "必要証拠金", order -> "注文証拠金",
    valuationPL -> "評価損益", plExceptLock -> "評価損益(両建以外)", plLock -> "評価損益(両建)",
    effectiveRatio -> "有効比率", orderable -> "発注可能額", withdrawable -> "出金可能額", request -> "出金依頼額",
    positionPL -> "ポジション損益", positionPLLock -> "ポジション損益(両建)", positionPLExceptLock -> "ポジション損益(両建以外)",
    unrealizedSwap -> "未実現スワップ", unrealizedSwapLock -> "未実現スワップ(両建)",
    unrealizedSwapExceptLock -> "未実現スワップ(両建以外)", alert -> "アラート基準額", lossCut -> "ロスカット基準額",
    leverage -> "レバレッジ",
    newContractZero -> "新規約定数量(0時)", settlementZero -> "決済約定数量(0時)", pipPLZero -> "pip損益(0時)",
    swapPLZero -> "スワップ損益(0時)", tradingPLZero -> "売買損益(0時)", settlementPLZero -> "決済損益(0時)",
    newContractNycl -> "新規約定数量(NYC)", settlementNycl -> "決済約定数量(NYC)", pipPLNycl -> "pip損益(NYC)",
    swapPLNycl -> "スワップ損益(NYC)", tradingPLNycl -> "売買損益(NYC)", settlementPLNycl -> "決済損益(NYC)")

  /**
   * Holds the sign-coloured columns: every P/L and swap column plus the pip, swap, trading and
   * settlement P/L at both cutoffs, but not the new-contract or settlement quantity columns.
   */
  private val profits: Set[Value] = Set(valuationPL, plExceptLock, plLock, positionPL, positionPLLock,
    positionPLExceptLock, unrealizedSwap, unrealizedSwapLock, unrealizedSwapExceptLock,
    pipPLZero, swapPLZero, tradingPLZero, settlementPLZero, pipPLNycl, swapPLNycl, tradingPLNycl, settlementPLNycl)

  /**
   * Scans the entries with == because v may come from another Enumeration; a value with no entry,
   * such as one from another enumeration, gets its own toString.
   */
  def text(v: Enumeration#Value): String = texts.collectFirst { case (k, t) if k == v => t }.getOrElse(v.toString)

  /**
   * Exact, case-sensitive name match over values; an unknown name gives None, where withName would
   * throw.
   */
  def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)

  /** Profit/loss columns, whose value is coloured by its sign. */
  def isProfit(v: Value): Boolean = profits.contains(v)
}
