package chart

import app.CommentData
import chart.ChartDecoratorView._
import chart.trendline.{TrendLineTool, TrendLineType, TrendLineWrapper}
import contents.{CloseOrderPipsaDto, OpenOrder, OpenOrderDto, RiskRewardLine, RiskRewardSettingDlg}
import raptor.{Alert, EconomicCalDto, NormalOpenOrderBuilder, OrderOther, PositionOther, RDecimal, ROrderExpireType, ROrderType, RSide}
import ui.MouseEvent
import ui.UI.Graph

object MainChartDecorator {
  /**
   * The change-order field a drag of an order symbol to price sets: the trigger of a waiting
   * trigger symbol, the trail width (distance from fromPrice) of a trail leg, otherwise the price
   * of leg `leg` (1-3, as OpenOrder and ChangeCloseOrder number them).
   */
  def orderDragParam(leg: Int, isTrigger: Boolean, isTrail: Boolean, price: RDecimal, fromPrice: RDecimal): (String, RDecimal) =
    if (isTrigger) "trigger" -> price
    else if (isTrail && fromPrice != null) s"trail$leg" -> (price - fromPrice).abs
    else s"price$leg" -> price
}

/**
 * Mouse-action state of the main chart pane: the action in progress (moving a line, an order,
 * an alert or a comment, measuring...), what it paints, what it does when the drag ends, and the
 * economic-calendar icons painted last, for hit tests.
 */
class MainChartDecorator(mainChartView: MainChartView) {
  var decoratorAction: Option[ChartDecoratorAction] = None
  /** The next press starts a measure. */
  var measureMode = false

  /** Icons painted last: left, top, right, bottom (chart body coordinates) and the events. */
  var ecoIcons: Seq[((Int, Int, Int, Int), Seq[EconomicCalDto])] = Nil

  private def view = mainChartView.decoratorView
  private def tool = mainChartView.tool
  private def settingModel = view.settingModel
  private def trendLineTool: TrendLineTool = mainChartView.trendLineTool
  private def riskRewardTool = mainChartView.chart.riskRewardTool

  def clearMeasureArea: Unit = decoratorAction match {
    case Some(_: MeasureAction) => decoratorAction = None
    case _ =>
  }

  /**
   * The economic-calendar icon within range pixels of p (body coordinates), if any.
   */
  def findEcoCalender(p: (Int, Int), range: Int)(view: ChartDecoratorView, chartView: MainChartView): Option[Seq[EconomicCalDto]] = {
    val (px, py) = p
    ecoIcons.find { case ((l, t, r, b), _) =>
      px >= l - range && px <= r + range && py >= t - range && py <= b + range
    }.map(_._2)
  }

  //---------------------------------------------
  // What the pane shows of the pair
  //---------------------------------------------
  def tabId: Int = tool.desktopManager.getContentConsInAllDesktops().collectFirst {
    case (d, cons) if cons.exists(_.content eq mainChartView.chart) => d.tabId
  }.getOrElse(0)

  def trendLines: Seq[TrendLineWrapper] = if (!settingModel.isShowTrendLine) Nil else {
    val t = tabId
    trendLineTool.getLines(view.chartModel.cpCode).filter(_.trendLine.isDisplayable(t, mainChartView.chart.chartId, view.chartAshiType))
  }
  def positionSymbols: Seq[PositionSymbol] = if (!settingModel.displayPosition) Nil else
    tool.raptor.positionDB.posMapForUI.values.filter(_.symbolCode.code == view.chartModel.cpCode).toSeq.sortBy(_.positionId).map { p =>
      PositionSymbol(p)(view.positionOtherOf(p).map(_.pos).getOrElse(1.0), p.execPrice, view)
    }
  def orderSymbols: Seq[OrderBundleSymbol] = tool.raptor.orderDB.orderBundleMapForUI.values.toSeq
    .filter(b => b.o1 != null && b.symbolCode.code == view.chartModel.cpCode).sortBy(_.orderId)
    .flatMap(OrderBundleSymbol.get(_, settingModel.displayOpenOrder, settingModel.displayCloseOrder, view))
  def alerts: Seq[Alert] = if (!settingModel.displayAlert) Nil else
    tool.raptor.rateDB.alertListForUI.filter(a => a.cpCode == view.chartModel.cpCode && a.isDispChart())
  def comments: Seq[CommentData] = if (!settingModel.displayComment) Nil else
    tool.commentManager.iterator.filter(_.cp.code == view.chartModel.cpCode).toSeq

