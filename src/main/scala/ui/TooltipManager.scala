/*
 * Shows tooltips in two ways. A stackable trait sets the tooltip text on tool.swing when the
 * pointer enters and clears it on exit or detach. A painter lays out comment text with word
 * wrapping under a width cap taken from the font size. It scales that size by its transform when
 * reporting it, but paints at the unscaled size under the same transform, so layout and reported
 * size agree.
 */
package ui

import java.awt._
import java.awt.font.{FontRenderContext, LineBreakMeasurer, TextAttribute}
import java.awt.geom.AffineTransform
import java.text.AttributedString

import scala.math._

import app.{ColorTheme, CommentAttr}

trait Tooltiper extends Rolloverable {
  private var tooltipText: String = _

  def setTooltipText(s: String): Unit = {
    tooltipText = s
  }

  /**
   * Stackable override: super runs first, and a null text leaves tool.swing's tooltip untouched.
   */
  abstract override def onMouseEntered(e: MouseEvent): Unit = {
    super.onMouseEntered(e)
    if (tooltipText != null)
      tool.swing.setToolTipText(tooltipText)
  }

  abstract override def onMouseExited(e: MouseEvent): Unit = {
    super.onMouseExited(e)
    if (tooltipText != null)
      tool.swing.setToolTipText(null)
  }

  abstract override def onDetached(): Unit = {
    super.onDetached()
    if (tooltipText != null)
      tool.swing.setToolTipText(null)
  }
}

trait CustomTooltiper {
  def getPreferredSize: Dimension = new Dimension(0, 0)
  def paintComponent(g: Graphics, tipText: String): Unit = {}
}

class CommentTooltipPainter(tooltipText: String)(tool: UITool) extends CustomTooltiper {
  var transform: AffineTransform = new AffineTransform()
  var commentAttr:  CommentAttr  = CommentAttr.tooltipInstance

  private val theme   = ColorTheme.style('comment_tooltip)
  private val padding = new Border(3, 1, 3, 1)

  /**
   * For example, fontSize 12 gives 12 * 0.8 * 25 = 240, plus the horizontal padding.
   */
  private def maxWidth = (commentAttr.fontSize * 0.8 * 25).toInt + padding.left_right
  private def nonScaledPreferredSize: Dimension = {
    // Empty text is measured as one space, so the size still covers one line and the measurer has
    // a character to iterate.
    val text = if (tooltipText.isEmpty) " " else tooltipText
    // A null transform means identity; the two flags turn on antialiasing and fractional metrics.
    val context = new FontRenderContext(null.asInstanceOf[AffineTransform], true, true)
    // Unwrapped single-line width, capped at maxWidth below, so short text gets a narrow tooltip.
    val width  = commentAttr.commentFont.font.getStringBounds(text, context).getWidth + padding.left_right
    val height = {
      val attrText = new AttributedString(text)
      attrText.addAttribute(TextAttribute.FONT, commentAttr.commentFont.font)
      val charIterator = attrText.getIterator
      val lineMeasurer = new LineBreakMeasurer(charIterator, context)
      var height = 0f
      // Sums ascent, descent and leading of each wrapped line.
      while (lineMeasurer.getPosition < charIterator.getEndIndex) {
        val layout = lineMeasurer.nextLayout(maxWidth - padding.left_right)
        height += layout.getAscent + layout.getDescent + layout.getLeading
      }
      height + padding.top_bottom
    }
    new Dimension(min(width.ceil.toInt, maxWidth), height.ceil.toInt)
  }

  override def getPreferredSize: Dimension = {
    val size = nonScaledPreferredSize
    // Only the reported size is scaled; painting uses the unscaled size and applies the transform
    // to the graphics instead.
    new Dimension((size.width * transform.getScaleX).toInt, (size.height * transform.getScaleY).toInt)
  }

  override def paintComponent(g: Graphics, tipText: String): Unit = {
      // Empty text paints nothing, although the reported size still covers one line.
      if (tooltipText.isEmpty) return
      val size = nonScaledPreferredSize
      // Works on a copy, so hints, colors and the transform do not leak to the caller's graphics.
      val g2 = g.create.asInstanceOf[Graphics2D]
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      val currentTransform = g2.getTransform
      g2.transform(transform)
      if (commentAttr.isFilled) {
        g2.setColor(commentAttr.fillColor)
        g2.fillRoundRect(0, 0, size.width, size.height, 6, 6)
      }
      if (commentAttr.isBordered) {
        g2.setColor(commentAttr.borderColor)
        // Shrinking by one keeps the outline inside the filled area.
        g2.drawRoundRect(0, 0, size.width-1, size.height-1, 6, 6)
      }
      g2.setColor(commentAttr.fontColor)
      g2.setFont(commentAttr.commentFont.font)
      val context = new FontRenderContext(null.asInstanceOf[AffineTransform], true, true)
      val attrText = new AttributedString(tooltipText)
      attrText.addAttribute(TextAttribute.FONT, commentAttr.commentFont.font)
      val charIterator = attrText.getIterator
      val lineMeasurer = new LineBreakMeasurer(charIterator, context)
      val x = padding.left.toFloat
      var y = padding.top.toFloat
      var canDraw = true
      // stop at the first line that no longer fits into the tooltip height
      while (lineMeasurer.getPosition < charIterator.getEndIndex && canDraw) {
        val layout = lineMeasurer.nextLayout(size.width - padding.left_right)
        // Adding the ascent before drawing is needed because layout.draw takes the baseline y.
        canDraw = y + layout.getAscent + layout.getDescent + layout.getLeading <= size.height
        y += layout.getAscent
        if (canDraw) layout.draw(g2, x, y)
        y += layout.getDescent + layout.getLeading
      }
      g2.setTransform(currentTransform)
      g2.dispose()
  }
}
