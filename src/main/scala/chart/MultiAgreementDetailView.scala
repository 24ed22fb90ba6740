/*
 * Presents several agreements as a selectable list on the left, the chosen agreement's details on
 * the right, and an OK button bar below. The companion apply sorts the agreements by execution
 * rate, highest first. A click on a list row replaces selectedAgreement, repaints the list and the
 * detail, and fires a 'selectAgreement event carrying that agreement. Sizes are fixed, apart from
 * detailHeight, which depends on whether any agreement is settled. After attachment, the list
 * scrolls down until the selected row is visible.
 */
package chart

import java.awt.Color

import app.FontInfo
import contents.RaptorDataContractSearchDtos
import ui.Layout._
import ui._
import util._
import chart.design._
import raptor.RSide

object MultiAgreementDetailView {
  def apply(agreements: Seq[RaptorDataContractSearchDtos], selectedAgreement: RaptorDataContractSearchDtos,
            design: DesignItem) = {
    // Settled agreements are compared by their settlement rate and open ones by their opening
    // rate.
    def getExecRate(a: RaptorDataContractSearchDtos) = {
      if (a.settleExecDate != null) a.settleExecRate else a.newExecRate
    }
    // Sorts in descending order, so rates 110.5, 111.2 and 109.8 are listed as 111.2, 110.5,
    // 109.8.
    new MultiAgreementDetailView(
      agreements.sortWith(getExecRate(_) > getExecRate(_)).toSeq,
      selectedAgreement, design)
  }
}
class MultiAgreementDetailView(agreements: Seq[RaptorDataContractSearchDtos],
                               var selectedAgreement: RaptorDataContractSearchDtos,
                               design: DesignItem)
    extends StyleCompo with RowList {
  id = 'agreementDetail
  styleId = 'chart_agreement_detail
  padding(5, 5, 5, 5)

  val iconSize = 17

  val m = createVertical(1)
  m.appendAll(agreements.map(new AgreementMenuItem(_)): _*)
  m.onClick { e =>
    e.target match {
      case mi: AgreementMenuItem =>
        selectedAgreement = mi.src
        m.repaint()
        detail.setAgreementDto(selectedAgreement)
        detail.repaint()
        // Listeners receive the clicked agreement as the event's payload.
        fireEvent(new Event('selectAgreement, null, mi.src))
      case _ =>
    }
  }

  val listWidth = 98
  val detailWidth = 230
  val hgap = 4

  /**
   * 82 fits the four rows of an open agreement; 162 fits eight, and it is used if any one
   * agreement is settled.
   */
  val detailHeight = if (agreements.forall(_.settleExecDate == null)) 82
  else 162

  val list = new Scroller(m)
  append(list)

  var detail = new AgreementDetail
  detail.setAgreementDto(selectedAgreement)
  append(detail)

  val footer = new DialogButtonBar
  append(footer, "bottom")
  footer.addItemC2('ok, "OK")

  onMeasure = () => {
    children.foreach(_.doMeasure)
    // 98 + 4 + 1 + 4 + 230 = 337, plus 10 of padding; the 1 is the divider that paint draws
    // between the list and the detail.
    val w = listWidth + hgap + 1 + hgap + detailWidth
    val h = detailHeight + footer.scroll.h + 5
    (w + padding.left_right, h + padding.top_bottom)
  }

  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    list.doMeasure
    list.doLayoutWith(listWidth, detailHeight)
    list.offset(x, y)

    // The detail starts after the list, a gap, the one-pixel divider and a second gap.
    val detailX = x + list.client.w + hgap + 1 + hgap
    detail.doMeasure
    detail.doLayoutWith(detailWidth, detailHeight)
    detail.offset(detailX, y)

    footer.doMeasure
    footer.doLayoutWith(w, -1)
    // The footer sits directly below the detail area.
    footer.offset(x, y + detailHeight)
  }

  override def onAttached() {
    super.onAttached()

    // scroll the list so that the selected agreement row is visible
    UI.runOnUI {
      // Rows are taken to be 27 pixels tall; indexWhere returns -1 when the selection is absent,
      // so max 0 treats it as the top row.
      val rowH = 27
      val index = agreements.indexWhere(_.execId == selectedAgreement.execId)
      val rowY = (index * rowH) max 0
      val viewTop = m.scrollTop
      val viewBottom = m.scrollTop + m.client.h
      // Scrolls only downward: index 5 gives a row bottom of 162, and with a view spanning 0 to
      // 100 the list scrolls by 62.
      if (viewBottom < (rowY + rowH)) {
        val dy = (rowY + rowH) - viewBottom
        m.scrollTop = viewTop + dy
      }
    }
  }

  override def paint(g: UI.Graph) {
    super.paint(g)

    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    g.color = border
    // The divider runs the height of the list, hgap to the right of it.
    g.drawLineV(x + list.client.w + hgap, y, list.client.h)
  }

  /**
   * One list row, labelled with the agreement's execution rate and given an id built from its
   * execId.
   */
  class AgreementMenuItem(val src: RaptorDataContractSearchDtos) extends FullStyle {
    padding(5, 5, 5, 5)
    id = Symbol(src.execId)
    styleId = 'menu_selectable_item

    val text =
      if (src.settleExecDate == null) { s"${src.newExecRate}" }
      else { s"${src.settleExecRate}" }

    onMeasure = () => {
      val stringWidth = tool.stringWidth(fm, text)
      (padding.left_right + iconSize + stringWidth + 5, icon.getIconHeight + padding.top_bottom)
    }

    /**
     * Compares by execId, so a row is highlighted even if selectedAgreement is another instance of
     * the same agreement.
     */
    def isSelected = src.execId == selectedAgreement.execId

    override def paint(g: UI.Graph) {
      var x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      val tx = x + icon.getIconWidth + 5

      g.color = if (isSelected) strong else background
      g.sg.fillRect(0, 0, client.w, client.h)
      g.color = if (isSelected) strongColor else color
      g.font = font
      g.draw(text, tx, y, w, h, Style.LEFT, Style.CENTER)

      // Moves x and y to the icon's center; 17 / 2 is 8 in integer division.
      x += iconSize / 2
      y += h / 2
      if (src.settleExecDate == null) {
        // Nudges the triangle vertically by side: down 3 for BUY, up 2 otherwise.
        if (src.side == RSide.BUY) y += 3
        else y -= 2
        AgreementDeco.agreementTriangle(
          g, src.side, x, y, iconSize,
          new Color(design.agreementNewFillColor.getRGB, false),
          design.agreementIconFrameColor)
      } else {
        // A settled agreement with no pip profit gets no icon.
        if (src.pipProfitLoss != null) {
          val plusColor =
            new Color(design.settlementProfitColor.getRGB, false)
          val minusColor =
            new Color(design.settlementLossColor.getRGB, false)
          val plColor =
            // Only a strictly positive amount uses the profit color; zero and losses use the loss
            // color.
            if (src.pipProfitLoss.signum == 1) plusColor else minusColor
          // The oval is filled with a blend of white and the chosen color by a factor of 0.15,
          // while the sign itself uses the plain colors.
          val blendColor = ColorUtil.blend(Color.WHITE, plColor, 0.15f)

          AgreementDeco.agreementOval(g, x, y, iconSize,
            blendColor, design.agreementIconFrameColor)
          AgreementDeco.agreementPLSign(g, x, y, iconSize, src.pipProfitLoss,
            plusColor, minusColor)
        }
      }
    }
  }
}
