/*
 * Draws the average buy and sell position prices of the chart's instrument as horizontal lines
 * with draggable labels, and lets the user close one side's positions from a label's context menu.
 * updateData fills each side's price and text from the summary for the instrument. paintLine
 * computes each line's Y, which paintValue then uses to place the label, so paintLine must run
 * first each frame. paintValue sets the label rectangles that onMouseMoved, onContext and atari
 * hit-test, and each label's horizontal position pos (0 to 1) is saved and restored through
 * getParam and setParam.
 */
package chart

import scala.collection.mutable.HashMap

import chart.design.PriceLineDesignInfo
import orderform.ClickParam
import ui.Border
import ui.DialogBox
import ui.Menu
import ui.Popup
import ui.Rect
import ui.Style
import ui.UI
import ui.UITool
import raptor.RSide
import raptor.CP
import raptor.RDecimal

class BuySellAvr {
  /**
   * State for one side. price stays None when that side has no average, and every paint and hit
   * test skips such a side.
   */
  class BuySellObj(val side: RSide) {
    var cp: CP = _
    //表示位置
    var pos: Double = _
    var text: String = _
    var price: Option[RDecimal] = None
    //線のデザイン
    var design: PriceLineDesignInfo = _
    /**
     * Filled by paintValue relative to the top of the plotting area, which is why the drag preview
     * adds view.margin.top to y.
     */
    val objRect = Rect(0, 0, 0, 0)
    /**
     * Written by paintLine and read by paintValue, so it keeps a stale value if paintLine was
     * skipped.
     */
    var priceLineY: Int = _
    var isRollover = false
    var isDragging = false
  }
  var buyObj: BuySellObj = new BuySellObj(RSide.BUY)
  var sellObj: BuySellObj = new BuySellObj(RSide.SELL)
  /**
   * Buy is painted before sell, and the hit tests iterate in reverse, so the sell label wins where
   * the two labels overlap.
   */
  val objs = Seq(buyObj, sellObj)
  val rectPadding = new Border(3, 2, 3, 2)
  // A pos of 1 right-aligns the label, because x = pos * (width - label width).
  this.buyObj.pos = 1
  this.sellObj.pos = 1
  /**
   * Expects a map whose "buy" and "sell" entries are maps with a Double "pos". A missing or
   * non-Double pos resets that side to 1.0, while a null or non-map entry leaves the side
   * unchanged.
   */
  def setParam(saveParam: Any) {
    def setParam(obj: BuySellObj, p: Any) {
      Option(p).collect { case a: Map[String, Any] => a }.foreach { a =>
        obj.pos = a.get("pos").collect { case a: Double => a }.getOrElse(1.0)
      }
    }
    Option(saveParam).collect { case a: Map[String, Any] => a }.foreach { a =>
      setParam(buyObj, a.getOrElse("buy", null))
      setParam(sellObj, a.getOrElse("sell", null))
    }
  }
  /**
   * Produces the same shape that setParam reads: buy and sell maps, each holding only pos.
   */
  def getParam: Map[String, Any] = {
    def toParam(obj: BuySellObj) = {
      val r = new HashMap[String, Any]
      r += "pos" -> obj.pos
      r.toMap
    }
    val r = new HashMap[String, Any]
    r += "buy" -> toParam(buyObj)
    r += "sell" -> toParam(sellObj)
    r.toMap
  }
  def updateData(tool: UITool, chartModel: ChartModel) {
    val cp = tool.raptor.cpMap(chartModel.cpCode)
    val ks = tool.raptor.kaikei.resultSummaryForUI(cp)
    // With no summary, both prices are cleared so nothing is drawn, but cp and text keep their old
    // values.
    ks match {
      case Some(s) =>
        this.buyObj.cp = cp
        this.sellObj.cp = cp
        // A null, zero or negative average gives None and hides that side. Other values are
        // converted to RDecimal through their string form.
        this.buyObj.price = Option(s.buyPositionBuildPriceAverage).filter(_.signum > 0).map { a => RDecimal(a.toString) }
        this.sellObj.price = Option(s.sellPositionBuildPriceAverage).filter(_.signum > 0).map { a => RDecimal(a.toString) }
        this.buyObj.text = this.buyObj.side.text + ":" + this.buyObj.price.map{_.formatString}.getOrElse("")
        this.sellObj.text = this.sellObj.side.text + ":" + this.sellObj.price.map{_.formatString}.getOrElse("")
      case None =>
        this.buyObj.price = None
        this.sellObj.price = None
    }
  }
  def dispose() {
  }
  def paintLine(g: UI.Graph, view: ChartViewInfo, tool: UITool) {
    import view._
    g.create(0, view.margin.top, view.width, chartHeight)
    this.buyObj.design = view.design.getBuyAvrInfo
    this.sellObj.design = view.design.getSellAvrInfo
    for (obj <- objs if obj.price.isDefined) {
      // 平均取得価格ライン
      obj.priceLineY = obj.price.map{p => ChartCalculator.valueToClient(chartHeight, displayMin, displayMax, p.toDouble)}.getOrElse(0)
      ChartRender.drawHorizontalLine(g, chartWidth - 1, obj.priceLineY, obj.design.lineStroke, obj.design.lineColor)
    }
    g.restore
  }
  def paintValue(g: UI.Graph, view: ChartViewInfo, tool: UITool) {
    import view._
    g.create(0, view.margin.top, view.width, chartHeight)
    this.buyObj.design = view.design.getBuyAvrInfo
    this.sellObj.design = view.design.getSellAvrInfo
    for (obj <- objs if obj.price.isDefined) {
      val fm = tool.getFontMetrics(obj.design.font)
      val tw = fm.fm.stringWidth(obj.text)
      obj.objRect.w = tw + rectPadding.left_right
      obj.objRect.h = fm.height + rectPadding.top_bottom
      // For example, pos 0.5, width 800 and label width 100 give x = 350; pos 0 puts the label at
      // the left edge.
      obj.objRect.x = (obj.pos * (width - obj.objRect.w)).toInt
      // Centres the label vertically on its price line.
      obj.objRect.y = obj.priceLineY - obj.objRect.h / 2
      g.color = obj.design.lineColor
      g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
      ChartRender.drawRoundRectObject(g, obj.objRect.x, obj.objRect.y, obj.objRect.w, obj.objRect.h, obj.design.fillColor, obj.design.lineColor, obj.isRollover || obj.isDragging)
      g.font = obj.design.font
      g.color = obj.design.fontColor
      g.draw(obj.text, obj.objRect.x, obj.objRect.y, obj.objRect.w, obj.objRect.h, Style.CENTER, Style.CENTER)
    }
    g.restore
  }

