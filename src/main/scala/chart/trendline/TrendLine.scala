/*
 * Models chart analysis lines as immutable values kept in chart coordinates (time, future-bar
 * offset, price) and turned into pixels through a ChartDecoratorView each time they are drawn,
 * hit-tested or moved. Each subclass exposes its draggable endpoints as points and rebuilds itself
 * from an edited list in withPoints. The shared move methods convert points to pixels, shift them,
 * convert back and pass the result to withPoints, giving None when a point cannot be placed.
 * Drawing starts from toLine2D plus extension, and subclasses override drawAllLines to add
 * channels, rectangles or Fibonacci levels.
 */
package chart.trendline

import java.awt.{BasicStroke, Color}
import java.awt.geom.Line2D

import app.{CommentAttr, Fonts}
import chart.ChartDecoratorView
import contents.CommentTimingType
import raptor.{RCAshiType, RDateTime, RDecimal, RPipsAndAshiCountDisplay, RTrendLineChartDisplayPolicy}
import ui.Style
import ui.UI.Graph
import chart.trendline.TrendLine._

/**
 * チャートに引く分析線。時刻・未来側の足数・価格で持ち、動かすと新しい線を返す。
 * WithShift は一方向だけの移動（Left は x 方向の画素、Right は y 方向の画素）。
 */
sealed abstract class TrendLine {
  def lineType: TrendLineType
  def ashiType: RCAshiType
  def chartPolicy: RTrendLineChartDisplayPolicy
  def displayTab: Set[Int]
  def displayChart: Map[Int, Set[Int]]
  def setting: LineSetting
  def lineSettings: Map[RCAshiType, LineSetting]
  def displayAllAshi: Boolean
  def displayAshi: Set[RCAshiType]
  /**
   * Only ParallelChannel and HorizontalChannel override this, using their locked field.
   */
  def isLock: Boolean = false

  /**
   * Drawing and hit-testing in this file take the extension and dash style from this shared
   * setting.
   */
  def lineSetting: LineSetting = setting
  /** 足種ごとの設定（無ければ共通の設定） */
  def lineSettingFor(ashi: RCAshiType): LineSetting = lineSettings.getOrElse(ashi, setting)

