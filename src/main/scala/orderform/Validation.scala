/*
 * Order input checks that throw ValidateException when a condition fails. Each String overload
 * wraps its message in a function, so callers of the function form build their message only on
 * failure.
 */
package orderform

import raptor.{CP, RDecimal, Rate}

/**
 * 注文入力値の検査。問題があれば ValidateException を投げる。
 * メッセージは文字列でも、必要になったときに作る関数でも渡せる。
 */
trait Validation {

  val slippageMax = 999

  def validateTrue(cond: Boolean, mes: () => String): Unit = {
    if (!cond) throw new ValidateException(mes())
  }
  def validateTrue(cond: Boolean, mes: String): Unit = validateTrue(cond, () => mes)

  def validateLot(qty: Int, mes: () => String): Unit = validateTrue(qty > 0, mes)
  def validateLot(qty: Int, mes: String): Unit = validateLot(qty, () => mes)

  def validateLotMin(cp: CP, qty: Int): Unit =
    validateTrue(qty >= cp.newOrderMinimumLimit, () => s"Lot数は${cp.newOrderMinimumLimit}以上で入力してください")

  def validateLotMax(cp: CP, lot: Int, mes: () => String): Unit = validateTrue(lot <= cp.orderMaxLot, mes)
  def validateLotMax(cp: CP, lot: Int, mes: String): Unit = validateLotMax(cp, lot, () => mes)

  def validateSlippage(slip: Int): Unit =
    // Both ends are inclusive: 0 and 999 pass, while -1 and 1000 fail.
    validateTrue(0 <= slip && slip <= slippageMax, () => "許容スリップに正しい値を入れてください")

  /**
   * 許容スプレッド(pip)が正しい値か、現在のスプレッドがそれを超えていないかを検査する。
   * spread が None のときは許容スプレッドを使わないので検査しない。
   */
  def validateSpread(spread: Option[Int], rate: Rate): Unit = spread foreach { s =>
    validateTrue(s >= 0, () => "許容スプレッドに正しい値を入れてください")
    // Checked before rate.cp is read, so a missing rate gives a message instead of a
    // NullPointerException.
    validateTrue(rate != null, () => "レートが取得できていません")
    val cp = rate.cp
    val current = new RDecimal(rate.ask.value - rate.bid.value, cp.pipsFlen)
    // A current spread equal to the allowed value passes; only a wider one fails.
    validateTrue(current <= RDecimal(s), () => s"スプレッドが許容スプレッド(${s}pips)を超えています")
  }

  def validatePip(v: Int, mes: () => String): Unit = validateTrue(v > 0, mes)
  def validatePip(v: Int, mes: String): Unit = validatePip(v, () => mes)

  /**
   * Null is tested first so signum is never called on it, and zero fails like a negative value.
   */
  def validateTrail(v: RDecimal, mes: () => String): Unit = validateTrue(v != null && v.signum > 0, mes)
  def validateTrail(v: RDecimal, mes: String): Unit = validateTrail(v, () => mes)
}
