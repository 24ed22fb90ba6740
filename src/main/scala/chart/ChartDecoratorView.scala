/*
 * Draws chart decorations and converts between chart data and pixels for them. CommentOps sizes,
 * places, hit-tests and paints comment markers: text balloons, icons and rate labels. The symbol
 * classes draw order and position labels on horizontal price lines. OrderBundleSymbol.get builds a
 * bundle's symbols in parent-before-child order and gives each a price, dropping any without one.
 * All of these take a ChartDecoratorView, often implicitly, whose methods map bar coordinates to
 * x, prices to y, and back, using the owning MainChartView's scroll position, bar gap and
 * displayed price range.
 */
package chart

import java.awt.BasicStroke
import java.awt.Color
import java.awt.font.FontRenderContext
import java.awt.font.LineBreakMeasurer
import java.awt.font.TextAttribute
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.text.AttributedString

import scala.collection.mutable.ListBuffer

import app.CommentAttr
import app.CommentData
import app.FontInfo
import app.Images
import chart.design.DesignItem
import chart.trendline.TrendLine.Point
import chart.trendline.TrendLine.TimeAxisPoint
import contents.CommentDisplayType
import contents.CommentLocationType
import contents.CommentTimingType
import raptor.Order
import raptor.OrderBundle
import raptor.OrderOther
import raptor.Position
import raptor.PositionOther
import raptor.RCNMinAshi
import raptor.RCPrice4
import raptor.RDateTime
import raptor.RDecimal
import raptor.ROrderDiv
import raptor.ROrderStatus.ACTIVE_CHANGED
import raptor.ROrderStatus.INORDER
import raptor.RSide
import raptor.ChartDB
import raptor.MKT
import ui.Border
import ui.CommentTooltipPainter
import ui.Rect
import ui.UI
import ui.UITool
import util.ColorUtil
import ui.Style
import raptor.RCAshiType

object ChartDecoratorView {
  type ClientPos = (Int, Int)

