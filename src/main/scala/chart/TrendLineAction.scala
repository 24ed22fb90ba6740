/*
 * Builds a preview trend line from the pointer while the user drags on a chart, and paints it with
 * its handles and price and time labels. The abstract TrendLineAction keeps the drag state.
 * setMoveTo stores the latest pointer position and the shift key, and two helpers turn that into
 * either a point or pixel delta, or a shift-constrained distance. Each action in the companion
 * object implements getNewLine on top of those helpers: New creates a line from an anchor point,
 * and the HasSource variants move, copy or reshape an existing wrapped line. paint calls
 * getNewLine on each repaint, draws the lines, then draws labels and handle markers per line type
 * through drawPointInfo and drawPointInfo2.
 */
package chart

import chart.trendline._
import java.awt.BasicStroke
import app.AppSetting
import app.CommentAttr
import app.Fonts
import ui.MouseEvent
import ui.UI
import ui.Style
import java.awt.Color
import contents.CommentTimingType
import raptor.RDecimal
import raptor.RCAshiType
import raptor.RTrendLineChartDisplayPolicy
import raptor.RTrendLineAshiDisplayPolicy
import contents.Chart
import util.Json
import raptor.RCPrice4
import desktop.Content
import app.FontInfo

/**
 * Holds the concrete actions. New starts a line from scratch, and every other case extends
 * HasSource and derives its preview from an existing TrendLineWrapper.
 */
object TrendLineAction {