  /** 端点（動かせる点）の並び */
  def points: Seq[Point]
  /**
   * Receives a list of the same length and order as points, with one or more entries changed. Each
   * subclass maps the entries back to its fields and may recompute bar counts through the view.
   */
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView): TrendLine

  /** 描く線分。置けない時は空 */
  def toLine2D(view: ChartDecoratorView): Seq[Line2D]

  /**
   * Sets the stroke and antialiasing, draws each segment stretched by the extension setting, then
   * turns antialiasing off again.
   */
  def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean): Unit = {
    g.g2.setStroke(stroke)
    g.antiOn()
    toLine2D(view).foreach(l => g.g2.draw(extend(l, lineSetting.extendType, view)))
    g.antiOff()
  }

  /**
   * Each point moves horizontally first, then vertically. seq makes the result all-or-nothing, so
   * the line moves as a whole or not at all. For example, dx = -30 puts every point 30 pixels to
   * the right of where it was.
   */
  def move(dx: Int, dy: Int)(view: ChartDecoratorView): Option[TrendLine] =
    seq(points.map(p => p.move(Left(dx))(view).flatMap(_.move(Right(dy))(view)))).map(withPoints(_)(view))
  /**
   * Moves along one axis only, again failing as a whole if any point cannot be placed.
   */
  def moveWithShift(d: Either[Int, Int])(view: ChartDecoratorView): Option[TrendLine] =
    seq(points.map(_.move(d)(view))).map(withPoints(_)(view))

  /**
   * An index past the end gives None; for example, moveFourthPoint on a two-point StraightLine
   * does nothing.
   */
  protected def movePoint(i: Int, p: Point)(view: ChartDecoratorView): Option[TrendLine] =
    if (points.isDefinedAt(i)) Some(withPoints(points.updated(i, p))(view)) else None
  /**
   * Gives None when the index is missing or when the shifted point cannot be placed on the view.
   */
  protected def movePointWithShift(i: Int, d: Either[Int, Int])(view: ChartDecoratorView): Option[TrendLine] =
    points.lift(i).flatMap(_.move(d)(view)).flatMap(movePoint(i, _)(view))

  /**
   * Indexes 0 to 3 follow the order of each subclass's points list.
   */
  def moveFirstPoint(p: Point)(view: ChartDecoratorView) = movePoint(0, p)(view)
  def moveFirstPointWithShift(d: Either[Int, Int])(view: ChartDecoratorView) = movePointWithShift(0, d)(view)
  def moveSecondPoint(p: Point)(view: ChartDecoratorView) = movePoint(1, p)(view)
  def moveSecondPointWithShift(d: Either[Int, Int])(view: ChartDecoratorView) = movePointWithShift(1, d)(view)
  def moveThirdPoint(p: Point)(view: ChartDecoratorView) = movePoint(2, p)(view)
  def moveThirdPointWithShift(d: Either[Int, Int])(view: ChartDecoratorView) = movePointWithShift(2, d)(view)
  def moveFourthPoint(p: Point)(view: ChartDecoratorView) = movePoint(3, p)(view)
  def moveFourthPointWithShift(d: Either[Int, Int])(view: ChartDecoratorView) = movePointWithShift(3, d)(view)

  /** 描いた線分（延長込み）のどれかが p から range 画素以内 */
  def hitTest(p: (Int, Int), view: ChartDecoratorView, range: Int = 4): Boolean =
    // The distance is measured to the extended segment, so a line stretched to the edge can be hit
    // anywhere along the drawn extension, not only between its endpoints.
    toLine2D(view).exists(l => extend(l, lineSetting.extendType, view).ptSegDist(p._1, p._2) <= range)
  /** p から range 画素以内にある端点の番号 */
  def hitPoint(p: (Int, Int), view: ChartDecoratorView, range: Int = 5): Option[Int] =
    // Points with a null time are skipped, which leaves HorizontalLine without grabbable
    // endpoints. The hit area is a square (|dx| ≤ 5 and |dy| ≤ 5 by default), and when endpoints
    // overlap the lowest index wins.
    points.indices.find(i => points(i).time != null && pos(points(i), view).exists { case (x, y) => (x - p._1).abs <= range && (y - p._2).abs <= range })
  /** このタブ・チャート・足種で表示する線か */
  def isDisplayable(tabId: Int, chartId: Int, ashi: RCAshiType): Boolean =
    (displayAllAshi || displayAshi.contains(ashi)) && displayTab.contains(tabId) && displayChart.get(tabId).forall(_.contains(chartId))
}

/**
 * Holds the point types and the package-private geometry helpers that every subclass shares.
 */
object TrendLine {

  /** チャート上の点。ashiOffset は最新足より未来側の足数 */
  case class Point(time: RDateTime, price: Double, ashiOffset: Int) {
    /** d は MoveFrom.getDistance と同じ向き（基点 − 移動先）：Left(dx) は横へ −dx 画素、Right(dy) は縦へ −dy 画素。置けない点なら None */
    def move(d: Either[Int, Int])(view: ChartDecoratorView): Option[Point] =
      // If the point is off the view, pointToClientPos is None and the whole move fails.
      view.pointToClientPos(this).map { case (x, y) =>
        d match {
          case Left(dx) =>
            val p = view.clientToPoint((x - dx, y))
            // Only time and offset are taken from the converted position, so a horizontal move
            // never changes the price.
            copy(time = p.time, ashiOffset = p.ashiOffset)
          // Only the price changes, read from the shifted y position.
          case Right(dy) => copy(price = view.clientToPriceValue(y - dy))
        }
      }
  }

  /** 時間軸だけの点 */
  case class TimeAxisPoint(time: RDateTime, ashiOffset: Int)
  object TimeAxisPoint {
    /**
     * Drops the price and keeps only the time-axis part.
     */
    def fromPoint(p: Point) = TimeAxisPoint(p.time, p.ashiOffset)
  }

  /**
   * All-or-nothing: Seq(Some(a), None) gives None. An empty input gives Some of an empty Seq.
   */
  private[trendline] def seq[A](s: Seq[Option[A]]): Option[Seq[A]] = if (s.forall(_.isDefined)) Some(s.map(_.get)) else None

