/*
 * Draws a compact line chart of every closing price in the model, with an optional current-rate
 * line, inside a framed background. It also places a draggable rectangle over the part of the data
 * the main chart currently shows. setModel supplies the model, and updateDisplayMinMax computes
 * displayMinMax, which layout reads. The right-click menu sets sizeSymbol, which fixes the height.
 * Clicks and drags are reported as events for listeners to act on.
 */
package chart

import chart.design.ChartDesignModel
import raptor.RCPrice4
import ui._

class WholeChartView(chartDesignModel: ChartDesignModel, settingModel: SettingModel) extends ChartViewer with StyleCompo with RightClickable {
  var chartHeight = 0
  private var chartModel: ChartModel = null
  var mainChartView: MainChartView = _
  var sizeSymbol: Symbol = 'small

  /**
   * Body height in pixels for each size choice. 'none gives 0, so only padding remains.
   */
  private val sizeMap = Map[Symbol, Int]('none -> 0, 'small -> 24, 'medium -> 42, 'large -> 63)

  //描画
  override def paint(g: UI.Graph) {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // A zero body height ('none size) skips all drawing, including the frame.
    if (h == 0) {
      return
    }
    val design = chartDesignModel.designCustomizeItem()

    g.color = design.chartFrameColor
    g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
    g.sg.drawRect(0, 0, client.w - 1, client.h - 1)

    //背景塗りつぶし
    g.color = design.wholeChartBGColor
    g.sg.fillRect(x + 1, y + 1, w - 2, h - 2)

    // Past this point only the frame and background are drawn until the model is running and a
    // value range exists.
    if (chartModel.status != ChartModel.ST_RUNNING) return
    if (displayMin.isNaN || displayMax.isNaN) return

    chartHeight = h - 2
    chartWidth = w - 2

    if (chartModel.getMainChartLength == 0) return

    //現在値ラインを先に描画する
    if (settingModel.displayCurrentRate || settingModel.displayCurrentRateBidAsk) {
      if (chartModel.getMainChartLength != 0) {
        //ローソク足情報の取得
        val latestAshiInfo = chartModel.getLatestAshiInfo
        latestAshiInfo._1 match {
          case Some(a) =>
            //現在値ラインの描画
            val close_y  = ChartCalculator.valueToClient(chartHeight, displayMin, displayMax, a.close.toDouble)
            ChartRender.drawHorizontalLine(g, w - 2, close_y, design.currentRateLineStroke, design.currentRateLineColor)
          case None =>
        }
      }
    }

    //終値折れ線-----------------------------------------------------------------------------------------------

    // ローソク足1本あたりの横幅(px)
    val pixelParData: Double = if (chartModel.getMainChartLength != 0) chartWidth.toDouble / (chartModel.getMainChartLength - 1).toDouble else 1.0

    //クリッピングスタート
    g.create(0,0,client.w,client.h)

    val ashiIt = chartModel.getPriceAshiIterator(0)

    val it = PriceIterator.fromAshiClose(ashiIt)
    ChartRender.drawPolyLineForWholeChart(g, it, pixelParData, chartHeight, chartWidth, displayMin, displayMax, design.wholeChartLineStroke, design.wholeChartLineColor)

    //クリッピングエンド
    g.restore
  }

  def calcTechnical(data: Seq[RCPrice4]) {}

  private val rightClickRoot = new PopupRoot {}

