/*
 * Holds the chart screen content and its companion helpers. The companion builds the param maps
 * that other screens pass when they open a chart, lists the default right-click items and turns
 * bars into CSV lines. The class reads its param in onParamApplied and builds a ChartModel for the
 * data source in changeDataSource. It hands that model to every view and refreshes them through
 * updateAll whenever the model reports data. Events from the bar, panes, drags and right-click
 * menu change settingModel, the technical list or the data source. onResume and onPause start and
 * stop the model and the order panel feeds, and onSaveParam writes the state back into param.
 */
package contents

import orderform.ClickParam
import orderform.OrderClickInfo
import orderform.OrderClickInfoForChartOrderPanel
import raptor.RCAshiType
import raptor.RCAshiType.{MONTH => RSwapMONTH,TICK => RSwapTICK,WEEK => RSwapWEEK}
import raptor.RCDataSrc
import raptor.RCDataSrc.BID
import ui.UITool

//----------------------------------------------------------------------------------------------------------------------------------
// object
//----------------------------------------------------------------------------------------------------------------------------------
object Chart {
  /**
   * listenEconomicCalendar returns at once for these bar types, so their charts get no economic
   * events.
   */
  val economicCalendarAshiTypesDisabled: Seq[RCAshiType] = Seq(RSwapTICK, RSwapMONTH, RSwapWEEK)
  /**
   * Only the pair and the data type are set. When a chart opens from this map, readDataSource
   * fills the bar type, form and past date with its own defaults.
   */
  def createParam(tool: UITool, _cpCode: Int, _dataType: RCDataSrc) = {
    Map("dataSource" -> Map("cpCode" -> _cpCode,
      "dataType" -> _dataType.code))
  }
  /**
   * Builds the analyze-mode param: the pair's data source read as BID, plus the order panel's
   * click record. An unknown panel position becomes "", which onLayout treats as left because only
   * "right" moves the panel.
   */
  def createParamForAnalyze(tool: UITool, oci: OrderClickInfoForChartOrderPanel, cpCount: Int, clickParamList: Seq[ClickParam]) = {
    val param = collection.mutable.HashMap[String, Any]()
    param ++= createParam(tool, oci.cpCode, BID) //通貨ペア毎の情報

    param += ("isAnalyzeMode" -> true)
    param += ("straddle" -> oci.straddle.code)
    param += ("isOrderPanelDisplay" -> true)
    param += ("chartOrderPanel" -> OrderClickInfo.chartOrderPanelPosMapByValue.getOrElse(oci.panelPos, ""))
    param += ("cpCount" -> cpCount)

    // Each click becomes a map. The chart turns these back into maps of Int values in
    // clickParamList.
    val clickParams = clickParamList.map(f => f.toMap)
    param += ("clickParam" -> clickParams)
    param.toMap
  }

  /** The right-click items shown until the user picks them (RightClickDisplaySettingDlg). */
  val defaultRightClickItems: Seq[String] = Seq("TrendLineTool", "TrendLineDraw", "TrendTechnical", "OsciTechnical", "BuyOrder", "SellOrder",
    "BuyOrderWithRate", "SellOrderWithRate", "AlertWithRate", "Comment", "TenkanAlert", "TemplateManage", "TemplateExport", "TemplateImport",
    "ChartPrint", "CsvExport", "ChartCopy")

  /** The bars oldest first as CSV rows, with a header: time, open, high, low, close. */
  def csvLines(data: collection.IndexedSeq[raptor.RCPrice4]): Seq[String] =
    "日時,始値,高値,安値,終値" +: data.reverseIterator.filter(_ != null).map(a =>
      Seq(a.logTime.asText(), a.open, a.high, a.low, a.close).mkString(",")).toSeq
}

//----------------------------------------------------------------------------------------------------------------------------------
// class
//----------------------------------------------------------------------------------------------------------------------------------
/**
 * The chart screen: data-source bar, zoom and crosshair buttons, the price pane with its
 * oscillator panes, and the overview chart. One ChartModel per data source; changing the pair, bar
 * type, form or data type replaces it.
 */
class Chart(paramJson: String) extends desktop.Content with ui.Area51 with ui.PopupRoot with desktop.OptionSettingListener {
  import chart._
  import chart.design.ChartDesignModel
  import chart.technical.{OscillatorKind, TechCalculator, TechnicalInfo, TechnicalKind, TechnicalList}
  import chart.trendline.{TrendLineTool, TrendLineType}
  import assist.{RowValue, SettingScreen, SyncGroup}
  import desktop.Content
  import raptor.{EconomicCalDB, EconomicCalListener, EconomicCalListenerHandler, EconomicCalStream, RDate, Web}
  import ui._

  // Sets the content id; the title is given a fixed text until a data source sets the pair and bar
  // type.
  id = 'chart
  def kind = "chart"
  protected def sendCapturePrefix = "チャート"
  // Param must be set here, because the field initialisers below (design model, analyze flag,
  // click list and chart id) read it during construction.
  setParamAsJson(paramJson)
  changeTitle("チャート")

  /**
   * Accepts the numeric forms a parsed param may hold. 5 gives 5, 5.9 is truncated to 5, "12"
   * gives 12, and "x" or a value of any other type gives None.
   */
  private def intOf(a: Any): Option[Int] = a match {
    case i: Int => Some(i)
    case d: Double => Some(d.toInt)
    case s: String => scala.util.Try(s.toInt).toOption
    case _ => None
  }
  /**
   * Keeps a map value as an immutable copy. None, or a value of any other type, gives an empty
   * map, so callers can look up keys without further checks.
   */
  private def mapOf(a: Option[Any]): Map[String, Any] = a.collect { case m: collection.Map[String, Any] @unchecked => m.toMap }.getOrElse(Map.empty)

  val settingModel = new SettingModel
  val chartDesignModel: ChartDesignModel = ChartDesignModel.parse(param.get("design"))
  val agreementModel = new AgreementHistoryModel
  val trendLineTool = new TrendLineTool
  val buySellAvr = new BuySellAvr
  val riskRewardTool = new RiskRewardTool
  /**
   * Only a Boolean true counts. The string "true", or a missing key, leaves analyze mode off.
   */
  val isAnalyzeMode: Boolean = param.get("isAnalyzeMode").contains(true)
  /**
   * Each entry is read as a map, and only values intOf accepts are kept: Map("x" -> 3.0, "y" ->
   * "4", "t" -> "a") becomes Map("x" -> 3, "y" -> 4). A missing value, or one that is not a
   * sequence, gives Nil.
   */
  val clickParamList: Seq[Map[String, Int]] = param.get("clickParam").collect { case s: Seq[_] =>
    s.map(m => mapOf(Some(m)).flatMap { case (k, v) => intOf(v).map(k -> _) })
  }.getOrElse(Nil)
  /**
   * A saved id is reused. Otherwise the current millis modulo Int.MaxValue give a non-negative
   * value that fits in an Int. ChartCopy strips the id, so each copy gets a fresh one.
   */
  val chartId: Int = param.get("chartId").flatMap(intOf).getOrElse((System.currentTimeMillis % Int.MaxValue).toInt)
  /**
   * Both stay null until the first onParamApplied parses the technicals and calls
   * changeDataSource.
   */
  var technicalList: TechnicalList = null
  var dataSource: DataSource = null