  private[trendline] def pos(p: Point, view: ChartDecoratorView) = view.pointToClientPos(p)
  private[trendline] def line(a: (Int, Int), b: (Int, Int)) = new Line2D.Double(a._1, a._2, b._1, b._2)
  /**
   * Bar count between two points. When the view cannot compute it, the stored count is kept.
   */
  private[trendline] def range(a: Point, b: Point, view: ChartDecoratorView, old: Int) = view.pointRange(a, b).getOrElse(old)

  /** 線分を延長の設定に従って描画域の端まで伸ばす */
  private[trendline] def extend(l: Line2D, e: ExtendType, view: ChartDecoratorView): Line2D = {
    val (x1, y1, x2, y2) = (l.getX1, l.getY1, l.getX2, l.getY2)
    // 4 × (width + height) is far longer than the view's diagonal, so an extended end reaches past
    // the drawing area from any on-screen endpoint.
    val len = (view.width + view.height).toDouble * 4
    val d = math.hypot(x2 - x1, y2 - y1)
    // A zero-length segment has no direction, so it is returned unchanged rather than divided by
    // zero.
    if (d == 0) l
    else {
      // For the segment (0,0)-(3,4) on an 800×400 view, d = 5 and len = 4800, which gives (ux, uy)
      // = (2880, 3840).
      val (ux, uy) = ((x2 - x1) / d * len, (y2 - y1) / d * len)
      // ExtendLeft stretches backwards past the first point, which is the first point's side and
      // not necessarily the left of the screen.
      val (sx, sy) = if (e == ExtendType.ExtendLeft || e == ExtendType.ExtendBoth) (x1 - ux, y1 - uy) else (x1, y1)
      val (ex, ey) = if (e == ExtendType.ExtendRight || e == ExtendType.ExtendBoth) (x2 + ux, y2 + uy) else (x2, y2)
      new Line2D.Double(sx, sy, ex, ey)
    }
  }

  /** 水平線と価格のラベル */
  private[trendline] def drawLevel(g: Graph, view: ChartDecoratorView, x1: Int, x2: Int, price: Double, label: String, size: Int, extendRight: Boolean) = {
    val y = view.priceToClientPosY(price)
    // When extendRight is set, the level runs to the left edge of the price area instead of
    // stopping at x2.
    val right = if (extendRight) view.priceAreaLeft else x2
    g.g2.drawLine(x1, y, right, y)
    // The label box sits directly above the line and is bottom-aligned. Its width is at least the
    // text width, so a narrow span does not clip the label.
    if (label.nonEmpty) {
      // The font is looked up by "M" plus the size, for example 'M11 for size 11.
      g.font = Fonts(Symbol("M" + size))
      val fm = view.tool.getFontMetrics(Fonts(Symbol("M" + size)))
      g.draw(label, x1, y - fm.height, (right - x1) max view.tool.stringWidth(fm, label), fm.height, Style.LEFT, Style.BOTTOM)
    }
  }

  private[trendline] def priceText(view: ChartDecoratorView, price: Double) =
    // Rounds to the currency pair's effective decimal digits before formatting.
    RDecimal.fromDoubleByRound(price, view.cp.decimalEffectiveDigit).toString
}

/**
 * A segment between p1 and p2; range holds the bar count between them.
 */
case class StraightLine(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    p1: Point, p2: Point, range: Int) extends TrendLine {
  def lineType = TrendLineType.STRAIGHT_LINE
  def points = Seq(p1, p2)
  /**
   * range is recomputed from the new points, falling back to the old value.
   */
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = copy(p1 = ps(0), p2 = ps(1), range = TrendLine.range(ps(0), ps(1), view, range))
  /**
   * If either point cannot be placed, the Seq is empty, so nothing is drawn or hit.
   */
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(p1, view); b <- pos(p2, view)) yield line(a, b)).toSeq
}