  /**
   * Extension methods on CommentData; every method needs an implicit ChartDecoratorView in scope
   * for coordinates, icons and the server clock.
   */
  implicit class CommentOps(val self: CommentData) extends AnyVal {

    import CommentTimingType._
    import CommentLocationType._

    /**
     * Size in pixels of the marker body, excluding the balloon foot. Text width is the one-line
     * string width plus padding, clamped between balloonMinWidth and fontSize * 0.8 * 25 plus
     * padding. Height sums the heights of the lines produced by wrapping at that limit minus the
     * padding, so a font size of 10 wraps text at 200 px.
     */
    private def wh(implicit view: ChartDecoratorView): (Int, Int) = {
      import CommentDisplayType._
      self.display match {
        case Text => {
          // An empty comment is measured as one space, so the loop below yields one line and an
          // empty balloon still gets a line's height.
          val text = if (self.comment.isEmpty()) " " else self.comment
          // Identity transform with antialiasing and fractional metrics, the same context
          // paintBalloon uses, so measured and painted line breaks agree.
          val context = new FontRenderContext(null, true, true)
          val width = self.commentAttr.commentFont.font.getStringBounds(text, context).getWidth + balloonTextPadding.left_right
          val height = {
            val maxWidth = (self.commentAttr.fontSize * 0.8 * 25).toInt + balloonTextPadding.left_right
            val attrText = new AttributedString(text)
            attrText.addAttribute(TextAttribute.FONT, self.commentAttr.commentFont.font)
            val charIterator = attrText.getIterator
            val lineMeasurer = new LineBreakMeasurer(charIterator, context)
            var height = 0f
            // Each nextLayout consumes as many characters as fit the wrap width, so the loop runs
            // once per wrapped line.
            while (lineMeasurer.getPosition < charIterator.getEndIndex) {
              val layout = lineMeasurer.nextLayout(maxWidth - balloonTextPadding.left_right)
              height += layout.getAscent + layout.getDescent + layout.getLeading
            }
            height + balloonTextPadding.top_bottom
          }
          (Math.max(balloonMinWidth, Math.min(Math.ceil(width).toInt, (self.commentAttr.fontSize * 0.8 * 25).toInt + balloonTextPadding.left_right)), Math.ceil(height).toInt)
        }
        // Icon size comes from the view's current icon map; a type missing from that map makes
        // Map.apply throw.
        case i: Icon => {
          val icon = view.typeToIcon(i)
          (icon.getIconWidth(), icon.getIconHeight())
        }
        // A rate label is measured on one line from the formatted rate; without label attributes
        // its size is (0, 0).
        case RateLabel => {
          if (self.rateLabelAttr == null) (0, 0) else {
            val context = new FontRenderContext(null, true, true)
            val bounds = self.rateLabelAttr.rateFont.font.getStringBounds(self.rate.formatString, context)
            val width = bounds.getWidth + balloonTextPadding.left_right
            val height = bounds.getHeight + balloonTextPadding.top_bottom
            (Math.max(Math.ceil(width).toInt, balloonMinWidth), Math.ceil(height).toInt)
          }
        }
      }
    }
    /**
     * Anchor point in client pixels, or None when the comment should not be shown. Rate uses the
     * bar at insertDate and the comment's rate; Fixed uses fractions of the view size; Repeat uses
     * the next repeat time; every other location uses the high price of the bar at insertDate.
     */
    def pos(implicit view: ChartDecoratorView): Option[(Int, Int)] ={
      import view._
      self.location match {
        case Rate => {
          // On tick charts a comment inserted after the latest bar's log time is hidden. Other
          // chart types split insertDate into a bar time plus an offset past the data.
          val coordinate: Option[Int] = if (chartAshiType == RCAshiType.TICK) {
              val (latest,_) = chartModel.getLatestAshiInfo
              latest match {
                case Some(latest) => {
                  if (latest.logTime < self.insertDate) {
                    /** 表示しない */
                    None
                  } else {
                    /** 表示する */
                    chartModel.findAshiCoordinate(self.insertDate, 0)
                  }
                }
                case None => None
              }
            } else {
              val (time,offset) = chartModel.timeAxis.computeTimeAndOffset(self.insertDate)
              chartModel.findAshiCoordinate(time, offset * -1) //foresight offset needs to be reversed
            }
          // Yields None when no bar coordinate was found or the rate is null, since Option(null)
          // is None.
          for {
            index <- coordinate
            x = view.ashiCoordinateToClientPosX(index)
            rate <- Option(self.rate)
            y=priceToClientPosY(rate)
          } yield (x,y)
        }
        // chartX and chartY are fractions of the view size; chartX 0.5 on an 800 px wide view
        // gives x 400.
        case Fixed => Option(((self.chartX * view.width).toInt, (self.chartY * view.height).toInt))
        // start is the scroll coordinate truncated to Int; end is how many bars fit in the view
        // width, which bounds the coordinates searched.
        case Repeat => {
          val start = view.ashiCoordinate.toInt
          val end = view.width / view.ashiGap

          // client x of the newest visible bar at or after both now and the next repeat time
          def findXPosition(roundTime:Option[Int]):Option[Int] = {
            val currentDate = view.tool.raptor.nowOnServerTime()
            val alertDateTime = {
              val tmpAlertDateTime = {
                // If the repeat time has already passed today, or equals the current time, the
                // next occurrence is tomorrow. At 15:00 with repeatTime 09:00 the target is 09:00
                // tomorrow.
                if (self.repeatTime <= currentDate.toRTime) {
                  RDateTime(currentDate.toRDate().after(1), self.repeatTime)
                } else {
                  RDateTime(currentDate.toRDate(), self.repeatTime)
                }
              }
              roundTime match {
                // For n-minute bars the target time is passed through ChartDB.roundTime with the
                // bar length in minutes.
                case Some(nmin) => ChartDB.roundTime(tmpAlertDateTime, nmin, view.tool.raptor.getNYCLTime())
                case None => tmpAlertDateTime
              }
            }
            // Coordinates are tried from start + end down to start, and the first whose bar time
            // is at or after both now and the target wins. None results when no visible coordinate
            // qualifies.
            val range = (start to (start + end).floor.toInt).reverse
            range.find { coordinate =>
              val ashiDateTime = view.chartModel.timeAxis.computeChartTimeBy(coordinate)
              ashiDateTime >= currentDate && ashiDateTime >= alertDateTime
            }.map(view.ashiCoordinateToClientPosX(_))
          }

          // Only n-minute and 10-second charts show repeat markers; day, week, month and any other
          // bar type give None.
          val newX = view.chartModel.ashiType match {
            case ashi: RCNMinAshi => findXPosition(Some(ashi.nmin))
            case RCAshiType.SEC10 => findXPosition(None)
            case RCAshiType.DAY => None
            case RCAshiType.WEEK => None
            case RCAshiType.MONTH => None
            case _ => None
          }
          val topY = view.chartView.margin.top
          newX match {
            case Some(x) => {
              // When an economic calendar entry lies within 15 px of the marker's top point, the
              // marker moves down by the economic icon height so the two do not overlap.
              val r = view.chartView.decorator.findEcoCalender((x, topY), 15)(view, view.chartView)
              val newY = if (r.isDefined) topY + view.chartView.getEconomicIconHeight() else topY
              Some((x, newY))
            }
            case None => None
          }
        }
        // The cast means this case expects RCPrice4 data in the main series; any other element
        // type throws ClassCastException.
        case _ => chartModel.findAshiCoordinate(self.insertDate, 0).map { index =>
          val highPrice = chartModel.mainChartData.rawData1(index).asInstanceOf[RCPrice4].high
          (view.ashiCoordinateToClientPosX(index), priceToClientPosY(highPrice))
        }
      }
    }

    /**
     * Turns an anchor into the body rectangle. Text and rate labels start at the anchor's x, with
     * their bottom balloonFootHeight above it so the foot tip lands on the anchor. With anchor
     * (100, 200) and height 30, y = 200 - 30 - 16 = 154. Fixed icons are centred on the anchor;
     * other icons are centred horizontally with their bottom on it.
     */
    private def posRect(p: (Int, Int))(implicit view: ChartDecoratorView): Rect = {
      val (cx, cy) = p
      val (w, h) = wh
      import CommentDisplayType._
      val (x, y) = self.display match {
        case Text | RateLabel => self.location match {
          case Fixed => (cx, cy - h - balloonFootHeight)
          case _ => (cx, cy - h - balloonFootHeight)
        }
        case _ => self.location match {
          case Fixed => (cx - w / 2, cy - h / 2)
          case _ => (cx - w / 2, cy - h)
        }
      }
      Rect(x, y, w, h)
    }
    private def rect(implicit view: ChartDecoratorView): Option[Rect] = pos.map(posRect(_))
    /**
     * False when there is no anchor; the tested rectangle excludes the balloon foot.
     */
    def hitTest(p: (Int, Int))(implicit view: ChartDecoratorView): Boolean = rect.fold(false)(_.contains(p._1, p._2))
    /**
     * Builds the outline in balloon-local coordinates, translated to r.x, r.y when drawn. The tip
     * sits at (0, r.h + foot height), which is the anchor. The foot runs up to footWidth0 on the
     * bottom edge, around the body with rounded corners approximated by cubic curves, and back
     * down from footWidth1. The body's left edge is balloonMargin in from the tip.
     */
    private def paintBalloon(g: UI.Graph, r: Rect, text: String, attr: CommentAttr, isRate: Boolean)(implicit view: ChartDecoratorView) = {
      val rad = balloonRad
      val margin = balloonMargin
      val footHeight = balloonFootHeight
      val footWidth0 = balloonFootWidth0
      val footWidth1 = balloonFootWidth1
      val path = new Path2D.Double
      path.moveTo(0, r.h + footHeight)
      path.lineTo(footWidth0, r.h)
      path.lineTo(margin + rad, r.h)
      path.curveTo(margin + rad * 0.5, r.h, margin, r.h - rad * 0.5, margin, r.h - rad)
      path.lineTo(margin, rad)
      path.curveTo(margin, rad * 0.5, margin + rad * 0.5, 0, margin + rad, 0)
      path.lineTo(r.w - rad, 0)
      path.curveTo(r.w - rad * 0.5, 0, r.w, rad * 0.5, r.w, rad)
      path.lineTo(r.w, r.h - rad)
      path.curveTo(r.w, r.h - rad * 0.5, r.w - rad * 0.5, r.h, r.w - rad, r.h)
      path.lineTo(footWidth1, r.h)
      path.lineTo(0, r.h + footHeight)
      path.clone()
      // The saved transform is restored at the end so the translation does not shift later
      // painting on the same graphics.
      val transform = g.g2.getTransform
      g.g2.translate(r.x, r.y)
      if (attr.isFilled) {
        g.g2.setColor(attr.fillColor)
        g.g2.fill(path)
      }
      if (attr.isBordered) {
        g.g2.setColor(attr.borderColor)
        g.g2.setStroke(new BasicStroke(1));
        g.g2.draw(path)
      }

      if (text.nonEmpty) {
        g.font = if (isRate) attr.rateFont else attr.commentFont
        g.color = attr.fontColor
        // draw the text wrapped to the balloon width, as far as it fits in its height
        val context = new FontRenderContext(null, true, true)
        val attrText = new AttributedString(text)
        attrText.addAttribute(TextAttribute.FONT, if (isRate) attr.rateFont.font else attr.commentFont.font)
        val charIterator = attrText.getIterator
        val lineMeasurer = new LineBreakMeasurer(charIterator, context)

        val x = balloonTextPadding.left
        var y = balloonTextPadding.top.toFloat
        var canDraw = true
        // Lines wrap at the balloon width minus padding. The first line whose full height would
        // pass r.h is not drawn and stops the loop, so overflowing text is cut rather than drawn
        // outside the balloon.
        while (lineMeasurer.getPosition < charIterator.getEndIndex && canDraw) {
          val layout = lineMeasurer.nextLayout(r.w - balloonTextPadding.left_right)
          canDraw = y + layout.getAscent + layout.getDescent + layout.getLeading <= r.h
          // TextLayout.draw takes the baseline, so y moves down by the ascent before drawing and
          // by the descent and leading after.
          y += layout.getAscent
          if (canDraw) {
            layout.draw(g.g2, x, y)
          }
          y += layout.getDescent + layout.getLeading
        }
      }

      g.g2.setTransform(transform)
    }
    /**
     * Draws the comment text as a tooltip whose top-left corner is moved to (x, y).
     */
    private def paintComment(g: UI.Graph, x: Int, y: Int)(implicit view: ChartDecoratorView) = {
      val painter = new CommentTooltipPainter(self.comment)(view.tool)
      painter.transform = AffineTransform.getTranslateInstance(x, y)
      painter.paintComponent(g.g2, "")
    }
    /**
     * Paints nothing when there is no anchor. Icons and rate labels whose timing is Always also
     * draw the comment tooltip below the marker; text balloons only draw the balloon.
     */
    def paint(g: UI.Graph)(implicit view: ChartDecoratorView) = {
      import CommentDisplayType._

      for {
        (cx, cy) <- pos
        r = posRect((cx, cy))
      } {
        self.display match {
          case Text => {
            paintBalloon(g, r, self.comment, self.commentAttr, false)
          }
          case i: Icon => {
            val icon = view.typeToIcon(i)
            g.draw(icon, r.x, r.y)
            self.timing match {
              case Always => paintComment(g, r.x, r.bottom)
              case _ =>
            }
          }
          case RateLabel => {
            paintBalloon(g, r, self.rate.formatString, self.rateLabelAttr, true)
            self.timing match {
              case Always => paintComment(g, r.x + 30, r.bottom + 4)
              case _ =>
            }
          }
        }
      }
    }

  }

