/*
 * Form rows for close-order distances: an integer pip difference (InputKPipWide and its three
 * empty subclasses) and a trailing width held as an RDecimal built with the pair's
 * decimalEffectiveDigit (InputKTrailWide). Each row keeps its number in valueOpt, and the spin
 * buttons step it within fixed bounds. Pressing the value opens a popup editor seeded with the
 * current value and with initValue; closing the popup writes the editor's result back into
 * valueOpt and repaints.
 */
package orderform

import assist.{DiffInput, TrailDiffInput}
import raptor.{CP, RDecimal}
import ui._

/**
 * 決済注文の pip差入力 (決済指値/決済逆指/決済BIDASK逆指)。値は pip の整数。
 */
class InputKPipWide(root: PopupRoot, title: String) extends FormSpinItemLayout(title) with FormItem {
  // cp is left unset here; this row's spinning and popup never read it.
  setLayoutMode(FormItem.LAYOUT_NORMAL)
  var cp: CP = _
  var valueOpt: Option[Int] = None
  var initValue: () => Option[Int] = () => None
  val spinMax = 99999

  override def spinUnit(unit: Int): Unit = {
    // Spinning an empty value leaves it empty; otherwise the result is clamped to 1..99999, so 3
    // spun by -5 gives 1.
    valueOpt = valueOpt.map(a => (a + unit).max(1).min(spinMax))
    valueCompo.repaint()
  }

  valueCompo = new ValueCompoNumber {
    render.unit = "pips"
    // Shows an error for an empty value as well as for one outside 1..99999.
    def isError = valueOpt.forall(a => a <= 0 || a > spinMax)
    def valueText = valueOpt.map(_.toString).getOrElse("")
    def isSelected = true
    def signum = 0
    def onSpin(amount: Int) = spinUnit(amount)
    def isReadOnly = !InputKPipWide.this.isEnabled
  }

  valueCompo.onPress { e =>
    val ed = DiffInput.forPip(valueOpt)
    ed.initValue = () => initValue()
    val p = new Popup(ed, (p: Popup) => {
      // Whatever the editor returns replaces the value, including None when the editor is cleared.
      valueOpt = ed.getValueAsInt
      valueCompo.isRollover = false
      valueCompo.repaint()
    })
    root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
  }
}

/**
 * These three subclasses add no members; they exist only as separate types for each kind of close
 * order.
 */
class InputKSasiWide(root: PopupRoot, title: String) extends InputKPipWide(root, title)
class InputKCSasiWide(root: PopupRoot, title: String) extends InputKPipWide(root, title)
class InputKBACSasiWide(root: PopupRoot, title: String) extends InputKPipWide(root, title)

/**
 * 決済トレール幅の入力。値は通貨ペアの最小桁の RDecimal。
 */
class InputKTrailWide(root: PopupRoot) extends FormSpinItemLayout("決済トレール") with FormItem {
  setLayoutMode(FormItem.LAYOUT_NORMAL)
  var cp: CP = _
  var valueOpt: Option[RDecimal] = None
  var initValue: () => Option[RDecimal] = () => None

  /**
   * Without a pair there are no digits to build the step or bounds from, so spinning does nothing.
   */
  override def spinUnit(unit: Int): Unit = if (cp != null) {
    val spinMax = new RDecimal(9999999L, cp.decimalEffectiveDigit)
    val spinMin = new RDecimal(1L, cp.decimalEffectiveDigit)
    // The step and both bounds use the pair's decimalEffectiveDigit, so they follow whichever pair
    // is set when the spin happens.
    valueOpt = valueOpt.map(a => (a + new RDecimal(unit, cp.decimalEffectiveDigit)).max(spinMin).min(spinMax))
    valueCompo.repaint()
  }

  valueCompo = new ValueCompoNumber {
    // Only emptiness and non-positive values are flagged; no upper bound is checked here.
    def isError = valueOpt.forall(_.signum <= 0)
    def valueText = valueOpt.map(_.toString).getOrElse("")
    def isSelected = true
    def signum = 0
    def onSpin(amount: Int) = spinUnit(amount)
    def isReadOnly = !InputKTrailWide.this.isEnabled
  }

  valueCompo.onPress { e =>
    // The trail editor also gets the pair, and cp may still be null here if no pair has been set.
    val ed = TrailDiffInput(valueOpt, cp)
    ed.initValue = () => initValue()
    val p = new Popup(ed, (p: Popup) => {
      valueOpt = ed.getValue
      valueCompo.isRollover = false
      valueCompo.repaint()
    })
    root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
  }
}