  /** Body coordinates: the caller has moved the origin to the body's top left. */
  def paint(g: Graph): Unit = {
    val moving = decoratorAction.collect { case a: TrendLineAction.HasSource if a.forUpdate && a.from.moveTo.isDefined => a.wrapper }
    trendLines.filterNot(w => moving.contains(w)).foreach { w =>
      val l = w.trendLine
      g.color = l.lineSettingFor(view.chartAshiType).color
      l.drawAllLines(g, view, l.lineSettingFor(view.chartAshiType).toStroke, false, false)
    }
    if (riskRewardTool.riskRewardIsVisible && !decoratorAction.exists(_.isInstanceOf[RiskRewardMoveAction]))
      riskRewardTool.getRiskReward(view.chartModel.cpCode).foreach(_.paint(g)(view))
    AlertDeco.paintLines(g, view, alerts)
    AlertDeco.paintIcons(g, view, alerts)
    val orders = orderSymbols
    val positions = positionSymbols
    orders.foreach(_.paintL(g))
    positions.foreach(_.paintLine(view, g))
    orders.foreach(_.paintO(g))
    positions.foreach(_.paintOn(view, g))
    comments.foreach(_.paint(g)(view))
    decoratorAction.foreach(_.paint(g)(view))
  }

  //---------------------------------------------
  // Mouse (p in body coordinates)
  //---------------------------------------------
  /** Starts the action under p; false when nothing there takes the drag (then it scrolls). */
  def press(p: ClientPos, e: MouseEvent): Boolean = {
    val from = MoveFrom(p)
    val cp = view.chartModel.cpCode
    def riskReward = riskRewardTool.getRiskReward(cp).filter(_ => riskRewardTool.riskRewardIsVisible).flatMap { line =>
      line.setHitPlace(p._1, p._2, view).map { _ =>
        if (line.isClickOrderBtn(p._1, p._2)) { orderFromRiskReward(line); None }
        else if (line.isClickLotInput(p._1, p._2)) { editLot(line); None }
        else if (line.isClickBuySellSwitchIcon(p._1, p._2, view)) { // the other side: risk and reward change places around the entry
          val (hi, lo, rewardPips) = RiskRewardLine.calcPriceByRatio(view.cp, line.from.price, line.riskRewardRatio, line.riskPips, !line.isSell)
          riskRewardTool.setRiskReward(cp, line.copy(isSell = !line.isSell, third = line.third.copy(price = hi),
            fourth = line.fourth.copy(price = lo), rewardPips = rewardPips))
          mainChartView.repaint()
          None
        }
        else if (line.isClickRiskRewardRatioInput(p._1, p._2)) {
          RiskRewardSettingDlg.show(tool, view.cp, line.isSell, settingModel, line.getDetailSetting(), s => {
            riskRewardTool.setRiskReward(cp, line.setDetailSetting(s))
            mainChartView.repaint()
          })
          None
        } else Some(RiskRewardMoveAction(from, Some(line)))
      }
    }
    def newLine = trendLineTool.lineType.map { t =>
      trendLineTool.lineType = None
      TrendLineAction.New(t, tabId, mainChartView.chart.chartId, trendLineTool.setting, trendLineTool.lineSettings, view.chartAshiType,
        tool.appSetting)(from, trendLineTool.useSnap)(view)
    }
    def hitLine = trendLines.reverseIterator.map(w => w -> w.trendLine.hitPoint(p, view)).collectFirst {
      case (w, Some(0)) => TrendLineAction.MoveFirstPoint(w)(from, trendLineTool.useSnap)
      case (w, Some(1)) => TrendLineAction.MoveSecondPoint(w)(from, trendLineTool.useSnap)
      case (w, Some(2)) => TrendLineAction.MoveThirdPoint(w)(from, trendLineTool.useSnap)
      case (w, Some(3)) => TrendLineAction.MoveFourthPoint(w)(from, trendLineTool.useSnap)
    }.orElse(trendLines.reverseIterator.find(_.trendLine.hitTest(p, view)).map { w =>
      if (e.src.isControlDown) TrendLineAction.Copy(w)(from) else TrendLineAction.Move(w)(from)
    })
    val agreement = if (!settingModel.displayAgreementHistory) None
      else AgreementDeco.findHitAgreement(view, view.agreementModel.iterator(), p)
    agreement.foreach(showAgreementDetail)
    val action: Option[ChartDecoratorAction] =
      if (agreement.isDefined) None
      else if (measureMode) { measureMode = false; Some(MeasureAction(from)(view)) }
      else newLine
        .orElse(orderSymbols.reverseIterator.flatMap(b => b.hitSymbol(p).map(s => MoveOrderSymbol(s, b)(from))).nextOption())
        .orElse(positionSymbols.reverseIterator.find(_.hitTestOn(p)).map(s => MovePositionSymbol(s)(from)))
        .orElse(AlertDeco.findHitAlert(view, alerts, p).map(a => MoveAlert(a)(from)))
        .orElse(comments.reverseIterator.find(_.hitTest(p)(view)).map(c => MoveComment(c)(from)))
        .orElse(riskReward.flatten)
        .orElse(hitLine)
    decoratorAction = action
    action.isDefined
  }

