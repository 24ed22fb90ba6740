/*
 * A two-option radio group for when comments are shown, laid out in one row with its size measured
 * from its two items, and read or written as the option's code string.
 */
package contents

import assist.MultiRow
import ui.Layout.CenterOffsetValue
import ui._

/** コメントの表示タイミングを決めるラジオグループ */
class TimingRadio extends RadioGroup with MultiRow with CenterOffsetValue {
  val alwaysRadio = new RadioItem(Symbol(CommentTimingType.Always.code), CommentTimingType.Always.text)
  val mouseOverRadio = new RadioItem(Symbol(CommentTimingType.MouseOver.code), CommentTimingType.MouseOver.text)

  append(alwaysRadio)
  append(mouseOverRadio)

  val row0 = Array(alwaysRadio, mouseOverRadio)

  val hGap = 18

  // XXX: BadImplement
  onMeasure = () => {
    children.foreach(_.doMeasure)

    // Item widths are summed with one gap between them, so widths of 40 and 60 with the gap of 18
    // give 118.
    val width0 = row0.map(_.scroll.w).reduce(_ + _ + hGap)
    val height0 = row0.map(_.scroll.h).max

    val w = padding.left_right + width0
    val h = padding.top_bottom + height0
    (w, h)
  }

  // XXX: BadImplement
  onLayout = () => {
    children.foreach(_.doMeasure)

    val height0 = row0.map(_.scroll.h).max
    val y0 = padding.top
    var x = padding.left
    // Each item is centred vertically in the row, at the top padding plus half of its height
    // shortfall against the tallest item.
    var y = y0 + (height0 - alwaysRadio.scroll.h) / 2

    alwaysRadio.doLayout()
    alwaysRadio.offset(x, y)
    // Advances past the first item plus the same gap used in measuring.
    x += alwaysRadio.scroll.w + hGap
    y = y0 + (height0 - mouseOverRadio.scroll.h) / 2

    mouseOverRadio.doLayout()
    mouseOverRadio.offset(x, y)
  }

  def selectedItem = children.collect { case a: RadioToggler => a }.find(_.isCheck)

  def setValue(value: String): Unit = {
    val sym = Symbol(value)
    // Only the item whose id matches is checked, so an unknown value leaves none checked.
    children.collect { case a: RadioToggler => a }.foreach(a => a.isCheck = a.id == sym)
  }

  /**
   * Throws NoSuchElementException when no item is checked.
   */
  def getValue(): String = selectedItem.get.id.name

  def getCenterOffsetY = 7
}