  implicit class OrderOps(val self: Order) extends AnyVal {
    /**
     * The activate price while the order has no activation time yet; None once activated or when
     * the price is null.
     */
    def waitingTrigger: Option[RDecimal] = {
      if (self.activateDateTime == null) Option(self.activatePrice) else None
    }
  }

  /**
   * Balloon geometry in pixels, shared by sizing, placement and the outline path. The foot joins
   * the bottom edge at x = balloonFootWidth0 and x = balloonFootWidth1.
   */
  val balloonRad = 8
  val balloonMargin = 5
  val balloonFootHeight = 16
  val balloonFootWidth0 = 14
  val balloonFootWidth1 = 24
  val balloonMinWidth = 34
  val balloonTextPadding = new Border(12, 4, 7, 4)

  /**
   * Label prefix from the order sub id. Sub ids 1 and 2 use the order division text, and 11 and 12
   * get a 決 prefix unless orderDiv equals 1. Any sub id not listed throws MatchError.
   */
  private def kubunText(order: Order): String = {
    order.orderSubId.asInt match {
      case 1 | 2 => divtext(order)
      case 4 | 7 | 8 | 13 => "IF"
      case 10 => "IFD"
      case 11 => if (order.orderDiv == 1) "O1" else s"決O1"
      case 12 => if (order.orderDiv == 1) "O2" else s"決O2"
      case 14 => "IFO1"
      case 15 => "IFO2"

    }
  }

