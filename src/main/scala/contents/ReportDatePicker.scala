/*
 * Wraps one ReportCalendar in a paintable, keeps the date picked there, returns it as padded text
 * and calls selMethod on each pick.
 */
package contents

import ui.Paintable
import ui.Event
import raptor.RDate

class ReportDatePicker(selMethod: () => Unit) extends Paintable {
  def getSelectDate(): String = {
    // Empty until a date is picked; year 2009, month 3, day 7 gives "2009.03.07".
    if (selectedDate != null)
      ("%4d.%02d.%02d".format(selectedDate.year, selectedDate.month, selectedDate.day))
    else ""
  }
  def getSelectYYYYMMDD(): String = {
    if (selectedDate != null)
      ("%4d%02d%02d".format(selectedDate.year, selectedDate.month, selectedDate.day))
    else ""
  }

  var currentDate: RDate = null
  var selectedDate: RDate = null
  def initialize(current: RDate, selected: RDate) {
    currentDate = current
    selectedDate = selected
    // Calendar range runs from the start of 2008 up to the current date.
    reportCalendar.initialize(current, selected, new RDate(2008, 1, 1), current)
    revalidate
  }

  val reportCalendar = new ReportCalendar()
  append(reportCalendar)
  reportCalendar.on('onDate, (e: Event) => {
    // Stored before selMethod runs, so the callback can read the new date.
    selectedDate = e.detail.asInstanceOf[RDate]
    selMethod()
  })
  onMeasure = () => {
    children.foreach(ch => ch.doMeasure)
    (children.map(_.scroll.w).sum + padding.left_right,
      children.map(_.scroll.h).sum + padding.top_bottom)
  }
  onLayout = () => {
    reportCalendar.doMeasure
    reportCalendar.doLayout
    // Shifts the calendar inside the padding.
    reportCalendar.offset(padding.left, padding.top)
  }
}
