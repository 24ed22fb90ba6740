/*
 * Draws one oscillator pane under the main chart. The pane has a technical-info header, a toggle
 * arrow, and, for comparison-pair oscillators, sliders that switch between manual and automatic
 * vertical scaling. It takes the technical's results from the ChartModel given to setModel and
 * turns them into a value range, grid lines, cross lines, the series itself and price labels.
 * onLayout fixes margin and chartWidth first. updateDisplayMinMax then derives displayMinMax and
 * scaleLineData from that margin, and paint reads all of them, so a layout pass must come before
 * the other two give sensible output. Mouse moves are throttled, and in sync cross-line mode they
 * push the time under the pointer to every open chart.
 */
package chart

import scala.reflect.Selectable.reflectiveSelectable
import ui._
import ui.UI._
import chart.design.ChartDesignModel
import chart.technical.OscillatorKind
import chart.TechnicalInfoView._
import chart.OscillatorView._
import chart.ScaleSlider._
import chart.ChartCalculator.{clientToValue, valueToClient}
import raptor.{RCPrice4, RCAshiType, RDecimal}
import _root_.util.RMath

/**
 * kind picks the technical shown here. technicalList is asked for its TechnicalInfo on each
 * techInfo() call, so parameter edits take effect without rebuilding the pane.
 */
class OscillatorView(
    val kind: chart.technical.TechnicalKind,
    chartView: ChartView,
    chartDesignModel: ChartDesignModel,
    settingModel: SettingModel,
    technicalList: chart.technical.TechnicalList
) extends ChartViewer
    with StyleCompo
    with ManualScaleChart