/** 平行チャネル：p1-p2 の線と、p3 を通る平行線。中間線を表示できる */
case class ParallelChannel(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    p1: Point, p2: Point, p3: Point, range: Int, range2: Option[Int], range3: Option[Int], locked: Boolean,
    comment: String, commentTiming: CommentTimingType, commentLocation: TrendLineCommentLocationType, commentAttr: CommentAttr,
    middleLine1: Boolean, middleLine2: Boolean, displayMiddleLine: Boolean, isStartSecondClick: Boolean) extends TrendLine {
  def lineType = TrendLineType.PARALLEL_CHANNEL
  override def isLock = locked
  def points = Seq(p1, p2, p3)
  /**
   * range2 and range3 are not recomputed here; only moveParallel refreshes them.
   */
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) =
    copy(p1 = ps(0), p2 = ps(1), p3 = ps(2), range = TrendLine.range(ps(0), ps(1), view, range))

  /**
   * The second line goes through c with the same vector as a→b. For example, a=(0,100), b=(50,80)
   * and c=(0,140) give (0,140)-(50,120).
   */
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(p1, view); b <- pos(p2, view); c <- pos(p3, view))
    yield Seq(line(a, b), line(c, (c._1 + b._1 - a._1, c._2 + b._2 - a._2)))).getOrElse(Nil)

  /**
   * Middle lines interpolate endpoint by endpoint between the two drawn segments: r = 0.5 is
   * halfway, and 0.25 and 0.75 are the quarters. They are drawn dotted, extended like the main
   * lines, and the caller's stroke is restored afterwards.
   */
  override def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean) = {
    super.drawAllLines(g, view, stroke, isSelected, isGhost)
    val ls = toLine2D(view)
    // There are two segments only when all three points can be placed on the view.
    if (ls.size == 2 && displayMiddleLine) {
      val (a, b) = (ls(0), ls(1))
      def mid(r: Double) = new Line2D.Double(a.getX1 + (b.getX1 - a.getX1) * r, a.getY1 + (b.getY1 - a.getY1) * r,
        a.getX2 + (b.getX2 - a.getX2) * r, a.getY2 + (b.getY2 - a.getY2) * r)
      g.g2.setStroke(lineSetting.copy(drawLineType = DrawLineType.DottedLine).toStroke)
      val rs = (if (middleLine1) Seq(0.5) else Nil) ++ (if (middleLine2) Seq(0.25, 0.75) else Nil)
      rs.foreach(r => g.g2.draw(extend(mid(r), lineSetting.extendType, view)))
      g.g2.setStroke(stroke)
    }
  }

  /** 平行線（p3）だけを動かす */
  def moveParallel(dx: Int, dy: Int, second: Boolean)(view: ChartDecoratorView): Option[TrendLine] =
    // Only p3 moves, horizontally and then vertically. range2 and range3 become pointRange's
    // Option directly, so they turn None when no count can be computed, instead of falling back
    // like range.
    p3.move(Left(dx))(view).flatMap(_.move(Right(dy))(view)).map(p => copy(p3 = p, range2 = view.pointRange(p1, p), range3 = view.pointRange(p2, p)))
  def moveParallelWithShift(d: Either[Int, Int], second: Boolean)(view: ChartDecoratorView): Option[TrendLine] =
    p3.move(d)(view).map(p => copy(p3 = p, range2 = view.pointRange(p1, p), range3 = view.pointRange(p2, p)))
}

case class HorizontalLine(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    price: Double, displayPriceForHorizon: Boolean = true, priceTextSize: Int = 11) extends TrendLine {
  def lineType = TrendLineType.HORIZONTAL_LINE
  /**
   * Two identical synthetic points with a null time let the generic move code work. hitPoint skips
   * them because of the null time.
   */
  def points = Seq(Point(null, price, 0), Point(null, price, 0))
  /**
   * The first entry whose price differs from the current price wins, so editing either slot yields
   * the new price.
   */
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = copy(price = ps.find(_.price != price).getOrElse(ps(0)).price)
  def toLine2D(view: ChartDecoratorView) = {
    val y = view.priceToClientPosY(price)
    // The line always runs from x = 0 to the price area's left edge and needs no endpoint
    // placement, so it is never empty.
    Seq(line((0, y), (view.priceAreaLeft, y)))
  }
  /**
   * dx is ignored; a horizontal line only moves vertically.
   */
  override def move(dx: Int, dy: Int)(view: ChartDecoratorView) = moveWithShift(Right(dy))(view)
  override def moveWithShift(d: Either[Int, Int])(view: ChartDecoratorView) = d match {
    case Right(dy) => Some(copy(price = view.clientToPriceValue(view.priceToClientPosY(price) - dy)))
    case Left(_) => Some(this)
  }
  /**
   * The index is ignored, so a shift-drag on an endpoint moves the whole line.
   */
  override protected def movePointWithShift(i: Int, d: Either[Int, Int])(view: ChartDecoratorView) = moveWithShift(d)(view)
}

