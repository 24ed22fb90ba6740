/*
 * Paints a soft drop shadow around a rectangle. Linear gradients fade outward along the bottom,
 * right and left sides, and radial gradients fill the four corners. Every band uses the same
 * three-stop black fade, from alpha 0x40 down to transparent.
 */
package ui

import java.awt.Color
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.MultipleGradientPaint.CycleMethod
import java.awt.RadialGradientPaint
import java.awt.geom.{Rectangle2D, Point2D}

object GradationPaint {
  /**
   * Fractions for the gradient stops, paired by index with colors. Alpha falls from 0x40 to half
   * of that at 60% of the width, then reaches zero at the edge.
   */
  val dist = Array[Float](0.0f, 0.6f, 1.0f)
  val colors = Array[Color](
    new Color(0x0, 0x0, 0x0, 0x40),
    new Color(0x0, 0x0, 0x0, 0x20),
    new Color(0x0, 0x0, 0x0, 0x0))
  /**
   * x, y, w and h bound the content, and each padding side sets the shadow width on that side. No
   * band is drawn along the top edge; only the top corners are filled.
   */
  def drawShadow(
    g2 :Graphics2D, x :Int, y :Int, w :Int, h :Int, padding :Border) {
    //shadow
    g2.setPaint(new LinearGradientPaint(
      x, y + h,
      x, y + h + padding.bottom,
      dist, colors, CycleMethod.NO_CYCLE))
    g2.fill(new Rectangle2D.Double(x, y + h, w, padding.bottom))
    g2.setPaint(new LinearGradientPaint(
      x + w, y,
      x + w + padding.right, y,
      dist, colors, CycleMethod.NO_CYCLE))
    g2.fill(new Rectangle2D.Double(x + w, y, padding.right, h))
    g2.setPaint(new LinearGradientPaint(
      x, y,
      x - padding.left, y,
      dist, colors, CycleMethod.NO_CYCLE))
    g2.fill(new Rectangle2D.Double(x - padding.left, y, padding.left, h))

    // Each corner is a quarter circle centred on a rectangle corner. With padding.bottom = 8, the
    // alpha reaches zero 8 pixels from (x+w, y+h).
    g2.setPaint(new RadialGradientPaint(
      new Point2D.Float(x + w, y + h), padding.bottom, dist, colors))
    g2.fill(new Rectangle2D.Double(x + w, y + h, padding.right, padding.bottom))
    g2.setPaint(new RadialGradientPaint(
      new Point2D.Float(x, y + h), padding.bottom, dist, colors))
    g2.fill(new Rectangle2D.Double(x - padding.left, y + h, padding.left, padding.bottom))
    g2.setPaint(new RadialGradientPaint(
      new Point2D.Float(x + w, y), padding.right, dist, colors))
    // This box lies above y, but its gradient radius comes from padding.right.
    g2.fill(new Rectangle2D.Double(x + w, y - padding.top, padding.right, padding.top))
    g2.setPaint(new RadialGradientPaint(
      new Point2D.Float(x, y), padding.left, dist, colors))
    g2.fill(new Rectangle2D.Double(x - padding.left, y - padding.top, padding.left, padding.top))
  }
}
