/*
 * Draws a label's text and can highlight the span from markerStartIdx to markerEndIdx. The span
 * gets a yellow box, or an orange one when isSearchCurrentWord is set. Its text is colored from
 * the searchLabel theme style, falling back to the component style. setMarker and clearMarker set
 * the state that paintSearchLabel reads, and a negative start means no highlight.
 */
package ui

import java.awt.Color

import app.ColorTheme
import ui.Style.LEFT
import ui.UI.Graph

trait SearchLabel extends FontStyle {
  def text: String
  var isSearchCurrentWord = false
  var markerStartIdx: Int = -1
  var markerEndIdx: Int = -1
  val searchStyle = ColorTheme.style('searchLabel).getOrElse(style)

  def setMarker(startIdx: Int, endIdx: Int): Unit = {
    markerStartIdx = startIdx
    markerEndIdx   = endIdx
  }
  def clearMarker(): Unit = {
    markerStartIdx = -1
    markerEndIdx   = -1
    isSearchCurrentWord = false
  }
  def paintSearchLabel(baseText: String, halign: Int, valign: Int, g: Graph, paddingX: Int = 0, textColor: Color = getTextColor()): Unit = {
    var x = padding.left + paddingX
    // Left-aligned text is laid out from the left edge in the order before, match, after. Any
    // other halign is laid out from the right edge in reverse, so the three pieces still sit side
    // by side.
    if(0 <= markerStartIdx) {
      if (halign == LEFT) {
        val text1 = baseText.slice(0, markerStartIdx)
        val text1W = tool.stringWidth(fm, text1)
        g.color = textColor
        g.draw(text1, x, padding.top, text1W, client.h - padding.top_bottom, halign, valign)
        x += text1W
        g.color = if (isSearchCurrentWord) Color.ORANGE else Color.YELLOW
        val text2 = baseText.slice(markerStartIdx, markerEndIdx)
        val text2W = tool.stringWidth(fm, text2)
        // The highlight box spans the full client height and ignores vertical padding.
        g.sg.fillRect(x, 0, text2W, client.h)
        g.color = searchStyle.asColor('color, textColor)
        g.draw(text2, x, padding.top, text2W, client.h - padding.top_bottom, halign, valign)
        x += text2W
        val text3 = baseText.slice(markerEndIdx, baseText.length)
        val text3W = tool.stringWidth(fm, text3)
        g.color = textColor
        g.draw(text3, x, padding.top, text3W, client.h - padding.top_bottom, halign, valign)
      } else {
        // Starts at client.w minus padding.right and paddingX. For example, width 100,
        // padding.right 4 and paddingX 0 give x = 96. Each piece's width is then subtracted before
        // that piece is drawn.
        x = -(padding.right + paddingX)
        x += client.w
        val text3 = baseText.slice(markerEndIdx, baseText.length)
        val text3W = tool.stringWidth(fm, text3)
        x -= text3W
        g.color = textColor
        g.draw(text3, x, padding.top, text3W, client.h - padding.top_bottom, halign, valign)
        g.color = if (isSearchCurrentWord) Color.ORANGE else Color.YELLOW
        val text2 = baseText.slice(markerStartIdx, markerEndIdx)
        val text2W = tool.stringWidth(fm, text2)
        x -= text2W
        g.sg.fillRect(x, 0, text2W, client.h)
        g.color = searchStyle.asColor('color, textColor)
        g.draw(text2, x, padding.top, text2W, client.h - padding.top_bottom, halign, valign)
        val text1 = baseText.slice(0, markerStartIdx)
        val text1W = tool.stringWidth(fm, text1)
        x -= text1W
        g.color = textColor
        g.draw(text1, x, padding.top, text1W, client.h - padding.top_bottom, halign, valign)
      }
    } else {
      g.color = textColor
      g.draw(baseText, x, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, halign, valign)
    }
  }

}
