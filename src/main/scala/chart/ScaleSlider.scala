/*
 * Shared base for the vertical scale sliders. It holds the scale limits, track geometry,
 * CP-derived maxRate and the popup parameter map, and it reveals its children and draws the
 * rounded track only while the pointer is in its area. Subclasses fill in the three scale hooks
 * and their own onLayout.
 */
package chart

import scala.collection._

import ui._
import ui.UI._
import chart.ScaleSlider._
import util.Config
import raptor.RDecimal
import raptor.CP
import chart.design.ChartDesignModel

object ScaleSlider {
  val toolTipAreaWidth = 50
  val rateAreaWidth = 53
  val sliderWidth = 23
  val sliderBoxWidth = 40
  val barWidth = 3
  /**
   * 103 pixels: the tooltip and rate areas side by side.
   */
  val boxWidth = toolTipAreaWidth + rateAreaWidth
  val sliderGap = 4
  val imagesSize = Size(15, 15)
  val scaleChangeHeight = 30
}

abstract class ScaleSlider(chartDesignModel: ChartDesignModel) extends StyleCompo with Area51 with RightClickable {
  /**
   * Has to be assigned before layout, setCP or any drag, because every scale calculation reads it.
   */
  var mainChartView:ManualScaleChart = _
  onMeasure = () => {
    (ScaleSlider.sliderWidth, 50)
  }
  // On area enter, all children are shown and the subclass resets the scale before layout runs
  // again.
  onAreaEntered{e =>
    children.foreach(_.isVisible = true)
    updateScaleMinMaxAreaEnter()
    revalidate
  }
  onAreaExited{e =>
    children.foreach(_.isVisible = false)
    repaint()
  }
  padding(0, 9, 0, 1)
  
  var sliderH = 0
  
  var cp:CP = null
  var maxRate:Double = Double.NaN
  /**
   * Derives maxRate from Config.rateKetaMax at cp.decimalEffectiveDigit and resets the scale. For
   * subclasses whose default reads mainChartView, that field must already be set.
   */
  def setCP(_cp:CP){
    cp = _cp
    maxRate = new RDecimal(Config.rateKetaMax, cp.decimalEffectiveDigit).toDouble
    setDefaultScaleMinMax()
  }
  
  var scaleCangeButton:Option[Compo] = None
  /**
   * Sets isAreaEntering so that paint draws the track without a hover.
   */
  def forceVisible(){
    isAreaEntering = true
    children.foreach(_.isVisible = true)
    updateScaleMinMaxAreaEnter
    revalidate
  }
  def setScaleChangeButton(button:Compo){
    button.isVisible = false
    scaleCangeButton = Some(button)
    append(button)
  }
  
  def setDefaultScaleMinMax(){
  }
  
  var scaleMax:Double = Double.NaN
  var scaleMin:Double = Double.NaN
  
  def updateScaleMinMax(){}
  def updateScaleMinMaxAreaEnter(){}
  
  /**
   * The top reserve is padding.top plus a 4-pixel gap and one 15-pixel arrow image. The bottom
   * reserves two images, three gaps and the 30-pixel scale-change area.
   */
  val sliderPaddingTop = padding.top + sliderGap + imagesSize.h
  val sliderPaddingBottom = padding.bottom + sliderGap + imagesSize.h + sliderGap + imagesSize.h + sliderGap + scaleChangeHeight
  def getWholeChartMinMax = {
    def expand10(min:Double, max:Double) = {
      val s = (max - min) * 0.1
      (min - s, max + s)
    }
    // With no chart data this falls back to 0..1, which widens to −0.1..1.1.
    val (tmpWholeMin, tmpWholeMax) = mainChartView.getChartDataMinMax.getOrElse((0.0, 1.0))
    expand10(tmpWholeMin, tmpWholeMax)
  }
  /**
   * No-op until the owner assigns a function. Subclasses call it on every layout with the arrow's
   * y position.
   */
  var layoutTooltip = (isTop:Boolean, text:String, y:Int) => {}
  
  /**
   * Insertion-ordered values for the settings popup, kept across popup openings.
   */
  val _param = mutable.LinkedHashMap.empty[String, Any]
  
  override def paint(g:Graph){
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom - scaleChangeHeight - 4
    
    val barGap = 11
    // The inner bar is inset by barGap at both ends, and also shortened by one gap plus one image
    // height.
    val barH = h - (barGap + sliderGap + imagesSize.h + barGap)
    
    val design =  chartDesignModel.designCustomizeItem()
    if(isAreaEntering){
      g.color = design.manualScaleBar1
      g.antiOn
      g.sg.fillRoundRect(w / 2 - sliderWidth / 2, y, sliderWidth, h, sliderWidth, sliderWidth)
      g.color = design.manualScaleBar2
      g.antiOn
      g.sg.fillRoundRect(w / 2 - barWidth / 2, y + barGap, barWidth, barH, barWidth, barWidth)
    }
  }
}
