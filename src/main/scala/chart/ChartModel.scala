/*
 * Keeps one chart's candles, status and technical-indicator results current. start() asks the
 * chart database for the main stream and for each calculator's sub-chart streams; each stream's
 * init callback stores its data and starts a technical calculation. While the model is active and
 * running, a repeating UI timer calls callIntervalForUI, which pulls new ticks, rebuilds Heikin
 * data when needed, recalculates indicators at most once per CALC_TECHNICAL_PERIOD ms and fires
 * onDataUpdate. Indicators are computed on chartTechnicalLooper and written back on the UI thread,
 * where techGap records how many candles have arrived since that calculation. Accessors read
 * candles and results by coordinate, where 0 is the newest candle (the head of rawData1) and
 * negative coordinates lie in the future.
 */
package chart

import collection.mutable.ListBuffer

import javax.swing.Timer

import app.SubChartContainer
import raptor._
import ui.{ Toast, UITool, UI }
import util.Log

import chart.ChartModel._
import chart.technical._
import sound.SoundEffect

object ChartModel {
  /**
   * Status codes: start() acts only from READY or ERROR, applyChartData moves to RUNNING or PAUSE,
   * activate and deactivate switch between these two, and DISPOSE makes applyChartData and the
   * timer callbacks do nothing.
   */
  val ST_READY = 0
  val ST_START = 1
  val ST_RUNNING = 2
  val ST_PAUSE = 3
  val ST_ERROR = 4
  val ST_DISPOSE = 5

  val MODE_NORMAL = 0
  val MODE_HEIKIN = 1

  /**
   * Minimum milliseconds between two technical recalculations started from the timer.
   */
  val CALC_TECHNICAL_PERIOD = 1000
}
/**
 * looper(non-UI thread): calculator
 */
