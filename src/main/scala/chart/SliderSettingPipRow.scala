/*
 * Settings row, with no title, that holds a pip width as an optional Long. Spinning or closing its
 * input popup calls the valueChanged callback.
 */
package chart

import ui._
import assist.RowValue
import assist.DiffInput
import orderform.DiffItemRow
import orderform.ValueCompoNumber

class SliderSettingPipRow(valueChanged: => Unit) extends DiffItemRow("") with RowValue with PopupRoot {
  
  titleWidth = 0
  override def acceptMinus = false
  override def isSelected = true
  
  override def onSpined = valueChanged
  
  var initValue = () => valueOpt.map{_.toInt}
  
  valueCompo = new ValueCompoNumber {
    render.unit = "pips"
    override def valueText = valueOpt.getOrElse("").toString
    // An empty value or one above 99999 in magnitude is an error, which matches the 1..99999 clamp
    // used by the current-rate slider's drags.
    override def isError = if(!isSelected) false else {
      valueOpt match {
        case None => true
        case Some(a) if(a.abs > 99999) => true
        case a => false
      }
    }
    override def isSelected = true
    override def signum = 0
    override def onSpin(amount:Int){
      SliderSettingPipRow.this.spinUnit(amount)
    }
    override def isReadOnly = ! parent.isEnabled
  }
  
  // Opens a pip input popup. On close the entered Int is stored as a Long, valueChanged runs, and
  // the rollover highlight is cleared.
  valueCompo.onPress{e =>
    val ed = DiffInput.forPip(valueOpt.map{_.toInt})
    ed.initValue = () => initValue()
    
    val p = new Popup(ed, {p:Popup =>
      valueOpt = ed.getValueAsInt.map{_.toLong}
      valueChanged
      valueCompo.isRollover = false
      valueCompo.repaint
    })
    val loc = PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0)
    showAsContext(tool, p, loc)
    repaint
  }
  
  override def getValue():Option[Any] = valueOpt
  override def setValue(_valueOpt:Option[Any]){
    // Values are parsed through their text, so a non-numeric value throws NumberFormatException.
    this.valueOpt = _valueOpt.map{_.toString.toLong}
  }
}