  //表示域矩形
  private val displayAreaRect = new DisplayAreaRect(chartDesignModel) with RightClickable { area =>

    //マウスクリック
    override def onMousePress(e: MouseEvent) {
      super.onMousePress(e)
      if (e.isLeftBtn) {
        // The rectangle's offset is captured at press time, so each drag event carries both the
        // cumulative movement and the start position.
        val lastX = offset.x
        val lastY = offset.y
        var movedX = 0
        var movedY = 0
        dragTracer = new DragTracer() {
          def onStart() {}

          def onDrag(dx: Int, dy: Int) {
            movedX = dx
            movedY = dy
            fireEvent(new Event('onChartDrag, area, (movedX, movedY, lastX, lastY)))
          }

          def onExit() {
            // Only the horizontal distance is reported when the drag ends.
            fireEvent(new Event('onChartDragExited, area, movedX))
          }
        }
      }
    }

    //右クリックメニュー
    onContext { _ => showMenu() }
  }

  append(displayAreaRect)

  //measure
  onMeasure = () => {
    // Children are measured first so their scroll sizes are current. A size key missing from
    // sizeMap falls back to 32.
    children.foreach { _.doMeasure() }
    val w = children.map(_.scroll.w).max
    val h = sizeMap.get(sizeSymbol) match {
      case Some(a) => a
      case None => 32
    }
    (w + padding.left_right, h + padding.top_bottom)
  }

  //Layout
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    //表示域矩形の配置
    if (sizeSymbol != 'none && chartModel != null && chartModel.getMainChartLength != 0 && mainChartView != null) {
      //メインチャートで表示されているローソク足の番号
      val startAshiCoordinate = mainChartView.ashiCoordinate
      val endAshiCoordinate = mainChartView.ashiCoordinate + mainChartView.displayableCandleAmount

      // 'manual and 'autoCurrentRate take the main chart's body range as it is. Other modes widen
      // it by 10% on each side, for example 100..110 becomes 99..111.
      val (mainMin, mainMax) = settingModel.verticalScaleType match {
        case 'manual | 'autoCurrentRate => (mainChartView.chartBodyMin, mainChartView.chartBodyMax)
        case _ =>
          //自動、ローソク足の高安を含む
          val margin = (mainChartView.chartBodyMax - mainChartView.chartBodyMin) * 0.1
          (mainChartView.chartBodyMin - margin, mainChartView.chartBodyMax + margin)
      }

      if (!mainMin.isNaN && !mainMax.isNaN) {
        //チャート全体の表示域の高さ、幅
        val w = client.w - padding.left_right - 2
        val h = client.h - padding.top_bottom - 2
        //全体チャートの最小値、最大値
        val (wholeMin, wholeMax) = displayMinMax
        //表示域矩形の幅、高さ、位置計算
        val rectWidth = (w * (endAshiCoordinate - startAshiCoordinate) / chartModel.getMainChartLength).max(displayAreaRect.scroll.w)
        val rectHeight = if (wholeMax != wholeMin) (h * (mainMax - mainMin) / (wholeMax - wholeMin)).toInt.max(displayAreaRect.scroll.h) else h
        // The position counts back from the right edge. Start 0 with 50 visible, length 200 and w
        // 300 gives x 225, so the rectangle ends at 300.
        val rectX = w * (chartModel.getMainChartLength - endAshiCoordinate) / chartModel.getMainChartLength
        //最大値と最小値が等しい時は上端に表示
        val rectY = if (wholeMax != wholeMin) math.ceil(h * (wholeMax - mainMax) / (wholeMax - wholeMin)).toInt else 0
        //矩形の配置
        displayAreaRect.doMeasure()
        displayAreaRect.doLayoutWith(rectWidth.min(client.w), rectHeight)
        displayAreaRect.offset(rectX, rectY + 1)
      }
    }
  }

  //右クリックメニュー
  onContext { _ => showMenu() }

  /**
   * Offers four size choices in the "size" group. Choosing one stores the symbol, fires
   * onWholeChartSizeChange, revalidates the parent so measure runs again with the new height, and
   * closes the popup.
   */
  def showMenu() {
    //メニューポップアップ
    val menu = new Menu

    menu.addSelectableItem('small, "小", 1, "size")
    menu.addSelectableItem('medium, "中", 2, "size")
    menu.addSelectableItem('large, "大", 3, "size")
    menu.addSelectableItem('none, "隠す", 0, "size")

    // 初期状態でチェックを入れとく
    menu.getItem(sizeSymbol).foreach { _.isSelected = true}

    menu.onClick {e =>
      Option(e.target).foreach {
        _ match {
          case item: MenuItem =>
            sizeSymbol = item.id
            fireEvent(new Event('onWholeChartSizeChange, this, item))
            parent.revalidate
            rightClickRoot.hidePopup
          case _ =>
        }
      }
    }

    val popupMenu = new Popup(menu, _ => {})

    rightClickRoot.showAsContext(tool, popupMenu)
  }

  /**
   * Pads the data's low/high by 10% of their spread, for example 100..120 becomes 98..122. With no
   * data both values are NaN, which makes paint stop early.
   */
  def updateDisplayMinMax() = if (chartModel.getMainChartLength != 0) {
    val modelMinMax = chartModel.mainChartData.minmaxD

    val high = modelMinMax._2
    val low = modelMinMax._1
    //全体チャートの値は、念のために上下10%程度広めにとっておく。
    val diff = modelMinMax._2 - modelMinMax._1
    displayMinMax = (low - diff * 0.1, high + diff * 0.1)
  } else {
    displayMinMax = (Double.NaN, Double.NaN)
  }

  def setModel(updatechartModel: ChartModel) {
    this.chartModel = updatechartModel
  }

  /**
   * A left click reports its position in this view's local coordinates.
   */
  override def onMousePress(e: MouseEvent) {
    super.onMousePress(e)
    if (e.isLeftBtn) {
      fireEvent(new Event('onWholeChartClick, this, e.posOnLocal(this)))
    }
  }
}
