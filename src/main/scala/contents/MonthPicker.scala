/*
 * A dropdown-style month selector that draws the chosen year and month as a label followed by an
 * arrow icon. Clicking it opens a MonthCalendar seeded with the four dates that initialize stores.
 * When the calendar fires 'onMonth, the chosen date replaces selectedDate, the widget re-measures
 * and the popup closes. While selectedDate is null, the label shows a placeholder and the getters
 * return an empty string.
 */
package contents

import app.Images
import ui._
import raptor._

class MonthPicker extends FullStyle with Popupper {
  styleId = 'month_picker
  id = 'picker

  /** 当前时间 */
  var currentDate: RDate = null

  /** 当前选择的时间。用户改变的是此值 */
  var selectedDate: RDate = null

  /** 可选择的开始时间 */
  var fromDate: RDate = null

  /** 可选择的截止时间 */
  var toDate: RDate = null

  padding.set(3, 3, 3, 3) // 预置边距
  onMeasure = () => { // 自行计算外观大小；高度取上次测量的标签高度与图标高度中的较大者
    // On the first measure labelHeight is still 0, so the height is the icon height plus padding.
    val h = if (labelHeight > imgHeight) labelHeight else imgHeight
    labelLen = tool.stringWidth(fm, getDateLabel())
    labelHeight = fm.height
    (labelLen + imgLen + padding.left_right, h + padding.top_bottom)
  }

  onClick {
    e => e.target.id match {
      case null =>
      case 'picker =>
        // The popup is hosted by the clicked component itself.
        val calendarPicker = e.target.asInstanceOf[Popupper]
        val monthCal = new MonthCalendar
        monthCal.initialize(currentDate, selectedDate, fromDate, toDate)
        monthCal.on('onMonth) {
          e =>
            selectedDate = e.detail.asInstanceOf[RDate]
            // The label text, and so its width, changes with the selection, so layout must run
            // onMeasure again.
            revalidate
            calendarPicker.hidePopup
        }
        calendarPicker.popup(monthCal)
        e.consume
    }
  }

  /** 获得用户选择的日期，格式为yyyy.MM */
  def getSelectDate() = if (selectedDate == null) "" else f"${selectedDate.year}%4d.${selectedDate.month}%02d";

  /** 获得用户选择的日期，格式为yyyyMM */
  def getSelectYYYYMM() = if (selectedDate == null) "" else f"${selectedDate.year}%4d${selectedDate.month}%02d";

  /** @param current 当前时间
    * @param selected 当前选择的时间。用户改变的是此值
    * @param from 可选择的开始时间
    * @param to 可选择的截止时间
    */
  def initialize(current: RDate, selected: RDate, from: RDate, to: RDate) {
    currentDate = current
    selectedDate = selected
    fromDate = from
    toDate = to
  }

  /** 获得标签文本 */
  def getDateLabel() = if (selectedDate == null) "----年--月" else f"${selectedDate.year}%4d年${selectedDate.month}%02d月"

  val launchImg = Images('cmn_dropdown_arrow);
  val imgLen = launchImg.getIconWidth
  val imgHeight = launchImg.getIconHeight
  /**
   * These are set by onMeasure; paint uses labelLen both as the label box width and as the icon's
   * x offset.
   */
  var labelLen = 0
  var labelHeight = 0

  override def paint(g: UI.Graph) {
    super.paint(g)
    var x = padding.left //当前起始坐标
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // 标签
    g.color = color
    g.font = font
    g.draw(getDateLabel, x, y, labelLen, h, Style.CENTER, Style.CENTER)
    x += labelLen

    // 小图标
    val n = if (isPress) 1 else if (isRollover && isEnabled) 3 else if (!isEnabled) 2 else 0
    // The icon is centred vertically, for example h 20 and icon 16 give an offset of 2.
    launchImg(n).paintIcon(tool.swing, g.sg, x, y + (h - imgHeight) / 2)
  }
}
