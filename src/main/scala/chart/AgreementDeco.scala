/*
 * Draws agreement markers and price lines on a chart and finds the markers under a point or in a
 * bar column. getX and getY place each agreement, using its settlement date and rate when set and
 * otherwise its new execution date and rate, and every hit test and paint call reuses that
 * placement. Unsettled agreements paint as a triangle whose direction follows the side. Settled
 * ones with a profit/loss value paint as an oval with a plus or minus sign. The agreement matching
 * the view's rollover target is held back, drawn last and enlarged.
 */
package chart

import java.awt.Color

import chart.ChartDecoratorView.ClientPos
import ui._
import util.ColorUtil
import scala.collection.mutable.ListBuffer
import raptor.{RSide, RDecimal}
import contents.RaptorDataContractSearchDtos

object AgreementDeco {

  /**
   * Rate and date are tested separately, so an agreement with a settle date but no settle rate
   * gets the settle x and the new-rate y.
   */
  def getY(view: ChartDecoratorView, a: RaptorDataContractSearchDtos): Int = 
    if (a.settleExecRate == null) view.priceToClientPosY(a.newExecRate)
    else view.priceToClientPosY(a.settleExecRate)

  
  def getX(view: ChartDecoratorView, a: RaptorDataContractSearchDtos): Int = 
    // An unplaceable date yields 0, which paintAgreementIcon treats as off-screen and skips.
    if (a.settleExecDate == null) view.toClientPosX(a.newExecDate, 0).getOrElse(0)
    else view.toClientPosX(a.settleExecDate, 0).getOrElse(0)

  
  /**
   * Always returns Some, possibly with an empty array, holding every agreement whose x maps to the
   * given ashi column.
   */
  def findHitAgreementByAshi(view: ChartDecoratorView, agreements: TraversableOnce[RaptorDataContractSearchDtos], ashi: Int) = {
    Some(
      agreements.filter{ a => 
        view.clientToAshiCoordinate(getX(view, a)) == ashi
      }.toArray
    )
  }

  def findHitAgreement(view: ChartDecoratorView, agreements: TraversableOnce[RaptorDataContractSearchDtos], p: ClientPos) 
  : Option[RaptorDataContractSearchDtos] = p match { case (px, py) => 
    // The first agreement in iteration order whose icon contains the point wins.
    agreements.find{a => 
      val iconSize = view.design.agreementIconSize
      val x = getX(view, a)
      val y = getY(view, a)
      // A square of iconSize centred on the marker. For example, iconSize 10 at (100, 50) gives
      // Rect(95, 45, 10, 10).
      val iconRect = Rect(x - iconSize / 2, y - iconSize / 2, iconSize, iconSize)
      iconRect.contains(px, py)
    }
  }
  
  def paintIcons(g: UI.Graph, view: ChartDecoratorView, agreements: TraversableOnce[RaptorDataContractSearchDtos]) = {
    val profit = view.design.settlementProfitColor
    val loss = view.design.settlementLossColor
    val blendedPlusColor =  ColorUtil.blendAlpha(ColorUtil.blend(Color.WHITE, profit, 0.15f), profit.getAlpha)
    val blendedMinusColor = ColorUtil.blendAlpha(ColorUtil.blend(Color.WHITE, loss, 0.15f), loss.getAlpha)
    val frameColor = ColorUtil.blendAlpha(view.design.agreementIconFrameColor, view.design.agreementNewFillColor.getAlpha)
    val frameColorSettleProfit = ColorUtil.blendAlpha(view.design.agreementIconFrameColor, profit.getAlpha)
    val frameColorSettleLoss = ColorUtil.blendAlpha(view.design.agreementIconFrameColor, loss.getAlpha)
    val iconSize = view.design.agreementIconSize
    // the rolled-over agreement is painted last so that it stays on top
    val strongAgreements = new ListBuffer[RaptorDataContractSearchDtos]
    
    // The agreements are traversed only once, so an iterator argument is consumed here.
    agreements foreach{a => (view.rollover, a) match { 
      case (Some(RollOverTarget.Agreement(id)), a) if a.positionId == id => 
        strongAgreements += a
      
      case _ => paintAgreementIcon(a)
    }}

    strongAgreements foreach paintAgreementIcon _ 

    def paintAgreementIcon(a: RaptorDataContractSearchDtos) {
      val x = getX(view, a)
      val y = getY(view, a)
      // Any x or y of 0 or less is not painted, including the 0 fallback from getX.
      if (x > 0 && y > 0) {
        if (a.settleExecDate == null) {
          val bgColor = view.design.agreementNewFillColor
          ((view.rollover, a)) match {
            case (Some(RollOverTarget.Agreement(id)), a) if a.positionId == id => 
              // The rolled-over marker gets a triangle 14 pixels larger behind the normal one,
              // drawn first so the normal one sits on top.
              agreementTriangle(g, a.side, x, y, iconSize + 14, bgColor, frameColor)

            case _ => 
          }
          agreementTriangle(g, a.side, x, y, iconSize, bgColor, frameColor)

        } else if (a.pipProfitLoss != null) {
          // Only a positive value uses profit colours; zero and negative values use loss colours.
          val frameColorSettle = if (a.pipProfitLoss.signum == 1) frameColorSettleProfit else frameColorSettleLoss
          val blendColor = if (a.pipProfitLoss.signum == 1) blendedPlusColor else blendedMinusColor

          ((view.rollover, a)) match {
            case (Some(RollOverTarget.Agreement(id)), a) if a.positionId == id => 
              agreementOval(g, x, y, iconSize + 10, blendColor, frameColorSettle)

            case _ => 
          }
          agreementOval(g, x, y, iconSize, blendColor, frameColorSettle)
          agreementPLSign(g, x, y, iconSize, a.pipProfitLoss, profit, loss)
        }
      }
    }
  }
  