:
  import settingModel.{
    crossLineType,
    expandChartArea,
    getOsciTechDisplayType,
    technicalInfoLayout
  }
  id = OscillatorView.oscillatorViewSymbol
  /**
   * Reset on every onLayout: top is the header height, right is the price-label width and bottom
   * is 1. chartHeight, updateDisplayMinMax and paint all read it.
   */
  private var margin = Border(0, 0, 0, 0)

  /**
   * Stays null until setModel. getCurrentRate, getChartDataMinMax, updateDisplayMinMax, getFlen
   * and paint all dereference it.
   */
  private var chartModel: ChartModel = null

  private[chart] val technicalInfoView =
    new TechnicalInfoView(chartDesignModel, settingModel, false) {
      override def layoutMode(): Int = MODE_DETAIL

      // The global layout setting matters only in all-display mode: there it chooses between a
      // hidden header and a detailed one. Title-only mode always gives the simple header and
      // chart-only mode always hides it.
      override def getLayoutMode(): Int =
        if (technicalInfoLayout == MODE_INVISIBLE) {
          getOsciTechDisplayType(kind) match {
            case OscillatorView.DISPLAY_MODE_ALL        => MODE_INVISIBLE
            case OscillatorView.DISPLAY_MODE_TITLE_ONLY => MODE_SIMPLE
            case OscillatorView.DISPLAY_MODE_CHART_ONLY => MODE_INVISIBLE
          }
        } else {
          getOsciTechDisplayType(kind) match {
            case OscillatorView.DISPLAY_MODE_ALL        => MODE_DETAIL
            case OscillatorView.DISPLAY_MODE_TITLE_ONLY => MODE_SIMPLE
            case OscillatorView.DISPLAY_MODE_CHART_ONLY => MODE_INVISIBLE
          }
        }

      // Visibility follows the layout mode, so onLayout's marginTop drops to 0 whenever this
      // returns false.
      override def isVisible: Boolean = getLayoutMode() != MODE_INVISIBLE
    }

  technicalInfoView.chartViewer = this
  this.append(technicalInfoView)

  private[chart] def chartHeight(): Int = client.h - margin.top_bottom

  /**
   * Only the other-pair oscillator offers scale sliders. Both slider boxes and verticalMoveDisable
   * test this.
   */
  private[chart] def isManualScaleEnabled: Boolean =
    kind == chart.technical.TechnicalKind.OTHER_CP_OSC

  var lastCpCode = Option.empty[Int]

  private[chart] def techInfo(): chart.technical.TechnicalInfo = technicalList.getTechnicalInfo(kind)

  /**
   * Returns the first parameter's pair code, or None when there are no parameters or the first one
   * has no code.
   */
  def cpCodeOpt(): Option[Int] = techInfo().params.headOption.flatMap { p => p.cpCode }

  private[chart] def getDisplayType(): Int = settingModel.getOsciTechDisplayType(kind)

  val downArrowButton = new ChartImageToggleButton(triangleDownSymbol) {
    // The arrow appears only in chart-only mode while info is otherwise shown. It turns the info
    // back on as the title (title-only mode), whose arrow then shows everything.
    override def isVisible: Boolean =
      settingModel.technicalInfoLayout != TechnicalInfoView.MODE_INVISIBLE &&
        getOsciTechDisplayType(OscillatorView.this.kind) == OscillatorView.DISPLAY_MODE_CHART_ONLY
  }
  this.append(downArrowButton)
  // The click only raises an event carrying this pane's kind; changing the display type is left to
  // whoever listens for it.
  downArrowButton onClick { e =>
    fireEvent(new Event(onClickOsciTechnicalDetailDisplayOnSymbol, this, OscillatorView.this.kind))
  }

  /**
   * Mouse moves go through throttle with ChartView.MOUSEMOVE_DELAY before this handler runs, so a
   * burst of moves does not trigger a repaint of every chart each time.
   */
  private val mouseMoveFunc = throttle[MouseEvent](
    ChartView.MOUSEMOVE_DELAY,
    e => {
      val mp = e.posOnLocal(this)
      fireEvent(new Event(OscillatorView.onMouseMovedSymbol, this, mp))
      // In sync mode the pointer's X is turned into a time. A pointer to the right of chartWidth,
      // over the price labels, yields null, which clears the synced line.
      if crossLineType.name == "crossline_sync" then
        val syncDateTime =
          if mp._1 <= chartWidth then
            val ashiCoord = clientToAshiCoordinate(mp._1)
            chartModel.ashiType match
              // Tick bars take the bar's own logTime, and a negative coordinate or a missing bar
              // gives null. Other bar types ask the time axis, which computes a time for the
              // coordinate.
              case RCAshiType.TICK =>
                val ashi = chartModel.getAshi(ashiCoord)
                if ashiCoord >= 0 && ashi != null then ashi.logTime
                else null
              case _ => chartModel.timeAxis.computeChartTimeBy(ashiCoord)
          else null
        // Each active Chart content whose main view has no right-click menu open gets the same
        // time in its main view and in each oscillator pane, then repaints. paint turns that time
        // back into an X per pane.
        tool.desktopManager.getActiveContents
          .collect { case a: contents.Chart => a }
          .foreach { a =>
            if !a.chartView.mainChartView.rightMenuDisplay then
              a.chartView.mainChartView.crossLineSyncDateTime = syncDateTime
              a.chartView.subChartView.children
                .collect { case a: OscillatorView => a }
                .foreach(_.crossLineSyncDateTime = syncDateTime)
              a.repaint
          }
    }
  )
  override def onMouseMoved(e: MouseEvent): Unit = mouseMoveFunc(e)
  var onLoaded = false
  /**
   * Keeps the crossline position and passes the bar under it to the header, so the header's values
   * follow the cross line.
   */
  override def setMousePos(x_opt: Option[Int], y_opt: Option[Int]): Unit = {
    super.setMousePos(x_opt, y_opt)
    this.crosslineX = x_opt
    this.crosslineY = y_opt
    technicalInfoView.ashiCoodinateOpt = ashiCoordinateOfCrossline
  }

  var currentRatePip = 100
  /**
   * Vertical moves are disabled for every kind except the one that supports manual scaling.
   */
  var verticalMoveDisable = ! isManualScaleEnabled
  val scaleButtonTooltipText = "値段軸スケールの変更"

  /**
   * changeScaleMode toggles this between manual and autoInScreen. updateDisplayMinMax also handles
   * autoWholeData.
   */
  var verticalScaleType: Symbol = autoInScreenSymbol
  val manualScaleSliderBox = new ScaleSliderBox:
    override def isVisible: Boolean = verticalScaleType == manualSymbol && isManualScaleEnabled

    val scaleSlider: ManualScaleSlider = new ManualScaleSlider(chartDesignModel) {
      override def isVisible: Boolean =
        verticalScaleType == manualSymbol && isManualScaleEnabled
    }
    scaleSlider.mainChartView = OscillatorView.this
    // Each move of the top slider sets the manual maximum, then relayouts and recomputes the
    // range. Consuming the event keeps it from reaching outer handlers.
    scaleSlider.on(topSliderMoveSymbol) { e =>
      manualMax = e.detail.asInstanceOf[Double]
      OscillatorView.this.revalidate()
      updateDisplayMinMax()
      e.consume()
    }
    scaleSlider.on(bottomSliderMoveSymbol) { e =>
      manualMin = e.detail.asInstanceOf[Double]
      OscillatorView.this.revalidate()
      updateDisplayMinMax()
      e.consume()
    }
    append(scaleSlider)

    val topTooltip = new SliderTooltip:
      override def isVisible = scaleSlider.topSlider.showTooltip
    append(topTooltip)
    val bottomTooltip = new SliderTooltip:
      override def isVisible = scaleSlider.bottomSlider.showTooltip
    append(bottomTooltip)

    val scaleModeChangeBtn =
      new ChartImageButton(chartFreemoveSymbol)
    scaleModeChangeBtn.setTooltipText(scaleButtonTooltipText)
    scaleModeChangeBtn.onClick { e =>
      changeScaleMode()
      e.consume
    }
    scaleSlider.setScaleChangeButton(scaleModeChangeBtn)
    // Places the chosen tooltip 4 px to the left of the slider at the y the slider reports,
    // measuring it first so its width is known.
    scaleSlider.layoutTooltip = (isTop, text, y) => {
      val tooltip = if isTop then topTooltip else bottomTooltip
      tooltip.text = text
      tooltip.doMeasure
      tooltip.doLayout
      tooltip.offset(scaleSlider.offset.x - tooltip.client.w - 4, y)
      tooltip.revalidate()
    }

    // The box's real size comes from the doLayoutWith(boxWidth, client.h) call in the pane's
    // onLayout; this only gives a placeholder.
    onMeasure = () => {
      (10, 10)
    }
    // Centres the slider over the price column. For example, w 80, rateAreaWidth 60 and
    // sliderBoxWidth 20 put it at x 80 − 30 − 10 = 40.
    onLayout = () => {
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      scaleSlider.doMeasure
      scaleSlider.doLayoutWith(sliderBoxWidth, h)
      scaleSlider.offset(
        w - rateAreaWidth / 2 - sliderBoxWidth / 2,
        0
      )
    }
  this.append(manualScaleSliderBox)

  val autoScaleSliderBox = new ScaleSliderBox:
    override def isVisible: Boolean =
      verticalScaleType == autoInScreenSymbol && isManualScaleEnabled

    val scaleSlider: AutoScaleSlider = new AutoScaleSlider(chartDesignModel) {
      override def isVisible: Boolean =
        verticalScaleType == autoInScreenSymbol && isManualScaleEnabled
    }
    append(scaleSlider)

    // The button's label is "自動" in autoInScreen mode and empty otherwise.
    val scaleModeChangeBtn = new SButton(
      scalebtnSymbol,
      () => if verticalScaleType.name == "autoInScreen" then "自動" else "",
      chartScaleChangeButtonSymbol
    ) with Tooltiper
    scaleModeChangeBtn.setTooltipText(scaleButtonTooltipText)
    scaleModeChangeBtn.onClick { e =>
      changeScaleMode()
      e.consume
    }
    scaleSlider.setScaleChangeButton(scaleModeChangeBtn)

    onMeasure = () => {
      (10, 10)
    }
    onLayout = () => {
      // Unlike the manual box, this uses the full client size without subtracting padding.
      val w = client.w
      val h = client.h
      scaleSlider.doMeasure
      scaleSlider.doLayoutWith(sliderBoxWidth, h)
      scaleSlider.offset(
        w - rateAreaWidth / 2 - sliderBoxWidth / 2,
        0
      )
    }
  this.append(autoScaleSliderBox)

  /**
   * Any mode other than manual switches to manual. Switching to auto calls initializeManualMinMax
   * first, then forces the slider about to appear to show, recomputes the range and relayouts.
   */
  protected def changeScaleMode(): Unit = {
    val newid =
      if verticalScaleType.name == "manual" then autoInScreenSymbol
      else manualSymbol

    if newid.name == "manual" then
      manualScaleSliderBox.scaleSlider.forceVisible()
    else if newid.name == "autoInScreen" then
      initializeManualMinMax
      autoScaleSliderBox.scaleSlider.forceVisible()

    verticalScaleType = newid
    updateDisplayMinMax()
    this.revalidate()
  }

  // Preferred size is 600×75. The parent decides the final size.
  onMeasure = () => {
    var w = 600
    var h = 75
    (w, h)
  }
  onLayout = () => {
    val design = chartDesignModel.designCustomizeItem()

    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    //マージン確定
    val marginTop = if technicalInfoView.isVisible then
      math.max(
        tool.getFontMetrics(design.charactorFont).height + 8,
        23
      )
    else 0
    val marginBottom = 1
    // The right margin is the widest of the three fonts measuring the sample price text, so price
    // labels and cross-line values fit.
    val marginRight = Seq(
      design.currentRateFont,
      design.scalelineFont,
      design.crossLineFont
    ).map(tool.stringWidth(_, "買999.9999")).max
    margin = Border(0, marginTop, marginRight, marginBottom)

    // With expand_on the plot uses the full width and the price labels sit inside it. paint's
    // priceAreaLeft shifts them left by margin.right to match.
    chartWidth = if (expandChartArea.name == "expand_on") {
      client.w
    } else {
      client.w - margin.right
    }

    //テクニカルインフォ
    if (technicalInfoView.isVisible) {
      technicalInfoView.doMeasure()
      technicalInfoView.doLayoutWith(w, margin.top)
      technicalInfoView.offset(x, y)
    }

    // The arrow has a fixed 18×18 size at (7, 3), over the top-left corner of the pane.
    if (downArrowButton.isVisible)
      downArrowButton.doMeasure
      downArrowButton.doLayoutWith(18, 18)
      downArrowButton.offset(7, 3)
    // Both slider boxes are right-aligned and span the full client height. At most one is visible
    // at a time, because their visibility tests exclusive scale types.
    if manualScaleSliderBox.isVisible then
      manualScaleSliderBox.doMeasure
      manualScaleSliderBox.doLayoutWith(boxWidth, client.h)
      manualScaleSliderBox.offset(
        client.w - manualScaleSliderBox.client.w,
        0
      )

    if autoScaleSliderBox.isVisible then
      autoScaleSliderBox.doMeasure
      autoScaleSliderBox.doLayoutWith(boxWidth, client.h)
      autoScaleSliderBox.offset(client.w - boxWidth, 0)
  }

  /**
   * Each press installs a new tracer. Drag events carry the (dx, dy) last passed to onDrag, and
   * the exit event carries only the last dx. A press with no drag reports 0.
   */
  override def onMousePress(e: MouseEvent): Unit =
    super.onMousePress(e)
    dragTracer = new DragTracer:
      private var movedX, movedY = 0
      def onStart() = {}
      def onDrag(_dx: Int, _dy: Int): Unit = {
        movedX = _dx
        movedY = _dy
        fireEvent(
          new Event(onChartDragSymbol, OscillatorView.this, (movedX, movedY))
        )
      }
      def onExit() = {
        fireEvent(new Event(onChartDragExitedSymbol, OscillatorView.this, movedX))
      }

  override def onAttached() =
    super.onAttached()
    setSliderCP()

  /** The sliders take the pane's own pair (a comparison pane's); again when that pair changes. */
  private[chart] def setSliderCP(): Unit =
    // Only the first parameter's pair is used. When it has none, the sliders keep whatever pair
    // they had before.
    techInfo().params(0).cpCode.foreach { cpCode =>
      val cp = tool.raptor.cpMap(cpCode)
      manualScaleSliderBox.scaleSlider.setCP(cp)
      autoScaleSliderBox.scaleSlider.setCP(cp)
    }

  /**
   * Must be called before layout or paint. The header gets the same model, so its values match the
   * pane's.
   */
  def setModel(model: ChartModel) = {
    chartModel = model
    technicalInfoView.chartModel = model
  }

  private def techKind = kind.asInstanceOf[OscillatorKind]

  /**
   * Returns the close of the first raw entry of this kind's sub-chart data, or 0.0 when there is
   * no data or it is empty.
   */
  override def getCurrentRate(): Double = {
    val s = for {
      d <- chartModel.subChartContainer.getSubChartDataByKind(kind)
      c <- d.rawData1.headOption
    } yield c.fclose
    s.getOrElse(0.0)
  }

  /**
   * Returns None when the sub-chart container holds no data for this kind.
   */
  override def getChartDataMinMax(): Option[(Double, Double)] =
    chartModel
      .subChartContainer
      .getSubChartDataByKind(kind)
      .map(_.minmaxD)

  /**
   * Title-only mode returns without changing the range, since nothing is plotted. Otherwise the
   * range comes from, in order: manual bounds, the kind's fixed bounds padded by 10%, or the
   * computed result range.
   */
  override def updateDisplayMinMax(): Unit = {
    if (getDisplayType() == OscillatorView.DISPLAY_MODE_TITLE_ONLY) return

    // Manual bounds apply only when both are set, since NaN means unset. They are used unpadded,
    // with scale lines recomputed for the current height.
    displayMinMax = if verticalScaleType.name == "manual" && !manualMin.isNaN && !manualMax.isNaN then
      val chartHeight = client.h - margin.top_bottom
      calcScaleLineData(
        (manualMin, manualMax),
        getFlen(),
        chartHeight,
        settingModel,
        tool.getFontMetrics(chartDesignModel.designCustomizeItem().scalelineFont).height
      ).foreach(scaleLineData = _)
      (manualMin, manualMax)
    else
      // Pads each side by 10% of the span, so (0, 100) becomes (−10, 110). A zero span gets no
      // padding.
      def expandChart(_min: Double, _max: Double) = {
        val d = (_max - _min) * 0.1
        (_min - d, _max + d)
      }

      // Option(...) turns a null from fixedMinMax into None, so kinds without fixed bounds fall
      // through to the computed range.
      Option(techKind.fixedMinMax()) match
        case Some(a) => expandChart(a._1, a._2)
        case None =>
          val res =
            // autoWholeData scans every value held in the result buffers, not just the bars on
            // screen.
            if verticalScaleType.name == "autoWholeData" then {
              var _min = Double.MaxValue
              var _max = Double.MinValue
              kind match
                case chart.technical.TechnicalKind.MACD =>
                  chartModel.techCalcMap.get(chart.technical.TechnicalKind.MACD).foreach { calc =>
                    techInfo()
                      .params
                      .zipWithIndex
                      .filter { (p, i) => p.enabled }
                      .foreach {
                        // Parameter index minus 2 gives the result buffer: parameter 4 reads
                        // buffer 2. Other parameters hold settings, not series.
                        case (p, i @ (2 | 3 | 4)) => // MACD1,MACD2,OSC
                          if calc.resultBuf.isDefinedAt(i - 2) then
                            val (tmin, tmax) = calc.resultBuf(i - 2).minmax
                            _max = _max max tmax
                            _min = _min min tmin
                        case _ =>
                      }
                  }
                // Heikin reads only buffer 0 and takes its min and max as they are, without
                // merging.
                case chart.technical.TechnicalKind.HEIKIN =>
                  chartModel.techCalcMap.get(techInfo().kind).foreach { calc =>
                    if calc.resultBuf.isDefinedAt(0) then
                      _min = calc.resultBuf(0).minmax._1
                      _max = calc.resultBuf(0).minmax._2
                  }
                case _ =>
                  // Each enabled, drawable parameter i reads result buffer i, and buffers that
                  // don't exist are skipped.
                  chartModel.techCalcMap.get(techInfo().kind).foreach { calc =>
                    techInfo()
                      .params
                      .zipWithIndex
                      .filter { (p, i) => p.enabled && p.isDrawable && calc.resultBuf.isDefinedAt(i) }
                      .foreach { (p, i) =>
                        val (tmin, tmax) = calc.resultBuf(i).minmax
                        _max = _max max tmax
                        _min = _min min tmin
                      }
                  }

              (_min, _max)
            } else {
              // The on-screen range walks results from ashiCoordinate, taking ashiGap pixels of
              // plot width per bar until the width runs out. A 300 px width with a 6 px gap reads
              // at most 50 values. Null entries are skipped but still use up width.
              var _min = Double.MaxValue
              var _max = Double.MinValue
              val _ashiGap = ashiGap
              def f(i: Int) = {
                val it = chartModel.getTechResultIterator(techInfo().kind, i, ashiCoordinate)
                var w = client.w - padding.left_right - margin.right
                while (it.hasNext && w > 0) {
                  Option(it.next()).map(_.f).foreach { d =>
                    _max = _max max d
                    _min = _min min d
                  }
                  w -= _ashiGap
                }
              }
              techInfo().kind match
                case chart.technical.TechnicalKind.MACD =>
                  techInfo()
                    .params
                    .zipWithIndex
                    .filter { (p, i) => p.enabled }
                    .foreach {
                      case (p, i @ (2 | 3 | 4)) => // MACD1,MACD2,OSC
                        f(i - 2)
                      case _ =>
                    }
                case chart.technical.TechnicalKind.HEIKIN =>
                  techInfo()
                    .params
                    .zipWithIndex
                    .foreach { (p, i) =>
                      // Heikin results carry four prices per bar, and all four enter the range.
                      // Every parameter index is walked, enabled or not.
                      val it = chartModel.getTechResultIterator4(techInfo().kind, i, ashiCoordinate)
                      var w = client.w - padding.left_right - margin.right
                      while (it.hasNext && w > 0)
                        Option(it.next()).foreach { d =>
                          _max = Seq(_max, d.fopen, d.fclose, d.flow, d.fhigh).max
                          _min = Seq(_min, d.fopen, d.fclose, d.flow, d.fhigh).min
                        }
                        w -= _ashiGap
                    }
                // For the other-pair oscillator, every parameter is read whether enabled or not.
                case chart.technical.TechnicalKind.OTHER_CP_OSC =>
                  techInfo()
                    .params
                    .zipWithIndex
                    .foreach { (p, i) => f(i) }
                case _ =>
                  techInfo()
                    .params
                    .zipWithIndex
                    .filter { (p, i) => p.enabled && p.isDrawable }
                    .foreach { (p, i) => f(i) }

              // If no value was seen, the range is NaN, and paint then skips everything except the
              // background and frame.
              if _min == Double.MaxValue || _max == Double.MinValue then (Double.NaN, Double.NaN)
              else expandChart(_min, _max)
            }
          // Scale lines follow the new range. When calcScaleLineData returns None, scaleLineData
          // keeps its previous lines.
          val chartHeight = client.h - margin.top_bottom
          calcScaleLineData(
            res,
            getFlen(),
            chartHeight,
            settingModel,
            tool.getFontMetrics(chartDesignModel.designCustomizeItem().scalelineFont).height
          ).foreach(scaleLineData = _)
          res
  }

  def calcTechnical(data: Seq[RCPrice4]): Unit = {}

  /**
   * Gives the number of decimals for labels. It uses the first parameter whose pair code is in
   * cpMap, else the kind's flen. An flen of −1 means the chart pair's digits and −2 means one more
   * than that: a 3-digit pair with −2 gives 4.
   */
  def getFlen(): Int =
    val cplen = for
      p <- techInfo().params.find(_.cpCode.isDefined)
      cpCode <- p.cpCode
      a <- tool.raptor.cpMap.get(cpCode)
    yield a.decimalEffectiveDigit

    cplen match
      case Some(l) => l
      case None =>
        val flen = techInfo().kind.asInstanceOf[OscillatorKind].flen
        if flen == -1 then
          tool.raptor.cpMap(chartModel.cpCode).decimalEffectiveDigit
        else if flen == -2 then tool.raptor.cpMap(chartModel.cpCode).decimalEffectiveDigit + 1
        else flen

  /**
   * In title-only mode only the outer frame is drawn.
   */
  override def paint(g: Graph) = {
    import g.sg

    val design = chartDesignModel.designCustomizeItem()

    if getDisplayType() == DISPLAY_MODE_TITLE_ONLY then
      g.color = design.chartFrameColor
      g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
      sg.drawRect(0, 0, client.w - 1, client.h - 1)
      return

    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val _ashiGap = ashiGap
    val _candleGap = candleGap
    val chartHeight = this.chartHeight()
    g.color = design.chartBackgroundColor
    // The background starts at x + 1 and at margin.top, so the header area keeps the pane's own
    // background.
    sg.fillRect(x + 1, y + margin.top, chartWidth, chartHeight)

    g.color = design.chartFrameColor
    sg.drawRect(x, y + margin.top, chartWidth, chartHeight)

    // Grid lines, series and labels are drawn only while the model is running and the range is
    // finite and non-empty. A NaN range from updateDisplayMinMax fails this test.
    if chartModel.status == chart.ChartModel.ST_RUNNING &&
      RMath.isFinite(displayMin) &&
      RMath.isFinite(displayMax) &&
      displayMax > displayMin
    then
      // 価格軸(縦軸)目盛線
      Option(techInfo().kind.asInstanceOf[OscillatorKind].fixedVScaleLine(techInfo())) match
        // Kinds with fixed scale lines draw each at its price, with that line's own style and
        // colour when given. Other kinds use scaleLineData with the design defaults.
        case Some(a) =>
          for p <- a do
            val scale_y =
              valueToClient(chartHeight, displayMin, displayMax, p.price.toDouble) + margin.top
            ChartRender.drawHorizontalLine(
              g,
              chartWidth - 1,
              scale_y,
              p.lineStyle.getOrElse(design.scalelineStroke),
              p.color.getOrElse(design.scalelineColor)
            )
        case None =>
          for v <- scaleLineData do
            val scale_y =
              valueToClient(chartHeight, displayMin, displayMax, v) + margin.top
            ChartRender.drawHorizontalLine(
              g,
              chartWidth - 1,
              scale_y,
              design.scalelineStroke,
              design.scalelineColor
            )

      // 時間軸(横軸)目盛線
      val ashiItWithFuture: AshiIterator = chartModel.getPriceAshiIteratorWithFuture(ashiCoordinate)

      // Time lines come from the price bars, including future ones, so they line up with the main
      // chart's vertical grid.
      ChartRender.drawTimeLine(
        g,
        ashiItWithFuture,
        _ashiGap,
        h,
        w,
        chartWidth,
        chartHeight,
        margin,
        design,
        tool,
        chartModel.ashiType,
        false,
        settingModel
      )

      // クロスライン 横線
      if crossLineVisible then
        if crossLineType != crossLineOffSymbol then
          crosslineY.foreach { my =>
            // Keeps the horizontal line strictly inside the plot. With margin.top 23, a pointer at
            // y 10 draws at 24.
            val mpY = math.min(
              math.max(margin.top + 1, my),
              h - margin.bottom - 1
            )
            // With fixed bounds, the line is drawn only strictly between them: bounds (0, 100) and
            // a value of −3 draw nothing.
            val v = clientToValue(chartHeight, displayMin, displayMax, mpY - margin.top)
            def a = Option(techInfo().kind.asInstanceOf[OscillatorKind].fixedMinMax())
              .map { (fmin, fmax) => fmin < v && v < fmax }
              .getOrElse(true)
            if a then
              ChartRender.drawCrossLineHForOscillator(
                g,
                w,
                mpY,
                RDecimal.fromDoubleByRound(v, getFlen()),
                margin,
                design,
                tool
              )
          }

          // クロスライン 縦線同期
          if crossLineType == crossLineSyncSymbol && crossLineSyncDateTime != null then
            // This overwrites the crosslineX set by setMousePos with the X of the shared time.
            // Non-tick charts use the main view's decorator with the negated offset, so every pane
            // lands on the main chart's X.
            chartModel.ashiType match
              case RCAshiType.TICK =>
                crosslineX = clientAshiXByTime(crossLineSyncDateTime, chartModel)
              case _ =>
                val (logTime, offset) = chartModel.timeAxis.computeTimeAndOffset(crossLineSyncDateTime)
                crosslineX = chartView.mainChartView.decoratorView.toClientPosX(logTime, offset * -1)

          // クロスライン 縦線
          crosslineX.foreach { mx =>
            ChartRender.drawCrossLineVForOscillator(
              g,
              mx,
              chartHeight,
              chartWidth,
              margin,
              design
            )
          }

      // テクニカルの描画
      g.create(0, margin.top, chartWidth, chartHeight)

      // Series are drawn inside a sub-area from margin.top sized to the plot, and g.restore after
      // the match undoes it.
      techInfo().kind match
        case chart.technical.TechnicalKind.MACD =>
          // osc
          if techInfo().params(4).enabled then
            // When parameter 9's value is 0, OSC bars are coloured by their sign against zero.
            // Otherwise each bar is compared with the previous bar, which the second iterator
            // reads one coordinate further. Colours come from parameters 5 to 8.
            if techInfo().params(9).valueText.toInt == 0 then
              val it = chartModel.getTechResultIterator(techInfo().kind, 2, ashiCoordinate)
              ChartRender.drawBarChartByZero(
                g,
                it,
                _ashiGap,
                _candleGap,
                chartHeight,
                chartWidth,
                displayMin,
                displayMax,
                techInfo().params(5).lineColor,
                techInfo().params(6).lineColor,
                techInfo().params(7).lineColor,
                techInfo().params(8).lineColor
              )
            else
              val it = chartModel.getTechResultIterator(techInfo().kind, 2, ashiCoordinate)
              val prevIt = chartModel.getTechResultIterator(techInfo().kind, 2, ashiCoordinate + 1)
              ChartRender.drawBarChartByUpDown(
                g,
                it,
                prevIt,
                _ashiGap,
                _candleGap,
                chartHeight,
                chartWidth,
                displayMin,
                displayMax,
                techInfo().params(5).lineColor,
                techInfo().params(6).lineColor,
                techInfo().params(7).lineColor,
                techInfo().params(8).lineColor
              )

          // MACD1
          if techInfo().params(2).enabled then
            // Lines start one coordinate earlier, at ashiCoordinate − 1, with X at chartWidth +
            // ashiGap, which is one bar beyond the right edge.
            val it = chartModel.getTechResultIterator(techInfo().kind, 0, ashiCoordinate - 1)
            ChartRender.drawLineChart(
              g,
              it,
              _ashiGap,
              chartHeight,
              chartWidth + _ashiGap,
              displayMin,
              displayMax,
              Strokes.getBasicStroke(techInfo().params(2).lineType),
              techInfo().params(2).lineColor
            )

          // MACD2
          if techInfo().params(3).enabled then
            val it = chartModel.getTechResultIterator(techInfo().kind, 1, ashiCoordinate - 1)
            ChartRender.drawLineChart(
              g,
              it,
              _ashiGap,
              chartHeight,
              chartWidth + _ashiGap,
              displayMin,
              displayMax,
              Strokes.getBasicStroke(techInfo().params(3).lineType),
              techInfo().params(3).lineColor
            )

          ()
        case chart.technical.TechnicalKind.ULTIMATEOSC =>
          if techInfo().params(0).enabled then
            val it = chartModel.getTechResultIterator(techInfo().kind, 0, ashiCoordinate - 1)
            ChartRender.drawLineChart(
              g,
              it,
              _ashiGap,
              chartHeight,
              chartWidth + _ashiGap,
              displayMin,
              displayMax,
              Strokes.getBasicStroke(techInfo().params(0).lineType),
              techInfo().params(0).lineColor
            )
        case chart.technical.TechnicalKind.HEIKIN =>
          val it = chartModel.getTechResultIterator4(techInfo().kind, 0, ashiCoordinate)
          // Heikin is drawn as candles whose colours and styles come from the parameters, using
          // candle width and gap rather than line strokes.
          val cdesign = chart.design.CandleDesignInfo.fromTechParam(techInfo().params)
          ChartRender.drawCandleChart(
            g,
            it,
            _candleWidth,
            _candleGap,
            chartHeight,
            chartWidth,
            displayMin,
            displayMax,
            cdesign
          )
        // Per-term kinds let each parameter have its own bar type. A coarser type than the chart's
        // gets its start coordinate and X range from calcSubAshiRangeParams; otherwise the usual
        // start one bar past the edge is used.
        case _ if techInfo().kind.isCalculatePerTerm =>
          techInfo().params.zipWithIndex.withFilter((p, i) => p.enabled && p.isDrawable).foreach { (p, i) =>
            val techAshiType = p.getSubAshiType(chartModel.ashiType)
            val (startAshiCoord, startX, endX, continuous) =
              if techAshiType > chartModel.ashiType then
                chart.ChartCommonData.calcSubAshiRangeParams(
                  techAshiType,
                  chartModel.ashiType,
                  ashiCoordinate,
                  chartWidth,
                  _ashiGap,
                  chartModel.maxAshiCount
                )
              else (ashiCoordinate - 1, chartWidth + _ashiGap, 0, false)
            val it = chartModel.getTechResultIterator(techInfo().kind, i, startAshiCoord)
            ChartRender.drawLineChart(
              g,
              it,
              _ashiGap,
              chartHeight,
              startX,
              displayMin,
              displayMax,
              Strokes.getBasicStroke(p.lineType),
              p.lineColor,
              endX
            )
          }
        case _ if techInfo().kind.isCalculatePerTechnical =>
          // Per-technical kinds share a single bar type, read from the parameter at
          // ashiTypeParamIndex, so the range is worked out once for every line.
          val techAshiType = techInfo().params(techInfo().ashiTypeParamIndex).getSubAshiType(chartModel.ashiType)
          val (startAshiCoord, startX, endX, continuous) =
            if techAshiType > chartModel.ashiType then
              chart.ChartCommonData.calcSubAshiRangeParams(
                techAshiType,
                chartModel.ashiType,
                ashiCoordinate,
                chartWidth,
                _ashiGap,
                chartModel.maxAshiCount
              )
            else (ashiCoordinate - 1, chartWidth + _ashiGap, 0, false)
          techInfo().params.zipWithIndex.filter((p, i) => p.enabled && p.isDrawable).foreach { (p, i) =>
            val it = chartModel.getTechResultIterator(techInfo().kind, i, startAshiCoord)
            ChartRender.drawLineChart(
              g,
              it,
              _ashiGap,
              chartHeight,
              startX,
              displayMin,
              displayMax,
              Strokes.getBasicStroke(p.lineType),
              p.lineColor,
              endX
            )
          }
        case _ =>
          techInfo().params.zipWithIndex.filter((p, i) => p.enabled && p.isDrawable).foreach { (p, i) =>
            val it = chartModel.getTechResultIterator(techInfo().kind, i, ashiCoordinate - 1)
            ChartRender.drawLineChart(
              g,
              it,
              _ashiGap,
              chartHeight,
              chartWidth + _ashiGap,
              displayMin,
              displayMax,
              Strokes.getBasicStroke(p.lineType),
              p.lineColor
            )
          }

      g.restore()

      // 価格軸(縦軸)テキスト描画
      val priceAreaLeft =
        // With expand_on the labels move inside the plot, margin.right to the left of its right
        // edge.
        if (expandChartArea.name == "expand_on") chartWidth - margin.right else chartWidth
      Option(techInfo().kind.asInstanceOf[OscillatorKind].fixedVScaleLine(techInfo())) match
        case Some(a) =>
          var prevScale_y = 0
          val fm = tool.getFontMetrics(design.scalelineFont)
          for p <- a do
            val scale_y =
              valueToClient(chartHeight, displayMin, displayMax, p.price.toDouble) + margin.top
            // A fixed-line label is skipped when it falls within one font height of the last one
            // drawn. With a 12 px font and the previous label at 100, a label at 108 is skipped.
            // The first comparison is against 0, so a line near the top can be dropped.
            if prevScale_y + fm.height < scale_y || prevScale_y - fm.height > scale_y then
              ChartRender.drawTextOnChart(
                g,
                priceAreaLeft,
                scale_y,
                margin.right,
                fm.height,
                p.price.float(techInfo().kind.asInstanceOf[OscillatorKind].flen).formatString,
                design.scalelineFont,
                design.scalelineFontColor
              )
              prevScale_y = scale_y
        case None =>
          for v <- scaleLineData do
            val scale_y =
              valueToClient(chartHeight, displayMin, displayMax, v) + margin.top
            ChartRender.drawTextOnChart(
              g,
              priceAreaLeft,
              scale_y,
              margin.right,
              tool.getFontMetrics(design.scalelineFont).height,
              RDecimal.fromDoubleByRound(v, getFlen()).toString,
              design.scalelineFont,
              design.scalelineFontColor
            )

      // クロスライン 横線値
      if crossLineVisible then
        // The cross-line value is drawn after the series and labels so it sits on top, using the
        // same clamping and fixed-bound test as the line itself.
        if crossLineType != crossLineOffSymbol then
          crosslineY.foreach { my =>
            val mpY = math.min(
              math.max(margin.top + 1, my),
              h - margin.bottom - 1
            )
            val v = clientToValue(chartHeight, displayMin, displayMax, mpY - margin.top)
            def a = Option(techInfo().kind.asInstanceOf[OscillatorKind].fixedMinMax())
              .map { (fmin, fmax) => fmin < v && v < fmax }
              .getOrElse(true)
            if a then
              ChartRender.drawCrossLineHValueForOscillator(
                g,
                w,
                mpY,
                RDecimal.fromDoubleByRound(v, getFlen()),
                margin,
                design,
                tool
              )
          }

    // 枠線
    g.color = design.chartFrameColor
    // The outer frame is drawn last, over everything, in every mode except title-only, which drew
    // it earlier.
    g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
    sg.drawRect(0, 0, client.w - 1, client.h - 1)
  }
