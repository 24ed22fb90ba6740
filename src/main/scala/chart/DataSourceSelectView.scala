/*
 * A rounded bar for one chart that lets the user pick the currency pair, bar type, chart form and
 * data type, plus sync groups for the pair and the bar type. Each child opens its own popup or
 * menu and reports the choice by firing an event with the new code as detail; the bar itself
 * changes no model. setModel must run before the first measure or press, because onMeasure and
 * several handlers read chartModel, which starts as null. onMeasure refreshes the pair and form
 * texts and sums the visible children into strW, which paint uses to place the bar's icon.
 */
package chart

import app._
import assist._
import contents.Chart
import ui._
import ui.Style.{LEFT, CENTER}
import scala.reflect.Selectable.reflectiveSelectable
import raptor.{RCAshiType, RCDataSrc}

//========================================================================================
//  DataSourceSelectView
//========================================================================================

/**
 * データソースを選択させるためのビュー
 */
class DataSourceSelectView(chart:Chart) extends FullStyle with Popupper with Area51 {

  this.styleId = 'chart_datasource_btn
  this.padding(9, 0, 6, 0)

  /**
   * Sum of visible child widths plus gaps, written by onMeasure and read by paint to put the icon
   * after the items.
   */
  var strW = 0
  val strIconGap = 9

  private var chartModel:ChartModel = null
  val hgap = 4
  /**
   * Assigned from outside; while it is null, onMeasure leaves the chart-form text as it was.
   */
  var mainChartView:MainChartView = _
  val settingModel = chart.settingModel