  def drag(p: ClientPos, e: MouseEvent): Unit = decoratorAction.foreach(_.setMoveTo(p, e)(view))

  /** Ends the drag: the moved thing takes its new place. A measure stays on screen. */
  def release(): Unit = {
    val cp = view.chartModel.cpCode
    decoratorAction.foreach {
      case a: TrendLineAction =>
        a.getNewLine(view).foreach { l =>
          a match {
            case s: TrendLineAction.HasSource if s.forUpdate => trendLineTool.update(s.wrapper, l)
            case _ => trendLineTool.add(cp, l)
          }
        }
      case a: MoveOrderSymbol => a.moved(view).foreach {
        case Left(pos) => tool.raptor.orderDB.orderOtherMapForUI(a.bundleSymbol.bundle.orderId) = OrderOther(pos)
        case Right(price) => changeOrder(a, price)
      }
      case a: MovePositionSymbol => a.moved(view).foreach {
        case Left(pos) => tool.raptor.positionDB.posOtherMapForUI(a.target.position.positionId) = PositionOther(pos)
        case Right(price) => tool.openContents("closeorder", Map("target" -> Map("position" -> Seq(a.target.position.positionId), "price1" -> price.toString)))
      }
      case a: MoveAlert => a.moved(view).foreach(tool.raptor.rateDB.putAlertForUI)
      case a: MoveComment => a.moved(view).foreach(tool.commentManager.updateComment)
      case a: RiskRewardMoveAction => a.movedLine.foreach(riskRewardTool.setRiskReward(cp, _))
      case _ =>
    }
    decoratorAction = decoratorAction.filter(_.isInstanceOf[MeasureAction])
  }

  /** Opens the change-order screen of the dragged order with the new price filled in. */
  private def changeOrder(a: MoveOrderSymbol, price: RDecimal): Unit = {
    val o = a.target.order
    val bundle = a.bundleSymbol.bundle
    val leg = (1 to 3).find(i => bundle(i) eq o).getOrElse(1)
    val (key, value) = MainChartDecorator.orderDragParam(leg, a.target.isInstanceOf[TriggerSymbol], o.orderType.isTrailSeries,
      price, a.target.fromPrice)
    val target = Map("order" -> bundle.orderId, key -> value.toString)
    if (o.orderDiv.asInt == 1) tool.openContents("openorder", target)
    else tool.openContents("changecloseorder", Map("target" -> target))
  }