  /**
   * Label centre x: pos is a fraction of priceAreaLeft, clamped so the whole label stays inside
   * the price area. With priceAreaLeft 600 and label width 80, pos 1.0 gives 560 and pos 0 gives
   * 40.
   */
  def getSymbolXWithPos(s: ChartSymbol, pos: Double)(implicit view: ChartDecoratorView): Int = {
    import view._
    val fm = tool.getFontMetrics(s.textFont)
    val w = tool.stringWidth(fm, s.text) + s.border.left_right
    val hw = w / 2
    val x = (pos * s.view.priceAreaLeft).toInt
    Math.max(Math.min(x, s.view.priceAreaLeft - hw), hw)
  }

  /**
   * Same x as getSymbolXWithPos and the same size as rectOn, centred vertically on the given
   * price.
   */
  def getSymbolRect(s: ChartSymbol, pos: Double, view: ChartDecoratorView, price: RDecimal): Rect = {
    import view._
    val fm = tool.getFontMetrics(s.textFont)
    val w = tool.stringWidth(fm, s.text) + s.border.left_right
    val h = fm.height + s.border.top_bottom
    val _x = (pos * s.view.priceAreaLeft).toInt
    val hw = w / 2
    val cx = Math.max(Math.min(_x, s.view.priceAreaLeft - hw), hw)
    val cy = view.priceToClientPosY(price)
    Rect(cx - w / 2, cy - h / 2, w, h)
  }

  /**
   * Division text: 1 gives 注, 2 to 4 give 決, and anything else gives an empty string.
   */
  private def divtext(order: Order) = {
    order.orderDiv.asInt match {
      case 1 => "注"
      case 2 | 3 | 4 => "決"
      case _ => ""
    }
  }

  /**
   * A label drawn at one price level. Its centre x comes from pos through getSymbolXWithPos, and
   * its size is the text plus border.
   */
  abstract class ChartSymbol(val view: ChartDecoratorView) {
    val border = new Border(5, 2, 5, 2)
    def pos: Double
    def price: RDecimal
    def price_=(p: RDecimal): Unit

    def text: String
    def bgColor: Color
    def textColor: Color
    def textFont: FontInfo
    def isRollover: Boolean

    final def rectOn(x: Int, y: Int): Rect = {
      val fm = view.tool.getFontMetrics(textFont)
      val w = view.tool.stringWidth(fm, text) + border.left_right
      val h = fm.height + border.top_bottom
      Rect(x - w / 2, y - h / 2, w, h)
    }

    /**
     * Uses the same x and y as paintOn, so the hit area is the painted label without its rollover
     * outline.
     */
    final def hitTestOn(p: (Int, Int)) = {
      val x = getSymbolXWithPos(this, pos)(view)
      val y = view.priceToClientPosY(price)
      rectOn(x, y).contains(p._1, p._2)
    }

    /**
     * Draws the price line across the full view width, leaving a gap where the label sits.
     */
    def paintLine(view: ChartDecoratorView, g: UI.Graph) = {
      import view._
      val x = getSymbolXWithPos(this, pos)(view)
      val y = priceToClientPosY(price)
      g.color = bgColor
      g.g2.setStroke(view.lineStroke)
      val fm = view.tool.getFontMetrics(textFont)
      val w = tool.stringWidth(fm, text) + border.left_right
      g.g2.drawLine(0, y, x - w / 2 - 1, y)
      g.g2.drawLine(x + w / 2, y, view.width, y)
    }

    def paintOn(view: ChartDecoratorView, g: UI.Graph): Unit = {
      import view._
      val x = getSymbolXWithPos(this, pos)(view)
      val y = priceToClientPosY(price)
      paintOn(x, y, g)
    }
    def paintOn(x: Int, y: Int, g: UI.Graph): Unit = {
      g.color = bgColor
      val rect = rectOn(x, y)
      g.fillRoundRect(rect.x, rect.y, rect.w, rect.h, 4)
      // The rollover outline sits 2 px outside the label on every side.
      if (isRollover) {
        g.drawRoundRect(rect.x - 2, rect.y - 2, rect.w + 4, rect.h + 4)
      }
      g.color = textColor
      g.font = textFont
      g.draw(text, rect.x, rect.y, rect.w, rect.h, Style.CENTER, Style.CENTER)
    }

  }