/** 点から右へ伸びる水平線 */
case class OneSideHorizontal(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    from: Point, displayPriceForHorizon: Boolean = true, priceTextSize: Int = 11) extends TrendLine {
  def lineType = TrendLineType.ONE_SIDE_HORIZONTAL_LINE
  def points = Seq(from)
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = copy(from = ps(0))
  /**
   * Runs at the point's y from its x to the price area's left edge, and is empty when the point
   * cannot be placed.
   */
  def toLine2D(view: ChartDecoratorView) = pos(from, view).map(a => line(a, (view.priceAreaLeft, a._2))).toSeq
}

/** 水平チャネル：p1 から p2 の時刻までの水平線と、p3 の価格の水平線 */
case class HorizontalChannel(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    p1: Point, p2: TimeAxisPoint, p3: Point, range: Int, range2: Option[Int], range3: Option[Int], locked: Boolean,
    displayPriceForHorizon: Boolean, priceTextSize: Int,
    comment: String, commentTiming: CommentTimingType, commentLocation: TrendLineCommentLocationType, commentAttr: CommentAttr) extends TrendLine {
  def lineType = TrendLineType.HORIZONTAL_CHANNEL
  override def isLock = locked
  /**
   * p2 stores only time. It is rebuilt with p1's price, so the first line is always horizontal.
   */
  private def p2Point = Point(p2.time, p1.price, p2.ashiOffset)
  def points = Seq(p1, p2Point, p3)
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = {
    // 第2点の価格は第1点に合わせる
    val (a, b) = if (ps(1).price != p1.price) (ps(0).copy(price = ps(1).price), ps(1)) else (ps(0), ps(1))
    copy(p1 = a, p2 = TimeAxisPoint.fromPoint(b), p3 = ps(2), range = TrendLine.range(a, b, view, range))
  }
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(p1, view); b <- pos(p2Point, view))
    yield {
      // The second line takes p3's price but spans the same x range as the first line; p3's time
      // plays no part in drawing.
      val y3 = view.priceToClientPosY(p3.price)
      Seq(line(a, b), line((a._1, y3), (b._1, y3)))
    }).getOrElse(Nil)

  /**
   * dx is ignored; only p3's price changes.
   */
  def moveParallel(dx: Int, dy: Int)(view: ChartDecoratorView): Option[TrendLine] = moveParallelWithShift(Right(dy))(view)
  def moveParallelWithShift(d: Either[Int, Int])(view: ChartDecoratorView): Option[TrendLine] = d match {
    case Right(dy) => Some(copy(p3 = p3.copy(price = view.clientToPriceValue(view.priceToClientPosY(p3.price) - dy))))
    case Left(_) => Some(this)
  }
}
/**
 * getEndPos example: with ashiGap 8, start x = 100 gives 260, clamped to priceAreaLeft - 1.
 */
object HorizontalChannel {
  /** 始点から右へ20本分（描画域の右端まで）の位置 */
  def getEndPos(p: (Int, Int))(view: ChartDecoratorView): (Int, Int) = (((p._1 + view.ashiGap * 20).toInt min (view.priceAreaLeft - 1)), p._2)
}

case class VerticalLine(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    time: RDateTime, ashiOffset: Int) extends TrendLine {
  def lineType = TrendLineType.VERTICAL_LINE
  /**
   * Both synthetic points carry the same time and offset; price 0 plays no part in drawing.
   */
  def points = Seq(Point(time, 0, ashiOffset), Point(time, 0, ashiOffset))
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = {
    // The first entry whose time or offset changed wins, otherwise the first entry is used.
    val p = ps.find(p => p.time != time || p.ashiOffset != ashiOffset).getOrElse(ps(0))
    copy(time = p.time, ashiOffset = p.ashiOffset)
  }
  /**
   * Draws a full-height line at the time's x, and is empty when the time cannot be placed on the
   * view.
   */
  def toLine2D(view: ChartDecoratorView) = view.toClientPosX(time, ashiOffset).map(x => line((x, 0), (x, view.height))).toSeq
  /**
   * Vertical shifts are ignored.
   */
  override def moveWithShift(d: Either[Int, Int])(view: ChartDecoratorView) = d match {
    case Left(dx) => move(dx, 0)(view)
    case Right(_) => Some(this)
  }
  /**
   * Only x is converted; dy is ignored. Gives None when the time has no x position.
   */
  override def move(dx: Int, dy: Int)(view: ChartDecoratorView) =
    view.toClientPosX(time, ashiOffset).map { x =>
      val p = view.clientToPoint((x - dx, 0))
      copy(time = p.time, ashiOffset = p.ashiOffset)
    }
}

