/*
 * Shows one agreement as a two-column table, with titles right-aligned in a fixed-width column and
 * values left-aligned beside them. setAgreementDto stores the record and calls updateContent,
 * which rebuilds the parallel titles and values lists; onAttached calls it again, because it
 * returns early while tool is null. onChangeStyle caches the colors, font and metrics that
 * onMeasure and paint read. An unsettled record gets four rows; a settled one gets eight, and
 * paint draws the last four from the record's own fields in sign-dependent colors.
 */
package chart

import app.FontInfo
import contents.RaptorDataContractSearchDtos
import java.awt.Color
import raptor.RDecimal
import ui._

class AgreementDetail extends StyleCompo {
  import ui.Style._
  styleId = 'chart_agreement_detail

  padding(5, 5, 5, 5)

  val hgap = 18
  val lineVGap = 2
  /**
   * Titles are not measured; they are right-aligned inside this fixed width.
   */
  val maxTitleWidth = 64
  var agreementDto: RaptorDataContractSearchDtos = _
  var titles: Seq[String] = Seq.empty
  var values: Seq[String] = Seq.empty
  var font: FontInfo = _
  var fm: FontMetrics = _
  var titleColor: Color = _
  var valueColor: Color = _

  onMeasure = () => {
    // values must be non-empty here, since max on an empty Seq throws.
    val maxValueWidth = values.map(t => tool.stringWidth(fm, t)).max

    // n rows plus n-1 gaps: four titles with fm.height 14 give 4*14 + 3*2 = 62, plus 10 of padding
    // = 72.
    val h = titles.length * fm.height + (titles.length - 1) * lineVGap
    (maxTitleWidth + hgap + maxValueWidth + padding.left_right, h + padding.top_bottom)
  }

  def setAgreementDto(data: RaptorDataContractSearchDtos) {
    agreementDto = data
    updateContent()
  }

  override def onChangeStyle() {
    super.onChangeStyle()
    titleColor = style.asColor('title_color)
    valueColor = style.asColor('color)
    font = style.asFont('font)
    fm = tool.getFontMetrics(font)
  }

  private def updateContent() {
    // tool is null until the component is attached; onAttached repeats this call.
    if (tool == null) return

    // A null settleExecDate marks an unsettled agreement, giving four rows instead of eight.
    titles = if (agreementDto.settleExecDate == null) {
      Seq("[新規]", "売買", "Lot数", "約定値")
    } else {
      Seq("[決済]", "売買", "Lot数", "約定値",
        "pip損益", "売買損益", "スワップ損益", "決済損益")
    }
    // Each entry lines up by index with titles, so the first value is the execution date shown
    // beside the first title.
    values = if (agreementDto.settleExecDate == null) {
      Seq(tool.raptor.fmtForUI.YMDHMS(agreementDto.newExecDate), agreementDto.side.text,
        tool.raptor.fmtForUI.lot(agreementDto.execQty) + " Lot",
        tool.raptor.fmtForUI(agreementDto.newExecRate))
    } else {
      Seq(tool.raptor.fmtForUI.YMDHMS(agreementDto.settleExecDate), agreementDto.side.text,
        tool.raptor.fmtForUI.lot(agreementDto.execQty) + " Lot",
        tool.raptor.fmtForUI(agreementDto.settleExecRate),
        tool.raptor.fmtForUI(agreementDto.pipProfitLoss),
        tool.raptor.fmtForUI(agreementDto.totalProfitLoss),
        tool.raptor.fmtForUI(agreementDto.swapProfitLoss),
        tool.raptor.fmtForUI(agreementDto.settleProfitLoss))
    }
  }

  override def onAttached() {
    super.onAttached()
    fm = tool.getFontMetrics(font)
    updateContent()
  }

  private def drawString(g: UI.Graph, s: String, x: Int, y: Int) {
    g.color = valueColor
    val stringW = g.sg.getFontMetrics.stringWidth(s)
    g.draw(s, x, y, stringW, fm.height, LEFT, CENTER)
  }

  private def drawProfitLossValue(g: UI.Graph, v: Int, x: Int, y: Int) {
    g.color = tool.appSetting.getProfitColor(v.signum)
    val value = tool.raptor.fmtForUI(v)
    val stringW = g.sg.getFontMetrics.stringWidth(value)
    g.draw(value, x, y, stringW, fm.height, LEFT, CENTER)
  }

  /**
   * Skips the row when the amount is null.
   */
  private def drawProfitLossValue(g: UI.Graph, v: RDecimal, x: Int, y: Int) {
    if (v == null) return
    g.color = tool.appSetting.getProfitColor(v.signum)
    val value = tool.raptor.fmtForUI(v)
    val stringW = g.sg.getFontMetrics.stringWidth(value)
    g.draw(value, x, y, stringW, fm.height, LEFT, CENTER)
  }

  override def paint(g: UI.Graph) {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // The font is reapplied on every paint, not taken from the cached font field.
    g.font = style.asFont('font)

    for (title <- titles) {
      g.color = titleColor
      g.draw(title, x, y, maxTitleWidth, fm.height, RIGHT, CENTER)
      y += fm.height + lineVGap
    }

    // Restarts at the top so that each value sits on the same row as its title.
    y = padding.top
    val vx = x + maxTitleWidth + hgap

    // Only the first four values are drawn as plain text; for a settled record, values 5 to 8 only
    // widen the measured size, because the profit rows below are redrawn from the record.
    for (value <- values.take(4)) {
      drawString(g, value, vx, y)
      y += fm.height + lineVGap
    }

    if (agreementDto.settleExecDate != null) {
      drawProfitLossValue(g, agreementDto.pipProfitLoss, vx, y)
      y += fm.height + lineVGap
      // Unlike pipProfitLoss, these three amounts are converted with asInt and use the Int
      // overload.
      drawProfitLossValue(g, agreementDto.totalProfitLoss.asInt, vx, y)
      y += fm.height + lineVGap
      drawProfitLossValue(g, agreementDto.swapProfitLoss.asInt, vx, y)
      y += fm.height + lineVGap
      drawProfitLossValue(g, agreementDto.settleProfitLoss.asInt, vx, y)
      y += fm.height + lineVGap
    }
  }
}