  /** 通貨ペア選択 */
  val cpSelector: DataSourceItem { val nFlag: NationalFlag } = new DataSourceItem {

    // 通貨ペアの国旗アイコン
    val nFlag = new NationalFlag {
      // The flag is shown only when the app setting equals 1.
      override def isVisible:Boolean = tool.appSetting.getNationalFlgVisible == 1
    }

    // Space reserved left of the text for the flag: the flag image width plus a 3px gap, or 0
    // while the flag is hidden.
    def nFlagW = if (nFlag.isVisible) NationalFlag.imagesSize.w + 3 else 0

    override def isStrong:Boolean = {
      isRollover || nFlag.isRollover || isCPAreaEnter
    }

    override def paint(g:UI.Graph):Unit = {
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // テキストを描画
      g.color = style.asColor('color)
      g.font  = style.asFont('font)
      // The text starts after the flag, shifted right by nFlagW.
      g.draw(text, x + nFlagW, y, w, h, LEFT, CENTER)

      // ストロングモードの時はアンダーラインを描く
      if (isStrong) {
        val fm = g.sg.getFontMetrics()
        val lh = (fm.getAscent() + fm.getDescent())
        g.sg.fillRect(x, y + h - (h-lh)/2, w, 1)
      }
    }

    append(nFlag)

    // Entering and leaving this item fire sync on/off events with the item as source, so listeners
    // outside the bar can react to the hover.
    onAreaEntered ((e) => fireEvent(new Event('cpSelectorSyncOn,  this)))
    onAreaExited  ((e) => fireEvent(new Event('cpSelectorSyncOff, this)))

    onPress((e) => {
      // The picker opens at the model's current pair, and the chosen pair's code is sent as the
      // onChangeCp detail.
      CurrencyPairSelect.show(this, this, tool.raptor.cpMap(chartModel.cpCode))((cp) => fireEvent(new Event('onChangeCp, this, cp.code)))
    })

    onMeasure = () => {
      nFlag.doMeasure()
      val tw = tool.stringWidth(fm, text)
      val th = fm.height
      (tw + nFlagW + padding.left_right, th + padding.top_bottom)
    }

    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom
      // Centres the flag vertically: with h=20 and a flag height of 12, nFlagY = y+4.
      val nFlagY = y + (h - nFlag.scroll.h) / 2
      nFlag.doLayout()
      nFlag.offset(x, nFlagY)
    }
  }

  /** 足種別選択 */
  val ashiTypeSelector = new DataSourceItem {
    onPress((e) => {
      val ashiPopup = AshiTypeSelector.createAshiPopup()
      ashiPopup.on('onAshi, (e:Event) => {
        // The popup detail is a bar-type code. The label text is updated before the event fires,
        // so it is already current when listeners see the change.
        val code = e.detail.asInstanceOf[Int]
        setText(RCAshiType.getByCode(code).text)
        fireEvent(new Event('onChangeAshiType, this, code))
        hidePopup()
      })
      pulldown(new Popup(ashiPopup, _ => {}))
    })

    override def isStrong:Boolean = {
      isRollover || isAshiAreaEnter
    }

    onAreaEntered ((e) => fireEvent(new Event('ashiSelectorSyncOn,  this)))
    onAreaExited  ((e) => fireEvent(new Event('ashiSelectorSyncOff, this)))
  }

  /** グループ選択 */
  val cpGroupSelector = new DataSourceIconItem with Tooltiper {

    // Hidden unless grouping is enabled in the chart settings; hidden children are skipped by the
    // bar's measure and layout.
    override def isVisible:Boolean = settingModel.isUseGrouping

    setTooltipText("通貨ペアの連動を設定します")
    // Hover repaints the whole bar, not only this icon.
    onAreaExited ((e) => DataSourceSelectView.this.repaint())
    onAreaEntered((e) => DataSourceSelectView.this.repaint())

    onPress((e) => {
      val popup = GroupingSelector.createGroupPopup()
      popup.on('onGroup, (e:Event) => {
        val code = e.detail.asInstanceOf[String]
        // An unknown code leaves the icon unchanged, but the event still fires with that code.
        SyncGroup.getByCode(code).foreach(this.setGroup(_))
        fireEvent(new Event('onChangeCpGroup, this, code))
        hidePopup()
      })
      pulldown(new Popup(popup, _ => {}), Popupper.DownwardCenter)
    })

  }

  /** グループ選択 */
  val ashiGroupSelector = new DataSourceIconItem with Tooltiper {

    override def isVisible:Boolean = settingModel.isUseGrouping

    setTooltipText("足種の連動を設定します")
    onAreaExited ((e) => DataSourceSelectView.this.repaint())
    onAreaEntered((e) => DataSourceSelectView.this.repaint())

    onPress((e) => {
      val popup = GroupingSelector.createGroupPopup()
      popup.on('onGroup, (e:Event) => {
        val code = e.detail.asInstanceOf[String]
        SyncGroup.getByCode(code).foreach(this.setGroup(_))
        fireEvent(new Event('onChangeAshiGroup, this, code))
        hidePopup()
      })
      pulldown(new Popup(popup, _ => {}), Popupper.DownwardCenter)
    })

  }

  /** チャート形式の選択 */
  val formTypeSelector = new DataSourceItem {
    // Hidden for tick bars and for BIDASK data, the same cases in which DataSource.normalize does
    // not keep a free chart-form choice.
    override def isVisible:Boolean = {
      val ashiType = chartModel.ashiType
      val dataType = chartModel.dataType
      if (ashiType == RCAshiType.TICK) {
        false
      } else if (dataType == RCDataSrc.BIDASK) {
        false
      } else {
        true
      }
    }

    onPress((e) => {
      val m = new Menu()
      Seq(RCChartForm.CANDLE, RCChartForm.LINE, RCChartForm.AREA, RCChartForm.HEIKIN,
        RCChartForm.BAR_HLC, RCChartForm.BAR_OHLC).foreach(v => m.addItem(Symbol(v.code.toString), v.text))
      val pop = new Popup(m)

      m.onClick((e) => {
        val symbol = e.target.id
        if (symbol != null) {
          // Menu item ids are chart-form codes stored as symbols, so the name parses back to an
          // Int. A target without an id only closes the popup.
          val code = symbol.name.toInt
          setText(RCChartForm.getByCode(code).text)
          // The new text can change this item's width, so the whole bar is revalidated.
          DataSourceSelectView.this.revalidate()
          fireEvent(new Event('onChangeFormType, this, code))
        }
        pop.close()
      })
      showAsPulldown(this, pop)
    })
  }

  /** データ種別の選択 */
  val dataTypeSelector = new DataSourceItem {
    onPress((e) => {
      val m = new Menu()
      // One menu entry for each RCDataSrc value, with the value's code as the item id.
      RCDataSrc.values.foreach(v => m.addItem(Symbol(v.code.toString), v.text))
      val pop = new Popup(m)

      m.onClick((e) => {
        val symbol = e.target.id
        if (symbol != null) {
          val code = symbol.name.toInt
          setText(RCDataSrc.getByCode(code).text)
          fireEvent(new Event('onChangeDataType, this, code))
        }
        pop.close()
      })
      showAsPulldown(this, pop)
    })
  }

  // 子要素の設定
  this.append(cpSelector)
  this.append(cpGroupSelector)
  this.append(ashiTypeSelector)
  this.append(ashiGroupSelector)
  this.append(formTypeSelector)
  this.append(dataTypeSelector)

  // モデルを設定し、各選択項目の表示を更新します
  def setModel(updatechartModel:ChartModel):Unit = {
    // Keeps the model for onMeasure and the press handlers, which read its pair, bar type and data
    // type.
    chartModel = updatechartModel

    // 足種別の表示設定
    ashiTypeSelector.setText(chartModel.ashiType.text)

    // データ種別の表示設定
    dataTypeSelector.setText(chartModel.dataType.text)

    // グループ
    cpGroupSelector.setGroup(chartModel.settingModel.cpGroup)
    ashiGroupSelector.setGroup(chartModel.settingModel.ashiGroup)

    // チャート形式の表示設定は onMeasure で行います
  }

  /**
   * 通貨ペア選択に表示する文字列を作成します
   * 通貨ペアの連動範囲が OFF 以外の場合は [] で囲みます。
   */
  def createCpText(code:Int):String = {
    // Example: the pair text is shown as is when the scope is OFF; any other scope wraps it as "["
    // + text + "]". mkString on a String joins its characters with an empty separator.
    val scope = CPSyncScope.get(chart)
    if (scope == CPSyncScope.OFF) {
      tool.raptor.cpMap(code).text
    } else {
      tool.raptor.cpMap(code).text.mkString("[", "", "]")
    }
  }

  /**
   * The bar is strong while the pointer is anywhere in its area.
   */
  override def isStrong:Boolean = isAreaEntering

  /**
   * 自要素の描画処理を行います
   */
  override def paint(g:UI.Graph):Unit = {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // 背景の描画
    g.color = getBgColor
    g.fillRoundRect(0, 0, client.w, client.h)
    g.color = getBorderColor
    g.drawRoundRect(0, 0, client.w, client.h)

    // アイコンの描画
    g.draw(getIconImage, x + strW + strIconGap, y, icon.getIconWidth, h, LEFT, CENTER)
  }

  // 最小サイズの計算
  onMeasure = () => {

    // Pair flag and text are rebuilt on every measure, so a new pair or sync scope shows up after
    // the next revalidate.
    cpSelector.nFlag.cp = tool.raptor.cpMap(chartModel.cpCode)
    cpSelector.setText(createCpText(chartModel.cpCode))
    if (mainChartView != null) {
      formTypeSelector.setText(mainChartView.formType.text)
    }
    children.withFilter(_.isVisible).foreach(_.doMeasure())
    val cs = children.withFilter(_.isVisible).toArray
    // Gaps go only between items: widths 40, 18 and 30 give 40+18+4=62, then 62+30+4=96.
    strW = cs.map(_.scroll.w).reduce(_ + _ + hgap)
    val h  = cs.map(_.scroll.h).max

    // 自要素の推奨サイズを返します
    (strW + strIconGap + icon.getIconWidth + padding.left_right, h + padding.top_bottom)
  }

  // 子要素の配置処理
  onLayout = () => {
    // x advances by each visible child's width plus hgap, and each child is centred vertically
    // within the content height.
    var x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    children.withFilter(_.isVisible).toArray.foreach(l => {
      l.doMeasure()
      l.doLayout()
      l.offset(x, (h - l.scroll.h) / 2)
      x += l.client.w + hgap
    })
  }

}
