/*
 * Measures a font against a Swing component's Graphics with antialiasing on, and caches the
 * metrics on first access.
 */
package ui

import java.awt.Font
import java.awt.RenderingHints

import javax.swing.JComponent

class FontMetrics(val swing :JComponent, val font :Font) {
  /**
   * getGraphics returns null while the component is not displayable, so this must first be read
   * after the component is shown.
   */
  lazy val fm = {
    val g2 = swing.getGraphics.asInstanceOf[java.awt.Graphics2D]
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON)
      g2.getFontMetrics(font)
    } finally g2.dispose()
  }

  def ascent = fm.getAscent
  def descent = fm.getDescent
  /**
   * Leading is left out.
   */
  def height = fm.getAscent + fm.getDescent
}
