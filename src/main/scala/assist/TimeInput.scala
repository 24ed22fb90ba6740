/*
 * Time entry made of two-digit hour, minute and second fields joined by colons and laid out in a
 * row. The second field and its colon sit together in ss, so hiding ss hides both. setValue fills
 * every field, and getValue builds an RTime with seconds 0 while ss is hidden.
 */
package assist

import raptor.{RDecimal, RTime}
import ui._

/**
 * 時:分(:秒)の入力。秒の部分(ss)は隠せる。
 */
class TimeInput(t: RTime) extends FontStyle {
  styleId = 'black_label
  val gap = 2

  private def field(id: Symbol, max: Long) = {
    val f = new IntegerInput(id, 2)
    // Zero is valid in every field; only the upper spin bound differs (23 or 59).
    f.acceptZero = true
    f.acceptEmpty = false
    f.spinMin = new RDecimal(0L, 0)
    f.spinMax = new RDecimal(max, 0)
    f
  }
  val hh = field('hh, 23)
  val mm = field('mm, 59)
  val ssInput = field('ss, 59)
  private val colon1 = Label(":", 'black_label)
  private val colon2 = Label(":", 'black_label)

  /** 秒の部分(区切りと入力欄) */
  val ss: Compo = new Compo {
    append(colon2)
    append(ssInput)
    Layout.setHorizontalLayoutTo(this, gap)
  }
  appendAll(hh, colon1, mm, ss)
  Layout.setHorizontalLayoutTo(this, gap)

  setValue(t)

  def setValue(t: RTime): Unit = {
    // A null time is shown as 00:00:00 rather than left empty.
    val v = Option(t).getOrElse(new RTime(0, 0, 0))
    hh.setValue(Some(v.hour))
    mm.setValue(Some(v.minute))
    ssInput.setValue(Some(v.second))
    repaint()
  }

  /** 時か分(見えていれば秒)の欄が範囲外 */
  def isError: Boolean = hh.isError || mm.isError || (ss.isVisible && ssInput.isError)

  /**
   * Each part becomes 0 when getValueOrError yields nothing.
   */
  def getValue(): RTime = new RTime(
    hh.getValueOrError(Some(0)).getOrElse(0),
    mm.getValueOrError(Some(0)).getOrElse(0),
    if (ss.isVisible) ssInput.getValueOrError(Some(0)).getOrElse(0) else 0)

  override def isEnabled_=(f: Boolean): Unit = {
    super.isEnabled_=(f)
    Seq(hh, mm, ssInput).foreach(_.isEnabled = f)
  }
}

object TimeInput {
  def HHMM(t: RTime): TimeInput = new TimeInput(t)
}
