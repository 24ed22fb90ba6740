/*
 * Hosts the main chart and a container of oscillator sub-charts in a vertical split, and passes
 * zoom, model changes and Control-key state on to them. A wheel turn becomes a zoom step unless a
 * parallel-move trendline action is waiting on its second click. Zoom sets candle width and gap on
 * the main view, copies them to every oscillator, then fires 'onChangeAshiWidth with the old and
 * new ashiGap. setModel gives one model to both sides before clearing the decorator's measure
 * area. The sub-chart container stacks its children top to bottom, giving title-only oscillators a
 * fixed strip and sharing the rest of the height evenly.
 */
package chart

import chart.TrendLineAction.MoveParallel
import chart.design.ChartDesignModel
import chart.trendline.TrendLineTool
import ui._

import scala.math._
import java.awt.event.KeyEvent

import contents.Chart

object ChartView {
  val MOUSEMOVE_DELAY = 20
}

/** チャートを構成するViewの親Viewの役割を行うViewです.
*/
class ChartView(
    chart:Chart,
    chartDesignModel:ChartDesignModel,
    settingModel:SettingModel,
    agreementModel:AgreementHistoryModel,
    trendLineTool:TrendLineTool,
    buySellAvr:BuySellAvr,
    isAnalyzeMode:Boolean,
    clickParamList:Seq[Map[String, Int]]
    ) extends DirectKeyWatcher with StyleCompo with Wheeler {
  
  val mainChartView = new MainChartView(
      chart,
      chartDesignModel,
      settingModel, 
      agreementModel, 
      trendLineTool, 
      buySellAvr,
      isAnalyzeMode,
      clickParamList)

  //サブチャートを束ねるView
  val subChartView = new SubChartView {
    
    override def isVisible() = ! isNoChild
          
    def updateDisplayMinMax() {
      children.collect{case o:OscillatorView => o}.foreach(_.updateDisplayMinMax)
    }
    
    var lastMousePosX = 0
  
    // Each of these setters forwards only to OscillatorView children; any other child type is
    // skipped.
    def setCandleWidth(cw:Int) {children.collect{case o:OscillatorView => o}.foreach(_.candleWidth = cw)}
    def setCandleGap(cg:Int) {children.collect{case o:OscillatorView => o}.foreach(_.candleGap = cg)}
    def setAshiCoodinate(ac:Int) {children.collect{case o:OscillatorView => o}.foreach(_.ashiCoordinate = ac)}
    def setAshiCoodinateOpt(ac:Option[Int]) {children.collect{case o:OscillatorView => o}.foreach(_.technicalInfoView.ashiCoodinateOpt = ac)}
    def setModel(m:ChartModel) {children.collect{case o:OscillatorView => o}.foreach(_.setModel(m))}
    def setMousePos(mx:Option[Int], my:Option[Int]):Unit = children.collect{case o:OscillatorView => o}.foreach(_.setMousePos(mx, my))
    def initializeManualMinMax() = children.collect{case o:OscillatorView => o}.foreach(_.initializeManualMinMax)
          
    onLayout = () => {
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      val hGap = 6
      children foreach {_.doMeasure()}
      // Height left after the 6-pixel gaps between children. For example, h = 300 with three
      // children gives 288; if one child is title-only and osch is 23, then remainH is 265, subCnt
      // is 2, eachH is 132 and mod is 1, so the other two children get 133 and 132, which fills 23
      // + 133 + 132 = 288 exactly.
      val hgapH = h - hGap * (children.length - 1)
      val tonly = children.collect{case o:OscillatorView => o}.count(_.getDisplayType() == OscillatorView.DISPLAY_MODE_TITLE_ONLY)
      // Title-only strip height is the font height plus 12, but never less than 23 pixels.
      val osch = max(tool.getFontMetrics(chartDesignModel.designCustomizeItem().charactorFont).height + 10 + 2, 23)
      val remainH = hgapH - tonly * osch
      // Kept at 1 or more so the division below never divides by zero when every child is
      // title-only or there are none. eachH is at least osch, so the total can exceed h.
      val subCnt = math.max(children.length - tonly, 1)
      val eachH = math.max(remainH / subCnt, osch)
      var mod = remainH % subCnt
      
      children foreach {c =>
        val th = c match {
            case osc:OscillatorView if osc.getDisplayType() == OscillatorView.DISPLAY_MODE_TITLE_ONLY => osch
          case _ =>
            // The leftover pixels go one each to the first non-title children, in order.
            if(mod > 0){
              mod -= 1
              eachH + 1
            }  else {
              eachH
            }
        }
        c doLayoutWith (w, th)
        c.offset(x, y)
        y += th + hGap
      }
      
      // Runs once every child has its final size and offset.
      updateDisplayMinMax
    }
  }
  
  val split = Split.vertical2(mainChartView, subChartView)
  split.ratio = 0.7
  append(split)
      
  onMeasure = () => {
    children foreach (_.doMeasure())
    // Width is the widest child and height is the sum of the children's heights, each with padding
    // added.
    val w = children.map(_.scroll.w).max
    val h = children.map(_.scroll.h).reduce(_ + _)
    (w + padding.left_right, h + padding.top_bottom)
  }
  onLayout = () =>{
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    split doLayoutWith (w, h)
    split.offset(x, y)
  }
  
  override def onWheel(me:MouseEvent, amount:Int) {
    mainChartView.decorator.decoratorAction match {
      // While the second click of a parallel-move trendline action is in progress, the wheel is
      // ignored; otherwise each event zooms by 2 in the wheel's direction.
      case Some(m:MoveParallel) if m.isStartSecondClick =>
      case _ => zoom(signum(amount) * 2)
    }
  }
      
  def zoom(delta:Int) {
    // Captured before width and gap change, so the event can carry both the old and new values.
    val oldAshiGap = mainChartView.ashiGap    
    
    // At minimum width with no gap, zooming in keeps the width and only the gap changes. Otherwise
    // the width moves by delta, clamped to the min/max range.
    val newCandleWidth = {
      if(mainChartView.candleWidth == ChartCommonData.minAshiWidth && mainChartView.candleGap == 0 && delta.signum > 0) {
        mainChartView.candleWidth
      } else {
        (mainChartView.candleWidth + delta).min(ChartCommonData.maxAshiWidth).max(ChartCommonData.minAshiWidth)
      }
    }
    
    // The gap is 1 except at minimum width. With delta 2 from minimum width and gap 0, the width
    // stays and the gap becomes 1; the next zoom-in widens by 2. Zooming out from there returns to
    // minimum width with gap 1, because the old width was above minimum; one more zoom-out sets
    // the gap to 0.
    val newCandleGap = if(mainChartView.candleWidth == ChartCommonData.minAshiWidth) {
      delta.signum match {
        case -1 => 0
        case 0 => mainChartView.candleGap
        case 1 => 1
      }
    } else {
      1
    }
    
      mainChartView.candleWidth = newCandleWidth
      mainChartView.candleGap = newCandleGap
      // Oscillators take the main view's values after they are assigned, so every pane shares one
      // width and gap.
      subChartView.setCandleWidth(mainChartView.candleWidth)
      subChartView.setCandleGap(mainChartView.candleGap)
  
      val newAshiGap = mainChartView.ashiGap
      fireEvent(new Event('onChangeAshiWidth, this, (oldAshiGap, newAshiGap)))
  }
  
  /**
   * チャートのモデルを変更します。
   */
  def setModel(newModel:ChartModel) {
    mainChartView.setModel(newModel)
    subChartView.setModel(newModel)
    mainChartView.decorator.clearMeasureArea
  }

  /**
   * Both press and release of Control forward the event's current Control-down flag, so the main
   * view follows the key's state.
   */
  override def onKeyPressed(e:KeyEvent){
    super.onKeyPressed(e)
    e.getKeyCode() match {
      case KeyEvent.VK_CONTROL => mainChartView.keyDownFromChartView(e.isControlDown())
      case _ =>
    }
  }
  

  override def onKeyReleased(e:KeyEvent){
    super.onKeyReleased(e)
    e.getKeyCode() match {
      case KeyEvent.VK_CONTROL => mainChartView.keyDownFromChartView(e.isControlDown())
      case _ =>
    }
  }
  
  
}
