/*
 * Maps stroke-style codes to symbols, labels and shared java.awt BasicStroke instances. Each style
 * has an odd width-1 code and an even width-2 variant, the _B codes.
 */
package chart

import java.awt.BasicStroke

object Strokes {
  val SOLID_STROKE = 1
  val SOLID_STROKE_B = 2
  val DOTTED_STROKE = 3
  val DOTTED_STROKE_B = 4
  val CHAIN_STROKE = 5
  val CHAIN_STROKE_B = 6

  val symbolCodeMap: Map[Symbol, Int] = Map(
    'solid -> SOLID_STROKE,
    'dot -> DOTTED_STROKE,
    'chain -> CHAIN_STROKE,
    'solidb -> SOLID_STROKE_B,
    'dotb -> DOTTED_STROKE_B,
    'chainb -> CHAIN_STROKE_B)

  val CodeLabelMap: Map[Int, String] = Map(
    SOLID_STROKE -> "通常線",
    DOTTED_STROKE -> "点線",
    CHAIN_STROKE -> "一点鎖線",
    SOLID_STROKE_B -> "太線",
    DOTTED_STROKE_B -> "太点線",
    CHAIN_STROKE_B -> "太一点鎖線")

  val solidStroke = new BasicStroke
  val solidStrokeB = new BasicStroke(2)

  /**
   * The dash pattern draws 3 units and skips 2; the chain pattern below draws 4, skips 2, draws 1
   * and skips 2.
   */
  val dash = Array(3f, 2f)
  val dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0)
  val dashStrokeB = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0)

  val chain = Array(4f, 2f, 1f, 2f)
  val chainStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, chain, 0)
  val chainStrokeB = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, chain, 0)

  /**
   * Any unknown code falls back to the thin solid stroke, including the 0 that getStorkeValue
   * returns for an unknown symbol.
   */
  def getBasicStroke(value: Int): BasicStroke = value match {
    case SOLID_STROKE    => solidStroke
    case SOLID_STROKE_B  => solidStrokeB
    case DOTTED_STROKE   => dashStroke
    case DOTTED_STROKE_B => dashStrokeB
    case CHAIN_STROKE    => chainStroke
    case CHAIN_STROKE_B  => chainStrokeB
    case _ => solidStroke
  }

  def getStorkeValue(symbol: Symbol) = {
    symbolCodeMap.getOrElse(symbol, 0)
  }

  /**
   * Unknown codes, such as 0, get the label 未定義.
   */
  def getStrokeName(typeId: Int) = CodeLabelMap.getOrElse(typeId, "未定義")
}
