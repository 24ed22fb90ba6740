/*
 * Draws the price pane of a chart and works out which price range its height shows.
 * MainChartView.scaleMinMax picks that range from the scale mode, and updateDisplayMinMax feeds it
 * the bars on screen, the whole data and the current rate. updateDisplayMinMax runs on layout,
 * slider moves and scale-mode changes, and it stores displayMinMax and scaleLineData, which paint
 * then reads. A mouse press starts one of three drags: an average box, a decoration, or a chart
 * scroll that is reported through events. Mouse moves are throttled, and in sync mode they pass
 * the crossline time to every open chart.
 */
package chart

import java.awt.Color

import chart.ChartCalculator.{clientToValue, valueToClient}
import chart.ScaleSlider.{boxWidth, rateAreaWidth, sliderBoxWidth}
import chart.design.{ChartDesignModel, DesignItem}
import chart.technical.{OscillatorKind, TechnicalKind}
import chart.trendline.TrendLineTool
import raptor.{EconomicCalDto, RCAshiType, RCDataSrc, RDateTime, RDecimal, RTime}
import ui._
import ui.UI._
import util.RMath

object MainChartView {
  /**
   * Alpha 28 keeps the session bands translucent over the bars; the keys are the ones
   * paintMarketTime looks up.
   */
  val marketColors = Map("jpn" -> new Color(255, 160, 0, 28), "ldn" -> new Color(0, 160, 255, 28), "nyc" -> new Color(0, 200, 80, 28))

  /**
   * The price range of a scale mode. manual: the slider range once both ends are set;
   * autoWholeData: all loaded bars; autoCurrentRate: the current rate ± pip / 2 pips (flen digits);
   * otherwise (autoInScreen) the bars on screen. The auto ranges get 10% more on each side when
   * padded. An empty range is widened by one unit of the last digit.
   */
  def scaleMinMax(mode: Symbol, manual: (Double, Double), body: (Double, Double), whole: (Double, Double),
                  currentRate: Double, pip: Int, flen: Int, padded: Boolean): (Double, Double) = {
    // Example: (100, 110) padded gives d = 1 and so (99, 111); unpadded, the range comes back
    // unchanged.
    def pad(m: (Double, Double)) = if (padded) {
      val d = (m._2 - m._1) * 0.1
      (m._1 - d, m._2 + d)
    } else m
    val r = mode match {
      // If either manual end is NaN, the guard fails and the case falls through to the last one,
      // the padded on-screen range.
      case 'manual if !manual._1.isNaN && !manual._2.isNaN => manual
      case 'autoWholeData => pad(whole)
      case 'autoCurrentRate =>
        // Example: pip 10 and flen 3 give half = 10 / 2 / 1000 = 0.005, so a rate of 150.000 shows
        // 149.995 to 150.005.
        val half = pip / 2.0 / math.pow(10, flen)
        (currentRate - half, currentRate + half)
      case _ => pad(body)
    }
    // A flat range, such as one bar with equal high and low, would break the value-to-pixel
    // mapping and fail paint's displayMax > displayMin test. Example: flen 3 turns (150, 150) into
    // (149.999, 150.001).
    if (r._1 == r._2 && !r._1.isNaN) {
      val d = math.pow(10, -flen)
      (r._1 - d, r._2 + d)
    } else r
  }
}

/**
 * The price pane: bars in the chosen form, trend technicals, time and price axes, crosshair,
 * current-rate labels with the bar countdown, market sessions, economic events and the execution
 * and average-price decorations. Dragging scrolls through time (the Chart moves ashiCoordinate).
 */