  /**
   * Clears every rollover flag first, so at most one label is highlighted. When booked is true, it
   * returns false without highlighting anything.
   */
  def onMouseMoved(px: Int, py: Int, booked: Boolean): Boolean = {
    this.objs.foreach{_.isRollover = false}
    if (booked) return false
    this.objs.filter(_.price.isDefined).reverseIterator.find(a => a.objRect.contains(px, py)) match {
      case Some(obj) =>
        obj.isRollover = true
        return true
      case _ =>
    }
    return false
  }

  /**
   * Returns a one-item popup for the label under the pointer. Choosing the item asks for
   * confirmation before fireCPSideCloseOrder is sent for that label's cp and side.
   */
  def onContext(tool: UITool, px: Int, py: Int): Option[Popup] = {
    this.objs.filter(_.price.isDefined).reverseIterator.find(a => a.objRect.contains(px, py)) match {
      case Some(obj) =>
        val cp = obj.cp
        val side = obj.side
        val symAllKessai = 'allkessai
        val menu = new Menu
        menu.addItem(symAllKessai, "売買別全決済")
        val popup = new Popup(menu)
        menu.onClick { e =>
          e.target.idOpt.foreach {
            case s if s == symAllKessai => {
              popup.close
              DialogBox.showOrderConfirm(tool, cp.text + "の全ての" + side.text + "ポジションを成行で決済します", "成行決済送信") { (_: ClickParam) =>
                tool.raptor.sonder.fireCPSideCloseOrder(tool, cp, side)
              }
            }
            case _ =>
          }
          popup.close
        }
        return Some(popup)
      case _ =>
    }
    return None
  }
  /**
   * Returns null when the view is not drawable or no label is hit.
   */
  def atari(px: Int, py: Int, view: ChartViewInfo): ChartDragObject = {
    val startpx = px
    if (view.nonDrawable) return null
    this.objs.filter(_.price.isDefined).reverseIterator.find(a => a.objRect.contains(px, py)) match {
      case Some(obj) =>
        // Kept separate so that pos changes only in onExit, while the preview follows draggingPos.
        var draggingPos = obj.pos
        obj.isDragging = true
        return new ChartDragObject {
          def onDrag(px: Int, py: Int, evtSrc: ui.MouseEvent) {
            val dpx = px - startpx
            val newX = obj.objRect.x + dpx
            // For example, objRect.x 350 dragged by +100 with width 800 and label width 100 gives
            // 450 / 700 ≈ 0.643, which is then clamped to the range 0 to 1.
            draggingPos = ((newX.toDouble / (view.width - obj.objRect.w)) min 1.0) max 0.0
          }
          def onExit() {
            obj.pos = draggingPos
            obj.isDragging = false
          }
          def paint(g: UI.Graph, view: ChartViewInfo, tool: UITool) {
            g.transparent { g =>
              val nx = (draggingPos * (view.width - obj.objRect.w).toDouble).toInt
              g.color = obj.design.lineColor
              g.g2.setStroke(Strokes.getBasicStroke(Strokes.SOLID_STROKE))
              ChartRender.drawRoundRectObject(g, nx, obj.objRect.y + view.margin.top, obj.objRect.w, obj.objRect.h, obj.design.fillColor, obj.design.lineColor, false)
              g.font = obj.design.font
              g.color = obj.design.fontColor
              g.draw(obj.text, nx, obj.objRect.y + view.margin.top, obj.objRect.w, obj.objRect.h, Style.CENTER, Style.CENTER)
            }
          }
        }
      case _ =>
    }
    return null
  }
}
