/*
 * Shows a date in a combo-styled field and lets the user pick one from a ScalaCalendar popup. The
 * popup is built fresh on every press from the range, weekend flag and disabled days that
 * initialize stored. setSelectedDate stores the pick and re-lays out the field. paint draws the
 * date in red while isError holds. 'onDateClick fires with the current date on press, and again
 * with the new date after a pick.
 */
package assist

import raptor.RDate
import ui._
import ui.UI.Graph

/**
 * 日付欄。押すとカレンダー(ScalaCalendar)を開き、選んだ日を selectedDate にする。
 * 押したときと選んだときに 'onDateClick を上げる。
 */
class DatePickerS extends FullStyle with Popupper {
  styleId = 'combo
  padding(6, 4, 6, 4)

  private var enableWeekEnd = true
  private var fromDate: RDate = null
  private var toDate: RDate = null
  private var disabledDays: Seq[String] = Nil

  var selectedDate: RDate = null

  def initialize(enableWeekEnd: Boolean, from: RDate, to: RDate, disabled: Seq[String] = Nil): Unit = {
    this.enableWeekEnd = enableWeekEnd
    this.fromDate = from
    this.toDate = to
    this.disabledDays = disabled
    repaint()
  }

  def setSelectedDate(d: RDate): Unit = {
    selectedDate = d
    revalidate()
    repaint()
  }

  /**
   * An error when nothing is chosen or the date falls before from or after to; a null bound is not
   * checked.
   */
  def isError: Boolean = selectedDate == null ||
    Option(fromDate).exists(selectedDate < _) || Option(toDate).exists(selectedDate > _)

  private def text = Option(selectedDate).map(_.toStringYMD()).getOrElse("")

  onPress { e =>
    fireEvent(new Event('onDateClick, this, selectedDate))
    val cal = new ScalaCalendar(Option(selectedDate), enableWeekEnd, Option(fromDate), Option(toDate), disabledDays)
    // Stores the pick and hides the popup before firing again, so listeners read the new
    // selectedDate.
    cal.on('onDate) { ev =>
      setSelectedDate(ev.detail.asInstanceOf[RDate])
      hidePopup()
      fireEvent(new Event('onDateClick, this, selectedDate))
    }
    popup(cal)
  }

  // Width is that of a "0000/00/00" sample plus 4 px and padding, so it does not change with the
  // date shown.
  onMeasure = () => (tool.stringWidth(fm, "0000/00/00") + 4 + padding.left_right, fm.height + padding.top_bottom)

  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    g.color = if (isError) java.awt.Color.RED else getTextColor()
    g.draw(text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, Style.LEFT, Style.CENTER)
  }
}
