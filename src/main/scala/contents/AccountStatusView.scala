/*
 * Stacks six read-only rows, withdrawable amount and valid ratio for the FX, securities CFD and
 * commodity CFD accounts, and fills them from a BondTransferDtoGet. setValues formats every figure
 * for display. Rows with absent commodity data show the not-opened text with the unit hidden.
 * setFXOnlyAccount does the same for all four CFD rows.
 */
package contents

import raptor.RDecimal
import raptor.RInt
import ui._

/**
 * 口座状況ビュー
 * （各口座の状況を表示する）
 */
class AccountStatusView extends Compo {

  private val fxPossibleAmountView = new AccountStatusRowView("FX口座出金可能額", false, "円")
  append(fxPossibleAmountView)
  private val fxValidRatioView = new AccountStatusRowView("FX口座有効比率", false, "%")
  append(fxValidRatioView)
  private val cfdPossibleAmountView = new AccountStatusRowView("証券CFD口座出金可能額", false, "円")
  append(cfdPossibleAmountView)
  private val cfdValidRatioView = new AccountStatusRowView("証券CFD口座有効比率", false, "%")
  append(cfdValidRatioView)
  private val cmdCfdPossibleAmountView = new AccountStatusRowView("商品CFD口座出金可能額", false, "円")
  append(cmdCfdPossibleAmountView)
  private val cmdCValidRatioView = new AccountStatusRowView("商品CFD口座有効比率", false, "%")
  append(cmdCValidRatioView)

  private val gap = 5

  onMeasure = { () =>
    // Only the first row is measured because all six share the same fixed row size; height is six
    // rows plus five 5-px gaps, e.g. 6×20+25=145 with unpadded rows.
    fxPossibleAmountView.doMeasure
    val w = padding.left_right + fxPossibleAmountView.scroll.w
    val h = padding.top_bottom + fxPossibleAmountView.scroll.h * 6 + gap * 5
    (w, h)
  }

  onLayout = { () =>
    val x = padding.left
    var y = padding.top

    Seq(
      fxPossibleAmountView,
      fxValidRatioView,
      cfdPossibleAmountView,
      cfdValidRatioView,
      cmdCfdPossibleAmountView,
      cmdCValidRatioView).foreach { c =>

        c.doMeasure
        c.doLayout
        c.offset(x, y)
        y += c.client.h + gap
      }
  }

  /** 表示の更新 */
  def setValues(dto: BondTransferDtoGet) {
    fxPossibleAmountView.updateValue(tool.raptor.fmtForUI(dto.fxBondWithdrawalPossibleAmount))
    fxValidRatioView.updateValue(tool.raptor.fmtForUI(dto.fxValidRatio))
    cfdPossibleAmountView.updateValue(tool.raptor.fmtForUI(dto.cfdBondWithdrawalPossibleAmount))
    cfdValidRatioView.updateValue(tool.raptor.fmtForUI(dto.cfdValidRatio))

    // None means the commodity CFD account is absent; the typed pattern also sends any other Some
    // value to the not-opened branch.
    dto.cfdCmdBondWithdrawalPossibleAmount match {
      case Some(v: RInt) => cmdCfdPossibleAmountView.updateValue(tool.raptor.fmtForUI(v))
      case _ => cmdCfdPossibleAmountView.updateValueNoUnit("口座未開設")
    }

    dto.cfdCmdValidRatio match {
      case Some(v: RDecimal) => cmdCValidRatioView.updateValue(tool.raptor.fmtForUI(v))
      case _ => cmdCValidRatioView.updateValueNoUnit("口座未開設")
    }

  }

  /**
   * FX口座しか開設されていないときの表示の更新
   */
  def setFXOnlyAccount() {
    // The FX rows are left as they were; only the four CFD rows are overwritten.
    val errTxt = "口座未開設"
    cfdPossibleAmountView.updateValueNoUnit(errTxt)
    cfdValidRatioView.updateValueNoUnit(errTxt)
    cmdCfdPossibleAmountView.updateValueNoUnit(errTxt)
    cmdCValidRatioView.updateValueNoUnit(errTxt)
  }
}