/** サイクルライン：from と to の間隔で縦線を右へ繰り返す */
case class CycleLine(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    from: Point, to: Point, range: Int) extends TrendLine {
  def lineType = TrendLineType.CYCLE_LINE
  def points = Seq(from, to)
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = copy(from = ps(0), to = ps(1), range = TrendLine.range(ps(0), ps(1), view, range))
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(from, view); b <- pos(to, view)) yield line(a, b)).toSeq

  override def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean) = {
    g.g2.setStroke(stroke)
    // Starts from the leftmost of the two x positions and repeats at their distance up to the
    // price area. With x = 100 and 130, lines fall at 100, 130, 160 and so on. The step is at
    // least 1, so equal x positions cannot loop forever.
    for (a <- pos(from, view); b <- pos(to, view)) {
      val (x1, x2) = (a._1 min b._1, a._1 max b._1)
      val step = (x2 - x1) max 1
      var x = x1
      while (x <= view.priceAreaLeft) {
        g.g2.drawLine(x, 0, x, view.height)
        x += step
      }
    }
  }

  /** 縦線の上端に点の日時を書く */
  def drawSelectedText(g: Graph, view: ChartDecoratorView, p: Point, x: Int, y: Int, posLR: Boolean): Unit = {
    // A null time-axis result becomes an empty string.
    val t = Option(view.chartModel.timeAxis.offsetDateTimeBy(p.time, p.ashiOffset)).map(chart.ChartUtil.formatRDateTimeToChartDateFormat(_, view.chartAshiType)).getOrElse("")
    g.font = view.design.crossLineFont
    val fm = view.tool.getFontMetrics(view.design.crossLineFont)
    val w = view.tool.stringWidth(fm, t) + 10
    // The box is 10 pixels wider than the text and always sits at the top edge. posLR makes it end
    // at x; otherwise it starts at x.
    g.draw(t, if (posLR) x - w else x, 0, w, fm.height, Style.CENTER, Style.CENTER)
  }

  /** 終点に添える文字（間隔の本数） */
  def getAdditionalTexts(view: ChartDecoratorView, line: Line2D): Seq[String] = Seq(range + "本")
}

