/*
 * Rate popup with a decimal field sized to the maximal rate digits and the pair's effective
 * decimals. "現在レート" fills the live bid for a sell and the ask otherwise. "初期値" fills initValue(),
 * then OK closes; Escape restores v.
 */
package assist

import raptor.{CP, RDecimal, RSide}
import ui._
import util.Config

/**
 * レートを入力するポップアップ。「現在レート」で side に応じた現在値(買いは ASK、売りは BID)を入れる。
 */
class RateInput(v: RDecimal, cp: CP, side: RSide) extends AbstractInput {
  var initValue: () => RDecimal = () => null

  val numberInput = new DecimalInput('input, Config.rateKetaMax.toString.length, cp.decimalEffectiveDigit)
  numberInput.setValue(Option(v))
  append(numberInput, "head")
  numberInput.focus()

  val applyLastRateBtn = new SButton('lastRate, () => "現在レート")
  applyLastRateBtn.onClick { e =>
    // If the rate DB has no rate for the pair yet, the click does nothing.
    tool.raptor.rateDB.rate(cp).foreach { r =>
      numberInput.setValue(Some(if (side == RSide.SELL) r.bid else r.ask))
    }
  }
  append(applyLastRateBtn, "tool")

  val resetBtn = new SButton('reset, () => "初期値")
  resetBtn.onClick { e => numberInput.setValue(Option(initValue())) }
  append(resetBtn, "tool")
  appendOKBtn()

  override def popupOffset = (80, 28)

  /**
   * Yields null rather than None when there is no value.
   */
  def getValue(): RDecimal = numberInput.getValueOrError(Option(v)).orNull

  override def onEscape() = numberInput.setValue(Option(v))
}

object RateInput {
  def apply(v: RDecimal, cp: CP, side: RSide): RateInput = new RateInput(v, cp, side)
}
