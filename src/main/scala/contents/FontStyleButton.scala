/*
 * Paints a 40x20 bold-or-italic toggle, chosen by a 'text attribute of "B" or "I". paint builds a
 * half-rounded outline, fills it by checked and pressed state, strokes it by checked and rollover
 * state, then centres the letter in the matching font. Any other text leaves the path empty and
 * draws no letter.
 */
package contents

import java.awt.BasicStroke
import java.awt.RenderingHints.KEY_ANTIALIASING
import java.awt.RenderingHints.VALUE_ANTIALIAS_ON

import app.Fonts
import ui.ToggleButton
import ui.UI

import ui.Style.CENTER

class FontStyleButton(_id: Symbol, attr:ui.Attr) extends ToggleButton(attr) {
  def isBold =  attr('text, "") == "B"
  def isItalic = attr('text, "") == "I"

  styleId = 'font_style

  onMeasure = () => (40, 20)

  override def paint(g: UI.Graph): Unit = {
      g.g2.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);

      val r = 6d
      val r2 = r * 0.5

      val w = client.w
      val h = client.h
      // Half-pixel offsets put the 1px stroke on pixel centres, and x1 and y1 keep it inside the
      // client area.
      val x0 = 0.5
      val x1 = w - 1
      val y0 = 0.5
      val y1 = h - 1
      val path = new java.awt.geom.Path2D.Double

      // bold: rounded corners on the left side, italic: rounded corners on the right side
      if (isBold) {
        path.moveTo(x1, y0)
        path.lineTo(x0 + r, y0)
        path.curveTo(x0 + r2, y0, x0, y0 + r2, x0, y0 + r)
        path.lineTo(x0, y1 - r)
        path.curveTo(x0, y1 - r2, x0 + r2, y1, x0 + r, y1)
        path.lineTo(x1, y1)
        path.lineTo(x1, y0)
        path.clone
      } else if (isItalic) {
        // The italic outline is left open at x0: fill closes it implicitly, but draw strokes no
        // left edge.
        path.moveTo(x0, y0)
        path.lineTo(x1 - r, y0)
        path.curveTo(x1 - r2, y0, x1, y0 + r2, x1, y0 + r)
        path.lineTo(x1, y1 - r)
        path.curveTo(x1, y1 - r2, x1 - r2, y1, x1 - r, y1)
        path.lineTo(x0, y1)
      }

      // Checked state picks the select palette, and press then picks that palette's press variant.
      g.color = if (isCheck) {
        if (isPress) style.asColor('bg_select_press) else style.asColor('bg_select)
      } else {
        if (isPress) style.asColor('press) else style.asColor('bg)
      }
      g.g2.setStroke(new BasicStroke(1f))
      g.g2.fill(path)

      g.color = if (isCheck) {
        if (isRollover) style.asColor('border_select_rollover) else style.asColor('border_select)
      } else {
        if (isRollover) style.asColor('rollover_border) else style.asColor('border)
      }
      g.g2.draw(path)

      g.color = style.asColor('color)
      if (isBold) {
        g.font = Fonts('A14B_FS)
        g.draw("B", 0, 0, client.w, client.h, CENTER, CENTER)
      } else if (isItalic) {
        g.font = Fonts('T14I_FS)
        g.draw("I", 0, 0, client.w, client.h, CENTER, CENTER)
      }
  }
}
