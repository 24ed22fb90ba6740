/*
 * Declares the closed sets of values the trend-line tools use: tool kinds, hit locations, point
 * states, line styles, extension modes and comment positions. The sets that carry a name keep a
 * values list and a get that finds a member by exactly that name. get returns None for any other
 * string.
 */
package chart.trendline

/** トレンドラインの種類。AppSetting の設定はこの名前で引く */
sealed abstract class TrendLineType(val name: String) {
  /**
   * toString returns the name, so printing a type yields the same key get accepts.
   */
  override def toString = name
}
object TrendLineType {
  case object STRAIGHT_LINE extends TrendLineType("STRAIGHT_LINE")
  case object PARALLEL_CHANNEL extends TrendLineType("PARALLEL_CHANNEL")
  case object HORIZONTAL_LINE extends TrendLineType("HORIZONTAL_LINE")
  case object ONE_SIDE_HORIZONTAL_LINE extends TrendLineType("ONE_SIDE_HORIZONTAL_LINE")
  case object HORIZONTAL_CHANNEL extends TrendLineType("HORIZONTAL_CHANNEL")
  case object VERTICAL_LINE extends TrendLineType("VERTICAL_LINE")
  case object CYCLE_LINE extends TrendLineType("CYCLE_LINE")
  case object RECTANGLE extends TrendLineType("RECTANGLE")
  case object FIBO_RETRACE extends TrendLineType("FIBO_RETRACE")
  case object FIBO_EXPANSION extends TrendLineType("FIBO_EXPANSION")
  case object FIBO_FAN extends TrendLineType("FIBO_FAN")

  /**
   * get searches in this order; the names are distinct, so at most one member matches.
   */
  val values: Seq[TrendLineType] = Seq(STRAIGHT_LINE, PARALLEL_CHANNEL, HORIZONTAL_LINE, ONE_SIDE_HORIZONTAL_LINE,
    HORIZONTAL_CHANNEL, VERTICAL_LINE, CYCLE_LINE, RECTANGLE, FIBO_RETRACE, FIBO_EXPANSION, FIBO_FAN)
  def get(name: String): Option[TrendLineType] = values.find(_.name == name)
  /**
   * The match covers every member of the sealed type, so a new tool kind needs its display text
   * added here.
   */
  def text(t: TrendLineType): String = t match {
    case STRAIGHT_LINE => "トレンドライン"
    case PARALLEL_CHANNEL => "平行チャネル"
    case HORIZONTAL_LINE => "水平線"
    case ONE_SIDE_HORIZONTAL_LINE => "片側水平線"
    case HORIZONTAL_CHANNEL => "水平チャネル"
    case VERTICAL_LINE => "垂直線"
    case CYCLE_LINE => "サイクルライン"
    case RECTANGLE => "四角形"
    case FIBO_RETRACE => "フィボナッチ・リトレースメント"
    case FIBO_EXPANSION => "フィボナッチ・エクスパンション"
    case FIBO_FAN => "フィボナッチ・ファン"
  }
}

/** マウスが当たった場所 */
sealed abstract class HitPlace
/**
 * Hit places carry no name and have no get, so unlike the named sets they cannot be looked up from
 * text.
 */
object HitPlace {
  case object FirstPoint extends HitPlace
  case object SecondPoint extends HitPlace
  case object ThirdPoint extends HitPlace
  case object FourthPoint extends HitPlace
  case object FifthPoint extends HitPlace
  case object SixthPoint extends HitPlace
  case object TopLine extends HitPlace
  case object MiddleLine extends HitPlace
  case object BottomLine extends HitPlace
  case object LeftLine extends HitPlace
  case object RightLine extends HitPlace
  case object LineBody extends HitPlace
  case object Button1 extends HitPlace
  case object Button2 extends HitPlace
  case object Button3 extends HitPlace
  case object Button4 extends HitPlace
  case object Rect1 extends HitPlace
  case object Rect2 extends HitPlace
  case object Rect3 extends HitPlace
}

/** 端点の表示：Normal なし、Square 選択中、Circle ドラッグ中 */
sealed abstract class PointState
/**
 * Point states likewise have no name or lookup.
 */
object PointState {
  case object Normal extends PointState
  case object Square extends PointState
  case object Circle extends PointState
}

/**
 * Line style whose name equals its object name; get finds it from that string.
 */
sealed abstract class DrawLineType(val name: String)
object DrawLineType {
  case object NormalLine extends DrawLineType("NormalLine")
  case object DottedLine extends DrawLineType("DottedLine")
  val values = Seq(NormalLine, DottedLine)
  def get(name: String): Option[DrawLineType] = values.find(_.name == name)
}

/** 線の延長 */
sealed abstract class ExtendType(val name: String)
/**
 * Names equal the object names, and get with any other string gives None.
 */
object ExtendType {
  case object ExtendOff extends ExtendType("ExtendOff")
  case object ExtendRight extends ExtendType("ExtendRight")
  case object ExtendLeft extends ExtendType("ExtendLeft")
  case object ExtendBoth extends ExtendType("ExtendBoth")
  val values = Seq(ExtendOff, ExtendRight, ExtendLeft, ExtendBoth)
  def get(name: String): Option[ExtendType] = values.find(_.name == name)
}

/** トレンドラインのコメントの位置 */
sealed abstract class TrendLineCommentLocationType(val name: String)
/**
 * Where a trend line's comment is anchored; get returns None for anything but Start and End.
 */
object TrendLineCommentLocationType {
  case object Start extends TrendLineCommentLocationType("Start")
  case object End extends TrendLineCommentLocationType("End")
  val values = Seq(Start, End)
  def get(name: String): Option[TrendLineCommentLocationType] = values.find(_.name == name)
}