/** 四角形：from と to を対角とする。塗りは setting.bgColor */
case class RectangleLine(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    pipsAndAshiCountDisplay: RPipsAndAshiCountDisplay, pipsAndAshiCountTextSize: Int,
    from: Point, to: Point, range: Int, comment: String) extends TrendLine {
  def lineType = TrendLineType.RECTANGLE
  /**
   * The corners go round as from, (to's time, from's price), to, (from's time, to's price).
   * Indexes 0 and 2 are the stored diagonal.
   */
  def points = Seq(from, to.copy(price = from.price), to, from.copy(price = to.price))
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = {
    // 動いた角と、その対角から新しい from / to を決める
    val i = ps.indices.find(i => ps(i) != points(i)).getOrElse(0)
    // Dragging corner 1 puts its price into from and its time into to, and corner 3 does the
    // reverse. The opposite corner always stays fixed.
    val (f, t) = i match {
      case 0 => (ps(0), to)
      case 1 => (from.copy(price = ps(1).price), to.copy(time = ps(1).time, ashiOffset = ps(1).ashiOffset))
      case 2 => (from, ps(2))
      case _ => (from.copy(time = ps(3).time, ashiOffset = ps(3).ashiOffset), to.copy(price = ps(3).price))
    }
    // When every corner changed and all four are distinct, as in a whole-rectangle move, new
    // corners 0 and 2 are used directly; the single-corner rule alone would leave to behind.
    val (nf, nt) = if (ps.distinct.size == 4 && ps != points && (0 until 4).forall(j => ps(j) != points(j))) (ps(0), ps(2)) else (f, t)
    copy(from = nf, to = nt, range = TrendLine.range(nf, nt, view, range))
  }
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(from, view); b <- pos(to, view)) yield
    Seq(line(a, (b._1, a._2)), line((b._1, a._2), b), line(b, (a._1, b._2)), line((a._1, b._2), a))).getOrElse(Nil)

  override def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean) = {
    for (a <- pos(from, view); b <- pos(to, view)) {
      // Normalises to top-left and size, so from and to may be any pair of opposite corners.
      val (x, y, w, h) = (a._1 min b._1, a._2 min b._2, (a._1 - b._1).abs, (a._2 - b._2).abs)
      val c = g.color
      // Fills only when bgColor is set, then restores the previous colour for the frame.
      lineSetting.bgColor.foreach { bg => g.color = bg; g.sg.fillRect(x, y, w, h) }
      g.color = c
      g.g2.setStroke(stroke)
      g.sg.drawRect(x, y, w, h)
      // 値幅（pips）と本数
      val pips = RDecimal.fromDoubleByRound((to.price - from.price).abs * math.pow(10, view.cp.decimalEffectiveDigitBasisPips), 1)
      val text = pips.toString + "pips / " + range + "本"
      val font = Fonts(Symbol("M" + pipsAndAshiCountTextSize))
      val fm = view.tool.getFontMetrics(font)
      g.font = font
      val tw = view.tool.stringWidth(fm, text)
      pipsAndAshiCountDisplay match {
        // Above the rectangle when to's price is at least from's price, otherwise below it.
        case RPipsAndAshiCountDisplay.TOP_OR_BOTTOM =>
          val ty = if (to.price >= from.price) y - fm.height else y + h
          g.draw(text, x + (w - tw) / 2, ty, tw, fm.height, Style.CENTER, Style.CENTER)
        // END places the text just right of to's corner, vertically centred; other values centre
        // it inside the box.
        case RPipsAndAshiCountDisplay.END => g.draw(text, b._1 + 4, b._2 - fm.height / 2, tw, fm.height, Style.LEFT, Style.CENTER)
        case _ => g.draw(text, x + (w - tw) / 2, y + (h - fm.height) / 2, tw, fm.height, Style.CENTER, Style.CENTER)
      }
    }
  }
}

/** フィボナッチ・リトレースメント：p1（起点）から p2（終点）への値幅に対する戻しの水準 */
case class FiboRetrace(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    displayLevels: Seq[Double], displayPrice: Boolean, pricePosition: Int, priceTextSize: Int,
    p1: Point, p2: Point, range: Int) extends TrendLine {
  def lineType = TrendLineType.FIBO_RETRACE
  def points = Seq(p1, p2)
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = copy(p1 = ps(0), p2 = ps(1), range = TrendLine.range(ps(0), ps(1), view, range))
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(p1, view); b <- pos(p2, view)) yield line(a, b)).toSeq

  override def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean) = {
    g.g2.setStroke(stroke)
    for (a <- pos(p1, view); b <- pos(p2, view)) {
      // The p1–p2 line is dotted, and the levels use the caller's stroke.
      g.g2.setStroke(lineSetting.copy(drawLineType = DrawLineType.DottedLine).toStroke)
      g.sg.drawLine(a._1, a._2, b._1, b._2)
      g.g2.setStroke(stroke)
      displayLevels.foreach { lv =>
        // Level 0 lies at p2 and level 1 at p1. With p1 = 100, p2 = 110 and lv = 0.382, the price
        // is 106.18.
        val price = p2.price + (p1.price - p2.price) * lv
        // For example, 0.382 becomes "38.2%", followed by the price when displayPrice is set.
        val label = f"${lv * 100}%.1f%%" + (if (displayPrice) " " + priceText(view, price) else "")
        // Levels span between the two points' x positions. Any extension setting other than off
        // stretches them to the price area.
        drawLevel(g, view, a._1 min b._1, a._1 max b._1, price, label, priceTextSize, lineSetting.extendType != ExtendType.ExtendOff)
      }
    }
  }
}

