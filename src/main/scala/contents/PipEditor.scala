/*
 * Edits a pip count held in valueOpt, which is empty until set. Spin steps clamp the count, and
 * pressing the field opens a DiffInput popup whose close callback writes the entered value back
 * and repaints.
 */
package contents

import ui._
import orderform.ValueCompoNumber
import raptor.{CP,RInt}
import assist.DiffInput

/**
 * ピップ数を入力するスピナー。
 */
class PipEditor(popupRoot:PopupRoot,
    var title:String) extends BaseLableSpinEditor {

  var cp:CP = null
  var tableFont:TableFont = _

  var valueOpt:Option[Int] = None

  val valueCompo = new ValueCompoNumber {

    render.unit = "pips"

    override def isError = {
      // Flags an empty or negative value. Spinning never goes below 1, but the popup result is
      // taken as it is.
      valueOpt.isEmpty || valueOpt.get.signum < 0
    }
    override def valueText = valueOpt match {
      case Some(a) => a.toString()
      case None => ""
    }
    override def isSelected = true
    override def signum = 0

    def onSpin(amount:Int) = spinUnit(amount)
    override def isReadOnly = ! parent.isEnabled
  }

  append(valueCompo)

  valueCompo.onPress{ evt=>
    val ed = DiffInput.forPip(valueOpt)
    // The lambda reads initValue when called, so a supplier assigned after construction is still
    // used.
    ed.initValue = ()=>initValue()
    val p = new Popup(ed, (p:Popup)=>{
      valueOpt = ed.getValueAsInt
      valueCompo.isRollover = false
      valueCompo.repaint() })
    popupRoot.showAsContext(tool, p,
    PopupLocater.withOffsetterOnBase(valueCompo, ed, -26))
    repaint()
  }

  def valueAsRInt():RInt = valueOpt match {
    case Some(a) => new RInt(a)
    // An empty value becomes null, not an RInt.
    case None => null
  }

  def spinUnit(unit:Int) {
    val spinMax = 99999
    val spinMin = 1
    valueOpt = valueOpt match {
      // Clamps to 1..99999: 99998 + 5 gives 99999, and 3 - 10 gives 1.
      case Some(a) => Some((a + unit) max spinMin min spinMax)
      // Spinning cannot start an entry; an empty value stays empty.
      case None => None
    }
    valueCompo.repaint()
  }

  //================================================================================================
  // 初期値を提供する。
  //================================================================================================

  var initValue:()=>Option[Int] = ()=>None

}
