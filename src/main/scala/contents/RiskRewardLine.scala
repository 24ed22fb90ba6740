/*
 * Models a draggable risk/reward box on a price chart: an entry price plus a target and a stop,
 * drawn as a rectangle that the entry line splits into a reward zone and a risk zone. The
 * companion object converts between prices, pip counts and the ratio. The class paints the box,
 * its info boxes and order button, maps mouse positions to a HitPlace and turns drags into new
 * instances via copy. setHitPlace tests the clickable Rects stored by the latest drawInfo, which
 * only runs when the box is selected. move then reads the rollover that setHitPlace stored to
 * decide which part a drag changes. For a buy the top line (third) is the reward and the bottom
 * (fourth) the risk; a sell swaps them.
 */
package contents

import java.awt.geom.Line2D
import java.awt.{BasicStroke, Color}

import app.{CPSettingHelper, Images}
import chart.trendline.TrendLine.Point
import chart.trendline.{DrawLineType, ExtendType, HitPlace, LinePaintable, LineSetting, PointState, TrendLine}
import chart.{ChartDecoratorView, SettingModel}
import orderform.OrderForm
import ui.UI.Graph
import ui.{Rect, Style}
import raptor.{CP, RCAshiType, RDecimal, RSide, Raptor}

object RiskRewardLine {
  /**
   * A 16-pixel-wide stroke used only for hit testing, so a click counts as on a line or handle
   * when it falls within that stroked outline, about 8 pixels either side.
   */
  val hitTestStroke = new BasicStroke(16)
  /**
   * Number of decimal places kept whenever a ratio is rebuilt from prices through
   * RDecimal.fromDoubleByRound.
   */
  val RATIO_FLEN = 1
  /**
   * Offsets added to an info box's x, y, w and h to get its rounded background and border, so the
   * frame extends 6 px left, 3 px up, 4 px right and 4 px down past the text area.
   */
  val infoPadding = (-6, -3, 10, 7) // x, y, w, h

  /**
   * Returns (upper price, lower price, reward pips). Both pip counts become price widths by
   * dividing by 10^(decimalEffectiveDigitBasisPips + pipsFlen). Reward pips come from riskPips
   * times ratio, rounded through RDecimal. For a sell the risk sits above the entry; for a buy the
   * reward does.
   */
  def calcPriceByRatio(cp: CP, entry: Double, ratio: RDecimal, riskPips: Int, isSell: Boolean): (Double, Double, Int) = {
    // Worked example with an exponent sum of 3: riskPips 200 gives a width of 0.2. Ratio 2.0 gives
    // 400 reward pips and a width of 0.4, so a buy at 100 returns (100.4, 99.8, 400).
    val riskWidth = scala.math.BigDecimal(riskPips) / Math.pow(10, cp.decimalEffectiveDigitBasisPips + cp.pipsFlen)
    val rewardPipsD = riskPips * ratio.toDouble

    // Rounds with the same call as calcRewardPips, so the pips shown and the prices drawn here
    // agree with later recalculations.
    val rewardPips = RDecimal.fromDoubleByRound(rewardPipsD, cp.decimalEffectiveDigitBasisPips).toInt
    val rewardWidth = scala.math.BigDecimal(rewardPips) / Math.pow(10, cp.decimalEffectiveDigitBasisPips + cp.pipsFlen)
    if (isSell) {
      (entry + riskWidth.toDouble, entry - rewardWidth.toDouble, rewardPips)
    } else {
      (entry + rewardWidth.toDouble, entry - riskWidth.toDouble, rewardPips)
    }
  }

  /**
   * Rounds both prices to decimalEffectiveDigit and returns the absolute difference of their
   * RDecimal values as an Int. The result carries no sign, so callers decide from isSell which
   * side a level is on.
   */
  def calcPipsByPrice(cp: CP, entry: Double, price: Double) = {
    val flen = cp.decimalEffectiveDigit
    val p1 = RDecimal.fromDoubleByRound(entry, flen)
    val p2 = RDecimal.fromDoubleByRound(price, flen)
    (p1.value - p2.value).abs.toInt
  }

  /**
   * Inverse of calcPipsByPrice: converts pips into a price width with the same divisor as
   * calcPriceByRatio, rounds it to decimalEffectiveDigit and adds it to entry. A negative pips
   * value yields a price below the entry, which the bottom-line callers rely on.
   */
  def calcPriceByPips(cp: CP, entry: RDecimal, pips: Int) = {
    val diff = RDecimal.fromDoubleByRound((scala.math.BigDecimal(pips) / Math.pow(10, cp.decimalEffectiveDigitBasisPips + cp.pipsFlen)).toDouble, cp.decimalEffectiveDigit)
    entry + diff
  }

  /**
   * Used wherever reward pips are derived from a fixed ratio, so every place applies the same
   * rounding as calcPriceByRatio.
   */
  def calcRewardPips(cp: CP, riskPips: Int, ratio: RDecimal): Int = {
    RDecimal.fromDoubleByRound(riskPips * ratio.toDouble, cp.decimalEffectiveDigitBasisPips).toInt
  }

  /**
   * The price difference is rounded and made absolute before OrderForm converts it to profit. The
   * result is therefore never negative, and drawInfo adds the minus sign for the risk side itself.
   */
  def calcProfit(raptor: Raptor, cp: CP, entry: Double, price: Double, lot: Int): Long = {
    val flen = cp.decimalEffectiveDigit
    val diff = (RDecimal.fromDoubleByRound(entry, flen).toBigDecimal() - RDecimal.fromDoubleByRound(price, flen).toBigDecimal()).abs
    OrderForm.computeProfitByDiff(raptor, cp, diff, lot)
  }

  /**
   * Converts internal pips to order-entry pips by dropping pipsFlen fractional digits with floor,
   * then abs. Example: pips 205 and pipsFlen 1 give floor(20.5) = 20. With pipsFlen 0 the value is
   * only made positive.
   */
  def calcOrderPips(pips: Int, cp: CP) = Math.abs(if (cp.pipsFlen == 0) pips else Math.floor(pips / Math.pow(10, cp.pipsFlen)).toInt)

  /**
   * Builds a default buy box at client position (vx, vy). It is 10% of the view wide to the right,
   * and its stop lies 10% of the view height away vertically; the target follows from the
   * configured ratio.
   */
  def apply(view: ChartDecoratorView, settingModel: SettingModel, ashiType: RCAshiType, vx: Int, vy: Int): RiskRewardLine = {
    val from = view.clientToPoint(vx, vy)
    val w = (view.width * 0.1).toInt
    val h = (view.height * 0.1).toInt
    val to = view.clientToPoint(vx + w, vy)
    // Right carries a vertical pixel move, as in calcMove. If the move fails, fourth equals from,
    // riskPips becomes 0, and so does the derived reward distance.
    val fourth = from.move(Right(-h))(view).getOrElse(from)
    val riskPips = calcPipsByPrice(view.cp, from.price, fourth.price)

    // isSell is false here, so the first two results are the buy target and the buy stop, which
    // become third (top) and fourth (bottom).
    val (rewardPrice, riskPrice, rewardPips) = calcPriceByRatio(view.cp, from.price, settingModel.riskRewardRatio, riskPips, false)

    new RiskRewardLine(
      ashiType = ashiType,
      from = from,
      to = to,
      third = from.copy(price = rewardPrice),
      fourth = from.copy(price = riskPrice),
      range = view.pointRange(from, to).getOrElse(0),
      riskRewardRatio = settingModel.riskRewardRatio,
      riskPips = riskPips,
      rewardPips = rewardPips,
      lot = CPSettingHelper(view.tool).get(view.cp).lot.getOrElse(1)
    )
  }
}