  /**
   * Order label linked to a parent: a trigger is the first order's parent, and the first order is
   * the parent of orders 2 and 3.
   */
  abstract class OrderSymbol(val parent: OrderSymbol, view: ChartDecoratorView) extends ChartSymbol(view) {
    def order: Order
    def fromPrice: RDecimal
    def fromPrice_=(p: RDecimal): Unit
    def isRollover(): Boolean = {
      view.rollover.exists {
        case target: RollOverTarget.Position if target.id == order.positionId => true
        case target: RollOverTarget.Order if target.id == order.orderId => true
        case _ => false
      }
    }

    /**
     * False while the order still waits for its trigger; otherwise true only in INORDER or
     * ACTIVE_CHANGED. Order label colours are dimmed to 70 % brightness when this is false.
     */
    def isActiveOrder = {
      if (order.waitingTrigger.isDefined) {
        false
      } else (order.orderStatus match {
        case INORDER | ACTIVE_CHANGED => true
        case _ => false
      })
    }

  }

  final case class PositionSymbol(position: Position)(val pos: Double, var price: RDecimal, view: ChartDecoratorView) extends ChartSymbol(view) {
    val text = s"P：${position.side.text} ${view.tool.raptor.fmtForUI.lot(position.exitPossibleQty)}"
    val (bgColor, textFont, textColor) = {
      import view._
      if (position.side == RSide.SELL) {
        (design.positionSellBgColor, design.positionSellTextFont, design.positionSellTextColor)
      } else {
        (design.positionBuyBgColor, design.positionBuyTextFont, design.positionBuyTextColor)
      }
    }
    /**
     * Also highlighted when an order rollover target belongs to this position.
     */
    def isRollover(): Boolean = {
      view.rollover.exists {
        case target: RollOverTarget.Position if target.id == position.positionId => true
        case target: RollOverTarget.Order if target.positionId.exists(_ == position.positionId) => true
        case _ => false
      }
    }
  }

  final case class CloseOrderSymbol(val order: Order, pos: Double,
    var price: RDecimal = null, var fromPrice: RDecimal = null, _parent: OrderSymbol,
    _view: ChartDecoratorView) extends OrderSymbol(_parent, _view) {
    val text = {
      s"${kubunText(order)}：${order.buySellType.text} ${view.tool.raptor.fmtForUI.lot(order.orderQty)}"
    }

    private val (baseBgColor, baseTextColor, baseTextFont) = {
      import view._
      if (order.buySellType == RSide.SELL) {
        (design.closeOrderSellBgColor, design.closeOrderSellTextColor, design.closeOrderSellTextFont)
      } else {
        (design.closeOrderBuyBgColor, design.closeOrderBuyTextColor, design.closeOrderBuyTextFont)
      }
    }

    def bgColor: Color = if (isActiveOrder) baseBgColor else ColorUtil.brightness(baseBgColor, 0.70f)
    def textColor: Color = if (isActiveOrder) baseTextColor else ColorUtil.brightness(baseTextColor, 0.70f)
    def textFont: FontInfo = baseTextFont
  }

  final case class OpenOrderSymbol(order: Order, pos: Double, var price: RDecimal = null, var fromPrice: RDecimal = null, _parent: OrderSymbol, _view: ChartDecoratorView) extends OrderSymbol(_parent, _view) {

    val text = {
      s"${kubunText(order)}：${order.buySellType.text} ${view.tool.raptor.fmtForUI.lot(order.orderQty)}"
    }

    private val (baseBgColor, baseTextColor, baseTextFont) = {
      import view._
      if (order.buySellType == RSide.SELL) {
        (design.openOrderSellBgColor, design.openOrderSellTextColor, design.openOrderSellTextFont)
      } else {
        (design.openOrderBuyBgColor, design.openOrderBuyTextColor, design.openOrderBuyTextFont)
      }
    }

    def bgColor: Color = if (isActiveOrder) baseBgColor else ColorUtil.brightness(baseBgColor, 0.70f)
    def textColor: Color = if (isActiveOrder) baseTextColor else ColorUtil.brightness(baseTextColor, 0.70f)
    def textFont: FontInfo = baseTextFont
  }

  /**
   * Colours follow division and side: the SELLBUY division uses trigger-open colours, other
   * divisions use trigger-close colours, and any other side falls back to black with the sell-open
   * font.
   */
  final case class TriggerSymbol(order: Order, pos: Double, var price: RDecimal = null, var fromPrice: RDecimal = null, _parent: OrderSymbol, _view: ChartDecoratorView) extends OrderSymbol(_parent, _view) {
    val text = {
      s"ト：${order.buySellType.text} ${view.tool.raptor.fmtForUI.lot(order.orderQty)}"
    }

    private val (finalBgColor, finalTextColor, finalFont) = {
      import view._
      val defaultFont = design.triggerOpenOrderSellTextFont
      (order.orderDiv.asInt, order.buySellType) match {
        case (div, RSide.SELL) if div == ROrderDiv.SELLBUY.code =>
          (design.triggerOpenOrderSellBgColor, design.triggerOpenOrderSellTextColor, design.triggerOpenOrderSellTextFont)
        case (div, RSide.BUY) if div == ROrderDiv.SELLBUY.code =>
          (design.triggerOpenOrderBuyBgColor, design.triggerOpenOrderBuyTextColor, design.triggerOpenOrderBuyTextFont)
        case (_, RSide.SELL) =>
          (design.triggerCloseOrderSellBgColor, design.triggerCloseOrderSellTextColor, design.triggerCloseOrderSellTextFont)
        case (_, RSide.BUY) =>
          (design.triggerCloseOrderBuyBgColor, design.triggerCloseOrderBuyTextColor, design.triggerCloseOrderBuyTextFont)
        case _ => (Color.BLACK, Color.BLACK, defaultFont)
      }
    }

    def bgColor: Color = finalBgColor
    def textColor: Color = finalTextColor
    def textFont: FontInfo = finalFont
  }

