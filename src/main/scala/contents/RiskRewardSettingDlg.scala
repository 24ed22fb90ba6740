/*
 * A modal dialog for editing a risk/reward setup: the ratio, entry rate, risk (as pips or as a
 * rate) and the derived reward. The companion object wraps the component in a dialog box and hands
 * the edited values to a callback. The class keeps ratio, entry, risk pips and risk rate in
 * mutable fields, loads them from the incoming map once attached, and recomputes the reward labels
 * whenever a popup editor commits a changed value. Editing the ratio or the entry keeps the risk
 * pips fixed and re-derives the risk rate. Editing either risk field re-derives the other, then
 * the reward.
 */
package contents

import app.RDecimalInput
import app.FontInfo
import chart.SettingModel
import ui.Compo
import ui.DialogBox
import ui.Label
import ui.Popup
import ui.PopupLocater
import ui.PopupRoot
import ui.SButton
import ui.SimpleDialogBox
import ui.StyleCompo
import ui.Toast
import ui.UITool
import raptor.CP
import raptor.RDecimal

object RiskRewardSettingDlg {
  /**
   * OK only closes the box when validate passes; on failure validate has already shown a toast and
   * the dialog stays open. Cancel closes without calling onKettei.
   */
  def show(tool:UITool, cp:CP, isSell:Boolean, settingModel:SettingModel, setting:Map[String, Any], onKettei:(Map[String,Any])=>Unit):Unit = {
    
    val dlg = new RiskRewardSettingDlg(cp, isSell, settingModel, setting)
    
    val box = new SimpleDialogBox(true)
    box.title = "リスクリワード設定"
    box.contents = dlg
    box.btnBase.addItemC1('way1, "OK")
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'way1
    
    box.btnBase.onClick{e =>  
      Option(e.target.id) match {
        case None =>
        case Some('way1) if dlg.validate() =>
          onKettei(dlg.getSetting())
          box.close(null)
        case Some('cancel) => box.close(null)
        case _ =>
      }  
    }
    
    tool.showBox(box, (box:DialogBox, c:Compo) => {})
  }
  
}

/**
 * The setting map is read by setSetting and produced by getSetting using the same keys and value
 * types, so a map returned here can be passed back in.
 */
class RiskRewardSettingDlg(cp:CP, isSell:Boolean, settingModel:SettingModel, setting:Map[String, Any]) extends StyleCompo with PopupRoot {
  
  styleId = 'menu_opt

  /**
   * Button widths follow the formatted text plus 10 pixels of slack.
   */
  def getBtnW(font:FontInfo, num:RDecimal):Int = getBtnW(font, num.formatString)

  def getBtnW(font:FontInfo, num:Int):Int = getBtnW(font, num.toString)

  // falls back to a fixed width until the tool and font are available
  def getBtnW(font:FontInfo, num:String):Int = if (tool != null && font != null) tool.stringWidth(font, num) + 10 else 36

  val riskRewardRatioLabel = Label("リスクリワード")
  append(riskRewardRatioLabel)
  /**
   * The popup's default comes from the chart model unless the incoming setting supplies a ratio.
   */
  var defaultRiskRewardRatio:RDecimal = settingModel.riskRewardRatio
  /**
   * Stays zero until setSetting finds a "riskRewardRatio" entry.
   */
  var riskRewardRatio = RDecimal.Zero
  val riskRewardRatioBtn = new SButton('btn, () => riskRewardRatio.toString, 'sbutton_active)
  riskRewardRatioBtn.padding(3, 3, 3, 3)
  riskRewardRatioBtn.onMeasure = () => (getBtnW(riskRewardRatioBtn.font, riskRewardRatio), 22)
  // The popup only accepts ratios between 1 and 99 at the ratio's fixed precision. Closing it
  // without a different value changes nothing. A new ratio keeps the risk pips and moves the risk
  // rate and reward to match.
  riskRewardRatioBtn.onPress{e =>
    val prevVal = riskRewardRatio
    val input = new RDecimalInput(new RDecimal(1, RiskRewardLine.RATIO_FLEN), new RDecimal(99, RiskRewardLine.RATIO_FLEN), defaultRiskRewardRatio, riskRewardRatio)
    val p = new Popup(input, { _ =>
      for (x <- input.getValue if x != prevVal) {
        riskRewardRatio = x.float_(RiskRewardLine.RATIO_FLEN)
        updateRatioEntry(entryPrice.toDouble, riskRewardRatio)
        doLayoutImmidiate()
        repaint()
      }
    })
    showAsContext(tool, p, PopupLocater.withOffsetterOnBase(riskRewardRatioBtn, input, -22))
    repaint()
    e.consume()
  }
  append(riskRewardRatioBtn)
  
  /**
   * Keeps riskPips fixed and derives both the risk rate and the reward rate and pips from the
   * entry and ratio. Both rates are rounded to the pair's effective digits.
   */
  def updateRatioEntry(entry:Double, ratio:RDecimal) = {
    val (topPrice, bottomPrice, rewardPips) = RiskRewardLine.calcPriceByRatio(cp, entry, ratio, riskPips, isSell)

    // for a sell the risk is above the entry and the reward below
    val (targetRisk, targetReward) = if (isSell) (topPrice, bottomPrice) else (bottomPrice, topPrice)
    riskPrice = RDecimal.fromDoubleByRound(targetRisk, cp.decimalEffectiveDigit)
    val rewardPrice = RDecimal.fromDoubleByRound(targetReward, cp.decimalEffectiveDigit)
    rewardPriceValue.text = rewardPrice.toString()
    rewardPipsValue.text = tool.raptor.fmtForUI.diffToPips(rewardPips, cp)
  }
  
  /**
   * Used when the risk itself changed; the entry and ratio stay as they are.
   */
  def updateReward() = {
    val rewardPips = RiskRewardLine.calcRewardPips(cp, riskPips, riskRewardRatio)
    // Reward pips are scaled integers, so they are divided by 10 to the sum of the two digit
    // counts to get a price width. With a sum of 3, 150 becomes 0.15.
    val rewardWidth = (BigDecimal(rewardPips) / Math.pow(10, cp.decimalEffectiveDigitBasisPips + cp.pipsFlen)).toDouble

    // A sell targets below the entry and a buy above it.
    val rewardPrice = RDecimal.fromDoubleByRound(if (isSell) entryPrice.toDouble - rewardWidth else entryPrice.toDouble + rewardWidth, cp.decimalEffectiveDigit)
    rewardPriceValue.text = rewardPrice.toString()
    rewardPipsValue.text = tool.raptor.fmtForUI.diffToPips(rewardPips, cp)
  }

  val entryLabel = Label("エントリー")
  append(entryLabel)
  val entryPriceLabel = Label("レート", styleId = 'black_label)
  append(entryPriceLabel)
  private var defaultEntryPrice = RDecimal.Zero
  private var entryPrice = RDecimal.Zero
  val entryPriceBtn = new SButton('btn, () => entryPrice.toString, 'sbutton_active)
  entryPriceBtn.padding(3, 3, 3, 3)
  entryPriceBtn.onMeasure = () => (getBtnW(entryPriceBtn.font, entryPrice), 22)
  val priceMin = RDecimal.fromDoubleByRound(0.0, cp.decimalEffectiveDigit)
  val priceMax = RDecimal.fromDoubleByRound(999999.0, cp.decimalEffectiveDigit)
  // maxLength is the length of the current text, so the entry cannot be typed longer than it
  // already is. Like the ratio editor, this keeps the risk pips and re-derives the risk rate.
  entryPriceBtn.onPress{e =>
    val prevVal = entryPrice
    val input = new RDecimalInput(priceMin, priceMax, defaultEntryPrice, entryPrice, maxLength = entryPrice.toString.length, flen = cp.decimalEffectiveDigit)
    val p = new Popup(input, { _ =>
      for (x <- input.getValue if x != prevVal) {
        entryPrice = x.float_(cp.decimalEffectiveDigit)
        updateRatioEntry(entryPrice.toDouble, riskRewardRatio)
        doLayoutImmidiate()
        repaint()
      }
    })
    showAsContext(tool, p, PopupLocater.withOffsetterOnBase(entryPriceBtn, input, -22))
    repaint()
    e.consume()
  }
  append(entryPriceBtn)

  val riskLabel = Label("リスク")
  append(riskLabel)
  val riskPipsLabel = Label("pips", styleId = 'black_label)
  append(riskPipsLabel)
  private var defaultRiskPips = 0
  /**
   * Held as an integer scaled by 10^pipsFlen, matching what pipsToInt produces; the button text is
   * formatted back for display.
   */
  private var riskPips = 0
  val riskPipsBtn = new SButton('btn, () => tool.raptor.fmtForUI.diffToPips(riskPips, cp), 'sbutton_active)
  riskPipsBtn.padding(3, 3, 3, 3)
  riskPipsBtn.onMeasure = () => (getBtnW(riskPipsBtn.font, riskPips), 22)
  // A new pip count places the risk rate above the entry for a sell (positive offset) and below
  // for a buy (negative offset), then the reward is recomputed.
  riskPipsBtn.onPress{e =>
    val prevVal = riskPips
    val input = getPipsInput(defaultRiskPips, riskPips)
    val p = new Popup(input, { _ =>
      for (x <- input.getValue.map(pips => pipsToInt(pips)) if x != prevVal) {
        riskPips = x
        riskPrice = RiskRewardLine.calcPriceByPips(cp, entryPrice, if (isSell) riskPips else -riskPips)
        updateReward()
        doLayoutImmidiate()
        repaint()
      }
    })
    showAsContext(tool, p, PopupLocater.withOffsetterOnBase(riskPipsBtn, input, -22))
    repaint()
    e.consume()
  }
  append(riskPipsBtn)
  
  /**
   * Pips input with a "pips" suffix, at most 5 characters, using pipsFlen fraction digits for its
   * bounds, default and current value.
   */
  def getPipsInput(defaultPips:Int, pips:Int):RDecimalInput = new RDecimalInput(new RDecimal(1, cp.pipsFlen), new RDecimal(99999, cp.pipsFlen), new RDecimal(defaultPips, cp.pipsFlen), new RDecimal(pips, cp.pipsFlen), Some("pips"), 5, cp.pipsFlen)
  
  /**
   * Turns a decimal pip value into the scaled integer form. With pipsFlen 1, 12.5 becomes 125;
   * with pipsFlen 0 the value is truncated directly.
   */
  private def pipsToInt(pips:RDecimal):Int = {
    if(cp.pipsFlen == 0) pips.toInt
    else (pips * Math.pow(10, cp.pipsFlen).toInt).toInt
  }

  val riskPriceLabel = Label("レート", styleId = 'black_label)
  append(riskPriceLabel)
  private var defaultRiskPrice = RDecimal.Zero
  private var riskPrice = RDecimal.Zero
  val riskPriceBtn = new SButton('btn, () => riskPrice.toString, 'sbutton_active)
  riskPriceBtn.padding(3, 3, 3, 3)
  riskPriceBtn.onMeasure = () => (getBtnW(riskPriceBtn.font, riskPrice), 22)
  // A new risk rate derives riskPips from its distance to the entry, then refreshes the reward. It
  // is the reverse of the risk-pips editor.
  riskPriceBtn.onPress{e =>
    val prevVal = riskPrice
    val input = new RDecimalInput(priceMin, priceMax, defaultRiskPrice, riskPrice, maxLength = riskPrice.toString.length, flen = cp.decimalEffectiveDigit)
    val p = new Popup(input, { _ =>
      for (x <- input.getValue if x != prevVal) {
        riskPrice = x.float_(cp.decimalEffectiveDigit)
        riskPips = RiskRewardLine.calcPipsByPrice(cp, entryPrice.toDouble, riskPrice.toDouble)
        updateReward()
        doLayoutImmidiate()
        repaint()
      }
    })
    showAsContext(tool, p, PopupLocater.withOffsetterOnBase(riskPriceBtn, input, -22))
    repaint()
    e.consume()
  }
  append(riskPriceBtn)

  val rewardLabel = Label("リワード")
  append(rewardLabel)
  val rewardPipsLabel = Label("pips", styleId = 'black_label)
  append(rewardPipsLabel)
  /**
   * The reward has no field of its own. These two labels hold the only copy, and getSetting and
   * validate parse the text back.
   */
  val rewardPipsValue = Label("", styleId = 'black_label)
  append(rewardPipsValue)
  val rewardPriceLabel = Label("レート", styleId = 'black_label)
  append(rewardPriceLabel)
  val rewardPriceValue = Label("", styleId = 'black_label)
  append(rewardPriceValue)
  
  /**
   * setSetting formats pips through tool, so loading waits until the component is attached.
   */
  override def onAttached() = {
    super.onAttached()
    setSetting()
  }

  val gap = 8

  /**
   * Each key is applied only when its value has the expected runtime type; missing or mismatched
   * entries leave the current value alone. Loaded inputs also become the defaults their popups
   * offer.
   */
  def setSetting() = {
    setting.get("riskRewardRatio").collect{case x:RDecimal => x}.foreach{x => riskRewardRatio = x; defaultRiskRewardRatio= x}
    setting.get("entry").collect{case x:Double => x}.foreach{x => entryPrice = RDecimal.fromDoubleByRound(x, cp.decimalEffectiveDigit); defaultEntryPrice= entryPrice}
    setting.get("riskPips").collect{case x:Int => x}.foreach{x => riskPips = x; defaultRiskPips = x}
    setting.get("riskPrice").collect{case x:Double => x}.foreach{x => riskPrice = RDecimal.fromDoubleByRound(x, cp.decimalEffectiveDigit); defaultRiskPrice= riskPrice}
    setting.get("rewardPips").collect{case x:Int => x}.foreach{x => rewardPipsValue.text = tool.raptor.fmtForUI.diffToPips(x, cp)}
    setting.get("rewardPrice").collect{case x:Double => x}.foreach{x => rewardPriceValue.text = RDecimal.fromDoubleByRound(x, cp.decimalEffectiveDigit).toString()}
    
  }
  
  /**
   * Reward pips are parsed from the formatted label with commas removed and rescaled by pipsToInt.
   * Both rates are returned as Double.
   */
  def getSetting():Map[String, Any] = {

    Map(
        "riskRewardRatio" -> riskRewardRatio,
        "entry" -> entryPrice.toDouble,
        "riskPips" -> riskPips,
        "riskPrice" -> riskPrice.toDouble,
        "rewardPips" -> pipsToInt(RDecimal(rewardPipsValue.text.replaceAll(",", ""))),
        "rewardPrice" -> rewardPriceValue.text.toDouble
    )
    
  }
  
  /**
   * Checks run in order, and the first failure shows a toast and returns false. For a sell at
   * entry 100, the risk rate must be above 100 and the reward rate below it. A buy needs the
   * reverse.
   */
  def validate():Boolean = {
    
    if (this.riskPrice <= RDecimal.Zero) {
      tool.toast(Toast.forError("リスクレートは0より大きい値を入力してください"))
      return false
    }
    
    if (RDecimal(rewardPriceValue.text) <= RDecimal.Zero) {
      tool.toast(Toast.forError("リワードレートは0より大きくなるようにしてください"))
      return false
    }
    
    if (this.isSell) {
      if (this.riskPrice <= entryPrice) {
        tool.toast(Toast.forError("リスクレートはエントリーレートより大きい値を入力してください"))
        return false
      }
      if (this.entryPrice <= RDecimal(rewardPriceValue.text)) {
        tool.toast(Toast.forError("リワードレートはエントリーレートより小さくなるようにしてください"))
        return false
      }
    }
    else {
      if (this.entryPrice <= riskPrice) {
        tool.toast(Toast.forError("リスクレートはエントリーレートより小さい値を入力してください"))
        return false
      }
      if (RDecimal(rewardPriceValue.text) <= this.entryPrice) {
        tool.toast(Toast.forError("リワードレートはエントリーレートより大きくなるようにしてください"))
        return false
      }
    }
    
    true
  }

  // Width adds the label columns to the pips and price value columns, each at least 100 pixels,
  // plus 40 and padding. Height allows four rows of button height plus gap.
  onMeasure = () => {
    children.foreach(_.doMeasure())
    (riskRewardRatioLabel.client.w + riskPipsLabel.client.w + Seq(riskPipsBtn.client.w, rewardPipsValue.client.w, 100).max
      + riskPriceLabel.client.w + Seq(riskPriceBtn.client.w, rewardPriceValue.client.w, 100).max + 40 + padding.left_right,
      (entryPriceBtn.client.h + gap) * 4 + padding.top_bottom)
  }

  onLayout = () => {
    // Children are measured first so their client sizes are current before the column offsets are
    // computed from them.
    children.foreach{c => c.doMeasure(); c.doLayout()}
    // column positions: label, pips label, pips value, price label, price value
    val x = padding.left
    val x1 = x + riskRewardRatioLabel.client.w + gap
    val x2 = x1 + riskPipsLabel.client.w + gap
    val x3 = x2 + Seq(riskPipsBtn.client.w, rewardPipsValue.client.w, 100).max + gap
    val x4 = x3 + riskPriceLabel.client.w + gap
    var y = padding.top
    riskRewardRatioLabel.offset(x, y)
    // The ratio row has no pips column, so its button sits in the price value column.
    riskRewardRatioBtn.offset(x4, y)
    y += riskRewardRatioBtn.client.h + gap
    entryLabel.offset(x, y)
    entryPriceLabel.offset(x3, y)
    entryPriceBtn.offset(x4, y)
    y += entryPriceBtn.client.h + gap
    riskLabel.offset(x, y)
    riskPipsLabel.offset(x1, y)
    riskPipsBtn.offset(x2, y)
    riskPriceLabel.offset(x3, y)
    riskPriceBtn.offset(x4, y)
    y += riskPriceBtn.client.h + gap
    rewardLabel.offset(x, y)
    rewardPipsLabel.offset(x1, y)
    rewardPipsValue.offset(x2, y)
    rewardPriceLabel.offset(x3, y)
    rewardPriceValue.offset(x4, y)
  }

}
