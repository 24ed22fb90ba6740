/*
 * Shows a table with a sell column, a title column and a buy column, covering lot count, average
 * rate, pip profit and valuation profit, plus a final total-profit row; an isView flag switches
 * each row on or off. setKaikei fills the NumVal cells from a PositionSummary's totals, and
 * setKaikeiNoLock fills them from its NoLock fields. setKaikeiNoLock also sets isNoLockOnly, which
 * moves the header link and adds a label to the header row. onMeasure, onLayout and paint test the
 * same flags in the same order, so the painted rows fill the measured height. Clicking the header
 * link fires an 'onClickPositionLink event from this view.
 */
package contents

import ui.Style
import ui.UI
import scala.math.BigDecimal.javaBigDecimal2bigDecimal
import ui.LinkLabel
import ui.Event
import raptor.RSide

class SummaryView extends ui.FontStyle {
  var isViewLot = true
  var isViewAvr = true
  var isViewPipProf = true
  var isViewProf = true
  var isViewSumProf = true

  /**
   * Holds a cell's display text and the sign of its value; in the profit rows the sign picks the
   * colour.
   */
  class NumVal(var text: String = "", var signum: Int = 0)

  val sellLot = new NumVal
  val sellAvr = new NumVal
  val sellPipProf = new NumVal
  val sellProf = new NumVal

  val buyLot = new NumVal
  val buyAvr = new NumVal
  val buyPipProf = new NumVal
  val buyProf = new NumVal

  val sumProf = new NumVal

  private[this] val valueColor = 'value_color
  private[this] val valueFont = 'value_font

  private var isNoLockOnly:Boolean = false
  
  def setKaikei(p: raptor.PositionSummary) {
    isNoLockOnly = false
    // Text and sign come from separate summary fields, so the text is shown as given and only the
    // sign is derived here.
    def set(n: NumVal, v: BigDecimal, t: String) {
      n.text = t
      n.signum = v.signum
    }
    def clear(n: NumVal) {
      n.text = ""
      n.signum = 0
    }

    // A null summary blanks every cell and zeroes every sign, which paints as empty text.
    if (p == null) {
      clear(sellLot)
      clear(sellAvr)
      clear(sellPipProf)
      clear(sellProf)

      clear(buyLot)
      clear(buyAvr)
      clear(buyPipProf)
      clear(buyProf)

      clear(sumProf)
    } else {
      set(sellLot, p.sellPositionCount, p.sellPositionCountText)
      // With no sell lots, the average and profit cells are blanked whatever the summary holds for
      // them.
      if (sellLot.signum != 0) {
        set(sellAvr, p.sellPositionBuildPriceAverage, p.sellPositionBuildPriceAverageText)
        set(sellPipProf, p.sellPipProfit, p.sellPipProfitText)
        set(sellProf, p.sellPositionProfit, p.sellPositionProfitText)
      } else {
        clear(sellAvr)
        clear(sellPipProf)
        clear(sellProf)
      }

      set(buyLot, p.buyPositionCount, p.buyPositionCountText)
      if (buyLot.signum != 0) {
        set(buyAvr, p.buyPositionBuildPriceAverage, p.buyPositionBuildPriceAverageText)
        set(buyPipProf, p.buyPipProfit, p.buyPipProfitText)
        set(buyProf, p.buyPositionProfit, p.buyPositionProfitText)
      } else {
        clear(buyAvr)
        clear(buyPipProf)
        clear(buyProf)
      }

      set(sumProf, p.totalPositionProfit, p.totalPositionProfitText)
    }
  }
  
  
  /**
   * Follows the same steps as setKaikei but reads the NoLock fields; the flag it sets stays until
   * the next setKaikei call.
   */
  def setKaikeiNoLock(p: raptor.PositionSummary) {
    isNoLockOnly  = true
    
    def set(n: NumVal, v: BigDecimal, t: String) {
      n.text = t
      n.signum = v.signum
    }
    def clear(n: NumVal) {
      n.text = ""
      n.signum = 0
    }

    if (p == null) {
      clear(sellLot)
      clear(sellAvr)
      clear(sellPipProf)
      clear(sellProf)

      clear(buyLot)
      clear(buyAvr)
      clear(buyPipProf)
      clear(buyProf)

      clear(sumProf)
    } else {
      set(sellLot, p.sellPositionCountNoLock, p.sellPositionCountNoLockText)
      if (sellLot.signum != 0) {
        set(sellAvr, p.sellPositionBuildPriceAverageNoLock, p.sellPositionBuildPriceAverageNoLockText)
        set(sellPipProf, p.sellPipProfitNoLock, p.sellPipProfitNoLockText)
        set(sellProf, p.sellPositionProfitNoLock, p.sellPositionProfitNoLockText)
      } else {
        clear(sellAvr)
        clear(sellPipProf)
        clear(sellProf)
      }

      set(buyLot, p.buyPositionCountNoLock, p.buyPositionCountNoLockText)
      if (buyLot.signum != 0) {
        set(buyAvr, p.buyPositionBuildPriceAverageNoLock, p.buyPositionBuildPriceAverageNoLockText)
        set(buyPipProf, p.buyPipProfitNoLock, p.buyPipProfitNoLockText)
        set(buyProf, p.buyPositionProfitNoLock, p.buyPositionProfitNoLockText)
      } else {
        clear(buyAvr)
        clear(buyPipProf)
        clear(buyProf)
      }

      set(sumProf, p.totalPositionProfitNoLock, p.totalPositionProfitNoLockText)
    }
  }
  
  
  def isSumTableVisible = isViewLot || isViewAvr || isViewPipProf || isViewProf