  final case class OrderBundleSymbol(bundle: OrderBundle)(val symbols: Seq[OrderSymbol], val view: ChartDecoratorView) {
    // Throws AssertionError on an empty list unless assertions are elided; get builds instances
    // only from a non-empty list.
    symbols.ensuring(_.nonEmpty)

    /** Returns the first of the symbols whose rectangle contains p. */
    def hitSymbol(p: (Int, Int)): Option[OrderSymbol] = symbols.find(_.hitTestOn(p))

    /**
     * For an OCO pair (sub ids 11 and 12) or an IFO pair (14 and 15), draws a vertical connector
     * at the first symbol's label x between the two prices, coloured like that symbol. It then
     * draws every symbol's price line.
     */
    def paintL(g: UI.Graph) = {
      getOCO.orElse(getIfOCO).foreach(ococ => {
        val (oco1, oco2) = ococ
        val y1 = view.priceToClientPosY(oco1.price)
        val y2 = view.priceToClientPosY(oco2.price)
        val x = getSymbolXWithPos(oco1, oco1.pos)(view)
        g.color = oco1.bgColor
        g.g2.drawLine(x, y1, x, y2)
      })
      symbols.foreach(_.paintLine(view, g))
    }

    def paintO(g: UI.Graph) = {
      // Painted in reverse, so earlier symbols end up on top; hitSymbol searches forward, so a
      // click picks the topmost label.
      symbols.reverseIterator.foreach(_.paintOn(view, g))
    }

    private def getOCO = {
      symbols.find(_.order.orderSubId.value == 11).flatMap { oco1 =>
        symbols.find(_.order.orderSubId.value == 12).map(oco2 => (oco1, oco2))
      }
    }
    private[ChartDecoratorView] def getIfOCO = {
      symbols.find(_.order.orderSubId.value == 14).flatMap { oco1 =>
        symbols.find(_.order.orderSubId.value == 15).map(oco2 => (oco1, oco2))
      }
    }
  }

  object OrderBundleSymbol {
    /**
     * Returns None when the bundle is not ready, its first order is null, or no symbol ends up
     * with a price. The label position comes from the bundle's stored other-data and defaults to
     * 1.0, the right end of the price area.
     */
    def get(bundle: OrderBundle, displayOpenOrder: Boolean, displayCloseOrder: Boolean, view: ChartDecoratorView): Option[OrderBundleSymbol] = {
      val pos = view.orderOtherOf(bundle).map(_.pos).getOrElse(1.0)
      // Division 1 becomes an open order label and division 2 or 3 a close label, each only when
      // its display flag is on; otherwise null, which is skipped.
      def buildOrderSymbol(order: Order, parent: OrderSymbol): OrderSymbol = {
        order.orderDiv.value match {
          case 1L if displayOpenOrder => OpenOrderSymbol(order, pos, null, null, parent, view)
          case 2L | 3L if displayCloseOrder => CloseOrderSymbol(order, pos, null, null, parent, view)
          case _ => null
        }
      }

      if (!bundle.isReady) None
      else {
        bundle.o1 match {
          case null => None
          case order1 => {
            val symbols = ListBuffer[OrderSymbol]()
            // A trigger label is built only for trigger-series orders still waiting, under the
            // same division and flag rules, and has no parent.
            val trigger: TriggerSymbol = if (!order1.orderType.isTrigSeries) null else if (!order1.isWaiting) {
              null
            } else {
              order1.orderDiv.value match {
                case 1L if displayOpenOrder => TriggerSymbol(order1, pos, null, null, null, view)
                case 2L | 3L if displayCloseOrder => TriggerSymbol(order1, pos, null, null, null, view)
                case _ => null
              }
            }
            Option(trigger).foreach(symbols += _)

            val o1Symbol = buildOrderSymbol(order1, trigger)
            Option(o1Symbol).foreach(symbols += _)
            // Orders 2 and 3 take the first order's symbol as parent, which is null when that
            // symbol was skipped.
            Seq(2, 3).foreach(i => {
              Option(bundle(i)).foreach(order => {
                val s = buildOrderSymbol(order, o1Symbol)
                Option(s).foreach(symbols += _)
              })
            })
            // Symbols are priced in list order: trigger, first order, then orders 2 and 3. Each
            // parent's price is therefore set before its children read it.
            symbols.foreach(s => {
              import s.order

              var price: RDecimal = null
              var fromPrice: RDecimal = null
              val pip = order.getPipSpreadIfEnabled()
              if (s.isInstanceOf[TriggerSymbol]) {
                price = order.activatePrice
              } else if (pip != null) {
                // price offset by the pip spread from the parent's price
                val o1 = Option(s.parent).map(_.price).getOrElse(null)

                Option(o1).foreach(_o1 => {
                  val k0 = if (s.order.buySellType == RSide.BUY) -1 else 1
                  val k = if (s.order.orderType.isStopSeries) k0 * -1 else k0
                  val realpip = ((pip.value) * Math.pow(10, order.symbolCode.pipsFlen)).toInt
                  price = _o1 + new RDecimal(realpip * k, _o1.flen)

                })
              } else {
                // Trailing orders with an adjustment use the chart's latest quote, falling back to
                // the rate database. A trigger price is shown as is, measured from the current bid
                // for sells or ask for buys.
                if (s.order.orderType.isTrailSeries && s.order.adjPrice != null) {
                  val rmkt = view.tool.raptor.rateDB.rate(view.cp).map(r => MKT(r)).getOrElse(null).asInstanceOf[MKT]
                  val mkt = view.chartModel.getLatestMKT.getOrElse(rmkt)
                  Option(mkt).foreach { mkt =>
                    Option(s.order.triggerPrice) match {
                      case Some(t) => {
                        val current = if (order.buySellType == RSide.SELL) mkt.bid else mkt.ask
                        price = t
                        fromPrice = current
                      }
                      case None => {
                        // With a parent price, a buy gets price = parent + adj and a sell gets
                        // price = parent - adj. Under a non-trigger parent the spread is also
                        // added to both prices. For a buy with parent 100.00, adj 0.50 and spread
                        // 0.02, that gives price 100.52 from 100.02.
                        val o1 = Option(s.parent).map(_.price).getOrElse(null)
                        Option(o1) match {
                          case Some(o1) => {
                            val k = if (order.buySellType == RSide.BUY) 1 else -1
                            if (s.parent.isInstanceOf[TriggerSymbol]) {
                              price = o1 + order.adjPrice * k
                              fromPrice = o1
                            } else {
                              price = o1 + order.adjPrice * k + mkt.sp * k
                              fromPrice = o1 + mkt.sp * k
                            }
                          }
                          case None => {
                            val k = if (order.buySellType == RSide.SELL) -1 else 1
                            val current = if (order.buySellType == RSide.SELL) mkt.bid else mkt.ask
                            price = current + order.adjPrice * k
                            fromPrice = current
                          }
                        }
                      }
                    }
                  }
                } else {
                  // Otherwise the order price, or the trigger price when there is no order price.
                  price = Option(order.orderPrice).getOrElse(order.triggerPrice)
                }
              }
              
              s.price = price
              // A missing start price falls back to the parent's price, or stays null for root
              // symbols.
              s.fromPrice = {
                if (fromPrice != null) {
                  fromPrice
                } else if (s.parent != null) {
                  s.parent.price
                } else {
                  null
                }
              }
            })
            val buffer = symbols.filter(_.price != null)

            if (!buffer.isEmpty) {
              Some(new OrderBundleSymbol(bundle)(buffer.toSeq, view))
            } else None
          }
        }
      }
    }
  }
}

