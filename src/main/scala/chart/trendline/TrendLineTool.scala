/*
 * Holds the drawing tool's current line type and default style, and keeps each pair code's lines
 * in insertion order. Each line is wrapped with an id that increases tool-wide, so callers can
 * replace or remove it later. For saving, lines are encoded into nested maps, sequences and plain
 * values, then rebuilt by reflection into case classes; setSaveParam discards the current lines
 * first.
 */
package chart.trendline

import java.awt.Color

import scala.collection.mutable

import app.{CommentAttr, Images}
import chart.ChartImageToggleButton
import raptor.{RCAshiType, RDateTime}

/** 保存されたトレンドライン1本（移動・コピーの対象） */
class TrendLineWrapper(val id: Long, var trendLine: TrendLine)

/**
 * チャートのトレンドライン描画ツール：選んでいる種類と線の設定、通貨ペアごとの線。
 */
class TrendLineTool {
  var lineType: Option[TrendLineType] = None
  var setting: LineSetting = LineSetting(Color.RED, 1, DrawLineType.NormalLine, ExtendType.ExtendOff)
  var lineSettings: Map[RCAshiType, LineSetting] = Map.empty
  var useSnap = true

  /**
   * Ids start at 1 and increase across all pairs; setSaveParam does not reset them.
   */
  private var lastId = 0L
  private val lines = mutable.LinkedHashMap.empty[Int, mutable.ListBuffer[TrendLineWrapper]]

  /** 通貨ペアの線（古い順） */
  def getLines(cpCode: Int): Seq[TrendLineWrapper] = lines.get(cpCode).map(_.toList).getOrElse(Nil)

  def add(cpCode: Int, line: TrendLine): TrendLineWrapper = {
    lastId += 1
    val w = new TrendLineWrapper(lastId, line)
    lines.getOrElseUpdate(cpCode, mutable.ListBuffer.empty) += w
    w
  }
  def update(w: TrendLineWrapper, line: TrendLine): Unit = w.trendLine = line
  /**
   * Searches every pair's list and does nothing if the wrapper is absent; emptied lists stay in
   * the map.
   */
  def remove(w: TrendLineWrapper): Unit = lines.values.foreach(_ -= w)
  def removeAll(cpCode: Int): Unit = lines.remove(cpCode)

  /** チャートの保存値：通貨ペアごとの線 */
  def getSaveParam: Map[String, Any] = lines.map { case (cp, ws) => cp.toString -> ws.map(w => TrendLineTool.encode(w.trendLine)).toList }.toMap
  /**
   * Restored lines get fresh ids through add. Shapes that do not match are skipped, but a
   * non-numeric pair key or a bad encoding throws.
   */
  def setSaveParam(a: Option[Any]): Unit = {
    lines.clear()
    a.foreach {
      case m: collection.Map[String, Any] @unchecked => m.foreach {
        case (cp, s: Seq[_]) => s.foreach(v => add(cp.toInt, TrendLineTool.decode(v).asInstanceOf[TrendLine]))
        case _ =>
      }
      case _ =>
    }
  }
}

object TrendLineTool {
  /**
   * 線を Json に載る値に変える。case class は クラス名と各欄、case object はクラス名だけ、
   * 色・日時・CommentAttr・Map・Set・Seq はそれぞれの印をつけて持つ。
   */
  def encode(v: Any): Any = v match {
    // The Product case comes last because case classes such as LineSetting would otherwise match
    // before Color or RDateTime. Some and case objects also encode as cls with their fields, an
    // empty list for objects. A value matching no case throws MatchError.
    case null => null
    case x @ (_: Int | _: Double | _: Boolean | _: String) => x
    case c: Color => Map("color" -> c.getRGB)
    case t: RDateTime => Map("dt" -> t.asText())
    case a: CommentAttr => Map("attr" -> Seq(encode(a.fontColor), a.fontSize, a.isBold, a.isItalic, a.isBordered, encode(a.borderColor), a.isFilled, encode(a.fillColor)))
    case m: collection.Map[_, _] => Map("map" -> m.toSeq.map { case (k, x) => Seq(encode(k), encode(x)) })
    case s: collection.Set[_] => Map("set" -> s.toSeq.map(encode))
    case s: Seq[_] => Map("seq" -> s.map(encode))
    case p: Product => Map("cls" -> p.getClass.getName, "f" -> p.productIterator.map(encode).toList)
  }
  def decode(v: Any): Any = v match {
    case m: collection.Map[String, Any] @unchecked =>
      def get[A](k: String) = m(k).asInstanceOf[A]
      // Passing true keeps the alpha that getRGB stored.
      if (m.contains("color")) new Color(get[Int]("color"), true)
      else if (m.contains("dt")) RDateTime.parse(get[String]("dt"))
      else if (m.contains("attr")) {
        val a = get[Seq[Any]]("attr").map(decode)
        new CommentAttr(a(0).asInstanceOf[Color], a(1).asInstanceOf[Int], a(2).asInstanceOf[Boolean], a(3).asInstanceOf[Boolean],
          a(4).asInstanceOf[Boolean], a(5).asInstanceOf[Color], a(6).asInstanceOf[Boolean], a(7).asInstanceOf[Color])
      }
      else if (m.contains("map")) get[Seq[Seq[Any]]]("map").map(kv => decode(kv(0)) -> decode(kv(1))).toMap
      else if (m.contains("set")) get[Seq[Any]]("set").map(decode).toSet
      else if (m.contains("seq")) get[Seq[Any]]("seq").map(decode)
      else {
        val c = Class.forName(get[String]("cls"))
        val fs = get[Seq[Any]]("f").map(decode)
        // A case object comes back as its MODULE$ singleton.
        if (fs.isEmpty && c.getFields.exists(_.getName == "MODULE$")) c.getField("MODULE$").get(null)
        else {
          // Arguments are matched to the first public constructor by position, in productIterator
          // order.
          val ctor = c.getConstructors.head
          // Json は 1.0 を 1 と書かないが、整数値の Double 欄に Int が来ても受ける
          val args = ctor.getParameterTypes.toSeq.zip(fs).map {
            case (t, i: Int) if t == classOf[Double] => Double.box(i.toDouble)
            case (_, x) => x.asInstanceOf[AnyRef]
          }
          ctor.newInstance(args: _*)
        }
      }
    case x => x
  }

  /** 四角形の塗りの既定色：線の色を半透明にしたもの */
  def getDefaultBgColor(lineColor: Color): Color = new Color(lineColor.getRed, lineColor.getGreen, lineColor.getBlue, 48)

  /**
   * 選択状態を持つコンボボタン（ドロップダウンの矢印つき）。幅は preferredWidth に左右の余白と矢印の幅を足したもの。
   */
  class SelectableComboButton extends ChartImageToggleButton('cmn_dropdown_arrow) {
    /** 文字の左端 */
    val gapL = 4
    /**
     * Width of the content itself. For example, with no padding and 60 here, the button measures
     * 96 by 22.
     */
    protected def preferredWidth: Int = 0
    onMeasure = () => (padding.left_right + gapL + preferredWidth + 8 + 24, 22)
  }
}
