/*
 * Edits one decimal rate shown in a spinnable value component, held in valueOpt. Empty, zero or
 * negative values are flagged as errors. Spinning clamps the value in place, and pressing the
 * value opens a RateInput popup whose close handler writes the entered value back and repaints.
 */
package contents {
import orderform._
import ui.PopupLocater.withOffsetterOnBase
import util._
import raptor.RDecimal
import raptor.CP
import ui.{
  Popup,
  PopupRoot,
  Scalaz
}
import Scalaz._
import raptor.ROrderType
import raptor.RSide

class SasiEditor(popupRoot: PopupRoot, var title:String) extends BaseLableSpinEditor {

    var cp:CP = null
    var tableFont:ui.TableFont = _
    var valueOpt:Option[RDecimal] = None
    var side:RSide = null
    var otype:ROrderType = _
    var initValue:() => Option[RDecimal] = () => None

    val valueCompo = new ValueCompoNumber {
      // An empty value counts as an error, as does any value whose signum is zero or negative.
      def isError = valueOpt.map(_.signum <= 0).getOrElse(true)
      def valueText = valueOpt match {
        case Some(a) => a.toString
        case None => ""
      }
      def isSelected = true
      def signum = 0
      def onSpin(amount:Int) {
        spinUnit(amount)
      }
      def isReadOnly = !parent.isEnabled
    }
    append(valueCompo)
    
    valueCompo.onPress {e =>
      // a back order is entered against the opposite side
      val s = if (otype == ROrderType.BACSASI) RSide.opposite(side) else side
      // An empty value is passed to the popup as null.
      val ed = assist.RateInput(valueOpt getOrElse null, cp, s) 
      ed.initValue = () => initValue() getOrElse null
      val p = new Popup(ed, p => {
        // Option turns a null result from the popup into None, which clears the value.
        valueOpt = Option(ed.getValue)
        valueCompo.isRollover = false
        valueCompo.repaint()
      })
      val loc = withOffsetterOnBase(valueCompo, ed, 0, 0)
      popupRoot.showAsContext(tool, p, loc)
      repaint()
    }

    def spinUnit(unit:Int) {
      // cp must be set before spinning, because its decimalEffectiveDigit scales all three bounds.
      val spinMax = new RDecimal(Config.rateKetaMax, cp.decimalEffectiveDigit)
      val spinMin = new RDecimal(1L, cp.decimalEffectiveDigit)
      val delta = new RDecimal(unit, cp.decimalEffectiveDigit)
      // This parses as ((v + delta) max spinMin) min spinMax, so the result stays between the
      // bounds. An empty value stays empty.
      valueOpt = valueOpt map {_ + delta max spinMin min spinMax}
      valueCompo.repaint()
    }
}
}
