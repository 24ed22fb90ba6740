/*
 * Holds the colours and fill flags for up, down and unchanged candles, and can build them from a
 * positional list of technical parameters.
 */
package chart.design

import java.awt.Color

import chart.technical.TechParam

/**
 * ローソク足の色。white が陽線（始値 < 終値）、black が陰線、cross が同値。Visible は塗りつぶすか。
 */
class CandleDesignInfo(
    val whiteCandleVisible: Boolean,
    val whiteCandleFillColor: Color,
    val whiteCandleDrawColor: Color,
    val blackCandleVisible: Boolean,
    val blackCandleFillColor: Color,
    val blackCandleDrawColor: Color,
    val crossCandleDrawColor: Color)

object CandleDesignInfo {
  /** 平均足のパラメータ（陽線枠・陽線塗り・陰線枠・陰線塗り・同値）から作る */
  def fromTechParam(params: Seq[TechParam]): CandleDesignInfo =
    // Indices are positional: 0 up frame, 1 up fill, 2 down frame, 3 down fill, 4 cross. The fill
    // flags come from enabled of entries 1 and 3, and a list shorter than five throws.
    new CandleDesignInfo(params(1).enabled, params(1).lineColor, params(0).lineColor,
      params(3).enabled, params(3).lineColor, params(2).lineColor, params(4).lineColor)
}