  /**
   * 新規に描画中のTrendLine
   */
  final case class New(lineType: TrendLineType, tabId: Int, chartId: Int, setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting],
      ashiType: RCAshiType, appSetting: AppSetting)(
      val from: MoveFrom, val useSnap: Boolean)(view: ChartDecoratorView) extends TrendLineAction {
    /**
     * isGhost false makes paint use the setting's own stroke instead of the dashed preview stroke.
     */
    val isGhost = false
    val firstPointState = PointState.Square
    /**
     * The handle that follows the pointer is marked Circle. For most types that is the second
     * point. For a rectangle it is the third, because paint draws the dragged corner (r.to) at the
     * start of the third edge.
     */
    val secondPointState = if (lineType == TrendLineType.RECTANGLE) PointState.Square else PointState.Circle
    val thirdPointState = if (lineType == TrendLineType.RECTANGLE) PointState.Circle else PointState.Square
    val fourthPointState = PointState.Square

    /**
     * The anchor is fixed once at construction from the press position. It is snapped only when
     * useSnap is true, and every getNewLine call reuses it.
     */
    private val p1: TrendLine.Point = toSnapPoint(from.base)(view)

    /**
     * Left is an absolute target point. Right is a shift-constrained distance applied to the
     * anchor through p1.move. The result is None when there is no pointer position yet or the move
     * cannot be mapped.
     */
    private def getMoveToPoint(view: ChartDecoratorView): Option[TrendLine.Point] = {
      getMoveToPointOrDistanceEither(view) flatMap {
        case Left(p) => Some(p)
        case Right(either) => p1.move(either)(view)
      }
    }

    val displayChartPolicy = appSetting.getTrendLineChartDisplayPolicy(lineType)
    /**
     * Collects, per tab, the charts that show the same cpCode as this view. Loaded chart contents
     * give their cpCode directly. Unloaded ones are read from their saved JSON param, with chartId
     * defaulting to -1 and cpCode to the app default. Example: tabs {1, 2} with matching charts
     * (1,10) and (1,11) give converted = Map(1 -> Set(10, 11)), and tab 2 is left out. The policy
     * then chooses between all tabs with that map, only this tab with no charts, or only this tab
     * and chart.
     */
    val (displayTab, displayChart) = {
      val tabIds = view.tool.desktopManager.getDesktops().map(_.tabId).toSet
      val chartIds = scala.collection.mutable.ListBuffer.empty[(Int, Int)]
      val allTabChartCons = view.tool.desktopManager.getContentConsInAllDesktops().flatMap { case (tab, cons) => cons.filter(_.kind == "chart").map((tab, _)) }
      allTabChartCons.foreach { case (tab, con) => {
        if (con.content != null && con.content.status != Content.Status.Nothing) {
          val chart = con.content.asInstanceOf[Chart]
          if (chart.chartModel.cpCode == view.chartModel.cpCode)
            chartIds += ((tab.tabId, chart.chartId))
        } else {
          val _param = Json.unmarshal(con.param).asInstanceOf[Map[String, Any]]
          val _chartId = _param.getOrElse("chartId", -1).asInstanceOf[Int]
          val dataSource = _param.getOrElse("dataSource", Map.empty[String, Any]).asInstanceOf[Map[String, Any]]
          val cpCode = dataSource.getOrElse("cpCode", view.tool.appSetting.getDefaultCPCode).asInstanceOf[Int]
          if (cpCode == view.chartModel.cpCode)
            chartIds += ((tab.tabId, _chartId))

        }
      }
      }
      // Tabs with no matching chart get no key, so the map only lists tabs that actually hold such
      // a chart.
      var converted = Map.empty[Int, Set[Int]]
      tabIds.foreach { tabId =>
        val _chartIds = chartIds.filter { case (_tabId, chartId) => _tabId == tabId }
        if (_chartIds.size > 0)
          converted += tabId -> _chartIds.map(_._2).toSet
      }
      displayChartPolicy match {
        case RTrendLineChartDisplayPolicy.ALL => {
          (tabIds, converted)
        }
        case RTrendLineChartDisplayPolicy.TAB_ONLY => {
          (Set(tabId), Map.empty[Int, Set[Int]])
        }
        case RTrendLineChartDisplayPolicy.CHART_ONLY => {
          (Set(tabId), Map(tabId -> Set(chartId)))
        }
      }
    }
    /**
     * displayAllAshi is true only for the ALL policy. CURRENT_AND_UNDER keeps every ashi type
     * ordered at or below the current one by RCAshiType's comparison.
     */
    val (displayAllAshi, displayAshi) = appSetting.getTrendLineAshiDisplayPolicy(lineType) match {
      case RTrendLineAshiDisplayPolicy.ALL => (true, RCAshiType.values.toSet)
      case RTrendLineAshiDisplayPolicy.CURREN_ONLY => (false, Set(ashiType)) // ashi = this.ashiType
      case RTrendLineAshiDisplayPolicy.CURRENT_AND_UNDER => (false, RCAshiType.values.filter { _ <= ashiType }.toSet)
    }

    val displayLevels = appSetting.getTrendLineDisplayLevels(lineType)
    val displayPrice = appSetting.getTrendLineDisplayPrice(lineType)
    val pricePosition = appSetting.getTrendLinePricePosition(lineType)
    val priceTextSize = appSetting.getTrendLineDisplayPriceSize(lineType)
    /**
     * Reads the same display-price getter with an extra argument 1. The result feeds only the
     * horizontal line types (HorizontalLine, OneSideHorizontal, HorizontalChannel).
     */
    val displayPriceForHorizon = appSetting.getTrendLineDisplayPrice(lineType, 1)

    /**
     * Rebuilds the whole line from p1 and the current pointer on every call, so nothing is cached
     * between repaints. Most branches yield None until a pointer position exists and
     * view.pointRange succeeds. The horizontal, one-side horizontal and vertical branches fall
     * back to p1, so they show at the anchor right after the press.
     */
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      val newLine = lineType match {
        case TrendLineType.STRAIGHT_LINE => {
          for {
            p2 <- getMoveToPoint(view)
            range <- view.pointRange(p1, p2)
          } yield StraightLine(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            p1, p2, range)
        }
        case TrendLineType.PARALLEL_CHANNEL => {
          // The middle-line setting tuple is passed as two separate constructor arguments. The
          // pointer point p2 is used both as second and third point, and range is reused as the
          // second range, so the channel starts from a single drag.
          val middleLineSetting = appSetting.getTrendLinePChannelMiddleLine
          for {
            p2 <- getMoveToPoint(view)
            range <- view.pointRange(p1, p2)
          } yield ParallelChannel(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            p1, p2, p2, range, Some(range), Some(0), false, "", CommentTimingType.MouseOver, TrendLineCommentLocationType.Start, CommentAttr.tooltipInstance,
            middleLineSetting._1, middleLineSetting._2, true, isStartSecondClick)

        }
        case TrendLineType.HORIZONTAL_LINE => {
          for {
            p2 <- getMoveToPoint(view) orElse Some(p1)
          } yield HorizontalLine(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            p2.price, displayPriceForHorizon = displayPriceForHorizon, priceTextSize = priceTextSize)
        }
        case TrendLineType.ONE_SIDE_HORIZONTAL_LINE => {
          for {
            p2 <- getMoveToPoint(view) orElse Some(p1)
          } yield OneSideHorizontal(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            p2, displayPriceForHorizon = displayPriceForHorizon, priceTextSize = priceTextSize)
        }
        // The second point is not taken from the pointer. It is derived from p1's client position
        // by HorizontalChannel.getEndPos, and only p3 follows the drag. All three point pairs need
        // a range, and any failed conversion ends the for in None.
        case TrendLineType.HORIZONTAL_CHANNEL => {
          for {
            p1pos <- view.pointToClientPos(p1)
            p3 <- getMoveToPoint(view)
            p2pos = HorizontalChannel.getEndPos(p1pos)(view)
            p2 = view.clientToPoint(p2pos)
            range <- view.pointRange(p1, p2)
            range2 <- view.pointRange(p1, p3)
            range3 <- view.pointRange(p2, p3)
          } yield HorizontalChannel(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            p1, TrendLine.TimeAxisPoint.fromPoint(p2), p3, range, Some(range2), Some(range3), false, displayPriceForHorizon, priceTextSize,
            "", CommentTimingType.MouseOver, TrendLineCommentLocationType.Start, CommentAttr.tooltipInstance)

        }
        case TrendLineType.VERTICAL_LINE => {
          for {
            p2 <- getMoveToPoint(view) orElse Some(p1)
          } yield VerticalLine(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            p2.time, p2.ashiOffset)
        }
        // Extension is forced off on the main setting and on every per-ashi setting. When
        // pointRange reports 0 between the two points, no line is produced.
        case TrendLineType.CYCLE_LINE => {
          for {
            p2 <- getMoveToPoint(view)
            range <- view.pointRange(p1, p2)
            line <- if (range != 0) {
              Some(CycleLine(ashiType, displayChartPolicy, displayTab, displayChart, setting.copy(extendType = ExtendType.ExtendOff),
                lineSettings.map { case (k, v) => k -> v.copy(extendType = ExtendType.ExtendOff) }, displayAllAshi, displayAshi, p1, p2, range))
            } else None
          } yield line
        }
        case TrendLineType.RECTANGLE => {
          // Both corners are snapped to pips before the range is taken. The background colour is
          // derived from the line colour for the main setting and for each per-ashi setting.
          val pipsAndAshiCountDisplay = appSetting.getPipsAndAshiCountDisplay()
          val pipsAndAshiCountTextSize = appSetting.getPipsAndAshiCountTextSize()
          for {
            _p1 <- Some(view.snapPriceToPips(p1))
            p2 <- getMoveToPoint(view)
            _p2 <- Some(view.snapPriceToPips(p2))
            range <- view.pointRange(_p1, _p2)
          } yield RectangleLine(ashiType, displayChartPolicy, displayTab, displayChart,
            setting.copy(bgColor = Some(TrendLineTool.getDefaultBgColor(setting.color))),
            lineSettings.map { case (k, v) => k -> v.copy(bgColor = Some(TrendLineTool.getDefaultBgColor(v.color))) }, displayAllAshi, displayAshi,
            pipsAndAshiCountDisplay, pipsAndAshiCountTextSize, _p1, _p2, range, null)
        }
        case TrendLineType.FIBO_RETRACE => {
          for {
            p2 <- getMoveToPoint(view)
            range <- view.pointRange(p1, p2)
          } yield FiboRetrace(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            displayLevels, displayPrice, pricePosition, priceTextSize, p1, p2, range)

        }
        // The third point is computed in client coordinates from the press position and p2's
        // client position. Option(...) turns a null result from clientToPoint into None.
        case TrendLineType.FIBO_EXPANSION => {
          for {
            p2 <- getMoveToPoint(view)
            p2pos <- view.pointToClientPos(p2)
            p3pos = FiboExpansion.getExpansionPoint(from.base, p2pos)
            p3 <- Option(view.clientToPoint(p3pos))
            range1 <- view.pointRange(p1, p2)
            range2 <- view.pointRange(p2, p3)
          } yield FiboExpansion(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            displayLevels, displayPrice, pricePosition, priceTextSize, p1, p2, p3, range1, range2)
        }
        case TrendLineType.FIBO_FAN => {
          for {
            p2 <- getMoveToPoint(view)
            range <- view.pointRange(p1, p2)
          } yield FiboFan(ashiType, displayChartPolicy, displayTab, displayChart, setting, lineSettings, displayAllAshi, displayAshi,
            displayLevels, p1, p2, range)
        }
      }
      newLine
    }
  }

  /**
   * forUpdate is true for the Move variants and false for Copy, and asCopy reads and writes it
   * inverted. Every HasSource action paints as a ghost and takes its line type, setting, ashi type
   * and lock flag from the wrapped line at construction.
   */
  abstract class HasSource(var forUpdate: Boolean) extends TrendLineAction {
    val wrapper: TrendLineWrapper
    def asCopy = !forUpdate
    def asCopy_=(value: Boolean) {
      forUpdate = !value
    }
    val isGhost = true
    val lineType = wrapper.trendLine.lineType
    val setting = wrapper.trendLine.lineSetting
    val ashiType = wrapper.trendLine.ashiType
    isLock = wrapper.trendLine.isLock

  }

  /**
   * Works in distance mode. An unshifted drag gives a pixel delta (dx, dy) applied to the whole
   * line, and a shifted drag gives a constrained distance passed to moveWithShift. No handle is
   * marked as moving.
   */
  final case class Move(override val wrapper: TrendLineWrapper)(val from: MoveFrom) extends HasSource(true) {
    val useSnap: Boolean = false
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToDistanceOrDistanceEither(view) flatMap {
          case Left((dx, dy)) => wrapper.trendLine.move(dx, dy)(view)
          case Right(either) => wrapper.trendLine.moveWithShift(either)(view)
        }
      } yield movedLine

    }
    val firstPointState = PointState.Square
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Square
  }

  /**
   * oringinalを継承して色々な属性を受け継いだコピーを作成します。
   */
  final case class Copy(override val wrapper: TrendLineWrapper)(val from: MoveFrom) extends HasSource(false) {
    /**
     * Computes its preview exactly like Move and differs only in passing false to HasSource, which
     * is what asCopy and forUpdate report.
     */
    val useSnap: Boolean = false
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToDistanceOrDistanceEither(view) flatMap {
          case Left((dx, dy)) => wrapper.trendLine.move(dx, dy)(view)
          case Right(either) => wrapper.trendLine.moveWithShift(either)(view)
        }
      } yield movedLine

    }
    val firstPointState = PointState.Square
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Square
  }

  /**
   * Casts the wrapped line to ParallelChannel, so it must only be built around one.
   * isStartSecondClick is passed through to the channel's parallel move.
   */
  final case class MoveParallel(override val wrapper: TrendLineWrapper)(val from: MoveFrom) extends HasSource(true) {
    val useSnap: Boolean = false
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToDistanceOrDistanceEither(view) flatMap {
          case Left((dx, dy)) => wrapper.trendLine.asInstanceOf[ParallelChannel].moveParallel(dx, dy, isStartSecondClick)(view)
          case Right(either) => wrapper.trendLine.asInstanceOf[ParallelChannel].moveParallelWithShift(either, isStartSecondClick)(view)
        }
      } yield movedLine

    }
    val firstPointState = PointState.Square
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Square
  }

  /**
   * Point mode: the first point moves to the snapped pointer point, or by a shift distance, and is
   * marked Circle. Whether snapping applies comes from the constructor argument.
   */
  final case class MoveFirstPoint(override val wrapper: TrendLineWrapper)(val from: MoveFrom, val useSnap: Boolean)
    extends HasSource(true) {
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToPointOrDistanceEither(view) flatMap {
          case Left(p) => wrapper.trendLine.moveFirstPoint(p)(view)
          case Right(either) => wrapper.trendLine.moveFirstPointWithShift(either)(view)
        }
      } yield movedLine

    }
    val firstPointState = PointState.Circle
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Square
  }

  /**
   * Same scheme as MoveFirstPoint, applied to the second point.
   */
  final case class MoveSecondPoint(override val wrapper: TrendLineWrapper)(val from: MoveFrom, val useSnap: Boolean)
    extends HasSource(true) {
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToPointOrDistanceEither(view) flatMap {
          case Left(p) => wrapper.trendLine.moveSecondPoint(p)(view)
          case Right(either) => wrapper.trendLine.moveSecondPointWithShift(either)(view)
        }
      } yield movedLine

    }
    val firstPointState = PointState.Square
    val secondPointState = PointState.Circle
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Square
  }

  /**
   * Same scheme as MoveFirstPoint, applied to the third point.
   */
  final case class MoveThirdPoint(override val wrapper: TrendLineWrapper)(val from: MoveFrom, val useSnap: Boolean)
    extends HasSource(true) {
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToPointOrDistanceEither(view) flatMap {
          case Left(p) => wrapper.trendLine.moveThirdPoint(p)(view)
          case Right(either) => wrapper.trendLine.moveThirdPointWithShift(either)(view)
        }
      } yield movedLine

    }

    val firstPointState = PointState.Square
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Circle
    val fourthPointState = PointState.Square
  }

  /**
   * Same scheme as MoveFirstPoint, applied to the fourth point.
   */
  final case class MoveFourthPoint(override val wrapper: TrendLineWrapper)(val from: MoveFrom, val useSnap: Boolean)
    extends HasSource(true) {
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToPointOrDistanceEither(view) flatMap {
          case Left(p) => wrapper.trendLine.moveFourthPoint(p)(view)
          case Right(either) => wrapper.trendLine.moveFourthPointWithShift(either)(view)
        }
      } yield movedLine

    }

    val firstPointState = PointState.Square
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Circle
  }

  /**
   * Casts the wrapped line to HorizontalChannel and moves it in distance mode through its own
   * parallel-move methods.
   */
  final case class MoveHorizontalChannel(override val wrapper: TrendLineWrapper)(val from: MoveFrom) extends HasSource(true) {
    val useSnap: Boolean = false
    def getNewLine(view: ChartDecoratorView): Option[TrendLine] = {
      for {
        movedLine <- getMoveToDistanceOrDistanceEither(view) flatMap {
          case Left((dx, dy)) => wrapper.trendLine.asInstanceOf[HorizontalChannel].moveParallel(dx, dy)(view)
          case Right(either) => wrapper.trendLine.asInstanceOf[HorizontalChannel].moveParallelWithShift(either)(view)
        }
      } yield movedLine

    }
    val firstPointState = PointState.Square
    val secondPointState = PointState.Square
    val thirdPointState = PointState.Square
    val fourthPointState = PointState.Square
  }

}
/**
 * トレンドラインの作成・移動操作中の描画を行うアクション
 */