class ChartModel(
    tool: UITool,
    val cpCode: Int,
    val ashiType: RCAshiType,
    val timeOrigin: Int,
    val dataType: RCDataSrc,
    val pastDate: Option[RDate],
    val maxAshiCount: Int,
    val settingModel: SettingModel,
    val mainChartView: MainChartView) extends AnyRef with Log {
  logTitle = "ChartModel"

  var status = ST_READY
  var mode = MODE_NORMAL

  /**
   * Newest candle and market tick taken from the stream; the tick's seq is compared on each timer
   * tick to detect new data.
   */
  private var latestAshiInfo: RCPrice4 = null
  private var latestMKT: MKT = null
  /**
   * Newest candle of the data used by the last technical calculation; techGap and the tenkan alert
   * are measured against it.
   */
  private var lastCalcAshiInfo: RCPrice4 = null
  /**
   * Time of the tenkan candle last alerted, so each turning point sounds only once.
   */
  private var latestTenkanDateTime: RDateTime = null
  
  def getLatestMKT: Option[MKT] = Option(latestMKT)

  /**
   * Time of the last throttled recalculation, compared with CALC_TECHNICAL_PERIOD.
   */
  var lastCalculate_ms = System.currentTimeMillis

  val heikinCalc = new HeikinCalc
  val timeAxis = new ChartTimeAxis(this, ashiType)
  private var isActive = false
  private var timer: Timer = _
  /**
   * Set while an asynchronous calculation is in flight so a second one is not queued; every early
   * return in calcTechnicalForUI and updateTechnicalUI clears it.
   */
  private var isTechCalculatingForUI = false
  /**
   * Index in the current rawData1 of the candle that was newest at the last calculation. If two
   * candles arrived since then it is 2, and result iterators subtract it so that result positions
   * line up with the current candles.
   */
  private var _techGap = 0
  def techGap = _techGap
  private var cstDB: ChartStream = _
  private val chartHandler = ListBuffer.empty[ChartListenerHandler]
  val mainChartData = new MainChartData
  val subChartContainer = new SubChartContainer
  /**
   * One calculator per technical kind; each resultBuf holds that indicator's result lines from the
   * last calculation.
   */
  val techCalcMap = collection.mutable.HashMap.empty[TechnicalKind, TechCalculator]

  //---------------------------------------------
  // Life cycle
  //---------------------------------------------

  def start(): Unit =
    if (status == ST_READY || status == ST_ERROR) {
      status = ST_START
      requestChart()
      requestSubChart()
    }

  /**
   * Handlers are removed on every call; the status change and the timer stop happen only the first
   * time.
   */
  def dispose(): Unit = {
    clearAllChartHandler()
    subChartContainer.clearSubChartHandler()
    if (status != ST_DISPOSE) {
      status = ST_DISPOSE
      stopTimer()
      dev("disposed")
    }
  }

  /**
   * If data has not arrived yet (START), no timer starts here; applyChartData sees isActive later
   * and starts it.
   */
  def activate(): Unit = {
    isActive = true
    if (status == ST_PAUSE) {
      status = ST_RUNNING
      stopTimer()
      val ms = tool.appSetting.getChatRecalcInterval
      // The callback checks DISPOSE because a timer tick can already be queued when dispose()
      // stops the timer.
      timer = UI.repeat(ms) { _ => if (status != ST_DISPOSE) callIntervalForUI() }
      dev("activate: start timer(" + ms + "ms)")
    }
  }
  /**
   * Re-reads the recalculation interval from the settings; it only replaces a timer that is
   * already running.
   */
  def refreshTimer(): Unit = {
    if (isActive && status == ST_RUNNING && timer != null) {
      stopTimer()
      val ms = tool.appSetting.getChatRecalcInterval
      timer = UI.repeat(ms) { _ => if (status != ST_DISPOSE) callIntervalForUI() }
      dev("refreshTimer: start timer(" + ms + "ms)")
    }
  }
  def deactivate(): Unit = {
    isActive = false
    if (status == ST_RUNNING) {
      status = ST_PAUSE
      stopTimer()
      dev("deactivate")
      // Results are emptied while paused, so result iterators return nothing until the next
      // calculation.
      techCalcMap.values.foreach { _.resultBuf = Seq.empty }
    }
  }
  private def stopTimer() = if (timer != null) {
    timer.stop()
    timer = null
  }
  /**
   * Orders candles by logTime, then by seqNum; null sorts before any candle, so a candle compared
   * with a null lastCalcAshiInfo counts as newer.
   */
  private def comparePrice4ByTime(a: RCPrice4, b: RCPrice4): Int = (a, b) match {
    case (null, null) => 0
    case (a, null) => 1
    case (null, b) => -1
    case (a, b) => a.logTime.compare(b.logTime) match {
      case 0 => a.seqNum.compare(b.seqNum)
      case x => x
    }
  }

  //---------------------------------------------
  // On initialized and interval
  //---------------------------------------------

  /**
   * update chart, initial on children handlings.
   */
  private def callIntervalForUI(): Unit = {
    // The onInterval hook runs on every tick, including ticks of past-date charts.
    this.onInterval()

    // Past-date charts are loaded once and never assign cstDB, so they have no stream to poll
    // here.
    if (pastDate.isDefined) {
      return
    }
    // A new tick is recognised when the stream has one and none was seen before, or when the
    // stream's seq differs from the stored one.
    val hereComesNewTick = (latestMKT, cstDB.latestMKTForLooper) match {
      case (null, null) => false
      case (null, y) => true
      case (x, y) => x.seq != y.seq
    }
    if (hereComesNewTick) {
      cstDB.getChartDataForUI { (data1, data2, mkt) =>
        this.latestAshiInfo = data1.head
        this.latestMKT = mkt
        this.mainChartData.setData(data1, data2)
        if (this.mode == MODE_HEIKIN) {
          val cp = tool.raptor.cpMap(cpCode)
          this.mainChartData.heikinData = this.heikinCalc.calculate(this.mainChartData.rawData1, cp).head.data4.toIndexedSeq
        }
        // Throttle: the tick updates the data immediately, but indicators are recalculated only if
        // CALC_TECHNICAL_PERIOD ms have passed since the last run.
        if (!this.isTechCalculatingForUI) {
          val current = System.currentTimeMillis()
          if (current - this.lastCalculate_ms >= CALC_TECHNICAL_PERIOD) {
            this.lastCalculate_ms = current
            this.calcTechnicalForUI()
          }
        }
        // New candles shift where the last calculated candle sits, so techGap is recomputed even
        // when no calculation starts.
        this._techGap = indexWhereInChartData(this.lastCalcAshiInfo)
        if (this.status != ST_DISPOSE) {
          this.onDataUpdate(true, false)
        }
      }
    } else {
      // With no new tick, a calculation skipped earlier by the throttle is retried once the newest
      // candle is newer than the last calculated one.
      if (comparePrice4ByTime(latestAshiInfo, lastCalcAshiInfo) > 0 && !isTechCalculatingForUI) {
        val current = System.currentTimeMillis()
        if (current - this.lastCalculate_ms >= CALC_TECHNICAL_PERIOD) {
          this.lastCalculate_ms = current
          this.calcTechnicalForUI()
        }
      }
    }

    // update sub chart data if new tick comes
    val subNewTickStreams = subChartContainer.getSubNewTickStreams
    if (subNewTickStreams.nonEmpty) {
      subNewTickStreams.foreach {
        case (key, subCst) =>
          subCst.getChartDataForUI { (data1, data2, mkt) =>
            subChartContainer.setSubChartLatestMKT(key, mkt)
            subChartContainer.getSubChartData(key).foreach { _.setData(data1, data2) }
          }
      }
      if (this.status != ST_DISPOSE) this.onDataUpdate(true, false)
    }
  }
  
  /**
   * return chartGap(index gap between latest technical calculated and chartData)
   */
  private def indexWhereInChartData(a: RCPrice4): Int = a match {
    case null => 0
    case a => Math.max(mainChartData.rawData1.map(comparePrice4ByTime(a, _)).indexWhere(_ == 0), 0)
  }
  
  //---------------------------------------------
  // Technical calculation
  //---------------------------------------------
  def daylyPivotLog(viewHash: Int, lastData: Option[CDecimal]): Option[CDecimal] = {
    def getAshiInfo(idx:Int): String = mainChartData.rawData1.lift(idx) match {
      case Some(r:RCPrice4) => r.logTime.toRaptorFormat
      case _ => ""
    }
    def getSubDataInfo: Option[String] = {
      def s(p:RCPrice4) = {
        "[" + p.logTime.toRDate.toRaptorFormat + ", h=" + p.high.formatString + ", l=" + p.low.formatString + ", c=" + p.close.formatString + "]"
      }
      subChartContainer.getSubChartDataByKind(TechnicalKind.PIVOT_DAILY).flatMap{ dt =>
        dt.rawData1.headOption.flatMap{ daylyFirst =>
          dt.rawData1.lift(1).map{ preDaily =>
            s(daylyFirst) + ", " + s(preDaily) + "}"
          }
        }
      }
    }
    val res = techCalcMap.get(TechnicalKind.PIVOT_DAILY).flatMap { calc =>
      calc.resultBuf.lift(3).flatMap { buf =>
        buf.data.zipWithIndex.find{ case(d, _) => d.r != null}.map{ case(firstData:CDecimal, idx:Int) =>
          lastData match {
            case Some(d:CDecimal) => 
              val dailyString = getSubDataInfo
              if (d.r != firstData.r) {
                val ashiInfo = getAshiInfo(idx)
                Log.info("daylyPivotLog change", "hash=" + viewHash + ", cp=" + cpCode + ", ashi=" + ashiType.text +
                  ", prepivot=" + d.r.formatString + ", newpivot=" + firstData.r.formatString + ", ashi=" + ashiInfo +
                  ", dailyAshi=" + dailyString.getOrElse("None") + "}")
                Some(firstData) 
              } else None
            case _ =>  
              val ashiInfo = getAshiInfo(idx)
              val dailyString = getSubDataInfo
              Log.info("daylyPivotLog first", "hash=" + viewHash + ", cp=" + cpCode + ", ashi=" + ashiType.text +
                ", pivot=" + firstData.r.formatString + ", ashi=" + ashiInfo +
                ", dailyAshi=" + dailyString.getOrElse("None") + "}")
              Some(firstData)
          }
        }    
      }
    }
    // res is Option[Option[CDecimal]] and is flattened here.
    res match {
      case Some(a:Option[CDecimal]) => a
      case _ => None
    }
  }
    
  /**
   * Per-term calculators get one data sequence per sub ashi type, in the same order as their
   * params. A sequence is empty unless the param at that index is enabled and drawable;
   * BOLLINGERBANDS always gets its data. Other calculators get the kind's sub data and its first
   * sub ashi type. The calculator is returned with its result so the result can be matched back to
   * it.
   */
  private def calcOne(c:TechCalculator, cp:CP, data:collection.IndexedSeq[RCPrice4]) = {
    if (c.isCalculatePerTerm) {
      val params = c.getTechInfo.map(_.params).getOrElse(Nil)
      val subAshiTypes = this.subChartContainer.getSubAshiTypes(c.kind)
      val dataSeq = subAshiTypes.zipWithIndex.map{
        case (subAshi, idx) =>
          val optData = if (c.kind != TechnicalKind.BOLLINGERBANDS && !params.lift(idx).exists(param => param.enabled && param.isDrawable)) {
            None
          } else {
            val subChartKey = new RSubChartKey(c.kind, subAshi)
            this.subChartContainer.getSubChartData(subChartKey).map(_.rawData1)
          }
          optData.getOrElse(collection.mutable.IndexedSeq.empty)
      }
      c -> c.calculatePerTerm(data, cp, dataSeq, ashiType, subAshiTypes, tool.raptor.getNYCLTime)
    } else {
      c -> c.calculate(data, cp, this.subChartContainer.getSubChartDataByKind(c.kind).map(_.rawData1), ashiType,
        this.subChartContainer.getSubAshiTypes(c.kind).headOption, tool.raptor.getNYCLTime)
    }
  }
  /**
   * Takes rawData1 as it is now and passes it to the looper, so the results and lastCalcAshiInfo
   * come from the same candles even if new data arrives during the calculation.
   */
  def calcTechnicalForUI(): Unit = {
    this.isTechCalculatingForUI = true
    if (techCalcMap.isEmpty) {
      this.isTechCalculatingForUI = false
      return
    }
    
    val cp = tool.raptor.cpMap(this.cpCode)
    val calcs = techCalcMap.values
    val data = mainChartData.rawData1
    if (data.isEmpty) {
      this.isTechCalculatingForUI = false
      return

    } else {
      tool.chartTechnicalLooper.run { () =>
        val technicalResult = calcs.map(c => calcOne(c, cp, data))
        UI.runOnUI { updateTechnicalUI(cp, technicalResult, data) }
      }
    }
  }

  /**
   * Results are matched to calculators by identity, so a calculator replaced in techCalcMap during
   * the calculation gets nothing. lastCalcAshiInfo comes from the calculated data, not from the
   * current data.
   */
  private def updateTechnicalUI(cp:CP, technicalResult:Iterable[(TechCalculator, Seq[Result])], data:collection.IndexedSeq[RCPrice4]):Unit = {
    this.isTechCalculatingForUI = false
    if (this.status != ST_DISPOSE) {
      this.lastCalcAshiInfo = data.head
      technicalResult.foreach{ case (c, data) => techCalcMap.values.find(x => x eq c).foreach(_.resultBuf = data) }
      this._techGap = indexWhereInChartData(this.lastCalcAshiInfo)

      if (this.status != ST_DISPOSE) {
        this.checkTenkanAlert(cp)
        this.onDataUpdate(false, true)
      }
    }
  }
  /**
   * Only runs when tenkan is displayed and the alert mode shows toasts, and never for tick, line
   * or area charts. The first tenkan candle found only records its time. An alert sounds only when
   * that candle is the newest calculated one and its time differs from the last one alerted.
   * Example: time T is recorded at first; a later calculation whose newest candle T2 has a high
   * shows the mountain alert and records T2.
   */
  private def checkTenkanAlert(cp:CP) = if (settingModel.displayTenkanTen) {
    settingModel.tenkanAlert match {
      case 'tenkanAlert_visible | 'tenkanAlert_visibleNoClose =>
        if (this.ashiType != RCAshiType.TICK &&
          this.mainChartView.formType != RCChartForm.LINE &&
          this.mainChartView.formType != RCChartForm.AREA) {
            val it = this.getTechResultIterator4(TechnicalKind.TENKAN, 0, 0)
            val latestTenkanAshi = it.find(p4 => p4 != null && (p4.high != null || p4.low != null))
            latestTenkanAshi.foreach{ a =>
              if (latestTenkanDateTime == null) latestTenkanDateTime = a.logTime
              if (lastCalcAshiInfo != null && lastCalcAshiInfo.logTime == a.logTime) {
                if (a.logTime != latestTenkanDateTime) {
                  if (a.high != null)
                    showTenkanAlert(cp, "山", a.high.formatString)
                  if (a.low != null)
                    showTenkanAlert(cp, "谷", a.low.formatString)
                  this.latestTenkanDateTime = a.logTime
                }
              }
            }
          }
      case _ =>
    }
  }

  private def showTenkanAlert(cp: CP, yamaTani: String, valueText: String) = {
    SoundEffect.play(SoundEffect.SND_ALERT)
    val msg = cp.text + " " + ashiType.text + "の転換点" + yamaTani + "が" + valueText + "で点灯しました"
    // 'tenkanAlert_visible gives an ordinary toast; any other mode gives the forNoClose toast with
    // an empty callback.
    val toast = settingModel.tenkanAlert match {
        case 'tenkanAlert_visible => Toast.forMessage(msg)
        case _ => Toast.forNoClose(msg)(() => {})
      }
    tool.toast(toast)
  }
  
  /**
   * Synchronous version on the calling thread. It ignores the in-flight flag and the throttle, and
   * it fires neither the tenkan alert nor onDataUpdate.
   */
  def calcTechnicalImmidiateAndSilent():Unit = {
    if (techCalcMap.isEmpty) return
    val cp = tool.raptor.cpMap(this.cpCode)
    val calcs = techCalcMap.values
    val data = mainChartData.rawData1
    if (data.isEmpty) return
    val r = calcs.map { c => calcOne(c, cp, data)}
    this.lastCalcAshiInfo = data.head
    r.foreach{ case (c, data) => techCalcMap.values.find(x => x eq c).foreach(_.resultBuf = data) }
    this._techGap = indexWhereInChartData(this.lastCalcAshiInfo)
  }
  //---------------------------------------------
  // Initialize chart functions
  //---------------------------------------------
  // callbacks
  def onInit(): Unit = {}
  def onInitSubData(kind: TechnicalKind): Unit = {}
  def onDataUpdate(byTick: Boolean, byTech: Boolean): Unit = {}
  def onInterval(): Unit = {}
  def onError(err: Web.PostError): Unit = {}

  private def clearAllChartHandler(): Unit = {
    this.chartHandler.foreach(_.remove())
    this.chartHandler.clear()
  }
  /**
   * Old handlers are removed first, so calling start() again after an error does not leave
   * duplicate listeners.
   */
  private def requestChart(): Unit = {
    clearAllChartHandler()
    pastDate match {
      case Some(a: RDate) => requestPastChart(a)
      case None => requestCurrentChart()
    }
  }

  def requestSubChart(): Unit = {
    subChartContainer.clearSubChartHandler()
    pastDate match {
      case Some(a: RDate) => requestPastSubChart(a)
      case None => requestCurrentSubChart()
    }
  }

  /**
   * If the model is not active, it ends in PAUSE so that activate() can start the timer later. Data
   * that arrives after dispose is dropped, as nothing would stop the timer it starts.
   */
  private def applyChartData(data1: IndexedSeq[RCPrice4], data2: IndexedSeq[RCPrice4], label: String): Unit = {
    if (status == ST_DISPOSE) return
    mainChartData.setData(data1, data2)
    if (this.mode == MODE_HEIKIN) {
      val cp = tool.raptor.cpMap(this.cpCode)
      mainChartData.heikinData = this.heikinCalc.calculate(mainChartData.rawData1, cp).head.data4.toIndexedSeq
    }
    if (isActive) {
      this.status = ST_RUNNING
      this.stopTimer()
      val ms = tool.appSetting.getChatRecalcInterval
      this.timer = UI.repeat(ms) { _ => if (this.status != ST_DISPOSE) this.callIntervalForUI() }
      dev(label + ": start timer(" + ms + "ms)")
    } else {
      this.status = ST_PAUSE
      this.stopTimer()
      dev(label + ": pause")
    }
    // onInit runs after the status and timer are set, and before the first technical calculation.
    this.onInit()
    this.calcTechnicalForUI()
  }

  private def requestCurrentChart() = {
    val ckey = RCKey(cpCode, ashiType, timeOrigin, dataType, maxAshiCount)
    // The handler is kept so dispose and requestChart can remove it; cstDB is what
    // callIntervalForUI polls.
    this.chartHandler += tool.raptor.chartDB.listenForUI(ckey, new ChartListener() {
      def onInit(cst: ChartStream): Unit = {
        cstDB = cst
        cst.getChartDataForUI { (data1, data2, _) => applyChartData(data1, data2, "requestCurrentChart.onInit") }
      }
      def onError(cst: ChartStream, err: Web.PostError): Unit = {
        status = ST_ERROR
        ChartModel.this.onError(err)
      }
    })
  }

  /**
   * For each calculator, each distinct dependency ashi type gets one listener, after that key's
   * old stream, data and tick are removed. subAshiTypes keeps one entry per dependency, duplicates
   * included, so its indexes match the calculator's params in calcOne.
   */
  private def requestCurrentSubChart(): Unit = {
    techCalcMap.foreach {
      case (kind, calc) =>
        val dependencies = kind.dependency(cpCode, ashiType, calc.getTechInfo)

        val subAshiTypes = dependencies.map(_.ashiType).toBuffer
        val calcedSubAshiTypes = ListBuffer.empty[RCAshiType]

        dependencies.zipWithIndex.foreach { case (d, i) =>
          if (!calcedSubAshiTypes.contains(d.ashiType)) {
            calcedSubAshiTypes += d.ashiType
            val subChartKey = new RSubChartKey(kind, d.ashiType)
            subChartContainer.removeSubChartLatestMKT(subChartKey)
            subChartContainer.removeSubChartData(subChartKey)
            subChartContainer.removeSubChartStream(subChartKey)
            val subKey = RCKey(d.cpCode, d.ashiType, timeOrigin, dataType, maxAshiCount)
            
            subChartContainer.addSubChartHandler(tool.raptor.chartDB.listenForUI(subKey, new ChartListener() {
              def onInit(cst: ChartStream): Unit = {
                subChartContainer.setSubChartStream(subChartKey, cst)
                cst.getChartDataForUI { (data1, data2, _) =>
                  val chartData = new MainChartData
                  chartData.setData(data1, data2)
                  subChartContainer.setSubChartData(subChartKey, chartData)
                  onInitSubData(kind)
                  // Each sub stream's arrival recalculates all indicators, not only this kind.
                  calcTechnicalForUI()
                }
              }
              def onError(cst: ChartStream, err: Web.PostError): Unit = {
                status = ST_ERROR
                ChartModel.this.onError(err)
              }
            }))
          }
          subAshiTypes(i) = d.ashiType
        }
        subChartContainer.setSubAshiType(kind, subAshiTypes.toList)
    }
  }

  private def requestPastChart(pastDate: RDate) = {
    // Past charts use time origin 0 in both the main key and the sub keys.
    val ckey = RCKey(cpCode, ashiType, 0, dataType, maxAshiCount)

    tool.raptor.chartDB.requestPastChartForUI(ckey, pastDate, new ChartListener {
      def onInit(cst: ChartStream): Unit = {
        cst.getChartDataForUI { (data1, data2, _) =>
          applyChartData(data1, data2, "requestPastChart.onInit")
        }
      }
      def onError(cst: ChartStream, err: Web.PostError): Unit = {
        status = ST_ERROR
        ChartModel.this.onError(err)
      }
    })
  }
  
  /**
   * Only the first usable dependency is requested. Calculators that work per term or per technical
   * skip dependencies whose ashi type differs from the main chart's, while subAshiTypes still
   * records each dependency's ashi type as the flatMap visits it.
   */
  private def requestPastSubChart(pastDate: RDate) = {
    techCalcMap.foreach {
      case (kind, calc) =>
        val subAshiTypes = ListBuffer.empty[RCAshiType]
        kind.dependency(cpCode, ashiType, calc.getTechInfo).flatMap { d =>
          val subKey = RCKey(d.cpCode, d.ashiType, 0, dataType, maxAshiCount)
          subAshiTypes += d.ashiType
          val isCalculateAshiType = calc.isCalculatePerTerm || calc.isCalculatePerTechnical
          if (isCalculateAshiType && subKey.ashiType != this.ashiType) None
          else Some(subKey)
        }.headOption.foreach{ subKey =>

          tool.raptor.chartDB.requestPastChartForUI(subKey, pastDate, new ChartListener() {
            def onInit(cst: ChartStream): Unit = {
              cst.getChartDataForUI { (data1, data2, _) =>
                val subData = new MainChartData
                subData.setData(data1, data2)
                subChartContainer.setSubChartData(new RSubChartKey(kind, subKey.ashiType), subData)
                onInitSubData(kind)
                calcTechnicalForUI()
              }
            }
            def onError(cst: ChartStream, err: Web.PostError): Unit = {
              status = ST_ERROR
              ChartModel.this.onError(err)
            }
          })
        }
        subChartContainer.setSubAshiType(kind, subAshiTypes.toList)
    }
  }

  /**
   * Adds one to a non-empty length: 100 candles give 101, and no candles give 0.
   */
  def getMainChartLength() =
    mainChartData.rawData1.length match {
      case 0 => 0
      case length => length + 1
    }

  def getLatestAshiInfo: (Option[RCPrice4], Option[RCPrice4]) =
    if (mainChartData.rawData1.nonEmpty)
      (mainChartData.rawData1.headOption, mainChartData.rawData2.headOption)
    else
      (None, None)

  /**
   * Heikin mode swaps in heikinData, which is rebuilt whenever rawData1 is set.
   */
  def getCandleAshiIterator(startCo: Int) = this.mode match {
    case MODE_NORMAL => AshiIterator.fromBuffer(this.mainChartData.rawData1, startCo, this.mainChartData.rawData1.length)
    case MODE_HEIKIN => AshiIterator.fromBuffer(this.mainChartData.heikinData, startCo, this.mainChartData.heikinData.length)
  }
  def getPriceAshiIterator(startCo: Int) =
    AshiIterator.fromBuffer(this.mainChartData.rawData1, startCo, this.mainChartData.rawData1.length)
  /**
   * When startCo is negative, placeholder candles for the future coordinates are put in front and
   * iteration starts at 0. For example, startCo -3 adds up to three empty candles, one for each
   * coordinate whose time the axis can compute.
   */
  def getPriceAshiIteratorWithFuture(startCo: Int) = {
    val futureAshi = createFutureAshi(startCo)
    val buf = futureAshi ++ this.mainChartData.rawData1
    val _startCo = if (futureAshi.length > 0) 0 else startCo
    val length = futureAshi.length + this.mainChartData.rawData1.length
    AshiIterator.fromBuffer(buf, _startCo, length)
  }

  /**
   * Reversed, so iteration runs from the oldest candle to the newest.
   */
  def getPriceAshiReverseIterator(startCo: Int) =
    AshiIterator.fromBuffer(this.mainChartData.rawData1.reverse, startCo, this.mainChartData.rawData1.length)
  def getPriceAshi2Iterator(startCo: Int) =
    AshiIterator.fromBuffer(this.mainChartData.rawData2, startCo, this.mainChartData.rawData2.length)
  def getAshiForMain(coordinate: Int) = this.mode match {
    case MODE_NORMAL =>
      if (this.mainChartData.rawData1.isDefinedAt(coordinate)) this.mainChartData.rawData1(coordinate)
      else null
    case MODE_HEIKIN =>
      if (this.mainChartData.heikinData.isDefinedAt(coordinate)) this.mainChartData.heikinData(coordinate)
      else null
  }
  def getAshi(coordinate: Int) =
    if (this.mainChartData.rawData1.isDefinedAt(coordinate)) this.mainChartData.rawData1(coordinate)
    else null
  def getAshi2(coordinate: Int) =
    if (this.mainChartData.rawData2.isDefinedAt(coordinate)) this.mainChartData.rawData2(coordinate)
    else null
  def getTime(coordinate: Int): RDateTime =
    if (coordinate < 0) null
    else mainChartData.rawData1(coordinate).logTime
  /**
   * Distance in candles between two positions, or None if either one cannot be located.
   */
  def range(time1: RDateTime, offset1: Int, time2: RDateTime, offset2: Int): Option[Int] = {
    this.findAshiCoordinate(time1, offset1).flatMap{a =>
      this.findAshiCoordinate(time2, offset2).map(b => (a - b).abs)
    }
  }
  /**
   * A null time means the newest candle. The result is None when there are no candles or the time
   * is before the oldest one. A time at or after the newest candle gives 0; otherwise findIndex is
   * used. The offset is then subtracted, so a match at 5 with offset 2 gives 3.
   */
  def findAshiCoordinate(time: RDateTime, ashiOffset: Int): Option[Int] = {
    val candles = this.mainChartData.rawData1
    // current
    val validateTime = if (time == null) {
      candles.headOption match {
        case Some(c) => c.logTime
        case _ => time
      }
    } else time

    candles.headOption.flatMap{ latest =>
      candles.lastOption.filter(_.logTime <= validateTime).flatMap{oldest =>
        val currentIndex = {
          if (latest.logTime <= validateTime) Some(0)
          else findIndex(validateTime)
        }
        currentIndex.map(_ - ashiOffset)
      }
    }
  }

  /**
   * rawData1 runs from newest to oldest. The search returns the index mid where
   * candles(mid).logTime <= time < candles(mid-1).logTime, which is the candle containing the
   * time. It starts at 1 because findAshiCoordinate handles index 0 and mid-1 must exist.
   */
  def findIndex(time: RDateTime): Option[Int] = {
    val candles = this.mainChartData.rawData1
    // binary search
    def find(left: Int, right: Int): Option[Int] = {
      if (left > right) None
      else {
        val mid = (left + right) / 2
        if (candles(mid).logTime > time) find(mid + 1, right)
        else if (time >= candles(mid - 1).logTime) find(left, mid - 1)
        else Some(mid)
      }
    }
    find(1, candles.size - 1)
  }

  /**
   * Result positions are shifted by the result's own offset and back by techGap, so that
   * coordinate startCo points at the matching result value.
   */
  def getTechResultIterator(kind: TechnicalKind, i: Int, startCo: Int): PriceIterator = {
    techCalcMap.get(kind).flatMap{ calc =>
      if (calc.resultBuf.isDefinedAt(i)) {
        val r = calc.resultBuf(i)
        Some(PriceIterator.fromBuffer(r.data, startCo + r.offset - this.techGap, r.length))
      } else None
    }.getOrElse(PriceIterator.empty)
  }
  def getTechResultIterator4(kind: TechnicalKind, i: Int, startCo: Int): AshiIterator = {
    techCalcMap.get(kind).flatMap{ calc =>
      if (calc.resultBuf.isDefinedAt(i)) {
        val r = calc.resultBuf(i)
        Some(AshiIterator.fromBuffer(r.data4, startCo + r.offset - this.techGap, r.length - r.offset))
      } else None
    }.getOrElse(AshiIterator.empty)
  }

  /**
   * Time left until the current candle closes. For 15-second candles at server second 100, 15 -
   * 100 % 15 = 5 seconds. For minute candles the time is counted from the ashi origin: with
   * 5-minute candles and 130 s past the origin, 300 - 130 = 170 s, shown as 02:50. Candles longer
   * than 60 minutes, and day candles counted from the NY close, include hours. Other types give
   * None.
   */
  def getCountDownString = ashiType match {
    case a: RCNSecAshi =>
      val nowLongTimeSec = tool.raptor.getTimeOnServerTime / 1000 // msec to sec
      val remainSec = a.nsec - nowLongTimeSec % a.nsec
      Some(new RTime(0, 0, remainSec.toInt).toFormatStringMMSS)

    case a: RCNMinAshi =>
      val originDateTime = getOriginDateTimeForNmin
      val originDiffLongTime = tool.raptor.nowOnServerTime.longTime - originDateTime.longTime
      val nSec = a.nmin * 60
      val remainSec = nSec - originDiffLongTime / 1000 % nSec
      val rtime = new RTime((remainSec / 3600).toInt, (remainSec % 3600 / 60).toInt, (remainSec % 60).toInt)
      if (a.nmin > 60)
        Some(rtime.toFormatString)
      else
        Some(rtime.toFormatStringMMSS)

    case RCAshiType.DAY =>
      val originDateTime = getOriginDateTimeForDay
      val originDiffLongTime = tool.raptor.nowOnServerTime.longTime - originDateTime.longTime
      val remainSec = 24 * 60 * 60 - originDiffLongTime / 1000 % (24 * 60 * 60)
      val rtime = new RTime((remainSec / 3600).toInt, (remainSec % 3600 / 60).toInt, (remainSec % 60).toInt)
      Some(rtime.toFormatString)

    case _ => None
  }
  /**
   * Tick charts have no future candles. Otherwise there is one empty candle with volume 0 for each
   * coordinate from startCo to -1; coordinates whose time the axis returns as null are skipped.
   */
  private def createFutureAshi(startCo: Int): IndexedSeq[RCPrice4] = {
    if (this.ashiType == RCAshiType.TICK) IndexedSeq.empty
    else {
      if (startCo >= 0) return IndexedSeq.empty

      val list = ListBuffer.empty[RCPrice4]
      for (coord <- startCo to -1) {
        val logTime = this.timeAxis.computeChartTimeBy(coord)
        if (logTime != null) list += new RCPrice4(logTime, null, null, null, null, 0L)
      }
      list.toIndexedSeq
    }
  }

  private def getOriginDateTimeForNmin = {
    val originTime = tool.raptor.getAshiOriginTime(timeOrigin)
    val now = tool.raptor.nowOnServerTime

    // Before today's origin time, the current candle began at the origin time of the previous day.
    val originDate = if (now.toRTime >= originTime) now.toRDate else now.toRDate.after(-1)

    RDateTime(originDate, originTime)
  }
  private def getOriginDateTimeForDay = {
    val originTime = tool.raptor.getNYCLTime
    val now = tool.raptor.nowOnServerTime

    val originDate = if (now.toRTime >= originTime) now.toRDate else now.toRDate.after(-1)
    RDateTime(originDate, originTime)
  }

}