/**
 * Pixel geometry for chart decorations. Prices map to y over the displayed min/max range and view
 * height through ChartCalculator. Bar coordinates map to x from the chart view's scroll coordinate
 * and bar gap, with higher coordinates further left.
 */
abstract class ChartDecoratorView(val chartView: MainChartView) {
  import ChartDecoratorView._

  def x: Int

  def y: Int

  def width: Int

  def height: Int

  def priceAreaLeft: Int

  def design: DesignItem = chartView.design

  def tool: UITool = chartView.tool

  def priceMinMax: (Double, Double) = chartView.displayMinMax

  def priceMin = priceMinMax._1

  def priceMax = priceMinMax._2

  def ashiGap: Double = chartView.ashiGap // By chartview

  def ashiCoordinate = chartView.ashiCoordinate // By chartview

  def chartModel: ChartModel

  def agreementModel: AgreementHistoryModel

  def settingModel: SettingModel

  var monochromeMode = false

  val commentBgColor = new Color(0x707078)
  def chartAshiType: RCAshiType = {
    chartModel.ashiType
  }

  def priceToClientPosY(price: Double) = {
    ChartCalculator.valueToClient(height, priceMin, priceMax, price)
  }

  def priceToClientPosYF(price: Double) = {
    ChartCalculator.valueToClientF(height, priceMin, priceMax, price)
  }

  def priceToClientPosY(price: RDecimal): Int = {
    priceToClientPosY(price.toDouble)
  }

  def clientToPriceValue(y: Int): Double = {
    ChartCalculator.clientToValue(height, priceMin, priceMax, y)
  }

  def clientToPrice(y: Int): RDecimal = {
    RDecimal.fromDoubleByRound(clientToPriceValue(y), tool.raptor.cpMap(chartModel.cpCode).decimalEffectiveDigit)
  }

  def cp = {
    tool.raptor.cpMap(chartModel.cpCode)
  }

  /**
   * x = width - (coordinate - scroll) * gap - floor(gap / 2). With width 800, scroll 10 and gap 8,
   * coordinate 10 gives 796 and coordinate 12 gives 780.
   */
  def ashiCoordinateToClientPosX(coordinate: Int) = {
    (width - (coordinate - ashiCoordinate) * ashiGap - (ashiGap / 2).toInt).toInt
  }

  /**
   * Inverse of ashiCoordinateToClientPosX, floored: x 796 with width 800, scroll 10 and gap 8
   * gives floor(10.5) = 10.
   */
  def clientToAshiCoordinate(x: Int) = {
    Math.floor(ashiCoordinate + (width - x) / ashiGap).toInt
  }
  def clientToTimeAndOffset(x:Int) = {
    val (coord,offset) = toCoordinateAndOffset(clientToAshiCoordinate(x))
    (chartModel.getTime(coord), offset)
  }

  def clientPosOf(x: Int, y: Int): (Int, Int) = (x - this.x, y - this.y)

  def clientPosOf(p: (Int, Int)): (Int, Int) = clientPosOf(p._1, p._2)

