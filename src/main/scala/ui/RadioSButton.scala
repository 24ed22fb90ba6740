/*
 * A text-only radio button whose look switches between two style sets, one for checked and one for
 * unchecked. Clicking while enabled checks it, and size and painting both use the font and colors
 * of whichever set matches the current state.
 */
package ui

class RadioSButton(_id: Symbol, var text: String) extends RadioToggler with StyleCompo with Rolloverable {
    id = _id
    styleId = 'radio_sbutton
    padding.set(12, 5, 12, 5)
  var stringWidth = 0
  
  override def onMouseClick(e: MouseEvent) {
    super.onMouseClick(e)
    if ( isEnabled ) {
        setCheck()
    }
  }

  val nocheckStyle = new StyleHelper('radio_sbutton)
  val checkStyle = new StyleHelper('radio_sbutton_active)

  override def onChangeStyle() {
    super.onChangeStyle()
    checkStyle.reload()
    nocheckStyle.reload()
  }

  /**
   * This is chosen on each call from isCheck, so a change in the check state alters both measure
   * and paint without a style reload.
   */
  def getStyle = if (isCheck) checkStyle else nocheckStyle

  onMeasure = () => {
    val fm = getStyle.fontMetrics(tool)
    stringWidth = (tool.stringWidth(fm, text) * 1.0).toInt
    (stringWidth + padding.left_right, fm.height + padding.top_bottom)
  }

  override def paint(g: UI.Graph) {
    val style = getStyle
    style.style.asFrameRender('bgrender).foreach(_(this, g))
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    g.color = style.color
    g.font = style.font
    g.draw(text, x, y, w, h, Style.CENTER, Style.CENTER)
  }
}