  override def isVisible = isViewLot || isViewAvr || isViewPipProf || isViewProf || isViewSumProf

  val lineH = 20

  import ui.Cursor
  import ui.Tooltiper
  val positionLinkLabel = new LinkLabel(() => "ポジション指定決済", 'link_label) with Tooltiper {
    override def isVisible = isSumTableVisible
    cursor = Cursor.Hand
    setTooltipText("ポジション一覧を開く")
  }
  positionLinkLabel.onClick { e =>
    fireEvent(new Event('onClickPositionLink, this))
    e.consume()
  }
  append(positionLinkLabel)

  // Adds one lineH per shown row, plus a header row when any table row is shown. With all flags on
  // this gives 6 × 20 = 120 plus padding, at a fixed width of 100.
  onMeasure = () => {
    var h = 0
    if (isSumTableVisible) h += lineH
    if (isViewLot) h += lineH
    if (isViewAvr) h += lineH
    if (isViewPipProf) h += lineH
    if (isViewProf) h += lineH
    if (isViewSumProf) h += lineH
    (100, h + padding.top_bottom)
  }

  onLayout = () => {
    // In no-lock mode the link starts 8 pixels into the middle column, so client.w 300 with no
    // padding gives 100 + 8 = 108. Otherwise the link is centred, clamped at 0.
    def calcNoLockX = {
      val x = padding.left
      val w = client.w - padding.left_right
      val cw = w / 3
      x + cw + 8
    }

    def calcAllX = {
      Math.max(0, (client.w - positionLinkLabel.client.w) / 2)
    }

    val y = padding.top
    if (isSumTableVisible) {
      positionLinkLabel.doMeasure
      positionLinkLabel.doLayout
      // center the link vertically within the header row
      val ty = Math.max(0, (lineH - positionLinkLabel.client.h) / 2)
      positionLinkLabel.offset(if (isNoLockOnly) calcNoLockX else calcAllX, ty + y)
    }
  }
  
  styleId = 'summaryview

  override def paint(g: UI.Graph) {
    super.paint(g)

    var x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val cw = w / 3

    // Each of the three columns is a third of the inner width, and the buy column is aligned to
    // the right edge.
    val sellx = x
    val buyx = x + w - cw
    val titlex = sellx + cw

    g.font = font
    // Draws one row with both values in the fixed value colour; p below differs only in colouring
    // each value by its sign through getProfitColor.
    def d(sell: NumVal, buy: NumVal, title: String) {
      //売り
      g.font = style.asFont(valueFont)
      g.color = style.asColor(valueColor)
      g.draw(sell.text, sellx, y, cw, lineH, Style.CENTER, Style.CENTER)

      //中

      g.font = font
      g.color = color
      g.draw(title, titlex, y, cw, lineH, Style.CENTER, Style.CENTER)

      //買
      g.font = style.asFont(valueFont)
      g.color = style.asColor(valueColor)
      g.draw(buy.text, buyx, y, cw, lineH, Style.CENTER, Style.CENTER)
      y += lineH
    }

    def p(sell: NumVal, buy: NumVal, title: String) {
      //売り
      g.font = style.asFont(valueFont)
      g.color = tool.appSetting.getProfitColor(sell.signum)
      g.draw(sell.text, sellx, y, cw, lineH, Style.CENTER, Style.CENTER)

      //中
      g.font = font
      g.color = color
      g.draw(title, titlex, y, cw, lineH, Style.CENTER, Style.CENTER)

      //買
      g.font = style.asFont(valueFont)
      g.color = tool.appSetting.getProfitColor(buy.signum)
      g.draw(buy.text, buyx, y, cw, lineH, Style.CENTER, Style.CENTER)
      y += lineH
    }

    if (isSumTableVisible){
      if(isNoLockOnly){
        val sideMargin = 12
        val tw = tool.stringWidth(font, "買")
        
        g.color = style.asColor(valueColor)
        // The label starts sideMargin plus the width of a one-character string past sellx. It
        // spans up to the link label's x, so it depends on onLayout having placed the link.
        val lblX = sellx + sideMargin + tw
        g.draw("非ロック", lblX, y, this.positionLinkLabel.offset.x - lblX, lineH, Style.CENTER, Style.CENTER)
        
        g.color = tool.appSetting.getSideColor(RSide.SELL)
        // Here the side headings sit 12 pixels in from the outer edges, left-aligned for sell and
        // right-aligned for buy, instead of centred.
        g.draw(RSide.SELL.text, sellx + sideMargin, y, cw, lineH, Style.LEFT, Style.CENTER)
        g.color = tool.appSetting.getSideColor(RSide.BUY)
        g.draw(RSide.BUY.text, buyx, y, cw - sideMargin, lineH,  Style.RIGHT, Style.CENTER)
      }else{
        g.color = tool.appSetting.getSideColor(RSide.SELL)
        g.draw(RSide.SELL.text, sellx, y, cw, lineH, Style.CENTER, Style.CENTER)
        g.color = tool.appSetting.getSideColor(RSide.BUY)
        g.draw(RSide.BUY.text, buyx, y, cw, lineH, Style.CENTER, Style.CENTER)
      }
      y += lineH
    }
    if (isViewLot) d(sellLot, buyLot, "残Lot数")
    if (isViewAvr) d(sellAvr, buyAvr, "平均レート")
    if (isViewPipProf) p(sellPipProf, buyPipProf, "pip損益")
    if (isViewProf) p(sellProf, buyProf, "評価損益")
    // The total row splits the inner width in halves, with the caption on the left and the value
    // on the right. It is the last row, so y is not advanced.
    if (isViewSumProf) {
      val cw = w / 2

      //評価損益合計
      val lx = x
      val rx = lx + cw

      g.font = font
      g.color = color
      g.draw("評価損益合計:", lx, y, cw, lineH, Style.CENTER, Style.CENTER)

      g.font = style.asFont(valueFont)
      g.color = tool.appSetting.getProfitColor(sumProf.signum)
      g.draw(sumProf.text, rx, y, cw, lineH, Style.CENTER, Style.CENTER)
    }
  }
}