abstract class TrendLineAction extends ChartDecoratorAction {
  /**
   * Refreshed by every setMoveTo call and read when the next preview is derived.
   */
  var isShiftDown: Boolean = false
  /**
   * While true, a ghost action paints with the setting's stroke instead of the dashed one. The
   * flag is also passed to ParallelChannel creation and parallel moves.
   */
  var isStartSecondClick = false
  val isGhost: Boolean

  def useSnap: Boolean
  /**
   * Converts a client pixel position to a chart point, snapping only when the action's useSnap is
   * set.
   */
  def toSnapPoint(p: (Int, Int))(view: ChartDecoratorView) = if (useSnap) view.clientToSnapPoint(p) else view.clientToPoint(p)

  /**
   * HasSource copies this from the wrapped line when it is constructed.
   */
  var isLock = false

  /**
   * @return None:移動先なし Some(Left(point)) shift無効時の点 Some(Right(distance)) shift押下時の距離
   */
  def getMoveToPointOrDistanceEither(view: ChartDecoratorView): Option[Either[TrendLine.Point, Either[Int, Int]]] = {
    // Either.cond puts the shift case in Right and the plain case in Left, so with shift down the
    // result is Right(distance from the press) and otherwise Left(point under the pointer). It is
    // None while from.moveTo is empty.
    from.moveTo map { p => Either.cond(isShiftDown, from.getDistanceEither(p), toSnapPoint(p)(view)) }
  }