end OscillatorView

/**
 * The display-mode integers are the values getOsciTechDisplayType returns. The symbols name the
 * scale modes, cross-line settings, fired events and button images used by the pane.
 */
object OscillatorView:
  val DISPLAY_MODE_ALL = 0
  val DISPLAY_MODE_CHART_ONLY = 1
  val DISPLAY_MODE_TITLE_ONLY = 2

  val autoInScreenSymbol = Symbol("autoInScreen")
  val manualSymbol = Symbol("manual")
  val crossLineOffSymbol = Symbol("crossline_off")
  val crossLineSyncSymbol = Symbol("crossline_sync")

  val oscillatorViewSymbol = Symbol("oscillatorView")
  val onChartDragSymbol = Symbol("onChartDrag")
  val onChartDragExitedSymbol = Symbol("onChartDragExited")
  val onClickOsciTechnicalDetailDisplayOnSymbol = Symbol("onClickOsciTechnicalDetailDisplayOn")
  val onMouseMovedSymbol = Symbol("onMouseMoved")
  val triangleDownSymbol = Symbol("triangle_down")
  val topSliderMoveSymbol = Symbol("topSliderMove")
  val bottomSliderMoveSymbol = Symbol("bottomSliderMove")
  val chartFreemoveSymbol = Symbol("chart_freemove")
  val scalebtnSymbol = Symbol("scalebtn")
  val chartScaleChangeButtonSymbol = Symbol("chart_scale_change_button")
