/*
 * Settings row, with no title, that holds one rate as an RDecimal, which may be null. It is edited
 * through a rate input popup or by spinning, and each change calls the valueChanged callback.
 */
package chart

import ui._
import util.Config
import raptor.RSide
import raptor.RDecimal
import raptor.CP
import assist.RateInput
import assist.RowValue
import orderform.FormSpinItemLayout
import orderform.ValueCompoNumber

class SliderSettingRateRow(cp:CP, valueChanged: => Unit) extends FormSpinItemLayout("") with RowValue with PopupRoot {
  titleWidth = 0
  
  var value:RDecimal = null
  var initValue = () => Option(value)
  override def isSelected = true
  
  override def getValue():Option[Any] = Option(value)
  override def setValue(valueOpt:Option[Any]){
    // A missing value is stored as "0".
    this.value = RDecimal(valueOpt.getOrElse("0").toString)
  }
  
  valueCompo = new ValueCompoNumber {
    // A null or negative rate is an error unless the row is unselected.
    override def isError = if(isUnselected) false else {
      value == null || value.signum < 0
    }
    override def valueText = if(value == null) "" else value.toString
    override def isSelected = SliderSettingRateRow.this.isSelected
    override def signum = 0
    override def onSpin(amount:Int){
      SliderSettingRateRow.this.spinUnit(amount)
    }
    override def isReadOnly = ! parent.isEnabled
  }
  
  // The rate input accepts zero and hides its last-rate button. On close the value is replaced by
  // the popup's value and valueChanged runs.
  valueCompo.onPress{e =>
    val ed = RateInput(value, cp, RSide.BUY)
    ed.initValue = () => initValue().getOrElse(null)
    ed.numberInput.acceptZero = true
    ed.applyLastRateBtn.isVisible = false
    
    val p = new Popup(ed, {p:Popup =>
      value = ed.getValue()
      valueChanged
      valueCompo.isRollover = false
      valueCompo.repaint
    })
    val loc = PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0)
    showAsContext(tool, p, loc)
    repaint
  }
  
  /**
   * Does nothing while the value is null. Otherwise it adds unit at cp.decimalEffectiveDigit and
   * keeps the result between zero and Config.rateKetaMax at the same precision, then repaints and
   * notifies.
   */
  override def spinUnit(unit:Int){
    if(isSelected && value != null){
      val spinMax = Option(cp).map{cp => new RDecimal(Config.rateKetaMax, cp.decimalEffectiveDigit)}.getOrElse(new RDecimal(0L, 0))
      val spinMin = Option(cp).map{cp => new RDecimal(0L, cp.decimalEffectiveDigit)}.getOrElse(new RDecimal(0L, 0))
      val delta = new RDecimal(unit, cp.decimalEffectiveDigit)
      value = (value + delta).max(spinMin).min(spinMax)
      valueCompo.repaint
      valueChanged
    }
  }
}
