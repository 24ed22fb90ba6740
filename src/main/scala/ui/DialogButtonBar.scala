package ui

import java.awt.Color

import ui.UI.Graph

/**
 * The button bar under a dialog's contents, with a separator line at divY (-1: none) in the
 * 'dialogbox style's divider colour. addText1 adds a text area with that id.
 */
class DialogButtonBar extends ButtonBar with StyleCompo {
  styleId = 'dialogbox
  padding(16, 12, 16, 12)
  var divY: Int = -1
  var dividerColor: Color = _

  // Only the divider colour is taken; the bar itself is not filled or framed.
  override def onChangeStyle(): Unit = {
    dividerColor = style.asColor('divider, null)
  }

  override def paint(g: Graph): Unit = {
    if (divY >= 0 && dividerColor != null) {
      g.color = dividerColor
      g.drawLineH(0, divY, client.w)
    }
  }

  def addText1(id: Symbol, text: String): Compo = {
    val t = new TextArea(id)
    t.setText(text)
    append(t, "s")
  }
}
