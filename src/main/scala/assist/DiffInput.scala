/*
 * Integer popup with a unit label and a five-digit field. Its "初期値" button inserts whatever
 * initValue returns, which is None until the caller assigns a function.
 */
package assist

import ui._

/**
 * pip差を入力するポップアップ。
 */
class DiffInput(v: Option[Int], unit: String)
  extends NumberPopup[Int, IntegerInput](new IntegerInput('input, 5), v, unit, 'reset, "初期値")(_.setValue(_)) {
  var initValue: () => Option[Int] = () => None
  protected def btnValue = initValue()

  /**
   * Passes v, the value the popup opened with, to getValueOrError.
   */
  def getValueAsInt: Option[Int] = numberInput.getValueOrError(v)
}

object DiffInput {
  def forPip(v: Option[Int]): DiffInput = new DiffInput(v, "pips")
}
