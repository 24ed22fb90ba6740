package chart.trendline

import java.awt.Color

import scala.collection.mutable

import app.Images
import chart.ChartImageToggleButton
import raptor.RCAshiType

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
  def remove(w: TrendLineWrapper): Unit = lines.values.foreach(_ -= w)
  def removeAll(cpCode: Int): Unit = lines.remove(cpCode)
}

object TrendLineTool {
  /** 四角形の塗りの既定色：線の色を半透明にしたもの */
  def getDefaultBgColor(lineColor: Color): Color = new Color(lineColor.getRed, lineColor.getGreen, lineColor.getBlue, 48)

  /**
   * 選択状態を持つコンボボタン（ドロップダウンの矢印つき）。幅は preferredWidth に左右の余白と矢印の幅を足したもの。
   */
  class SelectableComboButton extends ChartImageToggleButton('cmn_dropdown_arrow) {
    /** 文字の左端 */
    val gapL = 4
    protected def preferredWidth: Int = 0
    onMeasure = () => (padding.left_right + gapL + preferredWidth + 8 + 24, 22)
  }
}