class MainChartView(
    val chart: contents.Chart,
    chartDesignModel: ChartDesignModel,
    settingModel: SettingModel,
    agreementModel: AgreementHistoryModel,
    val trendLineTool: TrendLineTool,
    buySellAvr: BuySellAvr,
    isAnalyzeMode: Boolean,
    clickParamList: Seq[Map[String, Int]]) extends ChartViewer with StyleCompo with ManualScaleChart with RightClickable {

  id = 'mainChartView
  /**
   * This is recomputed in onLayout from the fonts and stays all zero until the first layout.
   */
  var margin = new Border(0, 0, 0, 0)
  /**
   * Height of the body only, which is client height minus the top and bottom margins; paint and
   * the sliders use it as the value axis length.
   */
  var chartHeight = 0
  /**
   * Stays null until setModel; most methods below check for null first or run only after such a
   * check.
   */
  private var chartModel: ChartModel = null
  def getChartModel: ChartModel = chartModel
  var formType: RCChartForm = RCChartForm.CANDLE
  var rightMenuDisplay = false
  /**
   * Cleared by setModel so that a new instrument never shows the previous one's events.
   */
  var economicEvents: Seq[EconomicCalDto] = Nil
  /**
   * Both are NaN when no bar on screen has a price; they feed the autoInScreen range.
   */
  var chartBodyMin = Double.NaN
  var chartBodyMax = Double.NaN
  /**
   * The number of pips that the autoCurrentRate range spans; slider moves keep it at 1 or more.
   */
  var currentRatePip = ChartCommonData.defaultCurrentRatePip
  var verticalMoveDisable = ChartCommonData.verticalMoveDisable
  /**
   * While Ctrl is held, the mouse OHLC box is painted even if the setting hides it.
   */
  private var ctrlDown = false

  def design: DesignItem = chartDesignModel.designCustomizeItem()
  /**
   * Example: chartWidth 600 and ashiGap 8 give 75 bars; a zero gap gives 0 instead of dividing by
   * zero.
   */
  def displayableCandleAmount: Int = if (ashiGap > 0) chartWidth / ashiGap else 0
  /**
   * With expand_on the body spans the full width and the price labels start margin.right from the
   * right edge, over the body; otherwise they start where the body ends.
   */
  private def priceAreaLeft = if (settingModel.expandChartArea == 'expand_on) chartWidth - margin.right else chartWidth
  /**
   * The number of decimals for the instrument; it needs both chartModel and tool to be set.
   */
  private def flen = tool.raptor.cpMap(chartModel.cpCode).decimalEffectiveDigit

  val decorator = new MainChartDecorator(this)
  /**
   * Gives the decorations the body's geometry, with y at margin.top, so positions inside are
   * relative to the body's top-left corner.
   */
  val decoratorView: ChartDecoratorView = new ChartDecoratorView(this) {
    def x = 0
    def y = margin.top
    def width = chartWidth
    def height = chartHeight
    def priceAreaLeft = MainChartView.this.priceAreaLeft
    def chartModel = MainChartView.this.chartModel
    def agreementModel = MainChartView.this.agreementModel
    def settingModel = MainChartView.this.settingModel
  }

  /**
   * The row view of the technicals' info; it is a child view and gets this viewer so it can read
   * the chart state.
   */
  val technicalInfoView = new TechnicalInfoView(chartDesignModel, settingModel, true)
  technicalInfoView.chartViewer = this
  append(technicalInfoView)
  private def infoVisible = settingModel.technicalInfoLayout != TechnicalInfoView.MODE_INVISIBLE

  //---------------------------------------------
  // Price-scale sliders, one per scale mode
  //---------------------------------------------
  private val popupRoot = new PopupRoot {}
  /**
   * Caption of the scale button for each mode; a mode missing here shows an empty caption.
   */
  private val scaleTexts = Map('manual -> "手動", 'autoInScreen -> "自動1", 'autoWholeData -> "自動2", 'autoCurrentRate -> "自動3")

  /**
   * Builds one slider box per mode. The box reports itself visible only while its mode is the
   * selected one, so just one box is laid out at a time. Its button caption is a function, so the
   * caption follows the current mode on every paint.
   */
  private def scaleBox(mode: Symbol, slider: ScaleSlider): ScaleSliderBox = {
    slider.mainChartView = this
    val btn = new SButton('scalebtn, () => scaleTexts.getOrElse(settingModel.verticalScaleType, ""), 'chart_scale_change_button) with Tooltiper
    btn.setTooltipText("値段軸スケールの変更")
    btn.onClick { e =>
      showScaleMenu()
      e.consume
    }
    slider.setScaleChangeButton(btn)
    val box = new ScaleSliderBox {
      val scaleSlider = slider
      override def isVisible = settingModel.verticalScaleType == mode
    }
    box.append(slider)
    box.onLayout = () => {
      slider.doMeasure
      slider.doLayoutWith(sliderBoxWidth, box.client.h)
      // This centres the slider's width on the middle of the rate area, which is measured from the
      // box's right edge.
      slider.offset(box.client.w - rateAreaWidth / 2 - sliderBoxWidth / 2, 0)
    }
    append(box)
    box
  }
  /**
   * These two are kept as fields because their slider events are handled below; the two auto
   * sliders raise nothing that this view handles.
   */
  private val manualSlider = new ManualScaleSlider(chartDesignModel)
  private val currentRateSlider = new CurrentRateScaleSlider(chartDesignModel)
  private val scaleBoxes = Seq(
    scaleBox('manual, manualSlider),
    scaleBox('autoInScreen, new AutoScaleSlider(chartDesignModel)),
    scaleBox('autoWholeData, new AutoScaleSlider(chartDesignModel)),
    scaleBox('autoCurrentRate, currentRateSlider))

  // The top handle sets the manual maximum and the bottom handle the minimum. Each move recomputes
  // the range and scale lines, and consuming the event stops it from reaching outer handlers.
  manualSlider.on('topSliderMove) { e =>
    manualMax = e.detail.asInstanceOf[Double]
    updateDisplayMinMax()
    repaint()
    e.consume()
  }
  manualSlider.on('bottomSliderMove) { e =>
    manualMin = e.detail.asInstanceOf[Double]
    updateDisplayMinMax()
    repaint()
    e.consume()
  }
  // Both handles of the current-rate slider carry the same pip count, so they share one handler.
  currentRateSlider.on('topSliderMove) { e => setCurrentRatePip(e.detail.asInstanceOf[Int]); e.consume() }
  currentRateSlider.on('bottomSliderMove) { e => setCurrentRatePip(e.detail.asInstanceOf[Int]); e.consume() }

  private def setCurrentRatePip(pip: Int): Unit = {
    // The floor of 1 keeps a nonzero pip width even if the slider reports 0 or less.
    currentRatePip = pip max 1
    updateDisplayMinMax()
    repaint()
  }

  /**
   * Lists every scale type as one selectable group and ticks the current one. Picking an item
   * hides the popup before changing the mode; clicks that are not on an item are ignored.
   */
  private def showScaleMenu(): Unit = {
    val menu = new Menu
    SettingModel.verticalScaleTypes.foreach { case (id, text) => menu.addSelectableItem(id, text, null, "scale") }
    menu.getItem(settingModel.verticalScaleType).foreach(_.isSelected = true)
    menu.onClick { e =>
      e.target match {
        case item: MenuItem =>
          popupRoot.hidePopup
          changeScaleMode(item.id)
        case _ =>
      }
    }
    popupRoot.showAsContext(tool, new Popup(menu, _ => {}))
  }

  /**
   * Switching to manual starts from the range on screen; leaving manual forgets the manual range.
   */
  def changeScaleMode(mode: Symbol): Unit = {
    // Starting from displayMin and displayMax means switching to manual does not move the chart.
    // Manual ends that are already set are kept as they are.
    if (mode == 'manual && (manualMin.isNaN || manualMax.isNaN)) {
      manualMin = displayMin
      manualMax = displayMax
    } else if (mode != 'manual) {
      initializeManualMinMax
    }
    settingModel.verticalScaleType = mode
    // The sliders get the instrument again before the new box is shown; this is skipped when no
    // model is set yet.
    if (chartModel != null) {
      val cp = tool.raptor.cpMap(chartModel.cpCode)
      scaleBoxes.foreach(_.scaleSlider.setCP(cp))
    }
    scaleBoxes.filter(_.isVisible).foreach(_.scaleSlider.forceVisible())
    updateDisplayMinMax()
    // Revalidate reruns onLayout, which lays out the newly visible box and calls
    // updateDisplayMinMax again with the new height.
    revalidate()
  }

  //---------------------------------------------
  // Model
  //---------------------------------------------
  def setModel(m: ChartModel): Unit = {
    // Before the view is attached, tool may be null, so the sliders are skipped here; onAttached
    // gives them the instrument later.
    chartModel = m
    technicalInfoView.chartModel = m
    economicEvents = Nil
    if (tool != null) {
      val cp = tool.raptor.cpMap(m.cpCode)
      scaleBoxes.foreach(_.scaleSlider.setCP(cp))
    }
  }

  override def onAttached(): Unit = {
    super.onAttached()
    if (chartModel != null) {
      val cp = tool.raptor.cpMap(chartModel.cpCode)
      scaleBoxes.foreach(_.scaleSlider.setCP(cp))
    }
  }

  def keyDownFromChartView(ctrlDown: Boolean): Unit = {
    this.ctrlDown = ctrlDown
    repaint()
  }

  /**
   * The close of the latest bar, or 0.0 when there is no model or no bar yet.
   */
  def getCurrentRate(): Double = {
    if (chartModel == null) 0.0
    else chartModel.getLatestAshiInfo._1.map(_.close.toDouble).getOrElse(0.0)
  }

  def getChartDataMinMax(): Option[(Double, Double)] =
    // None when there is no model or when either end of the loaded data's range is NaN.
    Option(chartModel).map(_.mainChartData.minmaxD).filter(m => !m._1.isNaN && !m._2.isNaN)

  /** The icon of one economic event is at least 17 px tall (ChartRender.drawEconomicEvent). */
  def getEconomicIconHeight(): Int = math.max(tool.getFontMetrics(design.economicTooltipFont).height + 4, 17)

  //---------------------------------------------
  // Price range
  //---------------------------------------------
  /** High and low of the bars (and, if set, the trend technicals) on screen. */
  private def visibleMinMax(): Option[(Double, Double)] = {
    // These sentinels mean nothing was scanned if min is still MaxValue at the end.
    var min = Double.MaxValue
    var max = Double.MinValue
    // This scans one bar more than fully fits the width.
    val n = displayableCandleAmount + 1
    def scan(it: AshiIterator) = {
      var i = 0
      while (it.hasNext && i < n) {
        val p = it.next()
        // Null bars and bars without a high are skipped, so gaps do not pull the range to zero.
        if (p != null && p.high != null) {
          min = min min p.low.toDouble
          max = max max p.high.toDouble
        }
        i += 1
      }
    }
    scan(chartModel.getCandleAshiIterator(ashiCoordinate))
    // BID+ASK data has a second series, and both series are scanned so that the range covers both
    // lines.
    if (chartModel.dataType == RCDataSrc.BIDASK) scan(chartModel.getPriceAshi2Iterator(ashiCoordinate))
    // Technical lines count toward the range only with the 'include setting; null and NaN results
    // are skipped.
    if (settingModel.verticalScaleIncludeTech == 'include) {
      trendTechnicals.foreach { case (kind, lines) =>
        lines.foreach { i =>
          val it = chartModel.getTechResultIterator(kind, i, ashiCoordinate)
          var j = 0
          while (it.hasNext && j < n) {
            Option(it.next()).map(_.f).filterNot(_.isNaN).foreach { d => min = min min d; max = max max d }
            j += 1
          }
        }
      }
    }
    if (min == Double.MaxValue) None else Some((min, max))
  }

  /** Body range of the bars on screen, then the range of the scale mode (MainChartView.scaleMinMax). */
  def updateDisplayMinMax(): Unit = if (chartModel != null && chartModel.getMainChartLength != 0) {
    // An empty scan leaves the body range NaN. scaleMinMax then returns NaN in every mode that
    // uses it, and paint skips drawing the content.
    visibleMinMax() match {
      case Some((a, b)) => chartBodyMin = a; chartBodyMax = b
      case None => chartBodyMin = Double.NaN; chartBodyMax = Double.NaN
    }
    displayMinMax = MainChartView.scaleMinMax(settingModel.verticalScaleType, (manualMin, manualMax), (chartBodyMin, chartBodyMax),
      chartModel.mainChartData.minmaxD, getCurrentRate(), currentRatePip, flen, settingModel.autoScaleTopBottomSpace == 'ari)
    // The scale lines are replaced only when the calculation returns a result; otherwise the
    // previous lines stay. A height of at least 1 is passed even before layout.
    calcScaleLineData(displayMinMax, flen, chartHeight max 1, settingModel,
      tool.getFontMetrics(design.scalelineFont).height).foreach(scaleLineData = _)
  } else {
    // With no model or no bars, the range is NaN, which paint's isFinite test turns into a blank
    // body.
    displayMinMax = (Double.NaN, Double.NaN)
  }

  /** Trend (main-pane) technicals with results: kind and the indexes of its lines to draw. */
  private def trendTechnicals: Seq[(TechnicalKind, Seq[Int])] = chartModel.techCalcMap.toSeq.collect {
    // Oscillator kinds are left out here, and TENKAN is drawn separately at the end of
    // paintTechnicals.
    case (kind, calc) if !kind.isInstanceOf[OscillatorKind] && kind != TechnicalKind.TENKAN =>
      val params = calc.getTechInfo.map(_.params).getOrElse(IndexedSeq.empty)
      // Keeps the indexes of the parameter rows that are both enabled and drawable; a kind without
      // tech info gets an empty list.
      kind -> params.indices.filter(i => params(i).enabled && params(i).isDrawable)
  }

  //---------------------------------------------
  // Layout
  //---------------------------------------------
  onMeasure = () => (600, 300)
  onLayout = () => {
    val d = design
    // the top margin is the time axis (ChartRender draws the time and crosshair labels in it)
    val marginTop = math.max(tool.getFontMetrics(d.timeLineFont).height + 8, 23)
    val marginBottom = tool.getFontMetrics(d.timeLineFont).height + 6
    // The right margin fits the sample label in the widest of the three fonts used on the price
    // axis, plus 8 px.
    val marginRight = Seq(d.currentRateFont, d.scalelineFont, d.crossLineFont).map(tool.stringWidth(_, "買999.9999")).max + 8
    margin = new Border(0, marginTop, marginRight, marginBottom)
    // With expand_on the body takes the full client width and the price labels overlap it.
    chartWidth = if (settingModel.expandChartArea == 'expand_on) client.w else client.w - margin.right
    // A client too small for the margins gives a zero-height body rather than a negative one.
    chartHeight = (client.h - margin.top_bottom) max 0
    technicalInfoView.isVisible = infoVisible
    if (infoVisible) {
      technicalInfoView.doMeasure()
      // the technicals' info rows (all of them) lie over the top of the price pane, under the time axis
      technicalInfoView.doLayoutWith(chartWidth, technicalInfoView.scroll.h)
      technicalInfoView.offset(0, marginTop)
    }
    // Only the visible box is laid out, in a column of boxWidth at the right edge that spans the
    // body height.
    scaleBoxes.filter(_.isVisible).foreach { b =>
      b.doMeasure
      b.doLayoutWith(boxWidth, chartHeight)
      b.offset(client.w - boxWidth, margin.top)
    }
    // The height may have changed, so the range and the scale lines are recomputed.
    updateDisplayMinMax()
  }

  //---------------------------------------------
  // Mouse
  //---------------------------------------------
  override def setMousePos(mx: Option[Int], my: Option[Int]): Unit = {
    // The crossline follows the mouse, and the info rows show the bar under the crossline.
    super.setMousePos(mx, my)
    crosslineX = mx
    crosslineY = my
    technicalInfoView.ashiCoodinateOpt = ashiCoordinateOfCrossline
  }

  /** Throttled like OscillatorView: one broadcast and repaint per delay period. */
  private val mouseMoveFunc = throttle[MouseEvent](ChartView.MOUSEMOVE_DELAY, e => {
    val mp = e.posOnLocal(this)
    fireEvent(new Event('onMouseMoved, this, mp))
    if (settingModel.crossLineType == 'crossline_sync && chartModel != null) {
      val syncDateTime =
        if (mp._1 <= chartWidth) timeAt(mp._1)
        else null
      tool.desktopManager.getActiveContents.collect { case a: contents.Chart => a }.foreach { a =>
        if (!a.chartView.mainChartView.rightMenuDisplay) {
          a.chartView.mainChartView.crossLineSyncDateTime = syncDateTime
          a.chartView.subChartView.children.collect { case o: OscillatorView => o }.foreach(_.crossLineSyncDateTime = syncDateTime)
          a.repaint
        }
      }
    }
  })
  override def onMouseMoved(e: MouseEvent): Unit = {
    // Hover on the average boxes runs on every move without throttling, in body coordinates.
    val bp = decoratorView.clientPosOf(e.posOnLocal(this))
    buySellAvr.onMouseMoved(bp._1, bp._2, false)
    mouseMoveFunc(e)
  }

  override def onMouseExited(e: MouseEvent): Unit = {
    super.onMouseExited(e)
    // A null position tells listeners that the mouse has left the pane.
    fireEvent(new Event('onMouseMoved, this, null))
  }

  // the average boxes lie left of the price axis, whose scale buttons take the presses over it
  private def viewInfo = new ChartViewInfo(client.h, priceAreaLeft, chartWidth, chartHeight, margin, displayMin, displayMax, design)
  /**
   * Set by the hit test in onMousePress; it is non-null only during an average-box drag, and paint
   * draws it while it is set.
   */
  private var avrDrag: ChartDragObject = null

  /**
   * Presses are tried in order: an average box, then a decoration, then a scroll drag. Right
   * clicks open a menu. A body press needs a running model and a point inside the body.
   */
  override def onMousePress(e: MouseEvent): Unit = {
    super.onMousePress(e)
    // body coordinates, as the decorations are painted
    val bp = decoratorView.clientPosOf(e.posOnLocal(this))
    val onBody = chartModel != null && chartModel.status == ChartModel.ST_RUNNING && bp._1 < chartWidth && bp._2 >= 0 && bp._2 < chartHeight
    // The block assigns avrDrag as part of the test. A miss leaves it null and falls through to
    // the decorator branch.
    if (e.isLeftBtn && onBody && settingModel.displayBuySellAvr && { avrDrag = buySellAvr.atari(bp._1, bp._2, viewInfo); avrDrag != null }) {
      dragTracer = new DragTracer {
        def onStart() = {}
        // dx and dy are offsets from the press point, so the drag position is the press point plus
        // the offset.
        def onDrag(dx: Int, dy: Int): Unit = { avrDrag.onDrag(bp._1 + dx, bp._2 + dy, e); repaint() }
        def onExit() = { avrDrag.onExit(); avrDrag = null; repaint() }
      }
    } else if (e.isLeftBtn && onBody && decorator.press(bp, e)) {
      dragTracer = new DragTracer {
        def onStart() = {}
        def onDrag(dx: Int, dy: Int): Unit = { decorator.drag((bp._1 + dx, bp._2 + dy), e); repaint() }
        def onExit() = { decorator.release(); repaint() }
      }
      repaint()
    } else if (e.isLeftBtn) {
      dragTracer = new DragTracer {
        // Holds the last offset; onExit reports only the horizontal offset.
        private var movedX, movedY = 0
        def onStart() = {}
        def onDrag(dx: Int, dy: Int): Unit = {
          movedX = dx
          movedY = dy
          fireEvent(new Event('onChartDrag, MainChartView.this, (movedX, movedY)))
        }
        def onExit() = fireEvent(new Event('onChartDragExited, MainChartView.this, movedX))
      }
    } else if (e.isRightBtn) {
      // the average boxes have their own menu (close all of one side)
      val avrMenu = if (onBody && settingModel.displayBuySellAvr) buySellAvr.onContext(tool, bp._1, bp._2) else None
      avrMenu match {
        case Some(p) => popupRoot.showAsContext(tool, p)
        case None => fireEvent(new Event('onChartContext, this, bp))
      }
    }
  }

  /** A click without a drag ends a new line too (a horizontal or vertical line is placed by one click). */
  override def onMouseClick(e: MouseEvent): Unit = {
    super.onMouseClick(e)
    if (decorator.decoratorAction.exists(_.isInstanceOf[TrendLineAction.New])) { decorator.release(); repaint() }
  }

  /** The bar time under x: the bar's own time on tick charts, the time axis otherwise. */
  private def timeAt(x: Int): RDateTime = {
    // For ticks the result is null when the coordinate is negative or no bar exists there. Other
    // bar types ask the time axis, which can also give times to the right of the latest bar.
    val co = clientToAshiCoordinate(x)
    chartModel.ashiType match {
      case RCAshiType.TICK =>
        val ashi = chartModel.getAshi(co)
        if (co >= 0 && ashi != null) ashi.logTime else null
      case _ => chartModel.timeAxis.computeChartTimeBy(co)
    }
  }

  /**
   * Day, week and month bars show only the date; a null time shows as empty text.
   */
  private def timeText(t: RDateTime): String = if (t == null) "" else chartModel.ashiType match {
    case RCAshiType.DAY | RCAshiType.WEEK | RCAshiType.MONTH => t.toRDate.asText
    case _ => t.toYMDHMS()
  }

  //---------------------------------------------
  // Paint
  //---------------------------------------------
  override def paint(g: Graph): Unit = {
    import g.sg
    // The background and frame are drawn every time. The content is drawn only for a running model
    // with a finite, increasing range.
    val d = design
    val w = client.w
    val h = client.h
    g.color = d.chartBackgroundColor
    sg.fillRect(0, margin.top, chartWidth, chartHeight)

    if (chartModel != null && chartModel.status == ChartModel.ST_RUNNING &&
      RMath.isFinite(displayMin) && RMath.isFinite(displayMax) && displayMax > displayMin) {
      val ag = ashiGap

      // 価格軸(縦軸)目盛線
      for (v <- scaleLineData)
        // Scale lines go under all the body content; y adds margin.top because these calls work in
        // pane coordinates.
        ChartRender.drawHorizontalLine(g, chartWidth - 1, valueToClient(chartHeight, displayMin, displayMax, v) + margin.top, d.scalelineStroke, d.scalelineColor)
      // 時間軸(横軸)目盛線とラベル
      ChartRender.drawTimeLine(g, chartModel.getPriceAshiIteratorWithFuture(ashiCoordinate), ag, h, w, chartWidth, chartHeight,
        margin, d, tool, chartModel.ashiType, true, settingModel)

      // Between create and restore the calls receive body sizes (chartHeight, with no margin.top).
      // Market bands are drawn first, so bars, technicals, agreements, events and decorations lie
      // over them.
      g.create(0, margin.top, chartWidth, chartHeight)
      paintMarketTime(g)
      paintBars(g, d)
      paintTechnicals(g, d)
      if (settingModel.displayAgreementHistory) {
        AgreementDeco.paintLines(g, decoratorView, agreementModel.iterator())
        AgreementDeco.paintIcons(g, decoratorView, agreementModel.iterator())
      }
      paintEconomicEvents(g, d)
      decorator.paint(g)
      g.restore()

      // The average line uses this full-width info, while its values and the dragged box use
      // viewInfo, which stops at priceAreaLeft.
      val info = new ChartViewInfo(h, w, chartWidth, chartHeight, margin, displayMin, displayMax, d)
      if (settingModel.displayBuySellAvr) {
        buySellAvr.paintLine(g, info, tool)
        buySellAvr.paintValue(g, viewInfo, tool)
        Option(avrDrag).foreach(_.paint(g, viewInfo, tool))
      }

      // 価格軸(縦軸)テキスト
      val sfm = tool.getFontMetrics(d.scalelineFont)
      // Labels are rounded to the instrument's decimals and drawn from priceAreaLeft within the
      // right margin.
      for (v <- scaleLineData)
        ChartRender.drawTextOnChart(g, priceAreaLeft, valueToClient(chartHeight, displayMin, displayMax, v) + margin.top,
          margin.right, sfm.height, RDecimal.fromDoubleByRound(v, flen).toString, d.scalelineFont, d.scalelineFontColor)

      // The crossline, the bar info and the event tooltip are drawn after the rate labels so that
      // they lie on top.
      paintCurrentRate(g, d, h)
      paintCrossLine(g, d, h)
      if (settingModel.displayCloseAshiInfo) ChartRender.drawCloseAshiInfo(g, h, w, d, tool, chartModel)
      if (settingModel.mousePrice == 'mousePrice_visible || ctrlDown) paintMouseAshiInfo(g, d)
      paintEconomicToolTip(g, d)
    }

    g.color = d.chartFrameColor
    g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
    sg.drawRect(0, margin.top, chartWidth - 1, chartHeight)
  }

  /**
   * The line forms start one bar earlier and get one gap more width, so the first segment can
   * begin left of the body. Candles and bars start at ashiCoordinate with the plain width.
   */
  private def paintBars(g: Graph, d: DesignItem): Unit = {
    val ag = ashiGap
    val co = ashiCoordinate
    if (chartModel.dataType == RCDataSrc.BIDASK) {
      ChartRender.drawBidAndAskChart(g, PriceIterator.fromAshiClose(chartModel.getPriceAshiIterator(co - 1)),
        PriceIterator.fromAshiClose(chartModel.getPriceAshi2Iterator(co - 1)), ag, chartHeight, chartWidth + ag, displayMin, displayMax, d)
    } else formType match {
      case RCChartForm.LINE =>
        ChartRender.drawLineChart(g, PriceIterator.fromAshiClose(chartModel.getPriceAshiIterator(co - 1)), ag, chartHeight,
          chartWidth + ag, displayMin, displayMax, d.lineChartStroke, d.lineChartColor)
      case RCChartForm.AREA =>
        ChartRender.drawLineChartUnderFill(g, PriceIterator.fromAshiClose(chartModel.getPriceAshiIterator(co - 1)), ag, chartHeight,
          chartWidth + ag, displayMin, displayMax, d.lineChartStroke, d.lineChartColor, d.areaTopColor, d.areaBottomColor)
      // Both bar forms share one renderer; the flag adds the open tick for OHLC.
      case RCChartForm.BAR_HLC | RCChartForm.BAR_OHLC =>
        ChartRender.drawBarChart(g, chartModel.getCandleAshiIterator(co), candleWidth, candleGap, chartHeight, chartWidth,
          displayMin, displayMax, d.candleDesign, formType == RCChartForm.BAR_OHLC)
      // This case covers CANDLE and any other form.
      case _ =>
        ChartRender.drawCandleChart(g, chartModel.getCandleAshiIterator(co), candleWidth, candleGap, chartHeight, chartWidth,
          displayMin, displayMax, d.candleDesign)
    }
  }

  private def paintTechnicals(g: Graph, d: DesignItem): Unit = {
    val ag = ashiGap
    trendTechnicals.foreach { case (kind, lines) =>
      // Each kind's parameters are read again, so that params(i) matches the indexes chosen by
      // trendTechnicals.
      val params = chartModel.techCalcMap(kind).getTechInfo.map(_.params).getOrElse(IndexedSeq.empty)
      lines.foreach { i =>
        val p = params(i)
        kind match {
          case TechnicalKind.PARABOLIC =>
            ChartRender.drawParabolicChart(g, chartModel.getTechResultIterator(kind, i, ashiCoordinate), candleWidth, candleGap,
              chartHeight, chartWidth, displayMin, displayMax, p.lineColor)
          case TechnicalKind.ZIGZAG =>
            // ZigZag draws from the raw result buffer; lift skips a line index that has no buffer,
            // and the start is shifted back by techGap.
            chartModel.techCalcMap(kind).resultBuf.lift(i).foreach { r =>
              ChartRender.drawLineChartForZigZag(g, r, ashiCoordinate - 1 - chartModel.techGap, ag, chartHeight, chartWidth + ag,
                displayMin, displayMax, Strokes.getBasicStroke(p.lineType), p.lineColor)
            }
          case _ =>
            ChartRender.drawLineChart(g, chartModel.getTechResultIterator(kind, i, ashiCoordinate - 1), ag, chartHeight,
              chartWidth + ag, displayMin, displayMax, Strokes.getBasicStroke(p.lineType), p.lineColor)
        }
      }
    }
    // The Tenkan mark is drawn only for the bar forms, not for the line or area forms.
    if (settingModel.displayTenkanTen && chartModel.techCalcMap.contains(TechnicalKind.TENKAN) &&
      formType != RCChartForm.LINE && formType != RCChartForm.AREA)
      ChartRender.drawTenkanChart(g, chartModel.getTechResultIterator4(TechnicalKind.TENKAN, 0, ashiCoordinate), candleWidth, candleGap,
        chartHeight, chartWidth, displayMin, displayMax, d, tool)
  }

  /** Market sessions on intraday bars, each shaded over its price range. */
  private def paintMarketTime(g: Graph): Unit = chartModel.ashiType match {
    // Sessions are not shaded on tick bars or on bars of a day or longer.
    case RCAshiType.TICK | RCAshiType.DAY | RCAshiType.WEEK | RCAshiType.MONTH =>
    case _ =>
      // The summer-time flag moves the session hours given to each market builder.
      val summer = tool.raptor.isSummerTime()
      val infos = Seq(
        MarketInfo.buildJpn(summer, MainChartView.marketColors("jpn")),
        MarketInfo.buildLdn(summer, MainChartView.marketColors("ldn")),
        MarketInfo.buildNyc(summer, MainChartView.marketColors("nyc"))).filter(m => settingModel.marketDraw.getOrElse(m.id, true))
      if (infos.nonEmpty) {
        // The second series is passed only for BID+ASK data.
        val it2 = if (chartModel.dataType == RCDataSrc.BIDASK) Some(chartModel.getPriceAshi2Iterator(ashiCoordinate)) else None
        ChartRender.drawMarketTime(g, chartModel.getPriceAshiIterator(ashiCoordinate), it2, candleWidth, candleGap, chartHeight,
          chartWidth, displayMin, displayMax, infos)
      }
  }

  private def economicEnabled = !contents.Chart.economicCalendarAshiTypesDisabled.contains(chartModel.ashiType)

  private def eventTime(e: EconomicCalDto): Option[RDateTime] =
    // An event whose date or time fails to parse is dropped instead of throwing.
    scala.util.Try(RDateTime(e.announceDate, RTime.parse(e.announceTime))).toOption

  /** Economic events along the top of the body; events on the same bar share one icon. */
  private def paintEconomicEvents(g: Graph, d: DesignItem): Unit = {
    // The icon list is rebuilt on every paint, so hit tests match what was drawn; it stays empty
    // when events are disabled for this bar type.
    decorator.ecoIcons = Nil
    if (!economicEnabled) return
    val fm = tool.getFontMetrics(d.economicTooltipFont)
    val shown = economicEvents.filter(e => settingModel.economicImportance.getOrElse(e.importance, true))
    // Events are grouped by pixel x. Example: two events on one bar give a single icon labelled
    // with the distinct currencies, such as "USD,JPY".
    val byX = shown.flatMap(e => eventTime(e).map(t => decoratorView.toClientPosXForEcoCalender(t) -> e)).groupBy(_._1)
    // under the technicals' info rows, which would take the mouse over them
    val top = if (technicalInfoView.isVisible) technicalInfoView.client.h else 0
    decorator.ecoIcons = byX.toSeq.map { case (x, es) =>
      val text = es.map(_._2.giCurrencyCode).distinct.mkString(",")
      ChartRender.drawEconomicEvent(g, tool, x, top, chartWidth, chartHeight, d.economicTooltipFont,
        d.economicTooltipBG, d.economicTooltipBorder, d.economicTooltipText, text)
      // The hit box is the text width plus 4, at least 20 px, and the icon height tall; it is
      // stored with its events for findEcoCalender.
      val iw = math.max(tool.stringWidth(fm, text) + 4, 20)
      ((x - iw / 2, top, x + iw / 2, top + getEconomicIconHeight()), es.map(_._2))
    }
  }

  /**
   * The tooltip needs both mouse coordinates; y is moved into body coordinates to hit the icon
   * boxes, and each event under the mouse gets one line.
   */
  private def paintEconomicToolTip(g: Graph, d: DesignItem): Unit = for {
    mx <- mouseX
    my <- mouseY
    es <- decorator.findEcoCalender((mx, my - margin.top), 0)(decoratorView, this)
  } {
    val texts = es.map(e => e.announceTime + " " + e.giCurrencyCode + " " + e.indicatorName +
      " 予想:" + e.estimateValue + " 結果:" + e.resultValue + " 前回:" + e.lastValue)
    ChartRender.drawEconomicToolTip(g, mx, my, chartWidth, d, tool, texts)
  }

  /** Current-rate line and label (with the bar countdown), and the BID/ASK lines. */
  private def paintCurrentRate(g: Graph, d: DesignItem, h: Int): Unit = {
    val w = client.w
    // the current rate goes over the BID/ASK labels, so its countdown is not hidden under the BID
    if (settingModel.displayCurrentRateBidAsk) chartModel.getLatestMKT.foreach { mkt =>
      // The bid line and label come first, then the ask, each with its prefix and source.
      Seq((d.getBidInfo, "売", mkt.bid, RCDataSrc.BID), (d.getAskInfo, "買", mkt.ask, RCDataSrc.ASK)).foreach { case (info, prefix, price, src) =>
        ChartRender.drawPriceLine(g, h, w, chartHeight, margin, displayMin, displayMax, tool, info, prefix, 4, price)
        ChartRender.drawPriceValue(g, h, w, chartHeight, margin, displayMin, displayMax, tool, info, prefix, 4, price, Some(src))
      }
    }
    if (settingModel.displayCurrentRate) chartModel.getLatestAshiInfo._1.foreach { a =>
      val info = d.getCurrentRateInfo
      ChartRender.drawPriceLine(g, h, w, chartHeight, margin, displayMin, displayMax, tool, info, "", 4, a.close)
      // The countdown is shown only when the model has one and the setting is on.
      chartModel.getCountDownString.filter(_ => settingModel.displayCountDownTimer) match {
        case Some(t) => ChartRender.drawPriceValueWithCountDown(g, h, w, chartHeight, margin, displayMin, displayMax, tool, info, "", 4, a.close, t)
        case None => ChartRender.drawPriceValue(g, h, w, chartHeight, margin, displayMin, displayMax, tool, info, "", 4, a.close)
      }
    }
  }

  /**
   * In sync mode, when the mouse is not over this pane, x comes from the synced time: a bar lookup
   * for ticks, and otherwise the time axis with its offset negated.
   */
  private def paintCrossLine(g: Graph, d: DesignItem, h: Int): Unit = if (crossLineVisible && settingModel.crossLineType != 'crossline_off) {
    if (settingModel.crossLineType == 'crossline_sync && mouseX.isEmpty && crossLineSyncDateTime != null) {
      crosslineX = chartModel.ashiType match {
        case RCAshiType.TICK => clientAshiXByTime(crossLineSyncDateTime, chartModel)
        case _ =>
          val (logTime, offset) = chartModel.timeAxis.computeTimeAndOffset(crossLineSyncDateTime)
          decoratorView.toClientPosX(logTime, offset * -1)
      }
    }
    crosslineY.foreach { my =>
      // Converts the mouse y into a price for the horizontal label, rounded to the instrument's
      // decimals.
      val v = clientToValue(chartHeight, displayMin, displayMax, my - margin.top)
      ChartRender.drawCrossLineH(g, my, h, client.w, margin, d, tool, RDecimal.fromDoubleByRound(v, flen).toString).foreach(_())
    }
    crosslineX.foreach { mx =>
      // The vertical line always shows, but its time label only with the crossline-info setting.
      val t = if (settingModel.displayCrossLineInfo) timeText(timeAt(mx)) else ""
      ChartRender.drawCrossLineV(g, mx, chartHeight, chartWidth, margin, d, tool, t)
    }
  }

  /** OHLC box of the bar under the mouse (BID and ASK for BID+ASK data). */
  private def paintMouseAshiInfo(g: Graph, d: DesignItem): Unit = for (mx <- mouseX; my <- mouseY if mx <= chartWidth) {
    val co = clientToAshiCoordinate(mx)
    val bid = chartModel.getAshiForMain(co)
    // A negative coordinate or a missing bar draws nothing.
    if (co >= 0 && bid != null) {
      if (chartModel.dataType == RCDataSrc.BIDASK) ChartRender.drawMouseAshiInfoForBidAsk(g, mx, my, d, tool, bid, chartModel.getAshi2(co))
      else ChartRender.drawMouseAshiInfo(g, mx, my, d, tool, bid)
    }
  }
}