  /** The order button of the risk-reward box: an entry order on its side, closed at its reward (limit) and risk (stop); the entry is
    * a 逆指値 when a buy is above the ask or a sell below the bid, else a 指値. In the no-confirmation mode it is sent at once. */
  private def orderFromRiskReward(line: RiskRewardLine): Unit = {
    val price = RDecimal.fromDoubleByRound(line.to.price, view.cp.decimalEffectiveDigit)
    val stop = tool.raptor.rateDB.rate(view.cp).exists(r => if (line.isSell) price < r.bid else r.ask < price)
    if (view.settingModel.isRiskRewardNoConfirmOrder) {
      val dto = new OpenOrderDto(cp = view.cp, side = line.getSide(), orderQty = line.lot, straddle = tool.appSetting.getDefaultStraddle,
        orderType = if (stop) ROrderType.CSASI else ROrderType.SASI, orderExpireType = ROrderExpireType.DAY,
        price = if (stop) null else price, triggerPrice = if (stop) price else null)
      def close(t: ROrderType, p: Int) = new CloseOrderPipsaDto(side = RSide.opposite(line.getSide()), orderType = t,
        pipSpread = RDecimal(RiskRewardLine.calcOrderPips(p, view.cp)))
      val b = new NormalOpenOrderBuilder
      b.normalIfOcoPip(dto, close(ROrderType.SASI, line.rewardPips), close(ROrderType.CSASI, line.riskPips), tool)
      tool.raptor.sonder.fireOrder(tool, "新規注文", b, null)
    } else {
      def pips(p: Int) = Map("p" -> RiskRewardLine.calcOrderPips(p, view.cp).toString)
      val closes = Map("pip1" -> pips(line.rewardPips), "otype1" -> Map("o" -> ROrderType.SASI.code, "u" -> true),
        "pip2" -> pips(line.riskPips), "otype2" -> Map("o" -> ROrderType.CSASI.code, "u" -> true))
      tool.openContents("openorder", OpenOrder.createParam(tool, line.getSide(), view.cp, Some(line.lot.toLong), None,
        if (stop) "csasi" else "sasi", price, Some(closes)))
    }
  }

  /** The lot link of the risk-reward box: the lot pop-up, whose value becomes the box's lot. */
  private def editLot(line: RiskRewardLine): Unit = {
    val cp = view.chartModel.cpCode
    val input = assist.LotAmountInput(Some(line.lot), app.CPSettingHelper(tool).get(view.cp).lot, 9999)
    mainChartView.chart.showAsContext(tool, new ui.Popup(input, _ => input.getValueAsInt.foreach { lot =>
      riskRewardTool.setRiskReward(cp, line.copy(lot = lot))
      mainChartView.repaint()
    }))
  }

  /** The executions on the bar of the pressed mark, that one selected. */
  private def showAgreementDetail(a: contents.RaptorDataContractSearchDtos): Unit = {
    val onBar = AgreementDeco.findHitAgreementByAshi(view, view.agreementModel.iterator(), view.clientToAshiCoordinate(AgreementDeco.getX(view, a))).get
    val detail = MultiAgreementDetailView(onBar.toSeq, a, view.design)
    detail.footer.onClick { e => if (e.target != null && e.target.id == 'ok) mainChartView.chart.hidePopup() }
    mainChartView.chart.showAsContext(tool, new ui.Popup(detail, _ => ()))
  }

  /** Places a risk-reward box at p. */
  def placeRiskReward(p: ClientPos): Unit = {
    riskRewardTool.setRiskReward(view.chartModel.cpCode, RiskRewardLine(view, settingModel, view.chartAshiType, p._1, p._2))
    riskRewardTool.riskRewardIsVisible = true
  }
}
