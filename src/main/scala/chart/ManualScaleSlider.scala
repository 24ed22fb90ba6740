/*
 * Vertical slider for a fixed chart range. The top arrow marks mainChartView.manualMax and the
 * bottom arrow marks manualMin, both as absolute rates. Dragging an arrow converts its position to
 * a rate, clamps it so that max stays above min by at least minStep, and fires topSliderMove or
 * bottomSliderMove with a Double. The handle between the arrows moves both together unless
 * vertical moves are disabled. The settings popup edits max, min and that flag, and shows their
 * difference in pips. onLayout places the arrows from manualMax and manualMin, and the scale
 * limits only widen after changes, except on area enter.
 */
package chart

import ui._
import chart.ScaleSlider._
import raptor.RDecimal
import assist.SettingRow
import assist.RowValue
import desktop.Content
import chart.design.ChartDesignModel

class ManualScaleSlider(chartDesignModel: ChartDesignModel) extends ScaleSlider(chartDesignModel){

  /**
   * Hovering shows the tooltip. Leaving hides it unless a drag is running. The outer slider is
   * revalidated so that layoutTooltip runs again.
   */
  val topSlider = new Slider('chart_axis_arrow_down) {
    override def onMouseEntered(e:MouseEvent) {
      super.onMouseEntered(e)
      showTooltip = true
      ManualScaleSlider.this.revalidate
    }
    override def onMouseExited(e:MouseEvent) {
      super.onMouseExited(e)
      if(!isDragging) showTooltip = false
      ManualScaleSlider.this.revalidate
    }
  }
  // Hidden until the pointer enters the slider area.
  topSlider.isVisible = false
  topSlider.onPress{e =>
    // The top arrow is drawn above its value line, so the line is its bottom edge.
    val lastY = topSlider.offset.y + topSlider.client.h
    e.target.dragTracer = new DragTracer {
      override def onStart{
        topSlider.isDragging = true
        topSlider.showTooltip = true
      }
      override def onDrag(dx:Int, dy:Int){
        // The top arrow can't go below the bottom of the track.
        val topSliderY = (lastY + dy).min(sliderPaddingTop + sliderH)
        // Nothing fires once the top line would pass the bottom arrow's top edge.
        if((bottomSlider.offset.y - topSliderY) >= 0){
          // minStep is the RDecimal built from 1 at cp.decimalEffectiveDigit, turned into text and
          // then Double. It is the smallest gap kept between max and min.
          val minStep = new RDecimal(1, cp.decimalEffectiveDigit).toString
          val value = ChartCalculator.clientToValue(sliderH, scaleMin, scaleMax, topSliderY - sliderPaddingTop)
          // The top value stays at least minStep above manualMin and at most maxRate.
          val value2 = value.max(mainChartView.manualMin + minStep.toDouble).min(maxRate)
          fireEvent(new Event('topSliderMove, ManualScaleSlider.this, value2))
        }
        e.consume
      }
      override def onExit{
        topSlider.isDragging = false
        topSlider.showTooltip = false
        // Widens the scale if the new max lies outside it, then lays out again.
        updateScaleMinMax
        revalidate //再描画
        e.consume
      }
    }
  }
  append(topSlider)
  
  val bottomSlider = new Slider('chart_axis_arrow_up) {
    override def onMouseEntered(e:MouseEvent) {
      super.onMouseEntered(e)
      showTooltip = true
      ManualScaleSlider.this.revalidate
    }
    override def onMouseExited(e:MouseEvent) {
      super.onMouseExited(e)
      if(!isDragging) showTooltip = false
      ManualScaleSlider.this.revalidate
    }
  }
  bottomSlider.isVisible = false
  bottomSlider.onPress{e =>
    // The bottom arrow hangs below its value line, so the line is its top edge.
    val lastY = bottomSlider.offset.y
    e.target.dragTracer = new DragTracer {
      override def onStart{
        bottomSlider.isDragging = true
        bottomSlider.showTooltip = true
      }
      override def onDrag(dx:Int, dy:Int){
        // The bottom arrow can't go above the top of the track.
        val bottomSliderY = (lastY + dy).max(sliderPaddingTop)
        if((bottomSliderY - (topSlider.offset.y + topSlider.client.h)) >= 0){
          val minStep = new RDecimal(1, cp.decimalEffectiveDigit).toString
          val value = ChartCalculator.clientToValue(sliderH, scaleMin, scaleMax, bottomSliderY - sliderPaddingTop)
          // The bottom value stays at least 0 and at most minStep below manualMax.
          val value2 = value.max(0.0).min(mainChartView.manualMax - minStep.toDouble)
          fireEvent(new Event('bottomSliderMove, ManualScaleSlider.this, value2))
        }
        e.consume
      }
      override def onExit{
        bottomSlider.isDragging = false
        bottomSlider.showTooltip = false
        updateScaleMinMax
        revalidate //再描画
        e.consume
      }
    }
  }
  append(bottomSlider)
  
  val sliderHandle = new SliderHandle(chartDesignModel)
  sliderHandle.isVisible = false
  // The handle drag is set up only while mainChartView.verticalMoveDisable is false. Otherwise
  // pressing the handle does nothing.
  sliderHandle.onPress{e =>
    if(!mainChartView.verticalMoveDisable){
      // Both lines are captured at press time, and each drag step adds the same total dy to both,
      // so the band keeps its pixel height.
      val lastTopY = topSlider.offset.y + topSlider.client.h
      val lastBottomY = bottomSlider.offset.y
      e.target.dragTracer = new DragTracer {
        override def onStart{}
        override def onDrag(dx:Int, dy:Int){
          // A step that would push either line out of the track fires nothing, and the band stays
          // at its last position.
          if((lastTopY + dy >= sliderPaddingTop) && (lastBottomY + dy <= (sliderPaddingTop + sliderH))){
            val minStep = new RDecimal(1, cp.decimalEffectiveDigit).toString
            val topSliderY = (lastTopY + dy).max(sliderPaddingTop).min(sliderPaddingTop + sliderH)
            val bottomSliderY = (lastBottomY + dy).max(sliderPaddingTop).min(sliderPaddingTop + sliderH)
            
            val valueMax0 = ChartCalculator.clientToValue(sliderH, scaleMin, scaleMax, topSliderY - sliderPaddingTop)
            val valueMin0 = ChartCalculator.clientToValue(sliderH, scaleMin, scaleMax, bottomSliderY - sliderPaddingTop)
            // Same clamps as the single-arrow drags, applied to both ends.
            val valueMax = valueMax0.max(mainChartView.manualMin + minStep.toDouble).min(maxRate)
            val valueMin = valueMin0.max(0.0).min(mainChartView.manualMax - minStep.toDouble)
            
            // Both events fire on every accepted step, top first.
            fireEvent(new Event('topSliderMove, ManualScaleSlider.this, valueMax))
            fireEvent(new Event('bottomSliderMove, ManualScaleSlider.this, valueMin))
          }
          e.consume
        }
        override def onExit{
          // No onStart flags here: the handle has no tooltip or drag state. Only the scale is
          // widened.
          updateScaleMinMax
          revalidate //再描画
          e.consume
        }
      }
    }
  }
  append(sliderHandle)
  
  
  val settingBtn = new SliderSettingButton with PopupRoot
  settingBtn.isVisible = false
  settingBtn.onPress{e =>
    val s = Content.createBaseSetting
    
    // Both rate rows get s.repaint as their change callback, so the pip label below recomputes
    // when either value changes.
    val maxRateRow = new SliderSettingRateRow(cp, s.repaint())
    val minRateRow = new SliderSettingRateRow(cp, s.repaint())
    // Read-only row whose text is worked out on each paint from maxRateRow minus minRateRow. It
    // ignores setValue and returns None, so it puts nothing into getParam.
    val pipRow = new Label(() => {
      val diff = maxRateRow.value - minRateRow.value
      s"${tool.raptor.fmtForUI.diffToPips(diff.value, cp)} pips"
    }, 'black_label, Style.CENTER) with RowValue {
      override def setValue(valueOpt:Option[Any]){}
      override def getValue():Option[Any] = None
    }
    
    // The checkbox returns a Map from its key to a Boolean, which the OK handler reads back.
    val vDisableCheck = RowValue.check(Seq("verticalMoveDisable" -> "チャートの縦移動を禁止する"))
    val vDisableRow = new SettingRow("verticalMoveDisable", "", vDisableCheck)
    
    // Custom measure: every SettingRow title is set to the widest title, at least titleminw,
    // except the checkbox row, whose title width is 0. The size is the widest child by the summed
    // heights, with one gap between each pair. Four rows of 20 with gap 4 give 92. It relies on s
    // having children, because max and reduce throw on an empty collection.
    s.onMeasure = () => {
      s.children.foreach(_.doMeasure)
      val rowList = s.children.collect{case row:SettingRow => row}.toList
      if(!rowList.isEmpty){
        val maxTW = (rowList.map(_.titleWidth).max) max s.titleminw
        rowList.foreach{r => 
          r.id match {
            case Symbol("verticalMoveDisable") =>
              r.setTitleWidth(0)
            case _ =>
              r.setTitleWidth(maxTW)
          }
          
          r.doMeasure()
        }
      }
      val w = (s.children.map{_.scroll.w}.max)
      val h = s.children.map{_.scroll.h}.reduce(_ + _ + s.gap)
      (w + s.padding.left_right, h + s.padding.top_bottom)
    }
    
    // The checkbox row has no title, so its value fills the whole client area.
    vDisableRow.onLayout = () => {
      val x = vDisableRow.padding.left
      val y = vDisableRow.padding.top
      val w = vDisableRow.client.w - vDisableRow.padding.left_right
      val h = vDisableRow.client.h - vDisableRow.padding.top_bottom
      vDisableRow.value.doLayoutWith(w, h)
      vDisableRow.value.offset(x, y)
    }
    
    s.addRow("maxRate", "上限", maxRateRow)
    s.addRow("pip", "pip差", pipRow)
    s.addRow("minRate", "下限", minRateRow)
    s.append(vDisableRow) //タイトルラベル無しで直接追加
    
    //初期選択済み
    _param += "maxRate" -> RDecimal.fromDoubleByRound(mainChartView.manualMax, cp.decimalEffectiveDigit).toString
    // Rates are rounded to cp.decimalEffectiveDigit before they are shown.
    _param += "minRate" -> RDecimal.fromDoubleByRound(mainChartView.manualMin, cp.decimalEffectiveDigit).toString
    // Stored in the same Map shape that the checkbox produces.
    _param += "verticalMoveDisable" -> Map("verticalMoveDisable" -> mainChartView.verticalMoveDisable)
    
    //設定値を反映
    s.setParam(_param.toMap)
    
    val pop = new Popup(s)
    s.onClick{e=>
      Option(e.target.id).foreach{
        case Symbol("ok") =>
          //MaxがMin以下にならないチェック
          if(maxRateRow.value <= minRateRow.value){
            // If OK is pressed with max at or below min, both rows go back to the current manual
            // values, so the events below send the existing range again.
            maxRateRow.value = RDecimal.fromDoubleByRound(mainChartView.manualMax, cp.decimalEffectiveDigit)
            minRateRow.value = RDecimal.fromDoubleByRound(mainChartView.manualMin, cp.decimalEffectiveDigit)
          }
          //値を保存
          _param ++= s.getParam
          
          //値を反映
          fireEvent(new Event('topSliderMove, ManualScaleSlider.this, maxRateRow.value.toDouble))
          fireEvent(new Event('bottomSliderMove, ManualScaleSlider.this, minRateRow.value.toDouble))
          
          // Reads the Boolean under the verticalMoveDisable key, with false if it is missing.
          vDisableCheck.getValue.foreach{
            case value:Map[String, Boolean] =>
              mainChartView.verticalMoveDisable = value.getOrElse("verticalMoveDisable", false)
          }
          
          // Widens the scale to the new range, then lays out again.
          updateScaleMinMax
          revalidate //再描画
          
          pop.close
        case _ =>
      }
    }
    
    settingBtn.showAsPulldown(settingBtn, pop)
  }
  append(settingBtn)
  
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    //コンポの大きさを決める
    children.foreach(_.doMeasure)

    // The first layout seeds the manual range from the chart's displayed range.
    if(mainChartView.manualMin.isNaN && mainChartView.manualMax.isNaN){
      mainChartView.manualMin = mainChartView.displayMin
      mainChartView.manualMax = mainChartView.displayMax
    }
    
    // The default scale is set only while both limits are still NaN.
    if (scaleMin.isNaN && scaleMax.isNaN) setDefaultScaleMinMax
    
    // Track height in pixels between the reserved top and bottom areas.
    sliderH = client.h - sliderPaddingTop - sliderPaddingBottom
    val sliderX = w / 2 - topSlider.scroll.w / 2
    // Same mapping as the current-rate slider: y = sliderPaddingTop + sliderH·(scaleMax −
    // v)/(scaleMax − scaleMin), with values beyond a limit pinned to that track end.
    val topSliderY = if(mainChartView.manualMax >= scaleMax) sliderPaddingTop else {
      (sliderH * (scaleMax - mainChartView.manualMax) / (scaleMax - scaleMin) + sliderPaddingTop).toInt
    }
    val bottomSliderY = if(mainChartView.manualMin <= scaleMin) sliderPaddingTop + sliderH else {
      (sliderH * (scaleMax - mainChartView.manualMin) / (scaleMax - scaleMin) + sliderPaddingTop).toInt
    }
    
    topSlider.doLayout
    topSlider.offset(sliderX, topSliderY - topSlider.client.h)
    // The tooltip shows the rate rounded to cp.decimalEffectiveDigit.
    layoutTooltip(true, RDecimal.fromDoubleByRound(mainChartView.manualMax, cp.decimalEffectiveDigit).toString, topSliderY - topSlider.client.h)
    
    bottomSlider.doLayout
    bottomSlider.offset(sliderX, bottomSliderY)
    layoutTooltip(false, RDecimal.fromDoubleByRound(mainChartView.manualMin, cp.decimalEffectiveDigit).toString, bottomSliderY)
    //handle
    sliderHandle.doLayoutWith(-1, bottomSliderY - topSliderY + 2)
    // The handle covers the band with one pixel of overlap past each line.
    sliderHandle.offset(w / 2 - sliderHandle.scroll.w / 2, topSliderY - 1)
    
    settingBtn.doLayout
    // The setting button sits above the gap, the 4-pixel margin and the scale-change area.
    settingBtn.offset(sliderX, client.h - padding.bottom - sliderGap - 4 - settingBtn.client.h - scaleChangeHeight)
    
    scaleCangeButton.foreach{b =>
      b.doLayoutWith(30, -1)
      b.offset(client.w / 2 - b.client.w / 2, client.h - padding.bottom - b.client.h - 4)
    }
  }
  
  /**
   * The scale is the whole chart range widened 10% on each side. For example, 140..160 becomes
   * 138..162.
   */
  override def setDefaultScaleMinMax(){
    //スケールの上限下限を計算
    val (min, max) = getWholeChartMinMax
    scaleMin = min
    scaleMax = max
  }
  
  /**
   * Only widens the limits to include the manual range.
   */
  override def updateScaleMinMax(){
    if(mainChartView.manualMax > scaleMax ) scaleMax = mainChartView.manualMax
    if(mainChartView.manualMin < scaleMin ) scaleMin = mainChartView.manualMin
  }
  
  /**
   * On entering the area, the scale becomes the union of the widened chart range and the manual
   * range, so both arrows fit.
   */
  override def updateScaleMinMaxAreaEnter(){
    val (min, max) = getWholeChartMinMax
    
    //スケールの上限下限を反映
    scaleMax = mainChartView.manualMax.max(max)
    scaleMin = mainChartView.manualMin.min(min)
  }
}
