/*
 * Shows one row with a right-aligned title label followed by a value area, which a Render.Unit
 * paints from the text and signum fields on every paint. The row measures titleWidth + valueWidth
 * wide and 25 high, plus padding. Layout gives the label titleWidth and the value area valueWidth,
 * both at the full inner height.
 */
package contents

import ui.Compo
import ui.Label
import ui.StyleCompo
import ui.Style
import ui.UI
import ui.Render
import ui.Unclickable
import ui.StyleHelper

class LabelItem(title: String, val render: Render.Unit = new Render.Unit) extends Unclickable {
  val lineHeight = 25
  var label: Compo = Label(title, halign = Style.RIGHT)
  append(label)

  var titleWidth = 80
  var valueWidth = 80
  onMeasure = () => {
    (titleWidth + valueWidth + padding.left_right, lineHeight + padding.top_bottom)
  }

  onLayout = () => {
    var x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    label.doMeasure
    label.doLayoutWith(titleWidth, h)
    label.offset(x, y)

    x += titleWidth

    valueCompo.doMeasure
    valueCompo.doLayoutWith(valueWidth, h)
    valueCompo.offset(x, y)
  }
  var text: String = ""

  var signum: Int = 0

  render.padding(0, 0, 0, 0)
  render.style = new StyleHelper('orderitem_value)
  render.unitStyle = new StyleHelper('orderitem_unit)
  render.valueStyle = new StyleHelper('orderitem_numvalue)
  render.reloadStyle()
  val valueCompo = new StyleCompo with Unclickable {
    styleId = 'orderitem_value
    override def paint(g: UI.Graph) {
      super.paint(g)
      var x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      render.signum = signum
      render.value = text
      render.paint(g, x, y, w, h)
    }

    // Also reloads the render's styles, so a style change on the value area reaches the text the
    // render draws.
    override def onChangeStyle() {
      super.onChangeStyle()
      render.reloadStyle()
    }
  }
  append(valueCompo)
}
