/*
 * Lot popup that keeps amounts as Int order units while its decimal field shows lots, converting
 * with RLotConverter on the way in and out. The spin range is 1 to spinMax units after conversion.
 * The "初期値" button inserts init().
 */
package assist

import ui._

/**
 * Lot数を入力するポップアップ。「初期値」で init の値を入れる。
 * 値は注文数量の単位(Int)で受け渡し、Lot(RLotConverter)で表示・入力する。
 */
class LotAmountInput(v: Option[Int], init: () => Option[Int], spinMax: Int) extends NumberPopup[Int, DecimalInput]({
    /**
     * Field width is the digit count of spinMax; 9999 gives 4.
     */
    val numberInput = new DecimalInput('input, spinMax.toString.length, util.Config.lotFlen)
    numberInput.spinMax = raptor.RLotConverter.toRDecimal(spinMax)
    numberInput.spinMin = raptor.RLotConverter.toRDecimal(1)
    numberInput
  }, v, "Lot", 'reset, "初期値")((i, x) => i.setValue(x.map(raptor.RLotConverter.toRDecimal(_)))) {
  import raptor.RLotConverter.{toRDecimal, toInt}
  protected def btnValue = init()

  def getValueAsInt: Option[Int] = numberInput.getValueOrError(v.map(toRDecimal(_))).map(toInt)
}

object LotAmountInput {
  def apply(v: Option[Int], init: () => Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, init, spinMax)
  /**
   * Wraps a fixed initial value in a function so both overloads share one constructor.
   */
  def apply(v: Option[Int], init: Option[Int], spinMax: Int): LotAmountInput = new LotAmountInput(v, () => init, spinMax)
}