  /**
   * Clamps a coordinate into the data range and returns how far past it lies. With limit 99,
   * coordinate -3 gives (0, 3) and coordinate 105 gives (99, -6).
   */
  def toCoordinateAndOffset(coordinate: Int) = {
    val limit = chartModel.mainChartData.rawData1.size -1
    if (coordinate < 0) {
      (0, -coordinate)
    } else if(coordinate > limit) {
      (limit, limit - coordinate)
    } else {
      (coordinate, 0)
    }
  }

  def clientToPoint(p: (Int, Int)): Point = {
    val (x, y) = p
    val (coord, offset) = toCoordinateAndOffset(clientToAshiCoordinate(x))
    Point(chartModel.getTime(coord), clientToPriceValue(y), offset)
  }

  /**
   * Inside the data (offset 0) the price snaps to the bar's nearest price when that is within
   * snapRange pixels vertically; outside it, the raw cursor price is kept.
   */
  def clientToSnapPoint(p: (Int, Int), snapRange: Int = 8): Point = {
    val (x, y) = p
    val (coord, offset) = toCoordinateAndOffset(clientToAshiCoordinate(x))
    val defPrice = clientToPriceValue(y)
    val price = if (offset == 0) {
      val nearest = chartModel.getAshiForMain(coord).nearest(defPrice).toDouble
      if (Math.abs(y - priceToClientPosY(nearest)) < snapRange) nearest else defPrice
    } else defPrice
    Point(chartModel.getTime(coord), price, offset)
  }
  def clientToPointAndRange(p1: (Int, Int), p2: (Int, Int)): (Point, Point, Int) = {
    val (x1, y1) = p1
    val (x2, y2) = p2
    val coordiante1 = clientToAshiCoordinate(x1)
    val coordiante2 = clientToAshiCoordinate(x2)
    // The range is measured on the unclamped coordinates, so it still counts bars beyond the data.
    val range = Math.abs(coordiante1 - coordiante2)
    val (coord1, offset1) = toCoordinateAndOffset(coordiante1)
    val (coord2, offset2) = toCoordinateAndOffset(coordiante2)
    val point1 = Point(chartModel.getTime(coord1), clientToPriceValue(y1), offset1)
    val point2 = Point(chartModel.getTime(coord2), clientToPriceValue(y2), offset2)
    (point1, point2, range)
  }

  def toClientPosX(time: RDateTime, ashiOffset: Int): Option[Int] = {
    chartModel.findAshiCoordinate(time, ashiOffset).map(ashiCoordinateToClientPosX(_))
  }
  def pointToClientPos(point:Point): Option[(Int,Int)] = (chartModel.findAshiCoordinate(point.time, point.ashiOffset)).map { coord =>
    (ashiCoordinateToClientPosX(coord),priceToClientPosY(point.price))
  }
  def pointRange(p1:Point,p2:Point):Option[Int] = {
    chartModel.range(p1.time,p1.ashiOffset,p2.time,p2.ashiOffset)
  }
  def pointRange(p1:Point,p2:TimeAxisPoint):Option[Int] = {
    chartModel.range(p1.time,p1.ashiOffset,p2.time,p2.ashiOffset)
  }
  def pointRange(p1:TimeAxisPoint,p2:Point):Option[Int] = {
    chartModel.range(p1.time,p1.ashiOffset,p2.time,p2.ashiOffset)
  }
  def toClientPosXForEcoCalender(time: RDateTime): Int = {
    val coord = chartModel.timeAxis.computeAshiCoodByForEconomicData(time)
    ashiCoordinateToClientPosX(coord)

  }
  /**
   * Same x formula as ashiCoordinateToClientPosX, but with the print gap and width and the
   * on-screen scroll coordinate.
   */
  def toClientPosXForEcoCalenderForPrint(time: RDateTime , printAshiGap: Double, printChartWidth: Double): Int = {
    val coord = chartModel.timeAxis.computeAshiCoodByForEconomicData(time)
    (printChartWidth - (coord - ashiCoordinate) * printAshiGap - (printAshiGap / 2).toInt).toInt
  }

  /**
   * Rounds the price to the currency pair's effective decimal digits.
   */
  def snapPriceToPips(p: Point): Point = {
    val newPrice = RDecimal.fromDoubleByRound(p.price, cp.decimalEffectiveDigit).toDouble
    p.copy(price = newPrice)
  }

  def positionOtherOf(position: Position): Option[PositionOther] = {
    tool.raptor.positionDB.posOtherMapForUI.get(position.positionId)
  }

  def orderOtherOf(bundle: OrderBundle): Option[OrderOther] = {
    tool.raptor.orderDB.orderOtherMapForUI.get(bundle.orderId)
  }
  /**
   * Current hover target; order and position symbols read it to draw their rollover outline.
   */
  var rollover: Option[RollOverTarget] = None

  val lineStroke = new BasicStroke(1)
  
  private def getIcons = {
    import CommentDisplayType._
    Map[Icon, app.Icon](
      SmileIcon -> Images('chart_icon_smile),
      CryIcon -> Images('chart_icon_cry),
      HeartIcon -> Images('chart_icon_heart),
      StarIcon -> Images('chart_icon_star),
      SunIcon -> Images('chart_icon_sun),
      ClockIcon -> Images('chart_timedmark))
  }
  var typeToIcon: Map[CommentDisplayType.Icon, app.Icon] = getIcons
  
  /**
   * Rebuilds the icon map so that markers pick up the images for the new style.
   */
  def onChangeStyle = typeToIcon = getIcons
  
}
