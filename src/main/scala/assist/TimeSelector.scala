/*
 * Holds a TimeInput that starts at 00:00:00, hides seconds unless formType is FORMTYPE_HHMMSS, and
 * is centred vertically. Getting, setting and enabling pass straight through to it.
 */
package assist

import raptor.RTime
import ui._

/**
 * 時刻の選択欄。formType で hh:mm か hh:mm:ss にする。
 */
class TimeSelector(_id: Symbol, popupRoot: PopupRoot, formType: Int) extends Compo {
  id = _id
  private val input = new TimeInput(new RTime(0, 0, 0))
  // Any formType other than 2, FORMTYPE_HHMM included, gives hh:mm.
  input.ss.isVisible = formType == TimeSelector.FORMTYPE_HHMMSS
  append(input)

  def getValue: RTime = input.getValue
  def setValue(t: RTime): Unit = input.setValue(t)

  override def isEnabled_=(f: Boolean): Unit = {
    super.isEnabled_=(f)
    input.isEnabled = f
  }

  onMeasure = () => {
    input.doMeasure()
    (input.scroll.w + padding.left_right, input.scroll.h + padding.top_bottom)
  }
  onLayout = () => {
    input.doLayout()
    input.offset(padding.left, padding.top + (client.h - padding.top_bottom - input.client.h) / 2)
  }
}

object TimeSelector {
  val FORMTYPE_HHMM = 1
  val FORMTYPE_HHMMSS = 2
}
