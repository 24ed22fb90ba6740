/*
 * Paints a CP cell, choosing font and layout from the application's CP text type setting. Only the
 * third type can split the text over two lines.
 */
package contents

import ui.Column
import ui.Attr
import ui.Table
import ui.RowRender
import ui.UI._
import ui.Style
import raptor.CP

class CPColumn(_id: Symbol, _attr: Attr) extends Column(_id, _attr) {
  
  override def paint(table: Table, rowRender: RowRender, data: Any, g: Graph, w: Int, h: Int) {
    data match {
      case cp: CP => {
        val cpTextType = rowRender.tool.appSetting.getCPTextType
        // Setting 1 uses the regular font, 2 the regular Jp font and 3 the long Jp font. The match
        // has no default, so any other value raises a MatchError.
        cpTextType match {
          case 1 => {
            g.font = table.tableFont.regularFont()
            g.drawS(cp.text, 0, 0, w, h, halign, Style.CENTER)
          }
          case 2 => {
            g.font = table.tableFont.regularJpFont()
                g.drawS(cp.text, 0, 0, w, h, halign, Style.CENTER)
          }
          case 3 => {
            g.font = table.tableFont.regularJpLongFont()
            if(!cp.isMultiLineText) {
              g.drawS(cp.text, 0, 0, w, h, halign, Style.CENTER)
            } else {
              // The two parts share the height: with h = 30, the first is drawn in rows 0 to 15
              // and the second, prefixed with " / ", starts at y = 15.
              val cp2 = cp.texts
              g.drawS(cp2._1, 0, 0, w, h / 2, halign, Style.CENTER)
              g.drawS(" / " + cp2._2, 0, h / 2, w, h / 2, halign, Style.CENTER)
            }
          }
        }
      }
      // Data that is not a CP leaves the cell blank.
      case _ =>
    }
  }
}
