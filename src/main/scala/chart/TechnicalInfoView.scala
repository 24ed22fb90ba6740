/*
 * Shows one row per technical indicator in a chart strip. In detail mode the rows are stacked with
 * their titles aligned and show values at the crossline bar. In simple mode they sit side by side
 * and show names only, and in invisible mode the strip takes no space. Charts that are not the
 * main chart also get two arrow toggle buttons, each visible only for one oscillator display type;
 * clicking one fires an event carrying the oscillator kind. Pressing a row opens a
 * TechnicalSetting pulldown whose actions update technicalList and fire events upward. chartModel,
 * chartViewer and technicalList start unset and are assigned from outside before rows are
 * appended, measured or painted.
 */
package chart

import java.awt.Color

import chart.design.ChartDesignModel
import chart.technical.CDecimal
import chart.technical.TechnicalInfo
import chart.technical.TechnicalKind
import chart.technical.TechnicalList
import ui.Event
import ui.Style
import ui.StyleCompo
import ui.UI.Graph
import ui.FullStyle
import ui.Popup
import ui.PopupRoot

/**
 * Layout mode codes, compared against setting.technicalInfoLayout in measure, layout and paint.
 */
object TechnicalInfoView {
  val MODE_DETAIL = 0
  val MODE_SIMPLE = 1
  val MODE_INVISIBLE = 2
}

