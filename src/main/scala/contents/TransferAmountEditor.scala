/*
 * Edits a whole-number amount shown in a numeric value box beside up and down spin buttons. Each
 * spin shifts the amount by a step and clamps it to spinMin..spinMax, and the box repaints and
 * onChange runs only when the amount really changes. Layout stacks the buttons at the right edge,
 * centred vertically, and gives the box the rest of the width.
 */
package contents

import scala.math.{max, min}
import orderform.ValueCompoNumber
import ui._
import ui.SpinnerBtn._

class TransferAmountEditor(popupRoot:PopupRoot) extends Compo{
  padding(4, 4, 4, 4)

  var positionId:String = _

  val valueCompo = new ValueCompoNumber{
    def isError:Boolean = valueOpt match{
      // Zero, out-of-range and absent amounts all show as errors.
      case Some(a) if a == 0L || a > spinMax || a < spinMin => true
      case None => true
      case _ => false
    }
    def valueText:String = valueOpt match{
      case Some(a) => tool.raptor.fmtForUI(a)
      case None => ""
    }
    render().unit = "円"

    def isSelected = true
    def signum:Int = 0
    def onSpin(amount:Int) = spinUnit(amount)
    def isReadOnly = !parent.isEnabled
  }
  append(valueCompo)

  val upBtn = new SUp{
    spin = {() => spinUnit(1)}
    override def isVisible = super.isVisible && isSelected
  }
  append(upBtn)
  val downBtn = new SDown{
    spin = {() => spinUnit(-1)}
    override def isVisible = super.isVisible && isSelected
  }
  append(downBtn)

  var isSelected = true

  def spinUnit(unit:Long){
    if(isSelected){
      val oldValueOpt = valueOpt
      // With no amount, spinning does nothing; at 99999999 another +1 clamps back to the same
      // value, so no change fires.
      valueOpt = valueOpt.map{a => min(max(a + unit, spinMin), spinMax)}
      if(oldValueOpt != valueOpt){
        valueCompo.repaint()
        onChange(valueOpt)
      }
    }
  }

  var spinMax = 99999999L
  var spinMin = -99999999L
  var onChange:Option[Long] => Unit = {a => ()}
  var valueOpt:Option[Long] = None
  private val spinGap = 2

  val prefferedSize = new Size
  prefferedSize.set(10, 10)

  var tableFont:TableFont = _

  onMeasure = {() =>
    upBtn.doMeasure()
    downBtn.doMeasure()
    valueCompo.doMeasure()
    // The children are measured, but the reported size stays a fixed 10 by 10.
    prefferedSize.asTuple2
  }
  onLayout = {() =>
    val (y, w, h) = (padding.top, client.w - padding.left_right, client.h - padding.top_bottom)
    upBtn.doLayout()
    downBtn.doLayout()
    val(sx, sh) = (client.w - padding.right - upBtn.client.w, upBtn.client.h + downBtn.client.h + 1)
    val(sy) = (y + (h - sh)/2)
    upBtn.offset(sx, sy)
    downBtn.offset(sx, sy + upBtn.client.h+1)
    // Floored at zero so a narrow client never gets a negative width.
    val vw = max(w - upBtn.client.w - spinGap, 0)
    valueCompo.doLayoutWith(vw, h)
    valueCompo.offset(padding.left, y)
  }
}
