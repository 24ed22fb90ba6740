/*
 * Edits an optional lot count through one value component: spinning steps it, and pressing opens a
 * popup whose close handler copies its integer result back and repaints.
 */
package contents

import ui._

import assist._
import orderform._

class LotEditor(popupRoot:PopupRoot) extends BaseSpinEditor {
  var valueOpt:Option[Int] = None
  var tableFont:TableFont = _
  var spinMax = 9999
  val spinMin = 1
  var initValue:()=>Option[Int] = ()=>None
  val valueCompo = new ValueCompoNumber {
    render.unit = "Lot"
    def isError = valueOpt match {
      case None => true
      // A missing value, zero, a negative value or a value above spinMax is flagged as an error.
      case Some(a) if a <= 0 || a > spinMax => true
      case _ => false
    }
    def valueText = valueOpt match {case Some(a) => tool.raptor.fmtForUI.lot(a); case _ => ""}
    def isSelected = true
    def signum = 0
    def onSpin(amount:Int) = spinUnit(amount)
    def isReadOnly = ! parent.isEnabled
  }
  append(valueCompo)
  valueCompo.onPress { me =>
    val ed = LotAmountInput(valueOpt, initValue(), spinMax)
    val p = new Popup(ed, p => {
      this.valueOpt = ed.getValueAsInt
      valueCompo.isRollover = false
      valueCompo.repaint
    })
    popupRoot.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo,ed,-22))
    this.repaint
  }

  def spinUnit(unit:Int):Unit = {
    val oldValueOpt = this.valueOpt
    // None stays None, so spinning does nothing until a value exists; 9998 spun by 5 clamps to
    // 9999.
    this.valueOpt = this.valueOpt.map { a =>
      (a + unit).max(spinMin).min(spinMax)
    }
    // Repaints only when clamping changed the value, so spinning up at spinMax skips it.
    if (oldValueOpt != this.valueOpt) valueCompo.repaint
  }
}