  def agreementPLSign(g: UI.Graph, x: Int, y: Int, iconSize: Int, pipProfitLoss: RDecimal, plusColor: Color, minusColor: Color) {
    import g.sg
    // the sign size is kept odd so that it centers on the icon
    val kigouSize = (iconSize * 0.6f).toInt match {
      case x if x % 2 == 1 => x
      case x if x % 2 == 0 => x + 1
    }    
    val kigouR = kigouSize / 2
    pipProfitLoss.signum match {
      case 1 =>
        g.color = plusColor
        sg.fillRect(x - 1, y - kigouR, 3, kigouSize)
        sg.fillRect(x - kigouR, y - 1, kigouSize, 3)

      // Zero and negative values draw only the horizontal bar, as a minus.
      case _ =>
        g.color = minusColor
        sg.fillRect(x - kigouR, y - 1, kigouSize, 3)
    }
  }
  
  def agreementOval(g: UI.Graph, x: Int, y: Int, iconSize: Int, bgColor: Color, frameColor: Color) {
    import g.sg
    // The fill is drawn with antialiasing off and the frame with it on; both span iconSize - 1
    // pixels.
    val coreR = (iconSize / 2d).floor.toInt
    g.antiOff
    g.color = bgColor
    sg.fillOval(x - coreR, y - coreR, iconSize - 1, iconSize - 1)
    g.antiOn
    val frameR = iconSize / 2
    g.color = frameColor
    sg.drawOval(x - frameR, y - frameR, iconSize - 1, iconSize - 1)
    g.antiOff
  }
  
  def agreementTriangle(g: UI.Graph, side: RSide, x: Int, y: Int, iconSize: Int, bgColor: Color, frameColor: Color) {
    import g.sg
    val l = iconSize.toDouble
    // This is the height of an equilateral triangle, and the centroid sits two thirds of h from
    // the apex. For example, l = 12 gives h ≈ 10.39, so for BUY y1 = y - 6 and y2 = y + 3.
    val h = Math.sqrt(l * l- l / 2.0 * (l / 2.0))
    val x1 = x
    val x2 = (x - l / 2.0).toInt + 1
    val x3 = (x + l / 2.0).toInt
    // BUY puts the apex above y (pointing up) and SELL puts it below (pointing down).
    val (y1, y2, y3) = side match {
      case RSide.BUY => 
        val y1 = (y - h * 2.0 / 3.0).toInt
        val y2 = (y + h * 1.0 / 3.0).toInt
        (y1, y2, y2)
      case RSide.SELL => 
        val y1 = (y + h * 2.0 / 3.0).toInt
        val y2 = (y - h * 1.0 / 3.0).toInt
        (y1, y2, y2)
    }
    val (xPointsDraw, yPointsDraw) = (Array(x1, x2, x3), Array(y1, y2, y3))
    // For BUY the fill polygon is shifted one pixel right and down from the outline; SELL uses the
    // same points for both.
    val (xPointsFill, yPointsFill) = side match {
      case RSide.BUY => 
        (xPointsDraw map (_ + 1), yPointsDraw map (_ + 1))
      case RSide.SELL => 
        (xPointsDraw, yPointsDraw)
    }
    g.antiOn
    g.color = bgColor
    sg.fillPolygon(xPointsFill, yPointsFill, 3)
    g.color = frameColor
    sg.drawPolygon(xPointsDraw, yPointsDraw, 3)
    g.antiOff
  }
  
  def paintLines(g: UI.Graph, view: ChartDecoratorView, agreements: TraversableOnce[RaptorDataContractSearchDtos]) {
    g.g2.setStroke(view.lineStroke)
    agreements foreach {a => 
      // Unsettled lines use the new-agreement fill colour. Settled ones use the profit colour only
      // for a positive value, and the loss colour otherwise, including when the value is null.
      val frameColor = if (a.settleExecDate == null) view.design.agreementNewFillColor else {
        val plusColor = view.design.settlementProfitColor
        val minusColor = view.design.settlementLossColor
        if (a.pipProfitLoss != null && a.pipProfitLoss.signum == 1) plusColor else minusColor
      }
      val y = getY(view, a)
      g.color = frameColor
      g.g2.drawLine(0, y, view.width, y)
    }
  }
}