  /**
   * Every view shares the same setting, design and agreement models, so a change made through one
   * is seen by the others at their next layout or paint.
   */
  val chartView = new ChartView(this, chartDesignModel, settingModel, agreementModel, trendLineTool, buySellAvr, isAnalyzeMode, clickParamList)
  private def mainChartView = chartView.mainChartView
  private def oscillatorViews = chartView.subChartView.children.collect { case o: OscillatorView => o }
  val wholeChartView = new WholeChartView(chartDesignModel, settingModel)
  wholeChartView.mainChartView = mainChartView
  val dataSourceSelectView = new DataSourceSelectView(this)
  dataSourceSelectView.mainChartView = mainChartView
  val zoomBtn = new ChartZoomInOutBtn()
  zoomBtn.chartView = chartView
  val crossLineBtn = new CrossLineComboButton(settingModel)
  val loadingView = new ChartLoadingView
  val noDataView = new ChartNoDataView
  /** Executions of the pair; what it loads goes to the chart's execution marks. */
  val agreementHistoryBar = new AgreementHistoryBar {
    // Executions loaded by the bar replace the agreement model's data, and the whole chart
    // repaints so the marks follow.
    override def updateAgreementData(list: Seq[RaptorDataContractSearchDtos]): Unit = {
      agreementModel.setData(list)
      Chart.this.repaint
    }
  }
  val orderPanel = new ChartOrderPanel(mainChartView, settingModel, isAnalyzeMode, clickParamList)
  // equal z: the first appended paints on top and takes the mouse first, so the overlays go first
  Seq(orderPanel, loadingView, noDataView, dataSourceSelectView, zoomBtn, crossLineBtn, agreementHistoryBar, chartView, wholeChartView).foreach(append(_))
  // the panel's parts that hide while the mouse is off the chart
  Seq('onAreaEntered, 'onAreaExited).foreach(on(_) { _ => orderPanel.updateVisibleState(); revalidate() })

  /**
   * Null until the first changeDataSource. Layout, status, scroll and dialog code check for null
   * before using it.
   */
  private var _chartModel: ChartModel = null
  def chartModel: ChartModel = _chartModel
  private var ecoHandler: Option[EconomicCalListenerHandler] = None

  /**
   * The toolbar row shows only for the 'toolBar_visible setting, and then only once a model
   * exists.
   */
  private def toolBarVisible = settingModel.toolBar == 'toolBar_visible
  // Preferred size of the content before a window gives it one.
  onMeasure = () => (640, 420)
  // Stacks the parts from the top: toolbar row, execution bar, the chart view taking the rest, and
  // the overview at the bottom; the order panel and the loading or no-data notice are then placed
  // on top. With client height 420, no padding, a 24 px toolbar, no execution bar and a 60 px
  // overview, y ends at 26 and the chart view gets 420 - 26 - 60 = 334.
  onLayout = () => {
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    var y = padding.top
    // the bar and the overview read the model, so they show once it exists
    Seq(dataSourceSelectView, zoomBtn, crossLineBtn).foreach(_.isVisible = toolBarVisible && chartModel != null)
    wholeChartView.isVisible = chartModel != null
    if (toolBarVisible && chartModel != null) {
      var x = padding.left
      val bars = Seq(dataSourceSelectView, zoomBtn, crossLineBtn)
      bars.foreach(_.doMeasure())
      // The row is as tall as its tallest item, and each item is centred in it: a 20 px button in
      // a 24 px row sits 2 px down, and the next item starts 6 px to its right.
      val bh = bars.map(_.scroll.h).max
      bars.foreach { b =>
        b.doLayout()
        b.offset(x, y + (bh - b.client.h) / 2)
        x += b.client.w + 6
      }
      y += bh + 2
    }
    agreementHistoryBar.isVisible = settingModel.displayAgreementHistory && chartModel != null
    if (agreementHistoryBar.isVisible) {
      agreementHistoryBar.doMeasure()
      agreementHistoryBar.doLayoutWith(w, agreementHistoryBar.scroll.h)
      agreementHistoryBar.offset(padding.left, y)
      y += agreementHistoryBar.client.h + 2
    }
    wholeChartView.doMeasure()
    // A hidden overview takes no height, so the chart view grows into its space.
    val wh = if (wholeChartView.isVisible) wholeChartView.scroll.h else 0
    // max 0 keeps the height from going negative when the bars above already fill the window.
    chartView.doLayoutWith(w, (h - (y - padding.top) - wh) max 0)
    chartView.offset(padding.left, y)
    wholeChartView.doLayoutWith(w, wh)
    wholeChartView.offset(padding.left, padding.top + h - wh)
    // the order panel floats over the top left of the price pane
    orderPanel.doMeasure()
    orderPanel.doLayout()
    // "right" pins the panel 4 px inside the price pane's right margin. Any other value, or none,
    // puts it 4 px from the left edge.
    val panelX = if (param.get("chartOrderPanel").contains("right")) padding.left + w - mainChartView.margin.right - orderPanel.client.w - 4 else padding.left + 4
    orderPanel.offset(panelX, y + mainChartView.margin.top + 4)
    // Only a notice that is currently shown is measured. It is centred on the whole client area,
    // not on the padded one.
    Seq(loadingView, noDataView).filter(_.isVisible).foreach { v =>
      v.doMeasure()
      v.doLayout()
      v.offset((client.w - v.client.w) / 2, (client.h - v.client.h) / 2)
    }
  }

  //---------------------------------------------
  // Data source and model
  //---------------------------------------------
  private def readDataSource(): DataSource = {
    // Each field falls back on its own. A pair missing from cpMap becomes the default pair, an
    // unknown bar type code becomes N5, an unknown form becomes CANDLE, and an unknown data type
    // becomes BID. getByCode results are wrapped in Option, so a null from it counts as unknown.
    val m = mapOf(param.get("dataSource"))
    val cpCode = m.get("cpCode").flatMap(intOf).filter(tool.raptor.cpMap.contains).getOrElse(tool.appSetting.getDefaultCPCode)
    val ashiType = m.get("ashiType").flatMap(intOf).flatMap(c => Option(RCAshiType.getByCode(c))).getOrElse(RCAshiType.N5)
    val formType = m.get("formType").flatMap(intOf).flatMap(c => RCChartForm.values.find(_.code == c)).getOrElse(RCChartForm.CANDLE)
    val dataType = m.get("dataType").flatMap(intOf).flatMap(c => Option(RCDataSrc.getByCode(c))).getOrElse(RCDataSrc.BID)
    // An empty string, which onSaveParam writes when there is no past date, gives None.
    val pastDate = m.get("pastDate").collect { case s: String if s.nonEmpty => RDate.parse(s) }
    DataSource.normalize(cpCode, ashiType, pastDate, formType, dataType)
  }

  /**
   * The loading notice shows only while the model is in ST_START. The no-data notice shows on
   * ST_ERROR, or once loading has ended with zero bars. With no model, both are hidden.
   */
  private def modelStatusChanged(): Unit = {
    val m = chartModel
    loadingView.isVisible = m != null && m.status == ChartModel.ST_START
    noDataView.isVisible = m != null && (m.status == ChartModel.ST_ERROR ||
      (m.status != ChartModel.ST_START && m.getMainChartLength == 0))
    revalidate()
  }

  /** Replaces the model with one for ds and starts it. */
  def changeDataSource(ds: DataSource): Unit = {
    // Order matters here. The old model and calendar listener are released before the new model is
    // built. Calculators are registered on the new model, and every view gets it, before
    // m.start(). activate runs only when the content is already active, because onResume activates
    // it otherwise.
    dataSource = ds
    Option(chartModel).foreach(_.dispose())
    ecoHandler.foreach(_.remove())
    ecoHandler = None
    // "timeOrigin" comes from param and is 0 when missing or not numeric.
    val m = new ChartModel(tool, ds.cpCode, ds.ashiType, intOf(param.getOrElse("timeOrigin", 0)).getOrElse(0), ds.dataType, ds.pastDate,
      settingModel.maxAshiCount, settingModel, mainChartView) {
      // The model's callbacks are routed back into this chart; init also refreshes the loading and
      // no-data notices.
      override def onInit(): Unit = { Chart.this.onModelInit(); modelStatusChanged() }
      override def onDataUpdate(byTick: Boolean, byTech: Boolean): Unit = Chart.this.onModelUpdate()
      override def onError(err: Web.PostError): Unit = modelStatusChanged()
    }
    // Heikin-Ashi bars are produced by the model. That is why the mode is switched here and why
    // 'onChangeFormType rebuilds the model for that form.
    if (ds.formType == RCChartForm.HEIKIN) m.mode = ChartModel.MODE_HEIKIN
    technicalList.kinds.foreach(k => m.techCalcMap += k -> TechCalculator.create(technicalList.getTechnicalInfo(k)))
    // The turning-point calculator is added only when that display is on and the bars are not
    // ticks. onParamApplied compares this with the setting to decide whether to rebuild.
    if (settingModel.displayTenkanTen && ds.ashiType != RCAshiType.TICK)
      m.techCalcMap += TechnicalKind.TENKAN -> TechCalculator.create(technicalList.getTechnicalInfo(TechnicalKind.TENKAN))
    _chartModel = m
    mainChartView.formType = ds.formType
    mainChartView.ashiCoordinate = settingModel.defalutAshiCoordinate
    chartView.subChartView.setAshiCoodinate(settingModel.defalutAshiCoordinate)
    chartView.setModel(m)
    wholeChartView.setModel(m)
    dataSourceSelectView.setModel(m)
    agreementModel.resetData()
    agreementHistoryBar.setModel(m)
    agreementHistoryBar.reset()
    // The order panel follows the chart's pair.
    orderPanel.setCP(tool.raptor.cpMap(ds.cpCode))
    m.start()
    // An inactive chart starts its model here but leaves activation to onResume.
    if (status == Content.Status.Active) m.activate()
    modelStatusChanged()
    setTitle(ds)
  }
  /**
   * The title is the pair's text, a space, then the bar type's text.
   */
  private def setTitle(ds: DataSource): Unit = changeTitle(tool.raptor.cpMap(ds.cpCode).text + " " + ds.ashiType.text)