/**
 * Immutable geometry in the constructor: from and to are the entry line's left and right ends,
 * third and fourth hold the top and bottom prices. range is the bar distance used to rebuild a
 * missing X. The *RectOptX vars hold user-dragged horizontal offsets of the three info boxes.
 * Being constructor parameters, they and _rollover survive copy.
 */
case class RiskRewardLine(ashiType: RCAshiType,
                          from: Point,         // entry
                          to: Point,           // entry
                          third: Point,        // reward or risk
                          fourth: Point,       // reward or risk
                          range: Int,
                          riskRewardRatio: RDecimal,
                          riskPips: Int,
                          rewardPips: Int,
                          lot: Int,
                          isSell: Boolean = false,
                          lineSetting: LineSetting = LineSetting(Color.BLACK, 1, DrawLineType.NormalLine, ExtendType.ExtendOff),
                          var topRectOptX: Option[Int] = None,
                          var entryRectOptX: Option[Int] = None,
                          var bottomRectOptX: Option[Int] = None,
                          private var _rollover: Option[HitPlace] = None) {

  /**
   * Resolves side-dependent roles: the reward is third for a buy and fourth for a sell, and the
   * risk is the other one.
   */
  def getSide(): RSide = if (isSell) RSide.SELL else RSide.BUY
  def getRewardPrice(): Double = if (isSell) fourth.price else third.price
  def getRiskPrice(): Double = if (isSell) third.price else fourth.price

  /**
   * Reloaded by onChangeStyle so the icon follows the current style; its size drives the switch
   * button's position and hit area.
   */
  var buySellSwitchIcon = Images.apply('switch)
  val infoMargin = 12
  /**
   * Clickable areas written by drawInfo during the last selected paint and read by the isClick*
   * tests. They are body fields, so every copy made by move starts them at None until it is
   * painted again.
   */
  var topRect: Option[Rect] = None
  var entryRect: Option[Rect] = None
  var bottomRect: Option[Rect] = None
  var riskRewardRatioRect: Option[Rect] = None
  var lotRect: Option[Rect] = None
  var orderBtn: Option[Rect] = None

  /**
   * Rollover holds the part under the mouse or being dragged. Both setters replace it, and the
   * HitPlace overload wraps the value in Some.
   */
  def rollover = _rollover
  def rollover_=(value: Option[HitPlace]): Unit = _rollover = value
  def rollover_=(value: HitPlace): Unit = _rollover = Some(value)

  /**
   * A box counts as selected whenever any part is hovered, including info boxes and buttons.
   */
  def isSelected = rollover.nonEmpty
  /**
   * Button1 to Button4 are the order button, ratio link, lot link and side switch, as assigned in
   * setHitPlace.
   */
  def isRolloverCommandButton = rollover.exists(p => Seq(HitPlace.Button1, HitPlace.Button2, HitPlace.Button3, HitPlace.Button4).contains(p))
  /**
   * The hovered handle is drawn as a circle, the other handles as squares while selected, and all
   * as normal when nothing is hovered. The next three methods apply the same rule to their own
   * handle.
   */
  def firstPointState = rollover match {
    case Some(HitPlace.FirstPoint) => PointState.Circle
    case _ => if (isSelected) PointState.Square else PointState.Normal
  }
  def secondPointState = rollover match {
    case Some(HitPlace.SecondPoint) => PointState.Circle
    case _ => if (isSelected) PointState.Square else PointState.Normal
  }
  def thirdPointState = rollover match {
    case Some(HitPlace.ThirdPoint) => PointState.Circle
    case _ => if (isSelected) PointState.Square else PointState.Normal
  }
  def fourthPointState = rollover match {
    case Some(HitPlace.FourthPoint) => PointState.Circle
    case _ => if (isSelected) PointState.Square else PointState.Normal
  }

  /**
   * Places the switch icon so its right edge sits 10 px left of the entry line's right end.
   */
  def getBuySellSwitchIconX(entryLine: Line2D) = entryLine.getX2.toInt - buySellSwitchIcon.getIconWidth - 10
  /**
   * A sell puts the icon below the entry line and a buy puts it above, matching the side on which
   * drawInfo puts the entry box.
   */
  def getBuySellSwitchIconY(entryLine: Line2D) = {
    if (isSell) {
      entryLine.getY2.toInt - buySellSwitchIcon.getIconHeight + 32
    } else {
      entryLine.getY2.toInt - buySellSwitchIcon.getIconHeight - 16
    }
  }

  def onChangeStyle() = {
    buySellSwitchIcon = Images.apply('switch)
  }

  /**
   * Returns five lines in the fixed order top, entry, bottom, left, right. paint, drawInfo and
   * setHitPlace all pick lines by that index. The result is empty when either X cannot be
   * resolved.
   */
  def toLine2D(view: ChartDecoratorView) = {
    // Resolves a point's X directly. If the view cannot place it, the code instead looks up a
    // coordinate from the other point's time with its ashiOffset reduced by range.
    def clientX(orig: Point, p: Point) = view
      .toClientPosX(orig.time, orig.ashiOffset)
      .orElse {
        val point = orig.copy(time = p.time, ashiOffset = p.ashiOffset - range)
        view.chartModel.findAshiCoordinate(point.time, point.ashiOffset).map(view.ashiCoordinateToClientPosX)
      }

    // Both X positions are required; a single failure makes the whole result empty, and painting
    // then skips the box.
    for {
      fromX <- clientX(from, to)
      toX <- clientX(to, from)
    } yield {
      val fromY = view.priceToClientPosYF(from.price)
      val thirdY = view.priceToClientPosYF(third.price)
      val fourthY = view.priceToClientPosYF(fourth.price)

      Seq(
        new Line2D.Double(fromX, thirdY, toX, thirdY),   // top
        new Line2D.Double(fromX, fromY, toX, fromY),     // entry
        new Line2D.Double(fromX, fourthY, toX, fourthY), // bottom
        new Line2D.Double(fromX, thirdY, fromX, fourthY),// left
        new Line2D.Double(toX, thirdY, toX, fourthY)     // right
      )
    }
  }.getOrElse(Seq.empty[Line2D])

  /**
   * Copies the design's fill colour, optionally replacing its alpha; paint passes 255 to draw
   * opaque handles on a translucent fill.
   */
  def getRiskBG(view: ChartDecoratorView, alpha: Option[Int] = None) = {
    val c = view.design.rrRiskFill
    new Color(c.getRed, c.getGreen, c.getBlue, alpha.getOrElse(c.getAlpha))
  }
  def getRewardBG(view: ChartDecoratorView, alpha: Option[Int] = None) = {
    val c = view.design.rrRewardFill
    new Color(c.getRed, c.getGreen, c.getBlue, alpha.getOrElse(c.getAlpha))
  }

  /**
   * Does nothing unless the first three lines exist. It fills the two zones, draws handles and
   * info only when selected, and wraps the drawing in g.create / g.restore.
   */
  def paint(g: Graph, isGhost: Boolean = false)(view: ChartDecoratorView): Unit = {
    val lines = toLine2D(view)
    for {
      firstLine <- lines.headOption
      entryLine <- lines.lift(1)
      thirdLine <- lines.lift(2)
    } yield {
      // A ghost preview switches the stroke to a dotted version of the line setting.
      if (isGhost) {
        val d = g.g2
        d.setStroke(lineSetting.copy(drawLineType = DrawLineType.DottedLine).toStroke)
      }

      // Upper zone: from the top line's left start to the entry line's right end, its height
      // running from the top Y down to the entry Y.
      val rect1 = Rect(
        firstLine.getX1.toInt,
        firstLine.getY1.toInt,
        entryLine.getX2.toInt - firstLine.getX1.toInt,
        entryLine.getY2.toInt - firstLine.getY1.toInt
      )
      // Lower zone: from the entry line down to the bottom line, across the same horizontal span.
      val rect2 = Rect(
        thirdLine.getX1.toInt,
        entryLine.getY1.toInt,
        entryLine.getX2.toInt - thirdLine.getX1.toInt,
        thirdLine.getY2.toInt - entryLine.getY1.toInt
      )

      g.create(0, 0, view.width, view.height)

      // Zone colours follow the side: the upper zone is the reward for a buy and the risk for a
      // sell, so the list order flips.
      val bgColors = if (isSell) {
        Seq(getRiskBG(view), getRewardBG(view))
      } else {
        Seq(getRewardBG(view), getRiskBG(view))
      }

      for {
        (rect, idx) <- Seq(rect1, rect2).zipWithIndex
      } {
        // The clip bounds are the view grown by the line width on every side, so the fill is
        // limited to slightly more than the visible area.
        val viewRect = Rect(
          -lineSetting.width,
          -lineSetting.width,
          view.width + lineSetting.width * 2,
          view.height + lineSetting.width * 2)

        rect.clip(viewRect)

        g.color = bgColors(idx)
        g.sg.fillRect(rect.x, rect.y, rect.w, rect.h)
      }

      // Handle colours match the zone they belong to. Both top-line handles use thirdPointState
      // and both bottom handles use fourthPointState, so those ends highlight together.
      if (isSelected) {
        val riskColor = getRiskBG(view, Some(255))
        val rewardColor = getRewardBG(view, Some(255))
        g.color = if (isSell) riskColor else rewardColor
        lines.headOption.foreach { line =>
          LinePaintable.paintPoint(g, line.getP1, thirdPointState, 8, 8, -2)
          LinePaintable.paintPoint(g, line.getP2, thirdPointState, 8, 8)
        }
        lines.lift(1).foreach { line => // entry line
          LinePaintable.paintPoint(g, line.getP1, firstPointState, 8, 8, -2, -2)
          LinePaintable.paintPoint(g, line.getP2, secondPointState, 8, 8, offsetY = -2)
        }
        lines.lift(2).foreach { line =>
          g.color = if (isSell) rewardColor else riskColor
          LinePaintable.paintPoint(g, line.getP1, fourthPointState, 8, 8, -2)
          LinePaintable.paintPoint(g, line.getP2, fourthPointState, 8, 8)
        }

        // Info boxes and buttons are drawn, and their click Rects refreshed, only while the box is
        // selected.
        drawInfo(g, view, firstLine, entryLine, thirdLine)
      }
      // Closes the g.create opened above; it only runs when the three lines existed.
      g.restore()
    }
  }

  /**
   * Draws the top, entry and bottom info boxes, the side switch, the optional order button and its
   * hover tooltip. It records each clickable Rect for the hit tests and restores the previous
   * colour at the end; the font is left changed.
   */
  def drawInfo(g: Graph, view: ChartDecoratorView, firstLine: Line2D, entryLine: Line2D, thirdLine: Line2D): Unit = {
    val prevCol = g.color

    // Fills the padded rounded background, draws the text inside (x, y, w, h) and then strokes the
    // border on the same padded bounds.
    def drawRectTxt(txt: String, color: Color, borderColor: Color, bgColor: Color, x: Int, y: Int, w: Int, h: Int, align: Int): Unit = {
      g.color = bgColor
      g.fillRoundRect(x + RiskRewardLine.infoPadding._1, y + RiskRewardLine.infoPadding._2, w + RiskRewardLine.infoPadding._3, h + RiskRewardLine.infoPadding._4)

      g.color = color
      g.antiOn
      g.draw(txt, x, y, w, h, align, Style.CENTER)

      g.color = borderColor
      g.drawRoundRect(x + RiskRewardLine.infoPadding._1, y + RiskRewardLine.infoPadding._2, w + RiskRewardLine.infoPadding._3, h + RiskRewardLine.infoPadding._4)
    }

    val decimalEffectiveDigit = view.cp.decimalEffectiveDigit
    val riskPipsStr = view.tool.raptor.fmtForUI.diffToPips(riskPips, view.cp)
    val rewardPipsStr = view.tool.raptor.fmtForUI.diffToPips(rewardPips, view.cp)
    // profit1 is the unsigned profit from the entry to the top price and profit2 to the bottom.
    // The text adds a leading minus only on the side that is the risk.
    val profit1 = view.tool.raptor.fmtForUI(RiskRewardLine.calcProfit(view.tool.raptor, view.cp, from.price, third.price, lot))
    val profit2 = view.tool.raptor.fmtForUI(RiskRewardLine.calcProfit(view.tool.raptor, view.cp, from.price, fourth.price, lot))
    // The top text describes the risk for a sell and the reward for a buy; the bottom text is the
    // opposite role.
    val (topText, bottomTxt) = {
      if (isSell) {
        (s"リスク ${RDecimal.fromDoubleByRound(third.price, decimalEffectiveDigit)}(-${riskPipsStr}pips)　予想損益 -${profit1}円",
         s"リワード ${RDecimal.fromDoubleByRound(fourth.price, decimalEffectiveDigit)}(${rewardPipsStr}pips)　予想損益 ${profit2}円")
      } else {
        (s"リワード ${RDecimal.fromDoubleByRound(third.price, decimalEffectiveDigit)}(${rewardPipsStr}pips)　予想損益 ${profit1}円",
         s"リスク ${RDecimal.fromDoubleByRound(fourth.price, decimalEffectiveDigit)}(-${riskPipsStr}pips)　予想損益 -${profit2}円")
      }
    }

    val topFont = if (isSell) view.design.rrRiskInfoFont else view.design.rrRewardInfoFont
    val topFm = view.tool.getFontMetrics(topFont)
    g.font = topFont
    // Sets the font before measuring, since the width comes from g.sg's current metrics. The box
    // sits one text height plus 6 px above the top line.
    val firstLineY = firstLine.getY1.toInt - topFm.height - 6
    val topRectW = g.sg.getFontMetrics.stringWidth(topText) + 2
    // Right-aligns the box to the entry line's right end minus infoMargin, then shifts it left by
    // any dragged offset.
    topRect = Some(Rect(entryLine.getX2.toInt - infoMargin - topRectW - topRectOptX.getOrElse(0), firstLineY, topRectW, topFm.height))
    topRect.foreach { r =>
      drawRectTxt(
        txt = topText,
        color = if (isSell) view.design.rrRiskInfoColor else view.design.rrRewardInfoColor,
        borderColor = if (isSell) view.design.rrRiskInfoBorder else view.design.rrRewardInfoBorder,
        bgColor = if (isSell) view.design.rrRiskInfoFill else view.design.rrRewardInfoFill,
        r.x, r.y, r.w, r.h, Style.LEFT)
    }

    // The switch button frame pads the icon by 4 px; the border is one pixel larger than the fill
    // in each dimension.
    g.color = view.design.rrSwitchBtnFill
    g.fillRoundRect(
      getBuySellSwitchIconX(entryLine) - 4,
      getBuySellSwitchIconY(entryLine) - 4,
      buySellSwitchIcon.getIconWidth + 8,
      buySellSwitchIcon.getIconHeight + 7)

    g.antiOn
    g.draw(buySellSwitchIcon, getBuySellSwitchIconX(entryLine), getBuySellSwitchIconY(entryLine))

    g.color = view.design.rrSwitchBtnBorder
    g.drawRoundRect(
      getBuySellSwitchIconX(entryLine) - 4,
      getBuySellSwitchIconY(entryLine) - 4,
      buySellSwitchIcon.getIconWidth + 9,
      buySellSwitchIcon.getIconHeight + 8)

    // A sell's entry box goes below the entry line with an 8 px gap, a buy's goes above it with a
    // 10 px gap.
    val entryGapY = if (isSell) 8 else 10
    val preEntryTxt = s"エントリー ${RDecimal.fromDoubleByRound(from.price, decimalEffectiveDigit)} リスクリワード ["
    val entryTxt = s"${preEntryTxt}${riskRewardRatio}]"

    val entryFont = {
      if (isSell) view.design.rrSellEntryInfoFont
      else view.design.rrBuyEntryInfoFont
    }
    val entryFm = view.tool.getFontMetrics(entryFont)
    g.font = entryFont
    // In no-confirm mode the button label names the order type taken from the current rate.
    // Otherwise it shows a plain buy or sell label, or nothing when the button is turned off.
    val isChartNoConfirmOrder = view.settingModel.isRiskRewardNoConfirmOrder
    // The order type compares the rounded entry with the live rate: a sell entry below the bid, or
    // a buy entry above the ask, is a stop order, otherwise a limit order. Without a rate the
    // label is empty.
    val orderBtnTxt = {
      if (isChartNoConfirmOrder) {
        val price = RDecimal.fromDoubleByRound(from.price, view.cp.decimalEffectiveDigit)
        view.tool.raptor.rateDB.rate(view.cp).map { rate =>
          if (isSell) {
            if (price < rate.bid) "即売逆指値注文" else "即売指値注文"
          } else {
            if (rate.ask < price) "即買逆指値注文" else "即買指値注文"
          }
        }.getOrElse("")
      } else {
        if (view.settingModel.isShowRiskRewardOrderBtn) {
          if (isSell) "売注文" else "買注文"
        } else {
          ""
        }
      }
    }
    // Measured with the entry font. Its width is counted in the entry box even when
    // isShowRiskRewardOrderBtn is off and no button Rect is stored.
    val orderBtnW = g.sg.getFontMetrics.stringWidth(orderBtnTxt)
    // Two text rows (ratio row, lot row) plus one pixel.
    val entryRectH = entryFm.height + entryFm.height + 1

    val (preLotTxt, lotTxt, entryRectW) = {
      val tmpPreLotTxt = if (isSell) s"売 ${view.cp.text} [" else s"買 ${view.cp.text} ["
      val tmpLotTxt = view.tool.raptor.fmtForUI.lot(lot)
      // Width is the wider of the two rows plus the button width plus 22 px of spacing.
      val w = Math.max(g.sg.getFontMetrics.stringWidth(entryTxt), g.sg.getFontMetrics.stringWidth(s"${tmpPreLotTxt}${tmpLotTxt}]Lot")) + orderBtnW + 22
      (tmpPreLotTxt, tmpLotTxt, w)
    }

    // Without a dragged offset, the default offset is the distance from the line end to the switch
    // icon, so the box sits just left of the icon. move uses the same icon-width-plus-10 padding
    // for this box.
    val entryRectX = entryLine.getX2.toInt - infoMargin - entryRectW - entryRectOptX.getOrElse(entryLine.getX2.toInt - getBuySellSwitchIconX(entryLine))
    // A buy moves up by both rows plus the gap so the box ends above the line; a sell starts just
    // below it.
    val entryRectY = entryLine.getY1.toInt + (if (isSell) entryGapY else -(entryFm.height * 2) - entryGapY)
    // The button is right-aligned 8 px inside the entry box and vertically centred in it.
    orderBtn = if (view.settingModel.isShowRiskRewardOrderBtn) Some(Rect(entryRectX + entryRectW - orderBtnW - 8, entryRectY + (entryRectH - entryFm.height) / 2, orderBtnW, entryFm.height)) else None
    entryRect = Some(Rect(entryRectX, entryRectY, entryRectW, entryRectH))

    entryRect.foreach { r =>
      // draws the value underlined and returns its clickable area
      def drawLink(preTxt: String, valTxt: String, suffixTxt: String, x: Int, y: Int): Option[Rect] = {
        val preW = g.sg.getFontMetrics.stringWidth(preTxt)
        g.draw(preTxt, x, y, preW, entryFm.height, Style.LEFT, Style.CENTER)
        val valX = x + preW
        val valW = g.sg.getFontMetrics.stringWidth(valTxt)
        g.draw(valTxt, valX, y, valW, entryFm.height, Style.LEFT, Style.CENTER)
        g.draw(suffixTxt, valX + valW + 2, y, g.sg.getFontMetrics.stringWidth(suffixTxt), entryFm.height, Style.LEFT, Style.CENTER)
        g.drawLineH(valX, y + entryFm.height, valW)
        Some(Rect(valX - 1, y, valW + 1, entryFm.height + 1))
      }

      // The entry box is filled before its text and bordered after it, like drawRectTxt, but its
      // two rows draw separately so each value gets its own link Rect.
      g.color = if (isSell) view.design.rrSellEntryInfoFill else view.design.rrBuyEntryInfoFill
      g.fillRoundRect(r.x + RiskRewardLine.infoPadding._1, r.y + RiskRewardLine.infoPadding._2, r.w + RiskRewardLine.infoPadding._3, r.h + RiskRewardLine.infoPadding._4)

      g.color = if (isSell) view.design.rrSellEntryInfoColor else view.design.rrBuyEntryInfoColor
      g.antiOn
      // The two Rects returned here back the ratio and lot hit tests (Button2 and Button3) in
      // setHitPlace.
      riskRewardRatioRect = drawLink(preEntryTxt, riskRewardRatio.toString, "]", r.x, r.y)
      lotRect = drawLink(preLotTxt, lotTxt, "]Lot", r.x, r.y + entryFm.height)

      g.color = if (isSell) view.design.rrSellEntryInfoBorder else view.design.rrBuyEntryInfoBorder
      g.drawRoundRect(r.x + RiskRewardLine.infoPadding._1, r.y + RiskRewardLine.infoPadding._2, r.w + RiskRewardLine.infoPadding._3, r.h + RiskRewardLine.infoPadding._4)
    }

    val bottomFont = if (isSell) view.design.rrRewardInfoFont else view.design.rrRiskInfoFont
    val bottomFm = view.tool.getFontMetrics(bottomFont)

    g.font = bottomFont
    // The bottom box sits 5 px below the bottom line, right-aligned to its end and shifted left by
    // any dragged offset.
    val thirdLineY = thirdLine.getY1.toInt + 4
    val bottomRectW = g.sg.getFontMetrics.stringWidth(bottomTxt) + 2
    bottomRect = Some(Rect(thirdLine.getX2.toInt - infoMargin - bottomRectW - bottomRectOptX.getOrElse(0), thirdLineY + 1, bottomRectW, bottomFm.height))
    bottomRect.foreach { r =>
      drawRectTxt(
        txt = bottomTxt,
        color = if (isSell) view.design.rrRewardInfoColor else view.design.rrRiskInfoColor,
        borderColor = if (isSell) view.design.rrRewardInfoBorder else view.design.rrRiskInfoBorder,
        bgColor = if (isSell) view.design.rrRewardInfoFill else view.design.rrRiskInfoFill,
        r.x, r.y, r.w, r.h, Style.LEFT)
    }

    g.font = entryFont
    orderBtn.foreach { r =>
      // No-confirm mode colours the button by side; otherwise it uses the generic order-button
      // colours, with rrOrderBtnFill as both border and fill.
      val (btnColor, btnBorderColor, btnBgColor) = if (isChartNoConfirmOrder) {
        if (isSell) {
          (view.design.rrSellBtn, view.design.rrSellBtnBorder, view.tool.appSetting.getSideColor(RSide.SELL))
        } else {
          (view.design.rrBuyBtn, view.design.rrBuyBtnBorder, view.tool.appSetting.getSideColor(RSide.BUY))
        }
      } else {
        (view.design.rrOrderBtn, view.design.rrOrderBtnFill, view.design.rrOrderBtnFill)
      }
      drawRectTxt(orderBtnTxt, btnColor, btnBorderColor, btnBgColor, r.x, r.y, r.w, entryFm.height, Style.CENTER)
    }

    // While the order button is hovered in no-confirm mode, a tooltip lists the opening order type
    // and entry price, then the target and stop distances in order pips.
    if (rollover.contains(HitPlace.Button1) && isChartNoConfirmOrder) {
      orderBtn.foreach { r =>
        val price = RDecimal.fromDoubleByRound(from.price, view.cp.decimalEffectiveDigit)
        view.tool.raptor.rateDB.rate(view.cp).foreach { rate =>
          val orderTypeStr = if (isSell) {
            if (price < rate.bid) "売逆指値" else "売指値　"
          } else {
            if (rate.ask < price) "買逆指値" else "買指値　"
          }
          // calcOrderPips converts the stored pip counts into order-entry pips and drops their
          // sign; the stop row adds its own minus.
          val riskOrderPipsStr = view.tool.raptor.fmtForUI(RiskRewardLine.calcOrderPips(riskPips, view.cp))
          val rewardOrderPipsStr = view.tool.raptor.fmtForUI(RiskRewardLine.calcOrderPips(rewardPips, view.cp))
          val tips = Seq(s"新規${orderTypeStr}　${RDecimal.fromDoubleByRound(from.price, decimalEffectiveDigit)}",
            s"決済指値　　　  ${rewardOrderPipsStr}pips",
            s"決済逆指値　　-${riskOrderPipsStr}pips")
          val w = tips.map { t => g.sg.getFontMetrics.stringWidth(t) }.max + 12
          val h = entryFm.height * tips.size + 12
          // Keeps the tooltip inside the view horizontally: 4 px from the left edge if it would
          // start off-screen, or pulled back to end 4 px before the right edge. Example: width
          // 800, w 200, baseX 700 gives 596.
          def calcX(baseX: Int) = if (baseX < 0) 4 else if (view.width < baseX + w) view.width - w - 4 else baseX - 4
          // Normally drawn two rows below the button; if that would pass the bottom of the view it
          // flips above the button.
          def calcY(baseY: Int) = if (view.height < baseY + h) r.y - h - 2 else baseY - 2
          val x = calcX(r.x)
          val y = calcY(r.y + entryFm.height * 2)
          g.color = view.tool.appSetting.getSideColor(if (isSell) RSide.SELL else RSide.BUY)
          g.fillRoundRect(x, y, w, h)
          g.color = if (isSell) view.design.rrSellBtn else view.design.rrBuyBtn
          g.font = entryFont
          tips.zipWithIndex.foreach { case (txt, idx) =>
            g.draw(txt, x + 6, y + entryFm.height * idx + 6, w, entryFm.height, Style.LEFT, Style.CENTER)
          }
        }
      }
    }
    g.color = prevCol
  }

  /**
   * Tests the icon's bounds inclusively. The entry line can be passed in to avoid rebuilding the
   * five lines; otherwise they are recomputed, and a missing line means no hit.
   */
  def isClickBuySellSwitchIcon(x: Int, y: Int, view: ChartDecoratorView, entryLineOpt: Option[Line2D] = None): Boolean = {
    val entryLine = entryLineOpt.orElse(toLine2D(view).lift(1))
    entryLine.exists { entryLine =>
      val startX = getBuySellSwitchIconX(entryLine)
      val startY = getBuySellSwitchIconY(entryLine)
      startX <= x && x <= startX + buySellSwitchIcon.getIconWidth &&
        startY <= y && y <= startY + buySellSwitchIcon.getIconHeight
    }
  }

  def isClickOrderBtn(x: Int, y: Int): Boolean = orderBtn.exists(_.contains(x, y))
  def isClickTopRect(x: Int, y: Int): Boolean = topRect.exists(_.contains(x, y))
  def isClickEntryRect(x: Int, y: Int): Boolean = entryRect.exists(_.contains(x, y))
  def isClickBottomRect(x: Int, y: Int): Boolean = bottomRect.exists(_.contains(x, y))
  def isClickRiskRewardRatioInput(x: Int, y: Int): Boolean = riskRewardRatioRect.exists(_.contains(x, y))
  def isClickLotInput(x: Int, y: Int): Boolean = lotRect.exists(_.contains(x, y))

  /**
   * Resolves the part under (x, y), stores it in rollover and returns it. The first matching test
   * wins, so order matters.
   */
  def setHitPlace(x: Int, y: Int, view: ChartDecoratorView): Option[HitPlace] = {
    val lines = toLine2D(view)

    // Button and link checks come before the info boxes because the order button and links lie
    // inside the entry box; checking the box first would hide them.
    if (isClickOrderBtn(x, y)) {
      rollover = Some(HitPlace.Button1)
    } else if (isClickRiskRewardRatioInput(x, y)) {
      rollover = Some(HitPlace.Button2)
    } else if (isClickLotInput(x, y)) {
      rollover = Some(HitPlace.Button3)
    } else if (isClickBuySellSwitchIcon(x, y, view, lines.lift(1))) {
      rollover = Some(HitPlace.Button4)
    } else if (isClickTopRect(x, y)) {
      rollover = Some(HitPlace.Rect1)
    } else if (isClickEntryRect(x, y)) {
      rollover = Some(HitPlace.Rect2)
    } else if (isClickBottomRect(x, y)) {
      rollover = Some(HitPlace.Rect3)
    } else {
      // Candidate area for line hits: from the top line's start to the bottom line's end, widened
      // by 8 px on each side. With no lines both corners fall back to (0, 0).
      val (startX, startY) = lines.headOption.map(l => (l.getX1 - 8, l.getY1 - 8)).getOrElse((0d, 0d))
      val (endX, endY) = lines.lift(2).map(l => (l.getX2 + 8, l.getY2 + 8)).getOrElse((0d, 0d))

      // Within the area, each line is tested start point, then end point, then the whole segment,
      // using the 16 px stroke. The lowest-index line that reports a hit wins, and a point inside
      // with no hit is LineBody.
      rollover = if (startX <= x && x <= endX && startY <= y && y <= endY) {
        def hitPlace(line: Line2D, i: Int): Option[HitPlace] = {
          // Start points map to handles: top start is ThirdPoint, entry start FirstPoint, bottom
          // start FourthPoint. The left and right lines' endpoints give None, but they coincide
          // with the top and bottom starts, which are tested earlier.
          if (RiskRewardLine.hitTestStroke.createStrokedShape(new Line2D.Double(line.getP1, line.getP1)).contains(x, y)) {
            i match {
              case 0 => Some(HitPlace.ThirdPoint)
              case 1 => Some(HitPlace.FirstPoint)
              case 2 => Some(HitPlace.FourthPoint)
              case _ => None
            }
          } else if (RiskRewardLine.hitTestStroke.createStrokedShape(new Line2D.Double(line.getP2, line.getP2)).contains(x, y)) {
            i match {
              case 0 => Some(HitPlace.FifthPoint)
              case 1 => Some(HitPlace.SecondPoint)
              case 2 => Some(HitPlace.SixthPoint)
              case _ => None
            }
          } else if (RiskRewardLine.hitTestStroke.createStrokedShape(new Line2D.Double(line.getP1, line.getP2)).contains(x, y)) {
            Some(i match {
              case 0 => HitPlace.TopLine
              case 1 => HitPlace.MiddleLine
              case 2 => HitPlace.BottomLine
              case 3 => HitPlace.LeftLine
              case 4 => HitPlace.RightLine
            })
          } else None
        }
        Some(lines.zipWithIndex.flatMap { case (line, i) => hitPlace(line, i) }.headOption.getOrElse(HitPlace.LineBody))
      } else None
    }
    rollover
  }

  /**
   * Ratio of reward distance to risk distance from the given entry. For a sell both differences
   * are negative, so the quotient stays positive. Example: entry 100, risk 99.8, reward 100.4
   * gives 0.4 / 0.2 = 2.0.
   */
  def calcRatioByEntry(price: Double, riskPrice: Double = getRiskPrice(), rewardPrice: Double = getRewardPrice()) = {
    val riskWidth = BigDecimal(price - riskPrice)
    val rewardWidth = BigDecimal(rewardPrice - price)
    // A zero distance on either side gives 0, which the final clamp raises to 0.1, so there is
    // never a division by zero.
    val ratio = if (riskWidth != 0 && rewardWidth != 0) {
      (rewardWidth / riskWidth).toDouble
    } else {
      0
    }

    // Clamped to 0.1 through 9.9. A level on the wrong side of the entry yields a negative ratio
    // and ends at 0.1.
    Math.min(Math.max(ratio, 0.1), 9.9)
  }

  /**
   * Applies the horizontal pixel move (Left) and then the vertical one (Right); a step that fails
   * keeps the previous point.
   */
  def calcMove(point: Point, dx: Int, dy: Int)(view: ChartDecoratorView) = {
    val p1 = point.move(Left(dx))(view).getOrElse(point)
    val p2 = p1.move(Right(dy))(view).getOrElse(p1)
    p2
  }

  /**
   * Moves the top corner sideways and rebuilds its price at a fixed pip distance above the new
   * entry. For a sell that is riskPips, for a buy rewardPips, so translating the box keeps both
   * distances.
   */
  def calcMoveTop(entry: Double, dx: Int)(view: ChartDecoratorView) = {
    third.move(Left(dx))(view).getOrElse(third).copy(
      price = RiskRewardLine.calcPriceByPips(view.cp, RDecimal.fromDoubleByRound(entry, view.cp.decimalEffectiveDigit), if (isSell) riskPips else rewardPips).toDouble)
  }

  /**
   * Bottom counterpart of calcMoveTop: the distance is negated so the price lands below the entry.
   */
  def calcMoveBottom(entry: Double, dx: Int)(view: ChartDecoratorView) = {
    fourth.move(Left(dx))(view).getOrElse(fourth).copy(
      price = RiskRewardLine.calcPriceByPips(view.cp, RDecimal.fromDoubleByRound(entry, view.cp.decimalEffectiveDigit), if (isSell) -rewardPips else -riskPips).toDouble)
  }

  /**
   * One unit at the last effective decimal digit, for example 0.001 at three digits. It is the
   * smallest gap kept between the entry and the top or bottom line.
   */
  def getMinValue(view: ChartDecoratorView) = BigDecimal(1L, view.cp.decimalEffectiveDigit).toDouble

  /**
   * Returns the box after a drag of (dx, dy) on the part in rollover. Geometry changes come back
   * as new instances via copy. Info-box drags change a dragged offset in place and return this.
   * startRectMoveX is the offset the caller passes as the drag's starting point.
   */
  def move(startRectMoveX: Int, dx: Int, dy: Int)(view: ChartDecoratorView): RiskRewardLine = {

    // new x offset of an info box dragged horizontally, kept between the left and right lines
    def moveInfoRect(rect: Rect, view: ChartDecoratorView, rightPadding: Int = 0) = {
      // x1 and x2 are the left and right lines' client X positions; a point that cannot be placed
      // counts as 0. The right bound is reduced by rightPadding to leave room for the switch icon.
      val x1 = view.toClientPosX(from.time, from.ashiOffset).getOrElse(0)
      val x2 = view.toClientPosX(to.time, to.ashiOffset).getOrElse(0) - rightPadding
      val mx = x1 + startRectMoveX + dx - rightPadding
      val mx2 = mx + rect.w + infoMargin

      // A box lying strictly inside the vertical lines gets its offset clamped between
      // rightPadding and the largest value that keeps it inside. A box outside them resets to
      // rightPadding.
      if (rect.x > x1 && x2 > rect.x2) {
        if (mx <= x1) {
          0 + rightPadding
        } else if (x2 <= mx2) {
          x2 - x1 - rect.w - infoMargin - RiskRewardLine.infoPadding._3 + rightPadding
        } else {
          startRectMoveX + dx
        }
      } else {
        0 + rightPadding
      }
    }

    // Returns (ratio, bottom price, riskPips, rewardPips) after the top price changes. For a sell
    // the top is the risk; for a buy it is the reward. A fixed ratio moves the bottom to keep the
    // ratio. Otherwise the bottom stays put, the ratio is recomputed, and the untouched side keeps
    // its stored pip count.
    def moveTopLine(topPrice: Double, prevBottomPrice: Double) = {
      val decimalEntry = RDecimal.fromDoubleByRound(from.price, view.cp.decimalEffectiveDigit)
      if (isSell) {
        val riskPips = RiskRewardLine.calcPipsByPrice(view.cp, from.price, topPrice)
        // Worked example with ratio fixed at 2.0: a sell whose top moves to 150 risk pips gets 300
        // reward pips, and the bottom is placed 300 pips below the entry.
        if (view.settingModel.isRiskRewardRatioFix) {
          val rewardPips = RiskRewardLine.calcRewardPips(view.cp, riskPips, riskRewardRatio)
          val bottomPrice = RiskRewardLine.calcPriceByPips(view.cp, decimalEntry, -rewardPips).toDouble
          (riskRewardRatio, bottomPrice, riskPips, rewardPips)
        } else {
          // Here rewardPips refers to the stored field, since the bottom price, and so its
          // distance, is unchanged.
          val ratio = RDecimal.fromDoubleByRound(calcRatioByEntry(from.price, topPrice, prevBottomPrice), RiskRewardLine.RATIO_FLEN)
          (ratio, prevBottomPrice, riskPips, rewardPips)
        }
      } else {
        val rewardPips = RiskRewardLine.calcPipsByPrice(view.cp, from.price, topPrice)
        if (view.settingModel.isRiskRewardRatioFix) {
          val riskPips = RDecimal.fromDoubleByRound(rewardPips / riskRewardRatio.toDouble, view.cp.decimalEffectiveDigitBasisPips).toInt
          val bottomPrice = RiskRewardLine.calcPriceByPips(view.cp, decimalEntry, -riskPips).toDouble
          (riskRewardRatio, bottomPrice, riskPips, rewardPips)
        } else {
          val ratio = RDecimal.fromDoubleByRound(calcRatioByEntry(from.price, prevBottomPrice, topPrice), RiskRewardLine.RATIO_FLEN)
          (ratio, prevBottomPrice, riskPips, rewardPips)
        }
      }
    }

    // Mirror of moveTopLine for a bottom-price change; returns the top price instead of the bottom
    // one. For a sell the bottom is the reward, for a buy the risk.
    def moveBottomLine(bottomPrice: Double, prevTopPrice: Double) = {
      val decimalEntry = RDecimal.fromDoubleByRound(from.price, view.cp.decimalEffectiveDigit)
      if (isSell) {
        val rewardPips = RiskRewardLine.calcPipsByPrice(view.cp, from.price, bottomPrice)
        if (view.settingModel.isRiskRewardRatioFix) {
          val riskPips = RDecimal.fromDoubleByRound(rewardPips / riskRewardRatio.toDouble, view.cp.decimalEffectiveDigitBasisPips).toInt
          val topPrice = RiskRewardLine.calcPriceByPips(view.cp, decimalEntry, riskPips).toDouble
          (riskRewardRatio, topPrice, riskPips, rewardPips)
        } else {
          val ratio = RDecimal.fromDoubleByRound(calcRatioByEntry(from.price, prevTopPrice, bottomPrice), RiskRewardLine.RATIO_FLEN)
          (ratio, prevTopPrice, riskPips, rewardPips)
        }
      } else {
        val riskPips = RiskRewardLine.calcPipsByPrice(view.cp, from.price, bottomPrice)
        if (view.settingModel.isRiskRewardRatioFix) {
          val rewardPips = RiskRewardLine.calcRewardPips(view.cp, riskPips, riskRewardRatio)
          val topPrice = RiskRewardLine.calcPriceByPips(view.cp, decimalEntry, rewardPips).toDouble
          (riskRewardRatio, topPrice, riskPips, rewardPips)
        } else {
          val ratio = RDecimal.fromDoubleByRound(calcRatioByEntry(from.price, bottomPrice, prevTopPrice), RiskRewardLine.RATIO_FLEN)
          (ratio, prevTopPrice, riskPips, rewardPips)
        }
      }
    }

    // Keeps the left edge at least one bar before the right edge. The limit is the bar one offset
    // left of to; when the chart can resolve that bar, its time is used with offset 0, otherwise
    // the raw (time, offset) pair.
    def moveFromX(p: TrendLine.Point) = {
      val (maxTime, maxOffset) = view.chartModel
        .findAshiCoordinate(to.time, to.ashiOffset - 1)
        .flatMap { x => Option(view.chartModel.getTime(x)).map(t => (t, 0)) }
        .getOrElse((to.time, to.ashiOffset - 1))
      // A point earlier than the limit, or at the same time with a smaller offset, is kept;
      // anything else is pinned to the limit.
      p.time.compare(maxTime) match {
        case x if x < 0 => (p.time, p.ashiOffset)
        case 0 if p.ashiOffset < maxOffset => (p.time, p.ashiOffset)
        case _ => (maxTime, maxOffset)
      }
    }

    // Mirror of moveFromX: the right edge stays at least one bar after the left edge.
    def moveToX(p: TrendLine.Point) = {
      val (maxTime, maxOffset) = view.chartModel
        .findAshiCoordinate(from.time, from.ashiOffset + 1)
        .flatMap { x => Option(view.chartModel.getTime(x)).map(t => (t, 0)) }
        .getOrElse((from.time, from.ashiOffset + 1))
      p.time.compare(maxTime) match {
        case x if 0 < x => (p.time, p.ashiOffset)
        case 0 if maxOffset < p.ashiOffset => (p.time, p.ashiOffset)
        case _ => (maxTime, maxOffset)
      }
    }

    // Returns (ratio, riskPips, rewardPips) for a new entry price, keeping the current top and
    // bottom prices. The ratio is unrounded here, and callers round it to RATIO_FLEN.
    def moveEntry(entryPrice: Double) = {
      val ratio = calcRatioByEntry(entryPrice)
      if (isSell) {
        val riskPips = RiskRewardLine.calcPipsByPrice(view.cp, entryPrice, third.price)
        val rewardPips = RiskRewardLine.calcPipsByPrice(view.cp, entryPrice, fourth.price)
        (ratio, riskPips, rewardPips)
      } else {
        val rewardPips = RiskRewardLine.calcPipsByPrice(view.cp, entryPrice, third.price)
        val riskPips = RiskRewardLine.calcPipsByPrice(view.cp, entryPrice, fourth.price)
        (ratio, riskPips, rewardPips)
      }
    }

    // Only the parts found by setHitPlace get special handling. Every unlisted rollover, including
    // None, LineBody and the button places, falls to the final case and translates the whole box.
    rollover match {
      // Dragging the entry's left end moves the left edge and the entry price together. third and
      // fourth take the new left edge because all three share the left X.
      case Some(HitPlace.FirstPoint) =>
        val p = calcMove(from, dx, dy)(view)
        val (time, ashiOffset) = moveFromX(p)
        val minValue = getMinValue(view)
        // The entry is kept strictly between bottom + minValue and top - minValue, so both
        // distances stay positive.
        val price = Math.min(Math.max(p.price, fourth.price + minValue), third.price - minValue)
        val (ratio, riskPips, rewardPips) = moveEntry(price)
        val fromPt = from.copy(time = time, price = price, ashiOffset = ashiOffset)
        val toPt = to.copy(price = price)
        copy(
          from = fromPt,
          to = toPt,
          third = third.copy(time = time, ashiOffset = ashiOffset),
          fourth = fourth.copy(time = time, ashiOffset = ashiOffset),
          range = view.pointRange(fromPt, toPt).getOrElse(0),
          riskRewardRatio = RDecimal.fromDoubleByRound(ratio, RiskRewardLine.RATIO_FLEN),
          riskPips = riskPips,
          rewardPips = rewardPips)
      case Some(HitPlace.SecondPoint) =>
        val p = calcMove(to, dx, dy)(view)
        val (time, ashiOffset) = moveToX(p)
        val minValue = getMinValue(view)
        val price = Math.min(Math.max(p.price, fourth.price + minValue), third.price - minValue)
        val (ratio, riskPips, rewardPips) = moveEntry(price)
        val fromPt = from.copy(price = price)
        val toPt = to.copy(time = time, price = price, ashiOffset = ashiOffset)
        copy(
          from = fromPt,
          to = toPt,
          range = view.pointRange(fromPt, toPt).getOrElse(0),
          riskRewardRatio = RDecimal.fromDoubleByRound(ratio, RiskRewardLine.RATIO_FLEN),
          riskPips = riskPips,
          rewardPips = rewardPips)
      // The top-left corner changes the left edge and the top price. The top stays at least
      // minValue above the entry, and the bottom follows moveTopLine's rule.
      case Some(HitPlace.ThirdPoint) =>
        val p = calcMove(third, dx, dy)(view)
        val (time, ashiOffset) = moveFromX(p)
        val minValue = getMinValue(view)
        val topPrice = Math.max(p.price, from.price + minValue)
        val (ratio, bottomPrice, riskPips, rewardPips) = moveTopLine(topPrice, fourth.price)
        val fromPt = from.copy(time = time, ashiOffset = ashiOffset)
        copy(
          from = fromPt,
          third = third.copy(time = time, price = topPrice, ashiOffset = ashiOffset),
          fourth = fourth.copy(time = time, price = bottomPrice, ashiOffset = ashiOffset),
          range = view.pointRange(fromPt, to).getOrElse(0),
          riskRewardRatio = ratio,
          riskPips = riskPips,
          rewardPips = rewardPips)
      case Some(HitPlace.FourthPoint) =>
        val p = calcMove(fourth, dx, dy)(view)
        val (time, ashiOffset) = moveFromX(p)
        val minValue = getMinValue(view)
        val bottomPrice = Math.min(p.price, from.price - minValue)
        val (ratio, topPrice, riskPips, rewardPips) = moveBottomLine(bottomPrice, third.price)
        val fromPt = from.copy(time = time, ashiOffset = ashiOffset)
        copy(
          from = fromPt,
          third = third.copy(time = time, price = topPrice, ashiOffset = ashiOffset),
          fourth = fourth.copy(time = time, price = bottomPrice, ashiOffset = ashiOffset),
          range = view.pointRange(fromPt, to).getOrElse(0),
          riskRewardRatio = ratio,
          riskPips = riskPips,
          rewardPips = rewardPips)
      // The top-right corner has no stored Point; one is built from the right edge at the top
      // price, then moved. Only the right edge and prices change.
      case Some(HitPlace.FifthPoint) =>
        val fifth = to.copy(price = third.price)
        val p = calcMove(fifth, dx, dy)(view)
        val (time, ashiOffset) = moveToX(p)
        val minValue = getMinValue(view)
        val topPrice = Math.max(p.price, from.price + minValue)
        val (ratio, bottomPrice, riskPips, rewardPips) = moveTopLine(topPrice, fourth.price)
        val toPt = to.copy(time = time, ashiOffset = ashiOffset)
        copy(
          to = toPt,
          third = third.copy(price = topPrice),
          fourth = fourth.copy(price = bottomPrice),
          range = view.pointRange(from, toPt).getOrElse(0),
          riskRewardRatio = ratio,
          riskPips = riskPips,
          rewardPips = rewardPips)
      case Some(HitPlace.SixthPoint) =>
        val sixth = to.copy(price = fourth.price)
        val p = calcMove(sixth, dx, dy)(view)
        val (time, ashiOffset) = moveToX(p)
        val minValue = getMinValue(view)
        val bottomPrice = Math.min(p.price, from.price - minValue)
        val (ratio, topPrice, riskPips, rewardPips) = moveBottomLine(bottomPrice, third.price)
        val toPt = to.copy(time = time, ashiOffset = ashiOffset)
        copy(
          to = toPt,
          third = third.copy(price = topPrice),
          fourth = fourth.copy(price = bottomPrice),
          range = view.pointRange(from, toPt).getOrElse(0),
          riskRewardRatio = ratio,
          riskPips = riskPips,
          rewardPips = rewardPips)
      // Dragging the top line changes only the top price, and the horizontal component of the move
      // is discarded.
      case Some(HitPlace.TopLine) =>
        val p = calcMove(third, dx, dy)(view)
        val minValue = getMinValue(view)
        val topPrice = Math.max(p.price, from.price + minValue)
        val (ratio, bottomPrice, riskPips, rewardPips) = moveTopLine(topPrice, fourth.price)
        copy(
          third = third.copy(price = topPrice),
          fourth = fourth.copy(price = bottomPrice),
          riskRewardRatio = ratio,
          riskPips = riskPips,
          rewardPips = rewardPips)
      // Dragging the entry line shifts the entry price of both ends, keeping the same margin from
      // top and bottom as the handle cases.
      case Some(HitPlace.MiddleLine) =>
        val p = calcMove(from, dx, dy)(view)
        val minValue = getMinValue(view)
        val price = Math.min(Math.max(p.price, fourth.price + minValue), third.price - minValue)
        val (ratio, riskPips, rewardPips) = moveEntry(price)
        copy(
          from = from.copy(price = price),
          to = to.copy(price = price),
          riskRewardRatio = RDecimal.fromDoubleByRound(ratio, RiskRewardLine.RATIO_FLEN),
          riskPips = riskPips,
          rewardPips = rewardPips)
      case Some(HitPlace.BottomLine) =>
        val p = calcMove(fourth, dx, dy)(view)
        val minValue = getMinValue(view)
        val bottomPrice = Math.min(p.price, from.price - minValue)
        val (ratio, topPrice, riskPips, rewardPips) = moveBottomLine(bottomPrice, third.price)
        copy(
          third = third.copy(price = topPrice),
          fourth = fourth.copy(price = bottomPrice),
          riskRewardRatio = ratio,
          riskPips = riskPips,
          rewardPips = rewardPips)
      // Dragging a vertical edge changes only time positions and range; prices, pips and the ratio
      // stay as they were.
      case Some(HitPlace.LeftLine) =>
        val p = calcMove(from, dx, dy)(view)
        val (time, ashiOffset) = moveFromX(p)
        val fromPt = from.copy(time = time, ashiOffset = ashiOffset)
        copy(
          from = fromPt,
          third = third.copy(time = time, ashiOffset = ashiOffset),
          fourth = fourth.copy(time = time, ashiOffset = ashiOffset),
          range = view.pointRange(fromPt, to).getOrElse(0))
      case Some(HitPlace.RightLine) =>
        val p = calcMove(to, dx, dy)(view)
        val (time, ashiOffset) = moveToX(p)
        val toPt = to.copy(time = time, ashiOffset = ashiOffset)
        copy(
          to = toPt,
          range = view.pointRange(from, toPt).getOrElse(0))
      // Info-box drags store a new offset on this instance without copying; paint reads it on the
      // next redraw.
      case Some(HitPlace.Rect1) =>
        topRectOptX = topRect.map(moveInfoRect(_, view))
        this
      case Some(HitPlace.Rect2) =>
        entryRectOptX = entryRect.map(moveInfoRect(_, view, buySellSwitchIcon.getIconWidth + 10))
        this
      case Some(HitPlace.Rect3) =>
        bottomRectOptX = bottomRect.map(moveInfoRect(_, view))
        this
      // Translates the whole box. Top and bottom are rebuilt from the new entry at their stored
      // pip distances, not moved vertically by dy themselves.
      case _ =>
        val fromP = calcMove(from, dx, dy)(view)
        copy(
          from = fromP,
          to = calcMove(to, dx, dy)(view),
          third = calcMoveTop(fromP.price, dx)(view),
          fourth = calcMoveBottom(fromP.price, dx)(view)
        )
    }
  }

  /**
   * Exports the editable values under fixed keys. The entry is to.price, which equals from.price
   * because every move shown sets both.
   */
  def getDetailSetting(): Map[String, Any] = {
    Map(
      "riskRewardRatio" -> riskRewardRatio,
      "entry" -> to.price,
      "rewardPips" -> rewardPips,
      "rewardPrice" -> getRewardPrice(),
      "riskPips" -> riskPips,
      "riskPrice" -> getRiskPrice()
    )
  }

  /**
   * Applies values from a map shaped like getDetailSetting's. A missing key, or a value of another
   * runtime type, keeps the current value. Prices, pips and the ratio are taken as given, without
   * recomputing one from another.
   */
  def setDetailSetting(setting: Map[String, Any]): RiskRewardLine = {
    // The pattern match doubles as a type check, so for example an Int under "entryPrice" would be
    // ignored by getDouble.
    def getRDecimal(key: String, default: RDecimal) = setting.get(key).collect { case x: RDecimal => x }.getOrElse(default)
    def getDouble(key: String, default: Double) = setting.get(key).collect { case x: Double => x }.getOrElse(default)
    def getInt(key: String, default: Int) = setting.get(key).collect { case x: Int => x }.getOrElse(default)

    // For a sell the top (third) takes the risk price and the bottom (fourth) the reward price;
    // for a buy it is the reverse. Each new Point copies its time from a corner that shares the
    // same left edge.
    val (thirdP, fourthP) = if (isSell) {
      (fourth.copy(price = getDouble("riskPrice", fourth.price)),
        third.copy(price = getDouble("rewardPrice", third.price)))
    } else {
      (third.copy(price = getDouble("rewardPrice", third.price)),
        fourth.copy(price = getDouble("riskPrice", fourth.price)))
    }
    // The single entry value is written to both ends so the entry line stays horizontal.
    copy(
      from = from.copy(price = getDouble("entry", to.price)),
      to = to.copy(price = getDouble("entry", to.price)),
      riskRewardRatio = getRDecimal("riskRewardRatio", riskRewardRatio),
      riskPips = getInt("riskPips", riskPips),
      rewardPips = getInt("rewardPips", rewardPips),
      third = thirdP,
      fourth = fourthP
    )
  }
}
