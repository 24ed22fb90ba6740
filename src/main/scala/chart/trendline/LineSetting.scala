/*
 * Turns a line's stored style into a Java2D stroke; only the dotted type gets a dash pattern, and
 * every other type draws solid.
 */
package chart.trendline

import java.awt.{BasicStroke, Color}

/** 線の色・太さ・線種・延長・塗り */
case class LineSetting(color: Color, width: Int, drawLineType: DrawLineType, extendType: ExtendType, bgColor: Option[Color] = None) {
  def lineType = drawLineType

  def toStroke: BasicStroke = drawLineType match {
    case DrawLineType.DottedLine =>
      // Dash and gap both scale with width, so width 2 gives 6-pixel dashes with 6-pixel gaps.
      new BasicStroke(width.toFloat, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, Array(3f * width, 3f * width), 0)
    case _ => new BasicStroke(width.toFloat)
  }
}
