/*
 * A radio group for picking a comment location from four choices: candle, rate, fixed or repeat.
 * The rate choice has a rate input box beside it. The repeat choice sits in a nested compo with an
 * HH:MM time input and a minutes-before alert input. Editing either input fires
 * 'onChangeLocationEditValue with the matching location type. The choices are laid out in two rows
 * that share a second column. setValue checks the radio whose id matches the given code, and
 * getValue reads back the checked radio's id.
 */
package contents

import java.awt.Color
import assist.{MultiRow, RateInputBox, TimeInput}
import raptor.{RDecimal, RTime}
import ui.Layout.CenterOffsetValue
import ui._
import scala.reflect.Selectable.reflectiveSelectable

class LocationRadio(val popupRoot: PopupRoot) extends RadioGroup with MultiRow with CenterOffsetValue {
  val candleRadio = new RadioItem(Symbol(CommentLocationType.Candle.code), CommentLocationType.Candle.text)
  val rateRadio = new RadioItem(Symbol(CommentLocationType.Rate.code), CommentLocationType.Rate.text)
  val fixedRadio = new RadioItem(Symbol(CommentLocationType.Fixed.code), CommentLocationType.Fixed.text)

  this append candleRadio
  this append rateRadio
  this append fixedRadio

  val rateInput = new RateInputBox(popupRoot)
  rateInput.onClick { _ =>
    // Clicking the rate box reports an edit of the Rate location and repaints the group.
    this fireEvent new Event('onChangeLocationEditValue, this, CommentLocationType.Rate)
    this.repaint()
  }
  this append rateInput
  val timeMinCompo: Compo { val repeatRadio: RadioItem; val timeInput: TimeInput; val minuteInput: IntegerInput } = new Compo {
    this.id = Symbol(CommentLocationType.Repeat.code)
    val repeatRadio = new RadioItem(Symbol(CommentLocationType.Repeat.code), CommentLocationType.Repeat.text)
    this.append(repeatRadio)
    val timeInput = TimeInput.HHMM(new RTime(0, 0, 0))
    // The seconds field is hidden, so only hours and minutes are shown.
    timeInput.ss.isVisible = false
    timeInput.onClick { _ => this.fireChangeAlertEvent() }
    this.append(timeInput)
    val minutePreLabel = new Label(() => "時間前アラート", 'black_label) {
      override def getTextColor = if (isEnabled) super.getTextColor else Color.GRAY
    }
    val minuteSufLabel = new Label(() => "分前", 'black_label) {
      override def getTextColor = if (isEnabled) super.getTextColor else Color.GRAY
    }
    this.append(minutePreLabel)
    this.append(minuteSufLabel)
    val minuteInput = new IntegerInput('input, 2)
    // Empty input is rejected and zero is accepted, while the spinner stays within 1 to 60.
    minuteInput.acceptEmpty = false
    minuteInput.acceptZero = true
    minuteInput.spinMax = new RDecimal(60L, 0)
    minuteInput.spinMin = new RDecimal(1L, 0)
    minuteInput.onClick { _ => this.fireChangeAlertEvent() }
    // Any 'change event reaching this compo becomes a Repeat edit event and is consumed there.
    on('change, { e =>
      this.fireChangeAlertEvent();
      e.consume()
    })

    this append minuteInput

    val row0: Seq[FontStyle] = Seq(repeatRadio, timeInput)
    val row1: Seq[FontStyle] = Seq(minutePreLabel, minuteInput, minuteSufLabel)

    override def isEnabled: Boolean = _isEnabled
    // Work is done only when the state really changes. The grandchildren inside minuteInput and
    // timeInput are set directly, besides the compo's own children.
    override def isEnabled_=(value: Boolean): Unit = {
      if (this._isEnabled != value) {
        this._isEnabled = value
        this.children.foreach(_.isEnabled = value)
        minuteInput.children.foreach(_.isEnabled = value)
        timeInput.children.foreach(_.isEnabled = value)
        repaint()
      }
    }

    onMeasure = () => {
      children.foreach(_.doMeasure())
      // Width is the sum of the second-row widths plus an 80 margin. Height stacks the radio and
      // the minute input plus 12.
      val w = row1.map(_.scroll.w).sum
      val h = Seq[FontStyle](repeatRadio, minuteInput).map(_.scroll.h).sum
      (w + padding.left_right + 80, h + padding.top_bottom + 12)
    }

    onLayout = () => {
      val x1 = padding.left
      val y1 = padding.top
      // These row heights use sizes from the previous measure pass, because children are measured
      // again only below.
      val height0 = row0.map(_.scroll.h).max
      val height1 = row1.map(_.scroll.h).max
      val y1Center = y1 + height0 / 2
      val y2Center = y1 + height0 + height1 / 2

      children.foreach(_.doMeasure())
      Seq(repeatRadio, minutePreLabel, minuteSufLabel).foreach(_.doLayout())
      // The input column starts 12 past the repeat radio's client width.
      val x2 = padding.left + repeatRadio.client.w + 12
      repeatRadio.offset(x1, y1Center - repeatRadio.client.h / 2)
      timeInput.doLayoutWith(-1, height0)
      timeInput.offset(x2, y1Center - timeInput.client.h / 2)

      // labelX lines the pre-label up with the repeat radio's text instead of its button.
      minutePreLabel.offset(x1 + repeatRadio.labelX, y2Center - minutePreLabel.client.h / 2)
      minuteInput.doLayoutWith(-1, height1)
      minuteInput.offset(x2, y2Center - minuteInput.client.h / 2)
      minuteSufLabel.offset(x2 + minuteInput.scroll.w + 4, y2Center - minuteSufLabel.client.h / 2)
    }

    def fireChangeAlertEvent() = {
      this fireEvent new Event('onChangeLocationEditValue, this, CommentLocationType.Repeat)
    }

  }

  this append timeMinCompo
  val row0 = Array[StyleCompo](candleRadio, rateRadio, rateInput)
  val row1 = Array[Compo](fixedRadio, timeMinCompo)
  var chartX = 0.5
  var chartY = 0.5

  val vGap = 8
  val hGap = 18

  onMeasure = () => {
    children.foreach(_.doMeasure())
    // Widths are summed with hGap between neighbours. For example, widths 60, 50 and 80 give
    // 60+50+18 = 128, then 128+80+18 = 226.
    val width0 = row0.map(_.scroll.w).reduce(_ + _ + hGap)
    val width1 = row1.map(_.scroll.w).reduce(_ + _ + hGap)
    val height0 = row0.map(_.scroll.h).max
    val height1 = row1.map(_.scroll.h).max
    (padding.left_right + Math.max(width0, width1), padding.top_bottom + height0 + vGap + height1)
  }

  onLayout = () => {
    children.foreach(c => {
      c.doMeasure(); c.doLayout()
    })
    def l1(c: Compo, x: Int, y0Center: Int) = c.offset(x, y0Center - c.scroll.h / 2)

    val row0h = row0.map(_.scroll.h).max
    val row1h = row1.map(_.scroll.h).max
    val y0 = padding.top
    val y1 = y0 + row0h + vGap
    val y0Center = y0 + row0h / 2
    // The second column starts after the wider of the candle and fixed radios plus hGap. This
    // lines up the rate radio and the repeat compo vertically.
    val x2 = Seq(candleRadio, fixedRadio).maxBy(_.scroll.w).scroll.w + hGap + padding.left
    val x1 = padding.left
    l1(candleRadio, x1, y0Center)
    l1(rateRadio, x2, y0Center)
    l1(rateInput, x2 + rateRadio.scroll.w + hGap, y0Center)
    timeMinCompo.offset(x2, y1)
    // The fixed radio's y takes the repeat radio's offset inside the compo, so both radios sit on
    // the same line.
    fixedRadio.offset(x1, y1 + timeMinCompo.repeatRadio.offset.y)
  }

  override def getCenterOffsetY = {
    13
  }

  val items = Seq[Compo](candleRadio, rateRadio, fixedRadio, timeMinCompo)
  /**
   * The repeat radio is listed here rather than its compo, so it takes part in checking like the
   * other three.
   */
  val radios = Seq[RadioToggler](candleRadio, rateRadio, fixedRadio, timeMinCompo.repeatRadio)

  def selectedItem = radios.find(_.isCheck)

  def setValue(value: String): Unit = {
    val _id = Symbol(value)
    for (a <- radios) {
      // An exact id match checks one radio. An unknown code leaves none checked.
      a.isCheck = (a.id == _id)
    }
    this.repaint()
  }

  def getValue = {
    // With no radio checked, Option.get throws NoSuchElementException.
    selectedItem.get.asInstanceOf[Compo].id.name
  }

}
