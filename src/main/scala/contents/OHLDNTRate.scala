/*
 * Displays six LabelItem rows filled from a Rate in one of two arrangements chosen by layoutType.
 * "panel" is a centred two-column grid of up to three rows, and "list" is three columns of two
 * rows each. setRate turns the rate fields into text and repaints. onMeasure and onLayout dispatch
 * on the layout name to the matching measure and layout method. Assigning layoutType resets every
 * item's title and value widths and swaps their label and value styles between the plain and list_
 * variants. The component is visible while any of its items is.
 */
package contents

import raptor.Rate
import ui.Compo
import ui.Label
import ui.Render
import ui.StyleHelper

class OHLDNTRate extends Compo {
  private val labelStyle = 'label
  private val orderInputStyle = 'orderitem_numinput
  private val orderStyle = 'orderitem_value
  private val orderValueStyle = 'orderitem_numvalue
  private val orderUnitStyle = 'orderitem_unit

  private val listTitleStyle = 'list_orderitem_label
  private val listOrderInputStyle = 'list_orderitem_numinput
  private val listOrderStyle = 'list_orderitem_value
  private val listOrderValueStyle = 'list_orderitem_numvalue
  private val listOrderUnitStyle = 'list_orderitem_unit

  private val panelStyle = 'panel
  
  var cp:raptor.CP = _

  var _layoutType: Symbol = panelStyle
  def layoutType = _layoutType
  /**
   * Accepts only the names "panel" and "list"; any other name throws a MatchError before any item
   * is restyled, although _layoutType is already stored. Each item gets fresh StyleHelpers
   * followed by reloadStyle, so its render picks up the new styles.
   */
  def layoutType_=(f: Symbol) {
    _layoutType = f
    var titleSt = labelStyle
    var orderInputSt = orderInputStyle
    var orderSt = orderStyle
    var orderValueSt = orderValueStyle
    var orderUnitSt = orderUnitStyle

    f.name match {
      case "panel" =>
        open.titleWidth = 40
        high.titleWidth = 40
        nycl.titleWidth = 40
        open.valueWidth = 59
        high.valueWidth = 59
        nycl.valueWidth = 59
        
        diff.titleWidth = 45
        low.titleWidth = 45
        time.titleWidth = 45
        diff.valueWidth = 62
        low.valueWidth = 62
        time.valueWidth = 62
        
      case "list" =>
        open.titleWidth = 62
        high.titleWidth = 42
        nycl.titleWidth = 56
        open.valueWidth = 62
        high.valueWidth = 52
        nycl.valueWidth = 62
                
        diff.titleWidth = 62
        low.titleWidth = 42
        time.titleWidth = 56
        diff.valueWidth = 62
        low.valueWidth = 52
        time.valueWidth = 62
        
        titleSt = listTitleStyle
        orderInputSt = listOrderInputStyle
        orderSt = listOrderStyle
        orderValueSt = listOrderValueStyle
        orderUnitSt = listOrderUnitStyle
    }
    Seq(open, high, nycl, diff, low, time).foreach { c =>
      c.valueCompo.setStyle(orderSt)
      c.label.asInstanceOf[Label].setStyle(titleSt)
      c.render.style = new StyleHelper(orderSt)
      c.render.unitStyle = new StyleHelper(orderUnitSt)
      c.render.valueStyle = new StyleHelper(orderValueSt)
      c.render.reloadStyle()
    }
  }

  override def isVisible = open.isVisible || high.isVisible || low.isVisible || diff.isVisible || nycl.isVisible || time.isVisible

