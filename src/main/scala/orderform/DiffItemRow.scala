/*
 * A pip-difference spin row whose value is clamped and which reports each real change through an
 * overridable hook.
 */
package orderform

/**
 * pip差の入力行。値は整数(pip)。スピン後に onSpined を呼ぶ。
 */
class DiffItemRow(title: String) extends FormSpinItemLayout(title) {
  var valueOpt: Option[Long] = None
  val spinMax = 99999L

  def acceptMinus: Boolean = true
  def onSpined: Unit = {}

  override def spinUnit(unit: Int): Unit = if (isSelected) {
    val spinMin = if (acceptMinus) -spinMax else 0L
    val old = valueOpt
    // An empty value stays empty, and the floor is 0 when acceptMinus is false; e.g. 99999 spun up
    // stays 99999, so nothing repaints and onSpined is not called.
    valueOpt = valueOpt.map(a => (a + unit).max(spinMin).min(spinMax))
    if (old != valueOpt) {
      if (valueCompo != null) valueCompo.repaint()
      onSpined
    }
  }
}
