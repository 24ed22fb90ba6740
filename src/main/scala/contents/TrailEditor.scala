/*
 * Holds an optional decimal trail value shown in a numeric value component, which is flagged as an
 * error when empty or not positive. Spinning adds a step and clamps the sum between bounds built
 * with cp.decimalEffectiveDigit, so cp must be set first. Pressing opens a TrailDiffInput popup
 * whose result replaces the value.
 */
package contents

import assist.TrailDiffInput
import orderform.ValueCompoNumber
import raptor.{CP, RDecimal}
import ui.{Popup, PopupLocater, PopupRoot}

class TrailEditor(popupRoot: PopupRoot, var title: String) extends BaseLableSpinEditor {
  var tableFont: ui.TableFont = _
  var cp: CP = _

  var valueOpt: Option[RDecimal] = None
  var initValue: () => Option[RDecimal] = () => None

  override def spinUnit(unit: Int): Unit = {
    val spinMax = new RDecimal(9999999L, cp.decimalEffectiveDigit)
    val spinMin = new RDecimal(1L, cp.decimalEffectiveDigit)
    val delta = new RDecimal(unit, cp.decimalEffectiveDigit)
    // A None value stays None when spun, so spinning never creates a value.
    valueOpt = valueOpt.map { a => (a + delta).max(spinMin).min(spinMax) }
    valueCompo.repaint()
  }

  override val valueCompo: ValueCompoNumber = new ValueCompoNumber {
    override def isError: Boolean = valueOpt.isEmpty || valueOpt.get.signum <= 0

    override def valueText: String = valueOpt match {
      case Some(a) => a.toString
      case None    => ""
    }
    override def isSelected: Boolean = true

    override def signum: Int = 0

    override def onSpin(amount: Int): Unit = spinUnit(amount)

    override def isReadOnly: Boolean = !parent.isEnabled
  }
  append(valueCompo)
  valueCompo.onPress(_ => {
    val ed = TrailDiffInput(valueOpt, cp)
    // The lambda makes the popup call whatever initValue this editor holds when it runs, even
    // after reassignment.
    ed.initValue = () => initValue()
    val p = new Popup(ed, p => {
      // The input's result, possibly None, overwrites the current value.
      valueOpt = ed.getValue
      valueCompo.isRollover = false
      valueCompo.repaint()
    })
    popupRoot.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, -12))
    repaint()
  })
}