  val highRender = new Render.Unit
  highRender.customizeColor = () => tool.appSetting.customColor('hldiff_font_color_high)
  val lowRender = new Render.Unit
  lowRender.customizeColor = () => tool.appSetting.customColor('hldiff_font_color_low)

  val diffRender = new Render.Unit
  // Colours diff by its sign: a negative value uses the minus colour, while zero and positive
  // values share the plus colour.
  diffRender.plColor = (s:Int) => s match {
    case -1 => tool.appSetting.customColor('hldiff_font_color_diffminus)
    case  0 => tool.appSetting.customColor('hldiff_font_color_diffplus)
    case  1 => tool.appSetting.customColor('hldiff_font_color_diffplus)
  }
  
  
  val open = new LabelItem("始値:")
  val high = new LabelItem("高値:", highRender)
  val low = new LabelItem("安値:", lowRender)
  val diff = new LabelItem("前日比:", diffRender)
  val nycl = new LabelItem("NYCL:")
  val time = new LabelItem("Time:")

  Seq(open, high, nycl).foreach { c => append(c); c.titleWidth = 40; c.valueWidth = 59 }
  // These widths hold until layoutType is first assigned, even though _layoutType already starts
  // as panel.
  Seq(diff, low, time).foreach { c => append(c); c.titleWidth = 72; c.valueWidth = 62 }
  val lineH = 20
  onMeasure = () => {
    layoutType.name match {
      case "list" => measureList()
      case "panel" => measurePanel()
    }
  }

  onLayout = () => {
    layoutType.name match {
      case "list" => layoutList()
      case "panel" => layoutPanel()
    }
  }

  def setRate(rate: Rate) {
    // Null and zero values both become an empty string, so a zero price shows as blank.
    def h(r: raptor.RDecimal) = Option(r).map { x => if (x.signum == 0) "" else x.toString } getOrElse ("")
    def toTime(t:raptor.RTime) = {
      // Pads single digits with a zero, so hour 9, minute 5, second 3 gives "09:05:03".
      def k2(n:Int) = {
        if (n < 10) "0" + n
        else n + ""
      }
      k2(t.hour) + ":" + k2(t.minute) + ":" + k2(t.second)
    }
    open.text = h(rate.open)
    high.text = h(rate.high)
    low.text = h(rate.low)
    // Pairs a sign with display text. A negative value keeps the minus from toString, zero gets a
    // leading space and a positive value gets a plus, so 0.25 gives (1, "+0.25"). A null diff
    // gives (0, "").
    val (s, t) = Option(rate.diff).map { r =>
      r.signum match {
        case -1 => -1 -> ("" + r)
        case  0 =>  0 -> (" " + r)
        case  1 =>  1 -> ("+" + r)
      }
    }.getOrElse((0, ""))
    diff.signum = s
    diff.text = t
    nycl.text = h(rate.nycl)
    time.text = Option(rate.time).map(x => toTime(x.toRTime)).map(x => x.toString).getOrElse("")
    repaint()
  }
  
  def measureList() = {
    var w = 0
    open.doMeasure
    diff.doMeasure
    high.doMeasure
    low.doMeasure
    nycl.doMeasure
    time.doMeasure
    // A column counts only if one of its two items is visible, and it then takes the wider of the
    // pair, visible or not. The height is fixed at 37 plus padding for the two rows.
    if (open.isVisible || diff.isVisible)
      w += Seq(open.client.w, diff.client.w).max
    if (high.isVisible || low.isVisible)
      w += Seq(high.client.w, low.client.w).max
    if (nycl.isVisible || time.isVisible)
      w += Seq(nycl.client.w, time.client.w).max
    (w + padding.left_right, 20 + 17 + padding.top_bottom)
  }
  
  /**
   * The width is fixed at 200 plus padding, and each row pair with a visible item adds lineH, so
   * three visible rows give 60 plus padding.
   */
  def measurePanel() = {
    var h = 0
    open.doMeasure
    diff.doMeasure
    high.doMeasure
    low.doMeasure
    nycl.doMeasure
    time.doMeasure
    if (open.isVisible || diff.isVisible)
      h += lineH
    if (high.isVisible || low.isVisible)
      h += lineH
    if (nycl.isVisible || time.isVisible)
      h += lineH
    (200 + padding.left_right, h + padding.top_bottom)
  }

  def layoutList() {
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val y1 = padding.top
    // The second row starts 16 pixels below the first; each column advances x by the wider item of
    // its pair.
    val y2 = y1 + 16
    
    var x = padding.left
    if (open.isVisible || diff.isVisible) {
      open.doMeasure
      open.doLayout
      open.offset(x, y1)
      diff.doMeasure
      diff.doLayout
      diff.offset(x, y2)
      x += Seq(open.client.w, diff.client.w).max
    }
    if (high.isVisible || low.isVisible) {
      high.doMeasure
      high.doLayout
      high.offset(x, y1)
      low.doMeasure
      low.doLayout
      low.offset(x, y2)
      x += Seq(high.client.w, low.client.w).max
    }
    if (nycl.isVisible || time.isVisible) {
      nycl.doMeasure
      nycl.doLayout
      nycl.offset(x, y1)
      
      time.doMeasure
      time.doLayout
      time.offset(x, y2)
    }
  }
  
  /**
   * Calls doLayout without doMeasure, so it relies on the item sizes from the last measure pass.
   */
  def layoutPanel() {
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val w1 = Seq(open, high, nycl).filter(_.isVisible).map(_.scroll.w) match {
      case xs if xs.isEmpty => 0
      case xs => xs.max
    }
    val w2 = Seq(diff, low, time).filter(_.isVisible).map(_.scroll.w) match {
      case xs if xs.isEmpty => 0
      case xs => xs.max
    }
    // The gap is a third of the spare width, capped at 60, and x1 centres the block across the
    // whole client width without using padding. For example, client.w 300, w1 120 and w2 130 give
    // gap (300-120-130)/3 = 16, x1 = (300-120-16-130)/2 = 17 and x2 = 17+120+16 = 153.
    val gapSize = math.min((client.w - w1 - w2) / 3, 60)
    val x1 = (client.w - w1 - gapSize - w2) / 2
    val x2 = x1 + w1 + gapSize
    var y = padding.top
    if (open.isVisible || diff.isVisible) {
      open.doLayout
      open.offset(x1, y)
      diff.doLayout
      diff.offset(x2,y)
      y += lineH
    }
    if (high.isVisible || low.isVisible) {
      high.doLayout
      high.offset(x1, y)
      low.doLayout
      low.offset(x2, y)
      y += lineH
    }
    if (nycl.isVisible || time.isVisible) {
      nycl.doLayout
      nycl.offset(x1, y)
      time.doLayout
      time.offset(x2, y)
    }
  }
}
