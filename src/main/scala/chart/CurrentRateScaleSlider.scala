/*
 * Vertical slider that sets a pip width centred on the current rate. The top arrow marks
 * currentRate plus half the width and the bottom arrow marks currentRate minus half. Dragging
 * either arrow turns its pixel position into a rate, measures its distance from the current rate
 * in pips, doubles it and fires topSliderMove or bottomSliderMove with that width. onLayout then
 * places the arrows again from mainChartView.currentRatePip, not from the drag offset. The
 * settings popup edits the same width directly. The scale limits are seeded by
 * setDefaultScaleMinMax, reset on area enter and only widened after each change.
 */
package chart

import ui._
import chart.ScaleSlider._
import desktop.Content
import chart.design.ChartDesignModel

class CurrentRateScaleSlider(chartDesignModel: ChartDesignModel) extends ScaleSlider(chartDesignModel){

  /**
   * Hovering shows the tooltip. Leaving hides it unless a drag is running, so the tooltip stays up
   * while dragging past the arrow. The outer slider is revalidated so that onLayout calls
   * layoutTooltip again.
   */
  val topSlider = new Slider('chart_axis_arrow_down) {
    override def onMouseEntered(e:MouseEvent) {
      super.onMouseEntered(e)
      showTooltip = true
      CurrentRateScaleSlider.this.revalidate
    }
    override def onMouseExited(e:MouseEvent) {
      super.onMouseExited(e)
      if(!isDragging) showTooltip = false
      CurrentRateScaleSlider.this.revalidate
    }
  }
  // Hidden until the pointer enters the slider area, where ScaleSlider shows all children.
  topSlider.isVisible = false
  topSlider.onPress{e =>
    // The top arrow sits above its value line, so the line is its bottom edge, not its offset.
    val lastY = topSlider.offset.y + topSlider.client.h
    e.target.dragTracer = new DragTracer {
      override def onStart{
        topSlider.isDragging = true
        topSlider.showTooltip = true
      }
      override def onDrag(dx:Int, dy:Int){
        // The top arrow can't go below the bottom of the track.
        val topSliderY = (lastY + dy).min(sliderPaddingTop + sliderH)
        // The event fires only while the top line stays at or above the bottom arrow's top edge,
        // so the two arrows never cross.
        if((bottomSlider.offset.y - topSliderY) >= 0){
          val currentRate = mainChartView.getCurrentRate
          val value = ChartCalculator.clientToValue(sliderH, scaleMin, scaleMax, topSliderY - sliderPaddingTop)
          val a = value - currentRate
          // Example: with decimalEffectiveDigit 3, current rate 150.000 and a dragged value of
          // 150.020, a is 0.020, pip is 20 and newPip is 40. The value is doubled because it
          // covers both sides of the rate, and it is clamped to 1..99999.
          val pip = a * Math.pow(10, cp.decimalEffectiveDigit)
          val newPip = (pip * 2).max(1.0).min(99999.0)
          fireEvent(new Event('topSliderMove, CurrentRateScaleSlider.this, newPip.toInt))
        }
        e.consume
      }
      override def onExit{
        topSlider.isDragging = false
        topSlider.showTooltip = false
        // Widens the scale so that the new band fits, then lays out again with the updated pip
        // width.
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
      CurrentRateScaleSlider.this.revalidate
    }
    override def onMouseExited(e:MouseEvent) {
      super.onMouseExited(e)
      if(!isDragging) showTooltip = false
      CurrentRateScaleSlider.this.revalidate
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
          val currentRate = mainChartView.getCurrentRate
          val value = ChartCalculator.clientToValue(sliderH, scaleMin, scaleMax, bottomSliderY - sliderPaddingTop)
          // Mirror of the top arrow: the distance is measured below the current rate.
          val a = currentRate - value
          val pip = a * Math.pow(10, cp.decimalEffectiveDigit)
          val newPip = (pip * 2).max(1.0).min(99999.0)
          
          fireEvent(new Event('bottomSliderMove, CurrentRateScaleSlider.this, newPip.toInt))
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
  append(sliderHandle)
  
  /**
   * The settings button opens a popup with one pip-width row.
   */
  val settingBtn = new SliderSettingButton with PopupRoot
  settingBtn.isVisible = false
  settingBtn.onPress{e =>
    // _param is a field of ScaleSlider, so any value saved on OK is kept between openings, apart
    // from pip, which is reseeded below.
    val s = Content.createBaseSetting
    
    val pipRow = new SliderSettingPipRow(s.repaint())
    
    //初期選択済み
    _param += "pip" -> mainChartView.currentRatePip.toString
    
    s.addRow("pip", "pip幅", pipRow)
    
    //設定値を反映
    s.setParam(_param.toMap)
    
    val pop = new Popup(s)
    // Only the OK button acts, and other clicks inside the popup are ignored. On OK the entered
    // width goes out as a single topSliderMove event, because the band is symmetric. An empty row
    // sends 0.
    s.onClick{e=>
      Option(e.target.id).foreach{
        case Symbol("ok") =>
          //値を保存
          _param ++= s.getParam
          //値を反映
          fireEvent(new Event('topSliderMove, CurrentRateScaleSlider.this, pipRow.valueOpt.map{_.toInt}.getOrElse(0)))
          
          updateScaleMinMax
          revalidate //再描画
          pop.close
        case _ =>
      }
    }
    // Shows the popup as a pulldown anchored at the button.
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
    // The first layout, with both limits still NaN, sets the default scale before any pixel
    // mapping.
    if (scaleMin.isNaN && scaleMax.isNaN) setDefaultScaleMinMax
    
    // Track height in pixels between the reserved top and bottom areas.
    sliderH = client.h - sliderPaddingTop - sliderPaddingBottom
    val sliderX = w / 2 - topSlider.scroll.w / 2
    val currentRate = mainChartView.getCurrentRate
    // Example: currentRatePip 40 with 3 digits gives 40 / 2 / 1000 = 0.02, so the band is the
    // current rate ± 0.02.
    val minMaxHalf = mainChartView.currentRatePip / 2.0 / Math.pow(10, cp.decimalEffectiveDigit)
    val topValue = currentRate + minMaxHalf
    val bottomValue = currentRate - minMaxHalf
    // Rates map to pixels with y = sliderPaddingTop + sliderH·(scaleMax − v)/(scaleMax −
    // scaleMin). For example, scale 149.9..150.1, sliderH 200 and v 150.02 give 200·0.08/0.2 = 80
    // pixels below the track top. Values at or beyond a limit pin to that end.
    val topSliderY = if(topValue >= scaleMax) sliderPaddingTop else {
      (sliderH * (scaleMax - topValue) / (scaleMax - scaleMin) + sliderPaddingTop).toInt
    }
    val bottomSliderY = if(bottomValue <= scaleMin) sliderPaddingTop + sliderH else {
      (sliderH * (scaleMax - bottomValue) / (scaleMax - scaleMin) + sliderPaddingTop).toInt
    }
    
    topSlider.doLayout
    // Top arrow above its line, bottom arrow below its line, as the drag handlers assume.
    topSlider.offset(sliderX, topSliderY - topSlider.client.h)
    layoutTooltip(true, mainChartView.currentRatePip.toString, topSliderY - topSlider.client.h)
    
    bottomSlider.doLayout
    bottomSlider.offset(sliderX, bottomSliderY)
    layoutTooltip(false, mainChartView.currentRatePip.toString, bottomSliderY)
    
    //handle
    sliderHandle.doLayoutWith(-1, bottomSliderY - topSliderY + 2)
    // The handle starts one pixel above the top line and is two pixels taller than the gap, so it
    // overlaps both lines by one pixel.
    sliderHandle.offset(w / 2 - sliderHandle.scroll.w / 2, topSliderY - 1)
    
    settingBtn.doLayout
    // The setting button sits above the gap, the 4-pixel margin and the scale-change area at the
    // bottom.
    settingBtn.offset(sliderX, client.h - padding.bottom - sliderGap - 4 - settingBtn.client.h - scaleChangeHeight)
    
    scaleCangeButton.foreach{b =>
      b.doLayoutWith(30, -1)
      b.offset(client.w / 2 - b.client.w / 2, client.h - padding.bottom - b.client.h - 4)
    }
  }
  
  /**
   * Centres the scale on the current rate, with half the span of the whole chart range, which is
   * already widened 10%. Example: data 140..160 becomes 138..162, half is 12, and a rate of 150
   * gives 138..162.
   */
  override def setDefaultScaleMinMax(){
    //スケールの上限下限を計算
    val currentRate = mainChartView.getCurrentRate
    val (min, max) = getWholeChartMinMax
    val minMaxHalf = Math.abs(max - min) / 2
    scaleMax = currentRate + minMaxHalf
    scaleMin = currentRate - minMaxHalf
  }
  
  /**
   * Only widens the limits to cover the band and never narrows them.
   */
  override def updateScaleMinMax(){
    val currentRate = mainChartView.getCurrentRate
    val minMaxHalf = mainChartView.currentRatePip / 2.0 / Math.pow(10, cp.decimalEffectiveDigit)
    val topValue = currentRate + minMaxHalf
    val bottomValue = currentRate - minMaxHalf
    if(topValue > scaleMax ) scaleMax = topValue
    if(bottomValue < scaleMin ) scaleMin = bottomValue
  }
  
  /**
   * On entering the area, the scale is reset to the band itself, at least
   * ChartCommonData.defaultCurrentRatePip wide. The arrows then sit at or inside the track ends.
   */
  override def updateScaleMinMaxAreaEnter(){
    val pip = mainChartView.currentRatePip.max(ChartCommonData.defaultCurrentRatePip)
    //スケールの上限下限を計算
    val currentRate = mainChartView.getCurrentRate
    val minMaxHalf = pip / 2.0 / Math.pow(10, cp.decimalEffectiveDigit)
    scaleMax = currentRate + minMaxHalf
    scaleMin = currentRate - minMaxHalf
  }
}
