/*
 * Builds a two-row panel of comment text attributes: font color, size, bold and italic on top, and
 * border and fill toggles with their colors below. Measuring takes each row's width as its child
 * widths plus gaps and its height as its tallest child. Layout then vertically centers each child
 * within its row. Clicks on an enabled SButton child open a color chooser, and the chosen color is
 * written back and reported as an 'onChange event.
 */
package contents

import java.awt.Color

import app._
import assist.ColorChooser
import assist.MultiRow
import ui._

class CommentAttrConfig(val popupRoot:PopupRoot) extends MultiRow  with Layout.CenterOffsetValue {
  override def isEnabled: Boolean = _isEnabled
  /**
   * The value is propagated to every child and the panel repainted only on an actual change, so
   * repeated assignments cost nothing.
   */
  override def isEnabled_=(value: Boolean): Unit = {
    if (_isEnabled != value) {
      _isEnabled = value
      children.foreach(_.isEnabled = value)
      repaint()
    }
  }

  val fontColor = new ColorBtnItem('fontColor, "")
  val fontSize = new FontSizeButton
  val boldButton = new FontStyleButton('boldButton, Attr('text -> "B"))
  val italicButton = new FontStyleButton('italicButton, Attr('text -> "I"))

  val borderCheck = new CheckBox('borderCheck, Attr('text -> "枠"))
  val borderColor = new ColorBtnItem('borderColor, "")
  val fillCheck = new CheckBox('fillCheck, Attr('text -> "塗"))
  val fillColor = new ColorBtnItem('fillColor, "")

  // Appending makes these the children that measuring, layout and enable propagation iterate over,
  // while row0 and row1 fix the row grouping.
  append(fontColor);append(fontSize);append(boldButton);append(italicButton)
  append(borderCheck);append(borderColor);append(fillCheck);append(fillColor)

  val row0 = Array[Compo](fontColor , fontSize , boldButton , italicButton)
  val row1 = Array[Compo](borderCheck , borderColor , fillCheck , fillColor)
  val vGap = 8
  val hGap = 18
  override def getCenterOffsetY: Int = 8
  onMeasure = () => {
    children.foreach(_.doMeasure())
    // reduce(_ + _ + hGap) puts hGap between neighbours only: widths 20, 30 and 10 give
    // 20+30+18+10+18 = 96.
    val width0 = row0.map(_.scroll.w).reduce(_ + _ + hGap)
    val width1 = row1.map(_.scroll.w).reduce(_ + _ + hGap)
    val height0 = row0.map(_.scroll.h).max
    val height1 = row1.map(_.scroll.h).max
    (Math.max(width0 , width1) , height0 + vGap + height1)
  }
  onLayout = () => {
    children.foreach(_.doMeasure())
    val height0 = row0.map(_.scroll.h).max
    val height1 = row1.map(_.scroll.h).max
    val y0 = padding.top
    val y1 = y0 + height0 + vGap
    var x = padding.left

    // Centers the child in its row: a row height of 24 and a child height of 16 give y = y0 + 4.
    var y = y0 + (height0 - fontColor.scroll.h) /2
    fontColor.doLayout()
    fontColor.offset(x , y) ; x += fontColor.scroll.w + hGap

    y = y0 + (height0 - fontSize.scroll.h) /2
    fontSize.doLayout()
    fontSize.offset(x , y) ; x += fontSize.scroll.w + hGap

    y = y0 + (height0 - boldButton.scroll.h) /2
    boldButton.doLayout()
    // No gap is added after bold, so italic sits directly beside it.
    boldButton.offset(x , y) ;x += boldButton.scroll.w

    y = y0 + (height0 - italicButton.scroll.h) /2
    italicButton.doLayout()
    italicButton.offset(x , y)

    x = padding.left
    y = y1 + (height1 - borderCheck.scroll.h) /2
    borderCheck.doLayout()
    // A check box is followed by an 8-pixel gap to its own color, and hGap separates the pairs.
    borderCheck.offset(x , y) ; x += borderCheck.scroll.w + 8

    y = y1 + (height1 - borderColor.scroll.h) /2
    borderColor.doLayout()
    borderColor.offset(x , y); x += borderColor.scroll.w + hGap

    y = y1 + (height1 - fillCheck.scroll.h) /2
    fillCheck.doLayout()
    fillCheck.offset(x , y); x += fillCheck.scroll.w + 8

    y = y1 + (height1 - fillColor.scroll.h) /2
    fillColor.doLayout()
    fillColor.offset(x , y)
  }

  /**
   * Only SButton targets react, and any other component's click is ignored.
   */
  def onClickEvent(c:Compo):Unit = c match {
    case btn: SButton =>
      ColorChooser.show(popupRoot, btn, btn.background) { (newColor: Color) =>
        btn.background = newColor;
        repaint()
        fireEvent(new Event('onChange, btn, null))
      }
    case _ =>
  }

  on('click){ event =>
    event.target.id match {
      // Targets without an id, and any click while the panel is disabled, are ignored.
      case null =>
      case _ if isEnabled => onClickEvent(event.target)
      case _ =>
    }
  }
}