class TechnicalInfoView(designModel: ChartDesignModel, setting: SettingModel, isMainChart: Boolean)
    extends StyleCompo with PopupRoot {

  styleId = 'chart_technical_info
  var chartModel: ChartModel = _
  var chartViewer: ChartViewer = _
  /**
   * Bar coordinate used for value lookup, rewritten on every detail-mode paint of a row: Some(0)
   * when the crossline is off, otherwise the viewer's crossline coordinate, which may be None.
   */
  var ashiCoodinateOpt: Option[Int] = None
  var monochromeMode = false

  def removeAll() = children.foreach(_.removeMe())
  var technicalList: TechnicalList = null

  def layoutMode = setting.technicalInfoLayout

  /**
   * Some only when the viewer is an OscillatorView. The arrow buttons use it both for visibility
   * and for the kind they put in their event.
   */
  def getTechKind = chartViewer match {
    case oscillatorView: OscillatorView => Some(oscillatorView.kind)
    case _ => None
  }

  var rightArrowButton: Option[ChartImageToggleButton] = None
  var downArrowButton: Option[ChartImageToggleButton] = None
  // The right arrow shows when the oscillator displays its title only, and clicking it asks for
  // full display. The down arrow shows when everything is displayed, and clicking it asks to turn
  // the detail off.
  if (!isMainChart) {
    rightArrowButton = Some(new ChartImageToggleButton('triangle_right) {
      override def isVisible = getTechKind match {
        case Some(k: TechnicalKind) => setting.getOsciTechDisplayType(k) == OscillatorView.DISPLAY_MODE_TITLE_ONLY
        case _ => false
      }
    })
    append(rightArrowButton.get)

    downArrowButton = Some(new ChartImageToggleButton('triangle_down) {
      override def isVisible = getTechKind match {
        case Some(k: TechnicalKind) => setting.getOsciTechDisplayType(k) == OscillatorView.DISPLAY_MODE_ALL
        case _ => false
      }
    })
    append(downArrowButton.get)

    rightArrowButton.get.onClick { _ =>
      getTechKind.foreach(k => fireEvent(Event('onClickOsciTechnicalDetailDisplayAllOn, null, k)))
    }

    downArrowButton.get.onClick { _ =>
      getTechKind.foreach(k => fireEvent(Event('onClickOsciTechnicalDetailDisplayOff, null, k)))
    }
  }

  padding(7, 4, 7, 3)

  // Measurement runs before any reduce or max, so a strip with no children returns padding only;
  // reduce on an empty list would throw. The sums below map over all children, so arrow buttons
  // that are present contribute their scroll size as well. When buttons exist, another 18 px is
  // reserved.
  onMeasure = () => {

    val fm = tool.getFontMetrics(designModel.designCustomizeItem(monochromeMode).charactorFont)

    getLayoutMode match {
      case _ if (isNoChild) => (padding.left_right, padding.top_bottom)
      case TechnicalInfoView.MODE_SIMPLE => {

        for (c <- children.collect { case p: InfoItems => p }) {
          c.titleW = tool.stringWidth(fm, c.techInfo.kind.text)
          c.titleH = fm.height
          c.doMeasure()
        }
        // The reduce adds 5 between neighbours: widths 40, 60 and 30 give 40+60+5 = 105, then
        // 105+30+5 = 140.
        val w = children.map(c => c.scroll.w).reduce(_ + _ + 5) + (if (!rightArrowButton.isDefined && !downArrowButton.isDefined) 0 else 18)
        val h = children.map(c => c.scroll.h).max
        (w + padding.left_right, h + padding.top_bottom)
      }
      case TechnicalInfoView.MODE_DETAIL => {
        // A shared title column as wide as the widest "name:" text and never under 90 px, so
        // values in stacked rows start at the same x.
        val maxtitleW = children.collect { case p: InfoItems => p }.map(c => tool.stringWidth(fm, c.techInfo.kind.text + ":")).max.max(90)
        for (c <- children.collect { case p: InfoItems => p }) {
          c.titleW = maxtitleW
          c.titleH = fm.height.max(15)
          c.doMeasure()
        }
        val w = children.map(_.scroll.w).max + (if (!rightArrowButton.isDefined && !downArrowButton.isDefined) 0 else 18)
        val h = children.map(_.scroll.h).sum
        (w + padding.left_right, h + padding.top_bottom)
      }
      case TechnicalInfoView.MODE_INVISIBLE => (0, 0)
    }

  }

  // Visible buttons go first at the left, each laid out at 18×18 and centred vertically
  // (client.h/2 - 8), advancing x by 24. Detail mode then stacks rows downward by their heights.
  // Simple mode advances x by each row's width plus 5, which matches the gap used in measurement.
  onLayout = () => {

    var x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    def buttonLayout(btn: Option[ChartImageToggleButton]) = btn.foreach(b => {
      if (b.isVisible) {
        b.onMeasure
        b.doLayoutWith(18, 18)
        b.offset(x, client.h / 2 - 8)
        x += 24
      }
    })

    getLayoutMode match {
      case TechnicalInfoView.MODE_DETAIL => {
        buttonLayout(rightArrowButton)
        buttonLayout(downArrowButton)
        for (c <- children.collect { case p: InfoItems => p }) {
          c.doLayout
          c.offset(x, y)
          y += c.client.h
        }
      }
      case TechnicalInfoView.MODE_SIMPLE => {
        buttonLayout(rightArrowButton)
        buttonLayout(downArrowButton)
        for (c <- children.collect { case p: InfoItems => p }) {
          c.doLayout
          c.offset(x, y)
          x += c.client.w
          x += 5
        }
      }
      case TechnicalInfoView.MODE_INVISIBLE =>
    }

  }

  /**
   * The row is built from the TechnicalInfo held at append time. On press, the info is fetched
   * again so the dialog reflects any replacement since then.
   */
  def appendTechnical(kind: TechnicalKind) = {
    val a = new InfoItems(technicalList.getTechnicalInfo(kind), setting, chartViewer)
    append(a)

    a.onPress { _ =>

      val techInfo = technicalList.getTechnicalInfo(kind)

      val d = new TechnicalSetting(techInfo)

      val popup = new Popup(d, _ => {})

      d.onClick { e =>
        // Buttons are told apart by id name, and a null id is ignored. "ok" closes the popup.
        // "way2" replaces the list entry with techInfo.init(tool), announces the reset kind, then
        // reloads the editor with the new info.
        Option(e.target.id).foreach(_.name match {
          case "ok" => popup.close
          case "way2" => {
            val initTechInfo = techInfo.init(tool)
            technicalList.replace(initTechInfo)
            fireEvent(Event('onResetTechnicalSetting, this, initTechInfo.kind))
            d.initlalizeEditor(initTechInfo)
            d.revalidate
          }
          case _ =>
        })
      }

      d.deleteBtn.onClick { _ =>
        popup.close
        fireEvent(Event('onDeleteTechnical, this, techInfo))
      }

      // Rereads the list rather than using the press-time techInfo, so the event carries the info
      // as it stands after the edit.
      d.onChangeTechnical { _ =>
        val newTechInfo = technicalList.getTechnicalInfo(kind)
        fireEvent(Event('onChangeTechnicalSetting, this, newTechInfo))
      }

      showAsPulldown(a, popup)

    }

  }

  /**
   * Matches rows by kind and updates only the first match; an absent kind is a no-op. The new info
   * is used from the next measure and paint.
   */
  def resetTechnical(kind: TechnicalKind) = {
    children.collect { case x: InfoItems => x }.find { _.techInfo.kind == kind }.foreach(c => {
      c.techInfo = technicalList.getTechnicalInfo(kind)
    })
  }

  def removeTechnical(techInfo: TechnicalInfo) = {
    children.collect { case x: InfoItems => x }.find { _.techInfo.kind == techInfo.kind }.foreach(_.removeMe)
  }

  def getLayoutMode = layoutMode

  override def paint(g: Graph) = {
    g.color = border
    g.sg.drawRect(0, 0, client.w - 1, client.h)
  }

  /**
   * One indicator row. titleW and titleH are assigned by the parent's measure just before
   * doMeasure, so this row's own size depends on them.
   */
  class InfoItems(var techInfo: TechnicalInfo, setting: SettingModel, chartViewer: ChartViewer) extends FullStyle {

    styleId = 'chart_technical_info
    padding(0, 1, 0, 1) //left, top, right, bottom
    id = Symbol(s"tech${techInfo.kind.code}")

    var titleW = 0
    var titleH = 0
    private val boxSize = 8 //パラメータ項目の四角い色見本の一辺サイズ
    private val boxGap = 2 //色見本の箱と見出し漢字項目の隙間
    private val paramW = 250 //１パラメータの枠サイズ
    private val paramGap = 5 //各パラメータの隙間
    /**
     * Running maximum text width per parameter position in techInfo.params, 30 slots. Widths only
     * grow, so columns keep their place as crossline values change, until resetParamTextWidth
     * clears them.
     */
    var paramTextWidthArray = Array.fill(30)(0)

    private def paramList = techInfo.params.filter(item => item.isDrawable && item.enabled)

    //パラメータ文字列幅の記録をリセットする
    def resetParamTextWidth = paramTextWidthArray = Array.fill(30)(0)

    // In detail mode, HEIKIN and the OTHER_CP kinds reserve a fixed 8+2+250+400 = 660 px after the
    // title. Other kinds reserve 260 per drawable param plus 5 between params. For example, 3
    // params with titleW 90 give 90 + 780 + 10 = 880, plus padding.
    onMeasure = () => {

      val layoutMode = getLayoutMode

      layoutMode match {
        case TechnicalInfoView.MODE_DETAIL => {
          //技術指標別で専用のエリアサイズを確保
          techInfo.kind match {
            case TechnicalKind.HEIKIN => {
              val w = titleW + (boxSize + boxGap + paramW + 400)
              (w + padding.left_right, titleH + padding.top_bottom)
            }
            case TechnicalKind.OTHER_CP | TechnicalKind.OTHER_CP_OSC => {
              val w = titleW + (boxSize + boxGap + paramW + 400)
              (w + padding.left_right, titleH + padding.top_bottom)
            }
            case _ => {
              val w = titleW + paramList.length * (boxSize + boxGap + paramW) + (paramList.length - 1) * paramGap
              (w + padding.left_right, titleH + padding.top_bottom)
            }
          }
        }
        case TechnicalInfoView.MODE_SIMPLE => (titleW + padding.left_right, titleH + padding.top_bottom)
        case TechnicalInfoView.MODE_INVISIBLE => (0, 0)
      }

    }

    override def paint(g: Graph) = {

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      val design = designModel.designCustomizeItem(monochromeMode)
      g.color = design.charactorColor
      g.font = design.charactorFont
      val fm = tool.getFontMetrics(design.charactorFont)

      var textInfoWidth = 0
      val layoutMode = getLayoutMode

      layoutMode match {
        case TechnicalInfoView.MODE_SIMPLE => {
          // 指標名
          g.draw(techInfo.kind.text, x, y, w, h, Style.LEFT, Style.CENTER)
          textInfoWidth = titleW
        }
        case TechnicalInfoView.MODE_DETAIL => {
          var tx = x
          // The title text is drawn in a 100 px box, but the cursor advances by titleW, the
          // aligned column width set by the parent.
          g.draw(techInfo.kind.text + ":", tx, y, 100, h, Style.LEFT, Style.CENTER)
          tx += titleW

          // Draws a red "停止中" only when a past date is shown and the param's ashi type code is
          // present, nonzero and differs from the chart's current ashi type. It leaves the colour
          // red, so callers set the colour again afterwards.
          def paintStopText(ashiTypeCodeOpt: Option[Int]): Unit = {
            //停止中チェック
            if (chartModel.pastDate.isDefined && ashiTypeCodeOpt.nonEmpty && !ashiTypeCodeOpt.contains(0) && !ashiTypeCodeOpt.contains(chartModel.ashiType.code)) {
              val stopText = "停止中"
              g.color = Color.RED
              g.font = design.charactorFont
              val _tw = tool.stringWidth(fm, stopText)
              g.draw(stopText, tx, y, _tw, h, Style.LEFT, Style.CENTER)
              tx += _tw + paramGap
            }
          }

          // An unknown code gives a null type, and then nothing is drawn and the cursor does not
          // move.
          def paintAshiTypeText(ashiTypeCodeOpt: Option[Int]): Unit = {
            ashiTypeCodeOpt.foreach { ashiTypeCode =>
              val ashiType = raptor.RCAshiType.getByCode(ashiTypeCode)
              if (ashiType != null) {
                val tw = tool.stringWidth(fm, ashiType.text)
                g.draw(ashiType.text, tx, y, tw, h, Style.LEFT, Style.CENTER)
                tx += tw + paramGap
              }
            }
          }

          // calc is null when chartModel is null or has no calculation for this kind.
          val calc = Option(chartModel).flatMap { _.techCalcMap.get(techInfo.kind) }.getOrElse(null)
          if (setting.crossLineType == 'crossline_off) {
            ashiCoodinateOpt = Some(0)
          } else {
            ashiCoodinateOpt = chartViewer.ashiCoordinateOfCrossline
          }

          // With both a coordinate and a calc, the value for param index i comes from
          // calc.getResult(i, co). Otherwise every lookup yields None and only labels are drawn.
          val pinfoGen: (technical.TechParam, Int) => Option[CDecimal] = ashiCoodinateOpt match {
            case Some(co) if (calc != null) => { (info: technical.TechParam, i: Int) => calc.getResult(i, co) }
            case _ => { (info: technical.TechParam, i: Int) => None }
          }

          techInfo.kind match {
            // Shows open, high, low and close of the first result at the coordinate. With no
            // coordinate or a null price, nothing is drawn and textInfoWidth stays 0.
            case TechnicalKind.HEIKIN => {
              val marginLeft = 4
              val marginBotom = 4
              g.color = design.charactorColor
              g.font = design.charactorFont
              for (co <- ashiCoodinateOpt) {
                val price = chartModel.getTechResultIterator4(techInfo.kind, 0, co).next
                if (price != null) {
                  val t = f"始値:${price.open}  高値:${price.high}  安値:${price.low}  終値:${price.close}"

                  val tw = tool.stringWidth(fm, t)
                  g.draw(t, tx, y, tw, h, Style.LEFT, Style.CENTER)
                  textInfoWidth = titleW + tw + paramGap
                }
              }
            }
            case TechnicalKind.OTHER_CP | TechnicalKind.OTHER_CP_OSC => {
              val sb = new StringBuilder

              // Uses the first param's cpCode only. A colour box is drawn for a cp found in cpMap,
              // and its name plus OHLC from the raw sub chart data at the coordinate are appended;
              // lift returns None for an out-of-range index.
              techInfo.params.lift(0).foreach(info => {
                info.cpCode.foreach { cpCode =>
                  tool.raptor.cpMap.get(cpCode).foreach { cpInfo =>
                    g.color = info.lineColor
                    g.sg.fillRect(tx, y + (h - boxSize) / 2, boxSize, boxSize) //色見本

                    tx += boxSize
                    tx += boxGap
                    sb.append(cpInfo.text + " ")
                    for (
                      co <- ashiCoodinateOpt;
                      subData <- chartModel.subChartContainer.getSubChartDataByKind(techInfo.kind);
                      price <- subData.rawData1.lift(co)
                    ) {
                      val t = f"始値:${price.open}  高値:${price.high}  安値:${price.low}  終値:${price.close}"
                      sb.append(t)
                    }
                  }
                }
              })
              if (sb.nonEmpty) {
                val t = sb.toString
                g.color = design.charactorColor
                g.font = design.charactorFont
                val tw = tool.stringWidth(fm, t)
                g.draw(t, tx, y, tw, h, Style.LEFT, Style.CENTER)
                textInfoWidth = titleW + tw + paramGap + boxSize + boxGap
              }
            }
            case _ => {
              // Kinds not calculated per term show a single ashi type, taken from the param at
              // ashiTypeParamIndex and skipped when its code is 0. Per-term kinds show stop text
              // and ashi type for each param inside the loop below.
              if (!techInfo.kind.isCalculatePerTerm) {
                for (
                  info <- techInfo.params.lift(techInfo.ashiTypeParamIndex) if !info.ashiTypeCode.contains(0)
                ) {
                  paintStopText(info.ashiTypeCode) //停止中チェック
                  g.color = design.charactorColor
                  g.font = design.charactorFont
                  paintAshiTypeText(info.ashiTypeCode)
                }
              }
              // zipWithIndex comes before the filter, so i stays the param's position in params,
              // which is what getResult, createParamStr and paramTextWidthArray index by.
              for ((info, i) <- techInfo.params.zipWithIndex.filter(p => p._1.isDrawable && p._1.enabled)) {
                if (techInfo.kind.isCalculatePerTerm) {
                  //期間が存在する指標用
                  paintStopText(info.ashiTypeCode) //停止中チェック
                }
                g.color = info.lineColor
                g.sg.fillRect(tx, y + (h - boxSize) / 2, boxSize, boxSize) //色見本
                tx += boxSize
                tx += boxGap
                g.color = design.charactorColor
                g.font = design.charactorFont
                if (techInfo.kind.isCalculatePerTerm) {
                  if (!info.ashiTypeCode.contains(0)) // 足種無し(コード0)の場合は足種名を描かない
                    paintAshiTypeText(info.ashiTypeCode)
                }
                // Without an output param definition, the text is "text[param] value". For
                // example, MA with param 25 and value 1234.5 gives "MA[25] 1234.5", and "MA[25]"
                // when no value is available. A null param drops the brackets.
                val t = if (techInfo.isDefinedOutputParam) techInfo.createParamStr(i, calc, ashiCoodinateOpt, tool) else {
                  pinfoGen(info, i) match { //値取得
                    case Some(p) => {
                      if (info.param != null) {
                        info.text + "[" + info.param.toString + "] " + p.toString
                      } else {
                        info.text + " " + p.toString
                      }
                    }
                    case None => {
                      if (info.param != null) {
                        info.text + "[" + info.param.toString + "]"
                      } else {
                        info.text
                      }

                    }
                  }
                }
                // The column keeps its widest text so far, and the cursor then moves by that width
                // plus twice paramGap (10 px).
                paramTextWidthArray(i) = paramTextWidthArray(i) max tool.stringWidth(fm, t)
                g.draw(t, tx, y, paramTextWidthArray(i), h, Style.LEFT, Style.CENTER)
                tx += paramTextWidthArray(i)
                tx += paramGap * 2
              }
              // Drops half of the trailing 10 px gap from the underline length.
              textInfoWidth = tx - paramGap
            }
          }
        }
        case TechnicalInfoView.MODE_INVISIBLE =>
      }

      //下線
      if (isStrong) {
        val fm = g.sg.getFontMetrics
        val lh = fm.getAscent + fm.getDescent
        g.sg.fillRect(x, y + h - (h - lh) / 2, textInfoWidth, 1)
      }

    }
  }

}