  /** The pair notation may have changed: the title is set again and the order panel told. */
  protected def onChangeOptionSettings(): Unit = {
    // Before the first data source there is no title to redo, so only the order panel is told.
    if (dataSource != null) setTitle(dataSource)
    orderPanel.onChangeOptionSettings()
  }

  /**
   * Runs once the model has its first data. It updates the average rate, reloads executions only
   * if they are shown, listens to the calendar for the loaded dates, then refreshes everything.
   */
  private def onModelInit(): Unit = {
    buySellAvr.updateData(tool, chartModel)
    if (settingModel.displayAgreementHistory) agreementHistoryBar.reloadAgreementHistory()
    listenEconomicCalendar()
    updateAll()
  }
  /**
   * Later data updates skip the executions and calendar steps of onModelInit.
   */
  private def onModelUpdate(): Unit = {
    buySellAvr.updateData(tool, chartModel)
    updateAll()
  }

  /**
   * Every pane recomputes its visible min and max before the repaint, so the scales follow both
   * new data and the scroll position.
   */
  private def updateAll(): Unit = {
    mainChartView.updateDisplayMinMax()
    chartView.subChartView.updateDisplayMinMax()
    wholeChartView.updateDisplayMinMax()
    wholeChartView.revalidate()
    dataSourceSelectView.revalidate()
    repaint
  }

  /** Economic events of the days the loaded bars cover (at most the last 31). */
  private def listenEconomicCalendar(): Unit = if (!Chart.economicCalendarAshiTypesDisabled.contains(chartModel.ashiType)) {
    // rawData1 is read as loaded. With no bars, no listener is registered.
    val data = chartModel.mainChartData.rawData1
    if (data.nonEmpty) {
      // Dates are taken in the data's order, with duplicates dropped, and cut at 31.
      val dates = data.iterator.map(_.logTime.toRDate).toSeq.distinct.take(31)
      // A config value of any other type falls back to the default calendar type.
      val ecoType = util.Config.get("economicCalendarType").collect { case t: raptor.REconomicCalType => t }.getOrElse(raptor.REconomicCalType.REUTERS)
      // Any earlier listener is removed before the new one is registered, so a reload never leaves
      // two feeding the same pane.
      ecoHandler.foreach(_.remove())
      // Holds one stream per date text. A day sent again replaces its earlier stream and keeps its
      // place. The pane's events are rebuilt from every stream in order of first arrival, and a
      // stream with null data adds none.
      val streams = collection.mutable.LinkedHashMap.empty[String, EconomicCalStream]
      ecoHandler = Some(tool.raptor.economicCalDB.listenForUI(dates, ecoType, new EconomicCalListener {
        def onReceive(mode: EconomicCalDB.ReqMode, stream: EconomicCalStream): Unit = {
          streams(stream.date.asText) = stream
          mainChartView.economicEvents = streams.values.flatMap(s => Option(s.dataForUI).getOrElse(Nil)).toSeq
          repaint
        }
        // Errors are ignored, so events already shown stay.
        def onError(mode: EconomicCalDB.ReqMode, stream: EconomicCalStream, error: Web.PostError): Unit = {}
      }))
    }
  }

  //---------------------------------------------
  // Technicals shown in panes
  //---------------------------------------------
  private def resetTechnicalViews(): Unit = {
    // Rebuilds from technicalList. Every oscillator pane and every price pane entry is removed;
    // then oscillator kinds get their own pane and all other kinds are listed on the price pane.
    oscillatorViews.foreach(_.removeMe())
    mainChartView.technicalInfoView.removeAll()
    mainChartView.technicalInfoView.technicalList = technicalList
    technicalList.kinds.foreach {
      case k: OscillatorKind => chartView.subChartView.addOscillator(k, chartView, chartDesignModel, settingModel, technicalList, chartModel)
      case k => mainChartView.technicalInfoView.appendTechnical(k)
    }
  }

  /**
   * The new settings replace the list entry. A calculator is replaced only if the model already
   * has one for that kind, so this path never adds a calculator. The views for the kind are then
   * reset, and the model fetches and recalculates.
   */
  private def applyTechnical(info: TechnicalInfo): Unit = {
    technicalList.replace(info)
    chartModel.techCalcMap.get(info.kind).foreach(_ => chartModel.techCalcMap(info.kind) = TechCalculator.create(info))
    mainChartView.technicalInfoView.resetTechnical(info.kind)
    chartView.subChartView.resetTechnical(info.kind)
    chartModel.requestSubChart()
    chartModel.calcTechnicalForUI()
    revalidate()
  }