  /**
   * Like getMoveToPointOrDistanceEither, but the unshifted case is the raw pixel distance from the
   * press instead of a chart point.
   */
  def getMoveToDistanceOrDistanceEither(view: ChartDecoratorView): Option[Either[(Int, Int), Either[Int, Int]]] = {
    from.moveTo map { p => Either.cond(isShiftDown, from.getDistanceEither(p), from.getDistance(p)) }
  }

  /**
   * Only records state. The preview itself is derived later, when paint calls getNewLine.
   */
  override def setMoveTo(pos: (Int, Int), evtSrc: MouseEvent)(view: ChartDecoratorView) {
    from.moveTo = pos
    isShiftDown = evtSrc.src.isShiftDown
  }

  def getNewLine(view: ChartDecoratorView): Option[TrendLine]

  def paint(g: UI.Graph)(view: ChartDecoratorView) {
    // A missing preview paints nothing. This covers every case where getNewLine could not map a
    // point.
    val trendLine = getNewLine(view).getOrElse(null)
    if (trendLine == null) return
    val lines = trendLine.toLine2D(view)
    val linetype = lineType
    // Multi-line types are skipped when toLine2D does not return the expected segment count,
    // because the code below indexes those segments directly.
    if (linetype == TrendLineType.PARALLEL_CHANNEL && lines.size != 2) return
    if (linetype == TrendLineType.HORIZONTAL_CHANNEL && lines.size != 2) return
    if (linetype == TrendLineType.RECTANGLE && lines.size != 4) return
    if (linetype == TrendLineType.FIBO_EXPANSION && lines.size != 2) return
    // Labels and end handles are drawn only when none of the handles this type uses is Normal. The
    // four-handle types check all states, Fibonacci expansion checks three, and the rest check
    // two.
    val isSelected = (linetype match {
      case TrendLineType.PARALLEL_CHANNEL | TrendLineType.HORIZONTAL_CHANNEL => Seq(firstPointState, secondPointState, thirdPointState, fourthPointState)
      case TrendLineType.RECTANGLE => Seq(firstPointState, secondPointState, thirdPointState, fourthPointState)
      case TrendLineType.FIBO_EXPANSION => Seq(firstPointState, secondPointState, thirdPointState)
      case _ => Seq(firstPointState, secondPointState)
    }).forall { _ != PointState.Normal }

    if (lines.isEmpty) return
    // Monochrome mode averages the RGB channels and scales the result to 80 percent. For example,
    // (200, 100, 0) gives a gray of 100 and is drawn as (80, 80, 80).
    g.color = if (view.monochromeMode) {
      val org = setting.color
      val gray = (org.getRed() + org.getGreen() + org.getBlue()) / 3
      new Color(gray * 4 / 5, gray * 4 / 5, gray * 4 / 5)
    } else setting.color

    // ラインの描画
    val mainLineStroke = {
      // The dash pattern scales with the width: width 2 gives 6 pixels drawn and 4 skipped. The
      // dashed stroke is used only for ghost actions before isStartSecondClick is set.
      val ghostStroke = new BasicStroke(setting.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, Array(3.0f, 2.0f) map { _ * setting.width.toFloat }, 0)
      if (isGhost && !isStartSecondClick) ghostStroke else setting.toStroke
    }
    g.g2.setStroke(mainLineStroke)
    // ラインの描画
    trendLine.drawAllLines(g, view, mainLineStroke, true, isGhost)

    // ラインの端点の描画
    if (linetype == TrendLineType.CYCLE_LINE && isSelected) {
      // Each end of a cycle line gets its selected text. Its value label and handle are drawn only
      // when that end's x is at or right of the left edge, and the second end also lists the
      // line's additional texts.
      val line = lines.head
      val valueFont = view.design.crossLineFont
      trendLine match {
        case cycleLine: CycleLine => {
          cycleLine.drawSelectedText(g, view, cycleLine.from, line.getX1.toInt, line.getY1.toInt, (line.getX1 < line.getX2))
          cycleLine.drawSelectedText(g, view, cycleLine.to, line.getX2.toInt, line.getY2.toInt, (line.getX1 > line.getX2))

          // 値の描画
          if (0 <= line.getX1.toInt) {
            drawPointInfo(line.getX1.toInt, line.getY1.toInt, (line.getX1 < line.getX2), cycleLine.from, valueFont, g = g, view = view)
            LinePaintable.paintPoint(g, line.getP1, firstPointState)
          }
          if (0 <= line.getX2.toInt) {
            val additionalTexts = cycleLine.getAdditionalTexts(view, line)
            drawPointInfo(line.getX2.toInt, line.getY2.toInt, (line.getX1 > line.getX2), cycleLine.to, valueFont, additionalTexts, g, view)
            LinePaintable.paintPoint(g, line.getP2, secondPointState)
          }

        }
        case _ =>
      }
    } else if ((linetype == TrendLineType.STRAIGHT_LINE || linetype == TrendLineType.FIBO_FAN || linetype == TrendLineType.FIBO_RETRACE) && isSelected) {
      // posLR is true for the left end of the segment, so that end's label box sits to its left. A
      // null point makes drawPointInfo read the price from the pixel y. Fibonacci retrace uses a
      // font chosen by its own priceTextSize.
      val line = lines(0)
      val valueFont = trendLine match {
        case fiboRetrace: FiboRetrace =>
          Fonts(Symbol("M" + fiboRetrace.priceTextSize))
        case _ =>
          view.design.crossLineFont
      }

      // 値の描画
      drawPointInfo(line.getX1.toInt, line.getY1.toInt, (line.getX1 < line.getX2), null, valueFont, g = g, view = view)
      drawPointInfo(line.getX2.toInt, line.getY2.toInt, (line.getX1 > line.getX2), null, valueFont, g = g, view = view)
      LinePaintable.paintPoint(g, line.getP1, firstPointState)
      LinePaintable.paintPoint(g, line.getP2, secondPointState)

    } else if (linetype == TrendLineType.PARALLEL_CHANNEL && isSelected) {

      // Labels and marks three handles: both ends of the first channel line and the start of the
      // second.
      val line1 = lines(0)
      val line2 = lines(1)

      // 値の描画
      drawPointInfo(line1.getX1.toInt, line1.getY1.toInt, (line1.getX1 < line1.getX2), null, view.design.crossLineFont, g = g, view = view)
      drawPointInfo(line1.getX2.toInt, line1.getY2.toInt, (line1.getX1 > line1.getX2), null, view.design.crossLineFont, g = g, view = view)
      drawPointInfo(line2.getX1.toInt, line2.getY1.toInt, (line2.getX1 < line2.getX2), null, view.design.crossLineFont, g = g, view = view)
      LinePaintable.paintPoint(g, line1.getP1, firstPointState)
      LinePaintable.paintPoint(g, line1.getP2, secondPointState)
      LinePaintable.paintPoint(g, line2.getP1, thirdPointState)

    } else if (linetype == TrendLineType.HORIZONTAL_CHANNEL) {
      // Handle labels depend on selection, but the two price tags on the price axis are drawn
      // whenever extension is not ExtendOff.
      val valueFont = trendLine match {
        case horizontalChannel: HorizontalChannel =>
          Fonts(Symbol("M" + horizontalChannel.priceTextSize))
        case _ =>
          view.design.crossLineFont
      }
      if (isSelected) {
        val line1 = lines(0)
        val line2 = lines(1)

        // 値の描画
        drawPointInfo(line1.getX1.toInt, line1.getY1.toInt, (line1.getX1 < line1.getX2), null, valueFont, g = g, view = view)
        drawPointInfo(line1.getX2.toInt, line1.getY2.toInt, (line1.getX1 > line1.getX2), null, valueFont, g = g, view = view)
        drawPointInfo(line2.getX1.toInt, line2.getY1.toInt, (line2.getX1 < line2.getX2), null, valueFont, g = g, view = view)
        LinePaintable.paintPoint(g, line1.getP1, firstPointState)
        LinePaintable.paintPoint(g, line1.getP2, secondPointState)
        LinePaintable.paintPoint(g, line2.getP1, thirdPointState)
      }

      val extendType = trendLine.lineSetting.extendType
      if (extendType != ExtendType.ExtendOff) {
        val line1 = lines(0)
        val line2 = lines(1)
        val priceStr1 = view.clientToPrice(line1.getY1.toInt).toString
        val priceStr2 = view.clientToPrice(line2.getY1.toInt).toString
        g.font = valueFont
        // The text box runs from x 0 to priceAreaLeft and from y -width/2 down to the line,
        // aligned right and bottom, so the price sits just above the line at the axis edge. With
        // width 3, integer division gives an offset of -1.
        g.draw(priceStr1, 0, setting.width / 2 * -1, view.priceAreaLeft, line1.getY1.toInt, Style.RIGHT, Style.BOTTOM)
        g.draw(priceStr2, 0, setting.width / 2 * -1, view.priceAreaLeft, line2.getY1.toInt, Style.RIGHT, Style.BOTTOM)
      }
    } else if (linetype == TrendLineType.FIBO_EXPANSION && isSelected) {

      // Labels the start and end of the first leg and the end of the second leg, matching the
      // three handles of an expansion.
      val line1 = lines(0)
      val line2 = lines(1)
      val valueFont = trendLine match {
        case fiboExpansion: FiboExpansion =>
          Fonts(Symbol("M" + fiboExpansion.priceTextSize))
        case _ =>
          view.design.crossLineFont
      }

      // 値の描画
      drawPointInfo(line1.getX1.toInt, line1.getY1.toInt, (line1.getX1 < line1.getX2), null, valueFont, g = g, view = view)
      drawPointInfo(line1.getX2.toInt, line1.getY2.toInt, (line1.getX1 > line1.getX2), null, valueFont, g = g, view = view)
      drawPointInfo(line2.getX2.toInt, line2.getY2.toInt, (line2.getX1 > line2.getX2), null, valueFont, g = g, view = view)
      LinePaintable.paintPoint(g, line1.getP1, firstPointState)
      LinePaintable.paintPoint(g, line1.getP2, secondPointState)
      LinePaintable.paintPoint(g, line2.getP2, thirdPointState)

    } else if (linetype == TrendLineType.HORIZONTAL_LINE) {
      // The price tag and both handles are drawn whether or not the line is selected.
      val line1 = lines(0)
      val priceStr = view.clientToPrice(line1.getY1.toInt).toString
      val valueFont = trendLine match {
        case horizontalLine: HorizontalLine => Fonts(Symbol("M" + horizontalLine.priceTextSize))
        case _ => view.design.crossLineFont
      }
      g.font = valueFont
      g.draw(priceStr, 0, setting.width / 2 * -1, view.priceAreaLeft, line1.getY1.toInt, Style.RIGHT, Style.BOTTOM)

      LinePaintable.paintPoint(g, line1.getP1, firstPointState)
      LinePaintable.paintPoint(g, line1.getP2, secondPointState)
    } else if (linetype == TrendLineType.ONE_SIDE_HORIZONTAL_LINE) {
      // Besides the axis price tag, the start point gets a date and price box from drawPointInfo2,
      // which keeps the box inside the chart.
      val line1 = lines(0)
      val priceStr = view.clientToPrice(line1.getY1.toInt).toString
      val valueFont = trendLine match {
        case horizontalLine: OneSideHorizontal => Fonts(Symbol("M" + horizontalLine.priceTextSize))
        case _ => view.design.crossLineFont
      }
      g.font = valueFont
      g.draw(priceStr, 0, setting.width / 2 * -1, view.priceAreaLeft, line1.getY1.toInt, Style.RIGHT, Style.BOTTOM)

      trendLine match {
        case line: OneSideHorizontal =>
          drawPointInfo2(line1.getX1.toInt, line1.getY1.toInt, view.height, (line1.getX1 < line1.getX2), line.from, valueFont, g, view)
        case _ => view.design.crossLineFont
      }

      LinePaintable.paintPoint(g, line1.getP1, firstPointState)

    } else if (linetype == TrendLineType.VERTICAL_LINE && isSelected) {

      // Shows only the time under the line, in a box at the top edge that starts at the line's x.
      // Nothing is drawn when the time axis returns null.
      val line1 = lines(0)

      g.font = view.design.crossLineFont
      val ashiCoord = view.clientToAshiCoordinate(line1.getX1.toInt)
      val newTime = view.chartModel.timeAxis.computeChartTimeBy(ashiCoord)
      Option(newTime) foreach { newTime =>
        {
          val dateInfoStr = ChartUtil.formatRDateTimeToChartDateFormat(newTime, view.chartAshiType)

          val fm = view.tool.getFontMetrics(view.design.crossLineFont)

          val strWidth = view.tool.stringWidth(fm, dateInfoStr) + 10

          g.draw(dateInfoStr, line1.getX1.toInt, 0, strWidth, fm.height, Style.CENTER, Style.CENTER)
        }
      }

      LinePaintable.paintPoint(g, line1.getP1, firstPointState)
      LinePaintable.paintPoint(g, line1.getP2, secondPointState)

    } else if (linetype == TrendLineType.RECTANGLE && isSelected) {
      // The four edges start at the four corners: from, from's price at to's time, to, and to's
      // price at from's time. Edges two and four reuse the direction of edges one and three to
      // place their labels.
      val (line1, line2, line3, line4) = (lines(0), lines(1), lines(2), lines(3))
      val r = trendLine.asInstanceOf[RectangleLine]
      val valueFont = trendLine match {
        case rect: RectangleLine => Fonts(Symbol("M" + rect.pipsAndAshiCountTextSize))
        case _ => view.design.crossLineFont
      }
      drawPointInfo(line1.getX1.toInt, line1.getY1.toInt, (line1.getX1 < line1.getX2), r.from, valueFont, g = g, view = view)
      drawPointInfo(line2.getX1.toInt, line2.getY1.toInt, (line1.getX1 > line1.getX2), r.from.copy(time = r.to.time), valueFont, g = g, view = view)
      drawPointInfo(line3.getX1.toInt, line3.getY1.toInt, (line3.getX1 < line3.getX2), r.to, valueFont, g = g, view = view)
      drawPointInfo(line4.getX1.toInt, line4.getY1.toInt, (line3.getX1 > line3.getX2), r.to.copy(time = r.from.time), valueFont, g = g, view = view)

      LinePaintable.paintPoint(g, line1.getP1, firstPointState)
      LinePaintable.paintPoint(g, line2.getP1, secondPointState)
      LinePaintable.paintPoint(g, line3.getP1, thirdPointState)
      LinePaintable.paintPoint(g, line4.getP1, fourthPointState)

    }

  }
  /**
   * The price comes from the given point, rounded to the cp's effective digits, or from the pixel
   * y when the point is null. The box width is the wider of date and price plus 10. Example:
   * widths 60 and 45 give 70, so with posLR at px 300 the box spans 230 to 300. The date goes
   * above py, the price at py, and any additional texts stack below.
   */
  private def drawPointInfo(px: Int, py: Int, posLR: Boolean, a: TrendLine.Point, font: FontInfo, additionalTexts: Seq[String] = Nil, g: UI.Graph, view: ChartDecoratorView) {
    val fm = view.tool.getFontMetrics(font)

    g.font = font
    val priceStr = if (a == null) {
      view.clientToPrice(py).toString

    } else {
      RDecimal.fromDoubleByRound(a.price, view.cp.decimalEffectiveDigit).toString
    }

    val ashiCoord = view.clientToAshiCoordinate(px)
    val newTime = view.chartModel.timeAxis.computeChartTimeBy(ashiCoord)

    val dateInfoStr =
      Option(newTime) map { newTime =>
        ChartUtil.formatRDateTimeToChartDateFormat(newTime, view.chartAshiType)
      } getOrElse ""

    val maxStrWidth = view.tool.stringWidth(fm, dateInfoStr).max(view.tool.stringWidth(fm, priceStr)) + 10
    val startX = if (posLR) {
      px - maxStrWidth
    } else {
      px
    }
    g.draw(dateInfoStr, startX, py - fm.height, maxStrWidth, fm.height, Style.CENTER, Style.CENTER)
    g.draw(priceStr, startX, py, maxStrWidth, fm.height, Style.CENTER, Style.CENTER)
    var textH = py + fm.height
    additionalTexts.foreach { text =>
      g.draw(text, startX, textH, maxStrWidth, fm.height, Style.CENTER, Style.CENTER)
      textH += fm.height

    }

  }

