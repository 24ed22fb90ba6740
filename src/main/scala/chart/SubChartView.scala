/*
 * Stacks oscillator panes under the main chart. Subclasses supply the setters for sizing,
 * coordinates, model and mouse position. addOscillator builds each OscillatorView, copies the main
 * chart's candle width, gap, coordinate and cross-line visibility into it, and appends it as a
 * child. oscillators and resetTechnical then work over those children.
 */
package chart

import chart.design.ChartDesignModel
import chart.technical.{TechnicalKind, TechnicalList}
import ui._

/**
 * The pane under the main chart that holds the oscillator views (ChartView.subChartView builds it).
 */
abstract class SubChartView extends StyleCompo {
  var lastMousePosX: Int
  def updateDisplayMinMax(): Unit
  def setCandleWidth(cw: Int): Unit
  def setCandleGap(cg: Int): Unit
  def setAshiCoodinate(ac: Int): Unit
  def setAshiCoodinateOpt(ac: Option[Int]): Unit
  def setModel(m: ChartModel): Unit
  def setMousePos(mx: Option[Int], my: Option[Int]): Unit
  def initializeManualMinMax(): Unit

  /**
   * Filters children by type on every call, so it reflects each append without a separate list and
   * skips children of any other type.
   */
  def oscillators: Seq[OscillatorView] = children.collect { case o: OscillatorView => o }.toSeq

  /** Adds the pane of an oscillator technical, aligned with the main chart. */
  def addOscillator(kind: TechnicalKind, chartView: ChartView, chartDesignModel: ChartDesignModel, settingModel: SettingModel,
                    technicalList: TechnicalList, model: ChartModel): OscillatorView = {
    val o = new OscillatorView(kind, chartView, chartDesignModel, settingModel, technicalList)
    o.technicalInfoView.technicalList = technicalList
    o.technicalInfoView.appendTechnical(kind)
    o.candleWidth = chartView.mainChartView.candleWidth
    o.candleGap = chartView.mainChartView.candleGap
    o.ashiCoordinate = chartView.mainChartView.ashiCoordinate
    o.crossLineVisible = chartView.mainChartView.crossLineVisible
    // A pane added while no model is given keeps none until setModel is called on it.
    if (model != null) o.setModel(model)
    append(o)
    o
  }

  /**
   * Every oscillator's info view resets the technical, but only a pane whose own kind matches also
   * refreshes its slider.
   */
  def resetTechnical(kind: TechnicalKind): Unit = oscillators.foreach { o =>
    o.technicalInfoView.resetTechnical(kind)
    if (o.kind == kind) o.setSliderCP()
  }
}