  // The technical dialog sends the edited TechnicalInfo. A reset sends just the kind, and the
  // list's info for it is applied again.
  on('onChangeTechnicalSetting) { e => e.detail match { case i: TechnicalInfo => applyTechnical(i); case _ => } }
  on('onResetTechnicalSetting) { e => e.detail match { case k: TechnicalKind => applyTechnical(technicalList.getTechnicalInfo(k)); case _ => } }
  // Deletion drops the kind from the list, the model and the display-mode map, then rebuilds every
  // technical view rather than removing a single one.
  on('onDeleteTechnical) { e =>
    e.detail match {
      case i: TechnicalInfo =>
        technicalList.remove(i.kind)
        chartModel.techCalcMap -= i.kind
        settingModel.removeOsciTechDisplayType(i.kind)
        resetTechnicalViews()
        revalidate()
      case _ =>
    }
  }
  /**
   * Stores the display mode for one oscillator kind and lays out the oscillator panes again; a
   * detail that is not a kind is ignored.
   */
  private def setOsciDisplay(e: Event, t: Int): Unit = e.detail match {
    case k: TechnicalKind =>
      settingModel.setOsciTechDisplayType(k, t)
      chartView.subChartView.revalidate()
      repaint
    case _ =>
  }
  // the pane's arrows step through its modes: all, chart only (info off), title only (info on, chart off), all again
  on('onClickOsciTechnicalDetailDisplayOn) { e => setOsciDisplay(e, OscillatorView.DISPLAY_MODE_TITLE_ONLY) }
  on('onClickOsciTechnicalDetailDisplayAllOn) { e => setOsciDisplay(e, OscillatorView.DISPLAY_MODE_ALL) }
  on('onClickOsciTechnicalDetailDisplayOff) { e => setOsciDisplay(e, OscillatorView.DISPLAY_MODE_CHART_ONLY) }

  //---------------------------------------------
  // Data source bar
  //---------------------------------------------
  private def changeBy(f: DataSource => DataSource): Unit = if (dataSource != null) {
    // Applies f to the current source, normalizes the result as every other path does, and
    // replaces the model. Before the first source is set, nothing happens.
    val d = f(dataSource)
    changeDataSource(DataSource.normalize(d.cpCode, d.ashiType, d.pastDate, d.formType, d.dataType))
  }
  // The detail passes through intOf, so an Int, a Double or a numeric String code all work;
  // anything else is ignored.
  on('onChangeCp) { e => intOf(e.detail).foreach(c => changeBy(_.copy(cpCode = c))) }
  // getByCode's null for an unknown code becomes None, so an unknown code changes nothing.
  on('onChangeAshiType) { e => intOf(e.detail).flatMap(c => Option(RCAshiType.getByCode(c))).foreach(a => changeBy(_.copy(ashiType = a))) }
  on('onChangeDataType) { e => intOf(e.detail).flatMap(c => Option(RCDataSrc.getByCode(c))).foreach(t => changeBy(_.copy(dataType = t))) }
  on('onChangeFormType) { e =>
    intOf(e.detail).flatMap(c => RCChartForm.values.find(_.code == c)).foreach { f =>
      // Heikin-Ashi bars are computed by the model, so only that switch needs a new model.
      if ((f == RCChartForm.HEIKIN) != (dataSource.formType == RCChartForm.HEIKIN)) changeBy(_.copy(formType = f))
      else {
        // No new model here: the form is recorded and the price pane redraws the same bars, as
        // when switching between two forms that are both not Heikin-Ashi.
        dataSource = dataSource.copy(formType = f)
        mainChartView.formType = f
        updateAll()
      }
    }
  }
  // An unknown group code leaves the group as it was.
  on('onChangeCpGroup) { e => SyncGroup.getByCode(e.detail).foreach(settingModel.cpGroup = _) }
  on('onChangeAshiGroup) { e => SyncGroup.getByCode(e.detail).foreach(settingModel.ashiGroup = _) }
  // A new crosshair type clears the synced time on every pane, so none keeps a position from the
  // old mode.
  on('onChangeCrossLineSetting) { e =>
    e.detail match {
      case s: Symbol =>
        settingModel.crossLineType = s
        mainChartView.crossLineSyncDateTime = null
        oscillatorViews.foreach(_.crossLineSyncDateTime = null)
        repaint
      case _ =>
    }
  }
  // The visibility flag goes to the price pane and to every oscillator pane alike.
  on('onChangeCrossLineVisible) { e =>
    e.detail match {
      case b: Boolean =>
        mainChartView.crossLineVisible = b
        oscillatorViews.foreach(_.crossLineVisible = b)
        repaint
      case _ =>
    }
  }
  // A bar width change needs only new min and max values and a repaint.
  on('onChangeAshiWidth) { _ => updateAll() }
  // a press on the bar itself (not on one of its items) opens the data-source panel, with the past date
  dataSourceSelectView.on('press) { e =>
    // eq limits this to presses on the bar itself, and the dialog is offered only once a model
    // exists.
    if ((e.target eq dataSourceSelectView) && chartModel != null)
      DataSourceDialog.show(this, dataSourceSelectView, chartModel, dataSource.formType) { d =>
        changeDataSource(DataSource.normalize(d.cpCode, d.ashiType, d.pastDate, d.formType, d.dataType))
      }
  }

  //---------------------------------------------
  // Scrolling, overview and crosshair
  //---------------------------------------------
  /** Keeps at least minimumAshiAmount bars on screen at either end. */
  def setAshiCoordinate(c: Int): Unit = if (chartModel != null) {
    val len = chartModel.getMainChartLength
    val amount = ChartCommonData.minimumAshiAmount
    // Clamps c between -(displayable - minimum) and (length - minimum), each bound kept at 0 or
    // beyond. With 500 bars, a minimum of 10 and 80 bars on screen, 600 becomes 490 and -100
    // becomes -70.
    val v = c.min((len - amount) max 0).max(-((mainChartView.displayableCandleAmount - amount) max 0))
    mainChartView.ashiCoordinate = v
    chartView.subChartView.setAshiCoodinate(v)
    updateAll()
  }

  /**
   * Snapshot of the coordinate and the manual min and max at the drag's start. dx and dy are added
   * to this snapshot, so they are taken as totals since the start. 'onChartDragExited clears it
   * for the next drag.
   */
  private var dragBase: Option[(Int, Double, Double)] = None
  on('onChartDrag) { e =>
    val base = dragBase.getOrElse((mainChartView.ashiCoordinate, mainChartView.manualMin, mainChartView.manualMax))
    dragBase = Some(base)
    e.detail match {
      case (dx: Int, dy: Int, lastX: Int, _: Int) if e.target.isInstanceOf[DisplayAreaRect] =>
        // the overview's display rect: its left edge gives the newest bar on screen
        val w = (wholeChartView.client.w - 2) max 1
        val len = chartModel.getMainChartLength
        setAshiCoordinate(len - (lastX + dx) * len / w - mainChartView.displayableCandleAmount)
      case (dx: Int, dy: Int) =>
        // Pixels become bars by the bar pitch: dx 45 with ashiGap 9 scrolls 5 bars. max 1 guards
        // against a zero gap.
        setAshiCoordinate(base._1 + dx / (mainChartView.ashiGap max 1))
        // Only a drag on the price pane itself can move the vertical range.
        if (e.target eq mainChartView) verticalDrag(base, dy)
      case _ =>
    }
  }
  /** In manual scale a vertical drag on the price pane moves the range. */
  private def verticalDrag(base: (Int, Double, Double), dy: Int): Unit =
    // Runs only in manual scale, when vertical moves are allowed, when a manual minimum exists
    // (NaN means none) and when the pane has height. The shift keeps the range's size: a range of
    // 1.0, height 200 and dy 40 move both ends by 0.2.
    if (settingModel.verticalScaleType == 'manual && !mainChartView.verticalMoveDisable && !base._2.isNaN && mainChartView.chartHeight > 0) {
      val d = dy * (base._3 - base._2) / mainChartView.chartHeight
      mainChartView.manualMin = base._2 + d
      mainChartView.manualMax = base._3 + d
      updateAll()
    }
  on('onChartDragExited) { _ => dragBase = None }
  // Centres the view on the clicked point. With w 398, 1000 bars, x 199 and 100 bars on screen,
  // the coordinate is 1000 - 500 - 50 = 450, before clamping.
  on('onWholeChartClick) { e =>
    e.detail match {
      case (x: Int, _: Int) if chartModel != null =>
        val w = (wholeChartView.client.w - 2) max 1
        val len = chartModel.getMainChartLength
        setAshiCoordinate(len - x * len / w - mainChartView.displayableCandleAmount / 2)
      case _ =>
    }
  }
  // A size menu item's id is stored as the overview size; the chart is laid out again either way.
  on('onWholeChartSizeChange) { e =>
    e.detail match {
      case item: MenuItem => settingModel.wholeChartSize = item.id
      case _ =>
    }
    revalidate()
  }
  // Every pane gets the x, so the vertical line runs across all of them, but only the pane under
  // the mouse gets the y. A detail that is not a pair clears both.
  on('onMouseMoved) { e =>
    val p = Option(e.detail).collect { case (x: Int, y: Int) => (x, y) }
    mainChartView.setMousePos(p.map(_._1), p.filter(_ => e.target eq mainChartView).map(_._2))
    oscillatorViews.foreach(o => o.setMousePos(p.map(_._1), p.filter(_ => e.target eq o).map(_._2)))
    repaint
  }

  /** Right click on the price pane (p in body coordinates). */
  on('onChartContext) { e =>
    // A detail that is not a pair places the click at (0, 0).
    val p = e.detail match { case (x: Int, y: Int) => (x, y); case _ => (0, 0) }
    import RightClickMenuItem._
    val view = mainChartView.decoratorView
    // The pair is looked up from the model, so this menu assumes a model exists.
    val cp = tool.raptor.cpMap(chartModel.cpCode)
    // The price at the click's y is used in the menu labels, rate orders, the alert and comments.
    val price = view.clientToPrice(p._2)
    // Lists the configured items in the enum's order, each with the rate placeholder in its label
    // filled with the click price, followed by four items that are always present.
    val items: Seq[(Symbol, String)] =
      RightClickMenuItem.values.toSeq.filter(i => settingModel.rightClickMenuDisplayItems.contains(i.toString))
        .map(i => Symbol(i.toString) -> text(i).replace("[現在レート]", price.toString)) ++
      Seq('Measure -> "計測", 'RiskReward -> (if (riskRewardTool.riskRewardIsVisible) "リスクリワードを消す" else "リスクリワード"),
        'ChartDesign -> "チャートデザインの設定", 'RightClickSetting -> RightClickDisplaySettingDlg.title)
    // Opens the order form at the clicked price. Close pips are passed only when the saved
    // right-click setting has a close.
    def withRate(side: raptor.RSide, p: Map[String, Any]): Unit = {
      val m = ClosePipsModel(p, tool.appSetting.getBacsasiVisible() == 1)
      tool.openContents("openorder", OpenOrder.createParam(tool, side, cp, tabCode = "normal", price = price,
        closePips = Some(m).filter(_.hasClose).map(_.createClosePipsParam(tool, cp))))
    }
    showMenu(items) {
      // Menu ids are "k" plus the kind code, which techByMenu reads back. addTechnical ignores a
      // kind that is already shown.
      case 'TrendTechnical => showMenu(TechnicalKind.trendKinds.map(k => Symbol("k" + k.code) -> k.text))(id => techByMenu(id).foreach(addTechnical))
      case 'OsciTechnical => showMenu(TechnicalKind.oscillatorKinds.map(k => Symbol("k" + k.code) -> k.text))(id => techByMenu(id).foreach(addTechnical))
      case 'TrendLineDraw => showMenu(TrendLineType.values.map(t => Symbol(t.name) -> TrendLineType.text(t))) { id =>
        trendLineTool.lineType = TrendLineType.get(id.name)
      }
      case 'TrendLineDisplay => showMenu(('showTrendLine -> ((if (settingModel.isShowTrendLine) "● " else "　") + "トレンドラインを表示")) +:
          TrendLineType.values.map(t => Symbol(t.name) -> TrendLineType.text(t))) { id =>
        if (id == 'showTrendLine) { settingModel.isShowTrendLine = !settingModel.isShowTrendLine; repaint }
        TrendLineType.get(id.name).foreach { t =>
          val as = tool.appSetting
          def mark(b: Boolean) = if (b) "● " else "　"
          showMenu(raptor.RTrendLineChartDisplayPolicy.values.map(v => Symbol("chart" + v.code) -> (mark(as.getTrendLineChartDisplayPolicy(t) == v) + "表示するチャート：" + v.text)) ++
            raptor.RTrendLineAshiDisplayPolicy.values.map(v => Symbol("ashi" + v.code) -> (mark(as.getTrendLineAshiDisplayPolicy(t) == v) + "表示する足種：" + v.text))) { k =>
            // The id's letters pick the setting and its digits give the value: 'chart2 for trend
            // line type t stores 2 under "tl.t.chart".
            as.set(s"tl.$t." + k.name.takeWhile(_.isLetter), k.name.dropWhile(_.isLetter).toInt)
          }
        }
      }
      case 'Measure => mainChartView.decorator.measureMode = true
      case 'RiskReward =>
        if (riskRewardTool.riskRewardIsVisible) riskRewardTool.riskRewardIsVisible = false
        else mainChartView.decorator.placeRiskReward(p)
        repaint
      // Colour ids are "c" plus the ARGB int, and width ids are "w1" to "w5". The handler parses
      // everything after the first letter.
      case 'TrendLineTool => showMenu(TrendLineColors.map { case (c, t) => Symbol("c" + c.getRGB) -> t } ++ (1 to 5).map(n => Symbol("w" + n) -> s"太さ $n")) { id =>
        val s = trendLineTool.setting
        // new Color(rgb, true) keeps the alpha carried by getRGB.
        trendLineTool.setting = if (id.name.startsWith("w")) s.copy(width = id.name.drop(1).toInt) else s.copy(color = new java.awt.Color(id.name.drop(1).toInt, true))
      }
      case 'BuyOrder => tool.openContents("openorder", OpenOrder.createParam(tool, raptor.RSide.BUY, cp, tabCode = "normal"))
      case 'SellOrder => tool.openContents("openorder", OpenOrder.createParam(tool, raptor.RSide.SELL, cp, tabCode = "normal"))
      case 'BuyOrderWithRate => withRate(raptor.RSide.BUY, settingModel.rightClickBuyOrderParam)
      case 'SellOrderWithRate => withRate(raptor.RSide.SELL, settingModel.rightClickSellOrderParam)
      case 'QuickOrder =>
        // Turns the panel on when it was off or set invisible, and off when it was on and visible.
        // The visible type is then forced to 'visible either way.
        settingModel.isOrderPanelDisplay = !settingModel.isOrderPanelDisplay || settingModel.orderPanelVisibleType == 'invisible
        settingModel.orderPanelVisibleType = 'visible
        orderPanel.updateVisibleState()
        revalidate()
      case 'CustomQuickOrder => tool.openContents("customorder", CustomOrder.createParam(tool, cp))
      case 'TenkanAlert => showMenu(Seq('tenkanAlert_visible -> "有効", 'tenkanAlert_visibleNoClose -> "有効（閉じるまで表示）", 'tenkanAlert_invisible -> "無効")
        .map { case (k, t) => k -> ((if (settingModel.tenkanAlert == k) "● " else "　") + t) })(settingModel.tenkanAlert = _)
      case 'TemplateManage => tool.getWindowControlerOpt(this).foreach(desktop.TemplateDialog.show)
      case 'TemplateExport =>
        util.FileUtil.showFileChooserForSave("JSON", "json", "chart_template.json")(tool.swing) { f =>
          java.nio.file.Files.write(f.toPath, getSaveParamAsJSON().getBytes("UTF-8"))
        }
      case 'TemplateImport =>
        util.FileUtil.showFileChooserForOpen("JSON", "json")(tool.swing) { f =>
          desktop.TemplateDialog.applyTo(this, Map("param" -> new String(java.nio.file.Files.readAllBytes(f.toPath), "UTF-8")))
        }
      case 'RightClickSetting =>
        RightClickDisplaySettingDlg.show(tool, settingModel.rightClickMenuDisplayItems, settingModel.rightClickBuyOrderParam,
          settingModel.rightClickSellOrderParam, cp, setRightClickMenu, { (box, items, b, s) =>
            // The chosen items apply to every active chart, not only this one, and the dialog then
            // closes.
            tool.desktopManager.getActiveContents().collect { case c: Chart => c }.foreach(_.setRightClickMenu(items, b, s))
            box.close(null)
          })
      case 'AlertWithRate =>
        // Adds an enabled BID alert at the clicked price for this pair.
        tool.raptor.rateDB.putAlertForUI(raptor.Alert.fromMap(Map("id" -> tool.raptor.rateDB.issueId(), "cpCode" -> cp.code,
          "bidAsk" -> raptor.Alert.BID, "rate" -> price.toString, "isEnabled" -> true)))
        repaint
      case id @ ('Comment | 'CommentWithRate | 'LabelWithRate) =>
        // Tick charts read the time straight from x. Other bar types map x to a bar and take that
        // bar's time. A null time falls back to server time now, and the click is passed as
        // fractions of the pane's size.
        val t = if (chartModel.ashiType == RCAshiType.TICK) view.clientToTimeAndOffset(p._1)._1
          else chartModel.timeAxis.computeChartTimeBy(view.clientToAshiCoordinate(p._1))
        tool.showBox(CommentList.createCommentAddBox(tool, CommentLocationType.Rate, CommentTimingType.Always,
          if (id == 'LabelWithRate) CommentDisplayType.RateLabel else CommentDisplayType.Text,
          cp.code, Option(t).getOrElse(tool.raptor.nowOnServerTime), price, p._1.toDouble / view.width, p._2.toDouble / view.height),
          { (d: DialogBox, c: Compo) => })
      case 'ChartPrint => printChart()
      case 'CsvExport =>
        // The file name is the pair text without slashes, an underscore, then the bar type. Lines
        // are joined with CRLF, including a final one, and encoded as MS932.
        util.FileUtil.showFileChooserForSave("CSV", "csv", cp.text.replace("/", "") + "_" + chartModel.ashiType.text + ".csv")(tool.swing) { f =>
          java.nio.file.Files.write(f.toPath, Chart.csvLines(chartModel.mainChartData.rawData1).mkString("", "\r\n", "\r\n").getBytes("MS932"))
        }
      case 'ChartCopy =>
        // Param is saved first so the copy opens with the current state; the id is dropped so the
        // copy makes its own.
        onSaveParam()
        tool.openContents("chart", param.toMap - "chartId")
      case 'ChartDesign => showDesign()
      case _ =>
    }
  }

  /**
   * Stores only; the menu reads these when it next opens.
   */
  def setRightClickMenu(items: Seq[String], buy: Map[String, Any], sell: Map[String, Any]): Unit = {
    settingModel.rightClickMenuDisplayItems = items
    settingModel.rightClickBuyOrderParam = buy
    settingModel.rightClickSellOrderParam = sell
  }
  private val TrendLineColors = Seq(java.awt.Color.RED -> "赤", java.awt.Color.BLUE -> "青", new java.awt.Color(0, 128, 0) -> "緑",
    java.awt.Color.ORANGE -> "橙", java.awt.Color.BLACK -> "黒")

  /**
   * 'k12 gives kind code 12.
   */
  private def techByMenu(id: Symbol): Option[TechnicalKind] = TechnicalKind.getByCode(id.name.drop(1).toInt)

  /**
   * rightMenuDisplay stays true while the menu is open and is cleared by the popup's close
   * callback. A click hides the popup before f runs, so f can open the next menu. A click with no
   * target is ignored.
   */
  private def showMenu(items: Seq[(Symbol, String)])(f: Symbol => Unit): Unit = {
    val m = new Menu
    items.foreach { case (id, t) => m.addItem(id, t) }
    mainChartView.rightMenuDisplay = true
    m.onClick { e =>
      hidePopup()
      Option(e.target).map(_.id).foreach(f)
    }
    showAsContext(tool, new Popup(m, _ => mainChartView.rightMenuDisplay = false))
  }

  /** Adds a trend kind to the price pane or an oscillator kind in its own pane. */
  def addTechnical(k: TechnicalKind): Unit = if (!technicalList.contains(k)) {
    // The calculator is registered before the view is added. The model then fetches the sub chart
    // and recalculates so the new kind has data.
    technicalList.add(k)
    chartModel.techCalcMap += k -> TechCalculator.create(technicalList.getTechnicalInfo(k))
    k match {
      case o: OscillatorKind => chartView.subChartView.addOscillator(o, chartView, chartDesignModel, settingModel, technicalList, chartModel)
      case _ => mainChartView.technicalInfoView.appendTechnical(k)
    }
    chartModel.requestSubChart()
    chartModel.calcTechnicalForUI()
    revalidate()
  }

  /** Prints the chart window, scaled to fit the page. */
  def printChart(): Unit = {
    import java.awt.print.{PageFormat, Printable, PrinterJob}
    // The job is named after the window title.
    val job = PrinterJob.getPrinterJob
    job.setJobName(title)
    job.setPrintable(new Printable {
      // Prints one page only: page 0 is drawn, and any other index reports no such page.
      def print(g: java.awt.Graphics, pf: PageFormat, page: Int): Int = if (page > 0) Printable.NO_SUCH_PAGE else {
        val g2 = g.asInstanceOf[java.awt.Graphics2D]
        val sw = tool.swing
        // The scale is the smaller of the two page-to-window ratios, so the whole window fits with
        // its aspect kept: a 500 x 700 page and a 1000 x 800 window give 0.5. max 1 guards against
        // a zero-sized window.
        val k = math.min(pf.getImageableWidth / (sw.getWidth max 1), pf.getImageableHeight / (sw.getHeight max 1))
        g2.translate(pf.getImageableX, pf.getImageableY)
        g2.scale(k, k)
        sw.paint(g2)
        Printable.PAGE_EXISTS
      }
    })
    // Printing happens only if the user confirms the print dialog.
    if (job.printDialog()) job.print()
  }

  /**
   * The apply-all callback copies this chart's design map into every other active chart on every
   * desktop. A plain change only revalidates this chart.
   */
  def showDesign(): Unit = ChartDesignView.show(tool, chartDesignModel, box => {
    // every chart on every desktop takes this design
    tool.desktopManager.getActiveContentsInAllDesktops.collect { case c: Chart if c ne this => c }.foreach { c =>
      c.chartDesignModel.init(chartDesignModel.toMap)
      c.revalidate()
    }
  }, () => revalidate())

  //---------------------------------------------
  // Content life cycle and param
  //---------------------------------------------
  protected def onInit(): Unit = {
    orderPanel.onInit()
    // the panel's lot and slippage defaults are the pair's, so it needs the pair before the param
    orderPanel.setCP(tool.raptor.cpMap(readDataSource().cpCode))
    onParamApplied(Content.PA_INIT)
  }
  /**
   * Listener handles held while the chart is active; onPause removes them.
   */
  private var panelHandlers: Seq[ListenerHandler] = Nil
  /**
   * Assumes a data source; updateOrderPanel checks for one before using it.
   */
  private def panelCp = tool.raptor.cpMap(dataSource.cpCode)
  /** Feeds the order panel the pair's rate, summary and positions. */
  private def updateOrderPanel(): Unit = if (dataSource != null) {
    tool.raptor.rateDB.rate(panelCp).foreach(orderPanel.ratePanel.setRate(_))
    // A pair with no accounting summary passes null to the panel.
    orderPanel.updateKaikei(panelCp, tool.raptor.kaikei.resultSummaryForUI(panelCp).orNull)
    orderPanel.updatePosition(panelCp)
    repaint
  }
  /**
   * Activates the model and the panel, then subscribes. Ticks update the rate only for this
   * chart's pair, while accounting and position events refresh the whole panel. One refresh runs
   * at once, so the panel does not wait for the first event.
   */
  protected def onResume(): Unit = {
    Option(chartModel).foreach(_.activate())
    orderPanel.resume
    panelHandlers = Seq(tool.raptor.rateDB.onMKTForUi { r => if (dataSource != null && r.cp == panelCp) orderPanel.ratePanel.setRate(r) },
      tool.raptor.kaikei.onKaikei { _ => updateOrderPanel() }, tool.raptor.positionDB.onInitOnUI { _ => updateOrderPanel() },
      tool.raptor.positionDB.onPositionOnUI { (_, _, _) => updateOrderPanel() }, tool.raptor.positionDB.onRemoveOnUI { _ => updateOrderPanel() })
    updateOrderPanel()
  }
  /**
   * Undoes onResume: the model and panel stop, and every feed handler is removed and dropped.
   */
  protected def onPause(): Unit = {
    Option(chartModel).foreach(_.deactivate())
    orderPanel.pause
    panelHandlers.foreach(_.remove())
    panelHandlers = Nil
  }
  /**
   * Releases the panel, the calendar listener, the model and the average-rate helper.
   */
  protected def onDispose(): Unit = {
    orderPanel.dispose
    ecoHandler.foreach(_.remove())
    Option(chartModel).foreach(_.dispose())
    buySellAvr.dispose()
  }

  /**
   * The same keys drive the display map saved in onSaveParam and the check row in the settings
   * screen.
   */
  private val displayKeys = Seq(
    "displayCurrentRate" -> "現在値", "displayCurrentRateBidAsk" -> "BID/ASK", "displayCountDownTimer" -> "足の残り時間",
    "displayCloseAshiInfo" -> "四本値", "displayCrossLineInfo" -> "クロスラインの日時", "displayTenkanTen" -> "転換点",
    "displayBuySellAvr" -> "平均建値", "displayAgreementHistory" -> "約定履歴")
  private val marketKeys = Seq("jpn" -> "東京", "ldn" -> "ロンドン", "nyc" -> "ニューヨーク")
  private val economicKeys = Seq("0" -> "重要度 低", "1" -> "重要度 中", "2" -> "重要度 高")
  /**
   * The last key is the default case of both displayGet and displaySet.
   */
  private def displayGet(k: String): Boolean = k match {
    case "displayCurrentRate" => settingModel.displayCurrentRate
    case "displayCurrentRateBidAsk" => settingModel.displayCurrentRateBidAsk
    case "displayCountDownTimer" => settingModel.displayCountDownTimer
    case "displayCloseAshiInfo" => settingModel.displayCloseAshiInfo
    case "displayCrossLineInfo" => settingModel.displayCrossLineInfo
    case "displayTenkanTen" => settingModel.displayTenkanTen
    case "displayBuySellAvr" => settingModel.displayBuySellAvr
    case _ => settingModel.displayAgreementHistory
  }
  private def displaySet(k: String, v: Boolean): Unit = k match {
    case "displayCurrentRate" => settingModel.displayCurrentRate = v
    case "displayCurrentRateBidAsk" => settingModel.displayCurrentRateBidAsk = v
    case "displayCountDownTimer" => settingModel.displayCountDownTimer = v
    case "displayCloseAshiInfo" => settingModel.displayCloseAshiInfo = v
    case "displayCrossLineInfo" => settingModel.displayCrossLineInfo = v
    case "displayTenkanTen" => settingModel.displayTenkanTen = v
    case "displayBuySellAvr" => settingModel.displayBuySellAvr = v
    case _ => settingModel.displayAgreementHistory = v
  }

  /**
   * PA_CLOSING_GEAR, the settings screen closing, only restyles the current data. Every other
   * status also rebuilds the technicals, the tools and the data source. A template leaves
   * templateApply unchanged, so the chart's own choice about keeping its pair and bar type still
   * holds.
   */
  protected def onParamApplied(paStatus: Int): Unit = {
    // A String value becomes a Symbol; a missing or non-string value keeps the current setting.
    def sym(k: String, d: Symbol) = param.get(k).collect { case s: String => Symbol(s) }.getOrElse(d)
    settingModel.verticalScaleType = sym("verticalScaleType", settingModel.verticalScaleType)
    settingModel.crossLineType = sym("crossLineType", settingModel.crossLineType)
    settingModel.wholeChartSize = sym("wholeChartSize", settingModel.wholeChartSize)
    settingModel.expandChartArea = sym("expandChartArea", settingModel.expandChartArea)
    settingModel.toolBar = sym("toolBar", settingModel.toolBar)
    settingModel.mousePrice = sym("mousePrice", settingModel.mousePrice)
    // With no saved value, analyze mode shows the panel.
    settingModel.orderPanelVisibleType = sym("orderPanelVisibleType", if (isAnalyzeMode) 'visible else settingModel.orderPanelVisibleType)
    settingModel.tenkanAlert = sym("tenkanAlert", settingModel.tenkanAlert)
    orderPanel.ratePanel.setDesign(RateDesignModel.parse(param.get("rateDesign")))
    settingModel.riskRewardOrderBtnType = param.get("riskRewardOrderBtnType").map(_.toString).getOrElse(settingModel.riskRewardOrderBtnType)
    // Only the string "on" fixes the ratio; a missing key keeps the current value.
    settingModel.isRiskRewardRatioFix = param.get("riskRewardRatioFix").map(_ == "on").getOrElse(settingModel.isRiskRewardRatioFix)
    // With no saved list, the companion's defaults are used; missing order maps become empty maps.
    setRightClickMenu(param.get("rightClickMenuDisplayItems").collect { case s: Seq[_] => s.map(_.toString) }.getOrElse(Chart.defaultRightClickItems),
      mapOf(param.get("rightClickBuyOrderParam")), mapOf(param.get("rightClickSellOrderParam")))
    if (paStatus != Content.PA_TEMPLATE) templateApply = mapOf(param.get("templateApply")).collect { case (k, b: Boolean) => k -> b }
    // Unlike the symbol settings, a missing value resets to true instead of keeping the current
    // one.
    settingModel.isOrderPanelDisplay = param.get("isOrderPanelDisplay").collect { case b: Boolean => b }.getOrElse(true)
    // the order panel's own settings (ChartOrderPanelSettingDialog writes them into param)
    settingModel.orderPanelAutoHideDisplayType = sym("orderPanelAutoHideDisplayType", settingModel.orderPanelAutoHideDisplayType)
    settingModel.orderPanelInputType = sym("orderPanelInputType", settingModel.orderPanelInputType)
    settingModel.orderPanelRateAnimeType = sym("orderPanelRateAnimeType", settingModel.orderPanelRateAnimeType)
    settingModel.orderPanelShowAllClose = sym("orderPanelShowAllClose", settingModel.orderPanelShowAllClose)
    settingModel.positionSummaryDisplayType = sym("positionSummaryDisplayType", settingModel.positionSummaryDisplayType)
    // The summary item setting is a map: "sel" holds the visible type and "checks" the shown
    // columns. A missing "checks" leaves the column flags as they were.
    mapOf(param.get("orderPanelSummaryItem")).get("sel").foreach(v => settingModel.orderPanelSummaryVisibleType = Symbol(v.toString))
    mapOf(param.get("orderPanelSummaryItem")).get("checks").collect { case c: Seq[_] => c.map(_.toString) }.foreach { c =>
      settingModel.pnl_displayAmountLot = c.contains("pnl_displayAmountLot")
      settingModel.pnl_displayRateAvr = c.contains("pnl_displayRateAvr")
      settingModel.pnl_displayPipProfit = c.contains("pnl_displayPipProfit")
      settingModel.pnl_displayProfit = c.contains("pnl_displayProfit")
      settingModel.pnl_displayProfitTotal = c.contains("pnl_displayProfitTotal")
    }
    // the dialog's row reads it back as an Int
    param.get("orderPanelTransparent").flatMap(intOf).foreach { t => settingModel.orderPanelTransparent = t; param("orderPanelTransparent") = t }
    orderPanel.onParamApplied(param)
    orderPanel.updateVisibleState()
    settingModel.technicalInfoLayout = param.get("technicalInfoLayout").flatMap(intOf).getOrElse(settingModel.technicalInfoLayout)
    mapOf(param.get("display")).foreach { case (k, v) => v match { case b: Boolean => displaySet(k, b); case _ => } }
    settingModel.marketDraw = mapOf(param.get("marketDraw")).collect { case (k, b: Boolean) => k -> b }
    settingModel.economicImportance = mapOf(param.get("economicImportance")).collect { case (k, b: Boolean) => k -> b }
    // Values are coerced to Int, and non-numeric ones are dropped.
    settingModel.osciTechDisplayType = mapOf(param.get("osciTechDisplayType")).flatMap { case (k, v) => intOf(v).map(k -> _) }
    param.get("currentRatePip").flatMap(intOf).foreach(mainChartView.currentRatePip = _)
    param.get("candleWidth").flatMap(intOf).foreach(w => chartView.mainChartView.candleWidth = w)
    param.get("candleGap").flatMap(intOf).foreach(g => chartView.mainChartView.candleGap = g)
    // The oscillator panes take the price pane's width and gap, so the bars line up.
    chartView.subChartView.setCandleWidth(mainChartView.candleWidth)
    chartView.subChartView.setCandleGap(mainChartView.candleGap)
    wholeChartView.sizeSymbol = settingModel.wholeChartSize
    // Only entries whose values are maps are passed on, and the design is left alone when the
    // settings screen closes.
    if (paStatus != Content.PA_CLOSING_GEAR) chartDesignModel.init(mapOf(param.get("design")).collect { case (k, m: Map[String, Any] @unchecked) => k -> m })
    // The turning-point calculator is added or left out only in changeDataSource. A changed
    // display setting therefore rebuilds the model on the same source.
    if (paStatus == Content.PA_CLOSING_GEAR && chartModel != null) {
      // the gear settings only change how the current data is shown
      if (settingModel.displayTenkanTen != chartModel.techCalcMap.contains(TechnicalKind.TENKAN)) changeDataSource(dataSource)
      revalidate()
      updateAll()
    } else {
      technicalList = TechnicalList.parse(param.get("technical"), tool.appSetting.getDefaultCPCode)
      trendLineTool.setSaveParam(param.get("trendLine"))
      riskRewardTool.setSaveParam(mapOf(param.get("riskReward")))
      buySellAvr.setParam(param.get("buySellAvr").orNull)
      val ds = readDataSource()
      // a template keeps the chart's pair and bar type when the chart's setting says so
      val t = new ChartTemplateApplySetting(templateApply.getOrElse("dontApplyCp", false), templateApply.getOrElse("dontApplyAshiType", false))
      // A chart on pair A receiving a template for pair B with "dontApplyCp" on stays on A, while
      // the template's bar type, past date, form and data type are used. Non-template loads, and a
      // chart with no source yet, take the param's source as read.
      changeDataSource(if (paStatus != Content.PA_TEMPLATE || dataSource == null) ds else DataSource.normalize(
        if (t.dontApplyCp) dataSource.cpCode else ds.cpCode, if (t.dontApplyAshiType) dataSource.ashiType else ds.ashiType, ds.pastDate, ds.formType, ds.dataType))
      // Runs after changeDataSource, so the new oscillator panes are given the new model.
      resetTechnicalViews()
    }
  }

  /**
   * Read from param except when a template is applied, and saved back as it is.
   */
  private var templateApply: Map[String, Boolean] = Map.empty
  /**
   * Writes every setting under the key onParamApplied reads, so a save followed by a load restores
   * the chart.
   */
  protected def onSaveParam(): Unit = {
    param("chartId") = chartId
    // A missing past date is saved as "", which readDataSource reads back as none.
    if (dataSource != null) param("dataSource") = Map("cpCode" -> dataSource.cpCode, "dataType" -> dataSource.dataType.code,
      "ashiType" -> dataSource.ashiType.code, "formType" -> dataSource.formType.code, "pastDate" -> dataSource.pastDate.map(_.asText).getOrElse(""))
    param("design") = chartDesignModel.toMap
    if (technicalList != null) param("technical") = technicalList.toMap
    param("verticalScaleType") = settingModel.verticalScaleType.name
    param("crossLineType") = settingModel.crossLineType.name
    param("wholeChartSize") = settingModel.wholeChartSize.name
    param("expandChartArea") = settingModel.expandChartArea.name
    param("toolBar") = settingModel.toolBar.name
    param("mousePrice") = settingModel.mousePrice.name
    param("technicalInfoLayout") = settingModel.technicalInfoLayout
    // Every display key is written, each with its current flag.
    param("display") = displayKeys.map { case (k, _) => k -> displayGet(k) }.toMap
    // a key never set is drawn, so it is saved (and the gear opens) as on
    param("marketDraw") = marketKeys.map { case (k, _) => k -> settingModel.marketDraw.getOrElse(k, true) }.toMap
    param("economicImportance") = economicKeys.map { case (k, _) => k -> settingModel.economicImportance.getOrElse(k, true) }.toMap
    param("osciTechDisplayType") = settingModel.osciTechDisplayType
    param("currentRatePip") = mainChartView.currentRatePip
    param("trendLine") = trendLineTool.getSaveParam
    param("riskReward") = riskRewardTool.getSaveParam()
    param("buySellAvr") = buySellAvr.getParam
    param("orderPanelVisibleType") = settingModel.orderPanelVisibleType.name
    param("isOrderPanelDisplay") = settingModel.isOrderPanelDisplay
    param("tenkanAlert") = settingModel.tenkanAlert.name
    param("riskRewardOrderBtnType") = settingModel.riskRewardOrderBtnType
    param("riskRewardRatioFix") = if (settingModel.isRiskRewardRatioFix) "on" else "off"
    param("rightClickMenuDisplayItems") = settingModel.rightClickMenuDisplayItems
    param("rightClickBuyOrderParam") = settingModel.rightClickBuyOrderParam
    param("rightClickSellOrderParam") = settingModel.rightClickSellOrderParam
    param("templateApply") = templateApply
    orderPanel.onSaveParam(param)
    param("candleWidth") = mainChartView.candleWidth
    param("candleGap") = mainChartView.candleGap
  }

  /**
   * Param is saved first so the rows open on current values. Each row's key is one that
   * onParamApplied reads back.
   */
  protected def getSettingScreen(): SettingScreen = {
    onSaveParam()
    val ss = Content.createBaseSetting()
    ss.addRow("verticalScaleType", "値段軸スケール", RowValue.radio(SettingModel.verticalScaleTypes.map { case (k, t) => k.name -> t }))
    ss.addRow("display", "表示", RowValue.check(displayKeys))
    ss.addRow("technicalInfoLayout", "テクニカル情報", RowValue.radio(Seq("0" -> "詳細", "1" -> "簡易", "2" -> "非表示")))
    ss.addRow("marketDraw", "市場時間", RowValue.check(marketKeys))
    ss.addRow("economicImportance", "経済指標", RowValue.check(economicKeys))
    ss.addRow("crossLineType", "クロスライン", RowValue.radio(Seq("crossline_normal" -> "表示", "crossline_sync" -> "同期", "crossline_off" -> "非表示")))
    ss.addRow("mousePrice", "マウス位置の四本値", RowValue.radio(Seq("mousePrice_visible" -> "表示", "mousePrice_invisible" -> "非表示")))
    ss.addRow("expandChartArea", "チャート領域", RowValue.radio(Seq("expand_on" -> "拡張する", "expand_off" -> "拡張しない")))
    ss.addRow("wholeChartSize", "全体チャート", RowValue.radio(Seq("small" -> "小", "medium" -> "中", "large" -> "大", "none" -> "隠す")))
    ss.addRow("toolBar", "ツールバー", RowValue.radio(Seq("toolBar_visible" -> "表示", "toolBar_invisible" -> "非表示")))
    ss.addRow("orderPanelVisibleType", "発注パネル", RowValue.radio(Seq("visible" -> "表示", "invisible" -> "非表示")))
    ss.addRow("chartOrderPanel", "発注パネルの位置", RowValue.radio(Seq("left" -> "左", "right" -> "右")))
    ss.addRow("rateDesign", "発注パネルのレートデザイン", new RateDesignSetting.DesignRow({ m => param("rateDesign") = m.toMap; orderPanel.ratePanel.setDesign(m) }))
    ss.addRow("riskRewardOrderBtnType", "リスクリワードの注文ボタン", RowValue.radio(Seq("1" -> "表示", "2" -> "確認なしで表示", "0" -> "非表示")))
    ss.addRow("riskRewardRatioFix", "リスクリワードの比率", RowValue.radio(Seq("on" -> "固定する", "off" -> "固定しない")))
    ss.addRow("templateApply", "テンプレート適用時", RowValue.check(Seq("dontApplyCp" -> "通貨ペアを変更しない", "dontApplyAshiType" -> "足種を変更しない")))
    ss.footer.addItemSC2('design, "デザインの設定")
    ss.footer.addItemSC2('orderPanelSetting, "取引パネルの設定")
    ss.footer.onClick { e =>
      if (e.target != null && e.target.id == 'design) showDesign()
      if (e.target != null && e.target.id == 'orderPanelSetting)
        // The order panel dialog edits param starting from these defaults and reapplies it as a
        // settings close, so only the display is refreshed.
        ChartOrderPanelSettingDialog.show(tool, param, Map("orderPanelAutoHideDisplayType" -> "always", "orderPanelInputType" -> "normal",
          "orderPanelRateAnimeType" -> "icon", "orderPanelShowAllClose" -> "invisible", "orderPanelSummaryItem" -> Map("sel" -> "popup", "checks" -> List[String]()),
          "positionSummaryDisplayType" -> "all", "positionLinkParam" -> Map("cp" -> false), "orderPanelTransparent" -> 0), () => applyParam(Content.PA_CLOSING_GEAR))
    }
    ss
  }
}
