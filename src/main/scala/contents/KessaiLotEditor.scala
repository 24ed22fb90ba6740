/*
 * Edits a lot quantity as a number field with up and down spin buttons stacked at its right. Every
 * spin, from the buttons or the field, goes through spinUnit, which clamps the value to
 * spinMin..spinMax and calls onChange only on a real change.
 */
package contents

import orderform.ValueCompoNumber
import ui.SpinnerBtn.SDown
import ui.SpinnerBtn.SUp
import ui.Compo
import ui.PopupRoot
import ui.Size
import ui.TableFont

// 決済数量エディタ
class KessaiLotEditor(popupRoot:PopupRoot) extends Compo {
  var positionId:String = _

  padding(4, 4, 4, 4)

  val valueCompo = new ValueCompoNumber {
    render.unit = "Lot"
    def isError = valueOpt match {
      case None    => true
      // Zero, negative or above-spinMax values count as errors; spinMin is not checked here.
      case Some(a) if a <= 0 || a > spinMax => true
      case _       => false
    }
    def valueText = valueOpt match {
      case Some(a) => tool.raptor.fmtForUI.lot(a)
      case None    => ""
    }
    
    def isSelected = true
    def signum = 0
    
    def onSpin(amount:Int) {
      spinUnit(amount)
    }
    
    def isReadOnly = !parent.isEnabled
  }; append(valueCompo)
  
  val upBtn = new SUp { // 「▲」ボタン
    spin = () => spinUnit(+1)
    override def isVisible = super.isVisible && isSelected
  }; append(upBtn)
  val downBtn = new SDown { // 「▼」ボタン
    spin = () => spinUnit(-1)
    override def isVisible = super.isVisible && isSelected
  }; append(downBtn)

  var isSelected = true // 選択されているか

  // 単位数量分 値をスピンする
  def spinUnit(unit:Int) {
    if (isSelected) {
      val oldValueOpt = valueOpt
      // Clamping keeps 9999 at 9999 on +1; None stays None, so spinning does nothing until a value
      // is set.
      valueOpt = valueOpt.map{ a => ((a + unit) max spinMin) min spinMax }
      // No repaint or callback when clamping left the value unchanged.
      if (oldValueOpt != valueOpt) {
        valueCompo.repaint
        onChange(valueOpt)
      }
    }
  }

  var spinMax = 9999
  val spinMin = 1
  var onChange = (newValueOpt:Option[Int]) => {}
  var valueOpt:Option[Int] = None

  private val spinGap = 2

  val prefferedSize = new Size
  prefferedSize.set(10, 10)
  onMeasure = () => {
    upBtn.doMeasure
    downBtn.doMeasure
    valueCompo.doMeasure
    prefferedSize.asTuple2
  }

  onLayout = () => {
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    upBtn.doLayout
    downBtn.doLayout

    val sx = client.w - padding.right - upBtn.client.w
    val sh = upBtn.client.h + downBtn.client.h + 1
    // sh counts a 1-pixel gap between the buttons, and sy centres the pair vertically.
    val sy = y + (h - sh) / 2
    upBtn     .offset(sx, sy)
    downBtn   .offset(sx, sy + upBtn.client.h + 1)

    // max 0 keeps the width from going negative when the client is narrower than the buttons.
    val vw = (w - upBtn.client.w - spinGap) max 0
    valueCompo.doLayoutWith(vw, h)
    valueCompo.offset(padding.left, y)
  }

  var tableFont:TableFont = _

}