  /**
   * For non-TICK charts the point must not be null, since its time is read. When the first loaded
   * bar's time is later than the point's time, the point's own time is shown; otherwise the time
   * is taken from the pixel's ashi coordinate. TICK charts show no date.
   */
  private def drawPointInfo2(px: Int, py: Int, chartHeight: Int, posLR: Boolean, a: TrendLine.Point, font: FontInfo, g: UI.Graph, view: ChartDecoratorView) {
    val fm = view.tool.getFontMetrics(font)

    g.font = font
    val priceStr = if (a == null) {
      view.clientToPrice(py).toString

    } else {
      RDecimal.fromDoubleByRound(a.price, view.cp.decimalEffectiveDigit).toString
    }

    val ashiCoord = view.clientToAshiCoordinate(px)

    val newTime = (view.chartAshiType == RCAshiType.TICK) match {

      case true => null
      case false => {
        val pointTime = view.chartModel.timeAxis.offsetDateTimeBy(a.time, a.ashiOffset)
        view.chartModel.mainChartData.rawData1.headOption match {
          case Some(ashi: RCPrice4) if ashi.logTime > pointTime => pointTime
          case _ => view.chartModel.timeAxis.computeChartTimeBy(ashiCoord)
        }
      }
    }

    val dateInfoStr =
      Option(newTime) map { newTime =>
        ChartUtil.formatRDateTimeToChartDateFormat(newTime, view.chartAshiType)
      } getOrElse ""

    val maxStrWidth = view.tool.stringWidth(fm, dateInfoStr).max(view.tool.stringWidth(fm, priceStr)) + 10
    var startX = posLR match {
      case true  => px - maxStrWidth
      case false => px
    }

    // y座標もコントロールする
    val ypos = if (startX < 0) {
      if (startX < 0) startX = 0
      if (chartHeight - py > fm.height * 2) py + fm.height else py - fm.height
    } else {
      if (py < fm.height) py + fm.height else py
    }

    g.draw(dateInfoStr, startX, ypos - fm.height, maxStrWidth, fm.height, Style.CENTER, Style.CENTER)
    g.draw(priceStr, startX, ypos, maxStrWidth, fm.height, Style.CENTER, Style.CENTER)
  }

  /**
   * Supplied by every action. paint reads these to pick strokes, labels and handle shapes.
   */
  val lineType: TrendLineType
  val setting: LineSetting
  val firstPointState: PointState
  val secondPointState: PointState
  val thirdPointState: PointState
  val fourthPointState: PointState
}