/** フィボナッチ・エクスパンション：p1→p2 の値幅を p3 から伸ばした水準 */
case class FiboExpansion(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    displayLevels: Seq[Double], displayPrice: Boolean, pricePosition: Int, priceTextSize: Int,
    p1: Point, p2: Point, p3: Point, range1: Int, range2: Int) extends TrendLine {
  def lineType = TrendLineType.FIBO_EXPANSION
  def points = Seq(p1, p2, p3)
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) =
    // range1 counts bars from p1 to p2 and range2 from p2 to p3, each falling back to its old
    // value.
    copy(p1 = ps(0), p2 = ps(1), p3 = ps(2), range1 = TrendLine.range(ps(0), ps(1), view, range1), range2 = TrendLine.range(ps(1), ps(2), view, range2))
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(p1, view); b <- pos(p2, view); c <- pos(p3, view)) yield Seq(line(a, b), line(b, c))).getOrElse(Nil)

  override def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean) = {
    // Both legs are drawn dotted and are never extended.
    g.g2.setStroke(lineSetting.copy(drawLineType = DrawLineType.DottedLine).toStroke)
    toLine2D(view).foreach(g.g2.draw)
    g.g2.setStroke(stroke)
    for (b <- pos(p2, view); c <- pos(p3, view)) {
      displayLevels.foreach { lv =>
        // With p1 = 100, p2 = 110, p3 = 105 and lv = 1.618, the level is 121.18.
        val price = p3.price + (p2.price - p1.price) * lv
        val label = f"${lv * 100}%.1f%%" + (if (displayPrice) " " + priceText(view, price) else "")
        // Each level starts at p3's x and is as long as the horizontal p2→p3 distance or 10 bars,
        // whichever is larger.
        drawLevel(g, view, c._1, c._1 + (c._1 - b._1).abs.max((view.ashiGap * 10).toInt), price, label, priceTextSize, lineSetting.extendType != ExtendType.ExtendOff)
      }
    }
  }
}
/**
 * getExpansionPoint example: base (100,200) and p2 (160,100) give (190,150).
 */
object FiboExpansion {
  /** 作図中の第3点の既定位置：p2 から、base→p2 の値幅の半分だけ戻し、時間を半分進めた所 */
  def getExpansionPoint(base: (Int, Int), p2: (Int, Int)): (Int, Int) = (p2._1 + (p2._1 - base._1) / 2, (base._2 + p2._2) / 2)
}

/** フィボナッチ・ファン：p1 から、p2 の時刻で各水準の価格を通る放射線 */
case class FiboFan(ashiType: RCAshiType, chartPolicy: RTrendLineChartDisplayPolicy, displayTab: Set[Int], displayChart: Map[Int, Set[Int]],
    setting: LineSetting, lineSettings: Map[RCAshiType, LineSetting], displayAllAshi: Boolean, displayAshi: Set[RCAshiType],
    displayLevels: Seq[Double], p1: Point, p2: Point, range: Int) extends TrendLine {
  def lineType = TrendLineType.FIBO_FAN
  def points = Seq(p1, p2)
  protected def withPoints(ps: Seq[Point])(view: ChartDecoratorView) = copy(p1 = ps(0), p2 = ps(1), range = TrendLine.range(ps(0), ps(1), view, range))
  def toLine2D(view: ChartDecoratorView) = (for (a <- pos(p1, view); b <- pos(p2, view)) yield line(a, b)).toSeq

  override def drawAllLines(g: Graph, view: ChartDecoratorView, stroke: BasicStroke, isSelected: Boolean, isGhost: Boolean) = {
    g.g2.setStroke(stroke)
    g.antiOn()
    for (a <- pos(p1, view); b <- pos(p2, view)) {
      // After the solid p1–p2 line, each level draws a ray from p1 through (p2's x, level price),
      // using the retracement formula. The ray is always extended past that point, whatever the
      // setting.
      g.sg.drawLine(a._1, a._2, b._1, b._2)
      displayLevels.foreach { lv =>
        val y = view.priceToClientPosY(p2.price + (p1.price - p2.price) * lv)
        g.g2.draw(extend(line(a, (b._1, y)), ExtendType.ExtendRight, view))
      }
    }
    g.antiOff()
  }
}
