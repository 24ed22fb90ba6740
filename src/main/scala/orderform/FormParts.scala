/*
 * Defines the order form's input rows. RadioRow is the shared base for single-choice rows (side,
 * order type, expiry type). The numeric rows extend FormSpinItemLayout and change their value
 * either through spinUnit from the spin buttons or through a popup editor opened on press, whose
 * callback writes the value back and repaints. Composite rows (trigger, expiry, close rate) wrap
 * these rows and forward their values. Most rows use a 96-pixel title column so they line up.
 */
package orderform

import assist._
import raptor._
import ui._
import ui.UI.Graph

/**
 * 注文フォームの部品。どれもタイトル付きの1行(または数行)で、値は読み書きできる。
 */

/** 1つだけ選ぶボタン列。選び直すと onSelect の関数を呼ぶ */
class RadioRow[A](title: String, items: Seq[(A, String)]) extends Compo with RadioGroup {
  val titleLabel = Label(title)
  append(titleLabel)
  var titleWidth = 96
  private var readOnly = false
  private var handlers = List.empty[A => Unit]
  /**
   * Buttons keep the order of items, and the first one starts checked. The isEnabled override
   * makes both read-only mode and a disabled row disable every button.
   */
  val buttons: Seq[(A, RadioSButton)] = items.zipWithIndex.map { case ((v, t), i) =>
    val b = new RadioSButton(Symbol("r" + i), t) {
      override def isEnabled = super.isEnabled && !readOnly && RadioRow.this.isEnabled
    }
    b.isCheck = i == 0
    append(b)
    (v, b)
  }
  // Each toggle passes the currently checked value to all handlers in registration order; nothing
  // is sent when no button is checked.
  on('onToggle) { e => value.foreach(v => handlers.foreach(_(v))) }

  def onSelect(f: A => Unit): Unit = handlers :+= f
  /**
   * None when no button is checked.
   */
  def value: Option[A] = buttons.find(_._2.isCheck).map(_._1)
  /**
   * Checks exactly the buttons whose value equals v, so a value not in items leaves every button
   * unchecked and value becomes None.
   */
  def select(v: A): Unit = {
    buttons.foreach { case (x, b) => b.isCheck = x == v }
    repaint()
  }
  def setReadOnly(): Unit = readOnly = true
  def setReadOnly(b: Boolean): Unit = readOnly = b

  // The width is the title column plus each button's width with a 2-pixel gap; the height is fixed
  // at 28 plus padding.
  onMeasure = () => {
    children.foreach(_.doMeasure())
    (titleWidth + buttons.map(_._2.scroll.w + 2).sum + padding.left_right, 28 + padding.top_bottom)
  }
  onLayout = () => {
    val h = client.h - padding.top_bottom
    titleLabel.doLayoutWith(titleWidth, h)
    titleLabel.offset(padding.left, padding.top)
    var x = padding.left + titleWidth
    // Buttons run left to right from the title column, each centred vertically in the row.
    buttons.foreach { case (_, b) =>
      b.doLayout()
      b.offset(x, padding.top + (h - b.client.h) / 2)
      x += b.client.w + 2
    }
  }
}

/** 売買の選択 */
class BuySellSelector extends RadioRow[RSide]("売買", Seq(RSide.SELL -> "売", RSide.BUY -> "買")) {
  // RadioRow checks the first item (SELL) at construction, so BUY is selected explicitly here.
  select(RSide.BUY)
  /**
   * Falls back to BUY if nothing is checked, and the setter ignores null.
   */
  def side: RSide = value.getOrElse(RSide.BUY)
  def side_=(s: RSide): Unit = if (s != null) select(s)
}

/** 注文種別の選択。BIDASK逆指は売買で表示が変わる */
class OrderTypeSelector(title: String, types: Seq[ROrderType]) extends RadioRow[ROrderType](title, types.map(t => t -> t.text)) {
  var side: RSide = RSide.BUY
  /**
   * Falls back to the first of types when nothing is checked; changeOrderType ignores null.
   */
  def orderType: ROrderType = value.getOrElse(types.head)
  def changeOrderType(t: ROrderType): Unit = if (t != null) select(t)
  /**
   * show and hide revalidate so the parent re-measures with or without this row.
   */
  def show(): Unit = { isVisible = true; revalidate() }
  def hide(): Unit = { isVisible = false; revalidate() }
}

/** 使う/使わないのチェック付きの注文種別(IF-OCO の2つ目など) */
class CheckedOrderType(title: String, types: Seq[ROrderType]) extends Compo {
  val check = new CheckItem('use, "")
  check.isCheck = false
  append(check)
  val inputOtype = new OrderTypeSelector(title, types)
  append(inputOtype)
  def isUse: Boolean = check.isCheck
  def isUse_=(b: Boolean): Unit = { check.isCheck = b; repaint() }
  /**
   * Read-only locks both the type buttons and the use checkbox.
   */
  def setReadOnly(): Unit = { inputOtype.setReadOnly(); check.isEnabled = false }
  Layout.setHorizontalLayoutTo(this, 2)
}

/** 注文種別の表示だけ(IF-OCO の1つ目は指値に決まっている) */
class OtypeLabel(title: String, var value: ROrderType) extends FontStyle {
  styleId = 'label
  val check = new CheckItem('use, "")
  check.isCheck = true
  append(check)
  var side: RSide = RSide.BUY
  def isUse: Boolean = check.isCheck
  def isUse_=(b: Boolean): Unit = { check.isCheck = b; repaint() }
  def show(): Unit = { isVisible = true; revalidate() }
  def hide(): Unit = { isVisible = false; revalidate() }
  // Has a fixed size of 240 by 28, with the checkbox centred vertically at the left.
  onMeasure = () => { check.doMeasure(); (240, 28) }
  onLayout = () => { check.doLayout(); check.offset(0, (client.h - check.client.h) / 2) }
  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    g.color = getTextColor()
    // The text starts at x 24 to clear the checkbox, and its wording depends on side. A null value
    // draws the title alone.
    g.draw(s"$title  ${Option(value).map(v => ROrderType.getOrderTypeText2(v, side)).getOrElse("")}", 24, 0, client.w - 24, client.h, Style.LEFT, Style.CENTER)
  }
}

/** 整数入力(Lot数) */
class LotRow(root: PopupRoot, title: String = "Lot数") extends FormSpinItemLayout(title) {
  titleWidth = 96
  var valueOpt: Option[Int] = None
  var spinMax = 9999
  var initValue: () => Option[Int] = () => None
  private var readOnly = false
  def setReadOnly(b: Boolean): Unit = readOnly = b
  override def spinUnit(u: Int): Unit = if (!readOnly) {
    // Spinning does nothing while the value is empty and clamps to 1..spinMax.
    valueOpt = valueOpt.map(a => (a + u).max(1).min(spinMax))
    valueCompo.repaint()
  }
  valueCompo = new ValueCompoNumber {
    render.unit = "Lot"
    // An empty value also counts as an error.
    def isError = valueOpt.forall(a => a <= 0 || a > spinMax)
    // Formatted through the tool's lot formatter once attached, otherwise shown as the raw
    // integer.
    def valueText = valueOpt.map(a => if (tool != null) tool.raptor.fmtForUI.lot(a) else a.toString).getOrElse("") // in Lot units, as the lists show it
    def isSelected = true
    def signum = 0
    def onSpin(amount: Int) = spinUnit(amount)
    def isReadOnly = readOnly || !LotRow.this.isEnabled
  }
  valueCompo.onPress { e =>
    // The editor receives initValue and spinMax. Its integer result replaces the value in the
    // popup's callback, and that result may be None.
    val ed = LotAmountInput(valueOpt, initValue, spinMax)
    val p = new Popup(ed, (p: Popup) => { valueOpt = ed.getValueAsInt; valueCompo.repaint() })
    root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
  }
}

/** pip 値の入力(値は RDecimal の整数) */
class PipRow(root: PopupRoot, title: String, unit: String = "pips", min: Int = 1, max: Int = 99999) extends FormSpinItemLayout(title) {
  titleWidth = 96
  var valueOpt: Option[RDecimal] = None
  private var readOnly = false
  def setReadOnly(b: Boolean): Unit = { readOnly = b; repaint() }
  def intOpt: Option[Int] = valueOpt.map(_.toInt)
  override def spinUnit(u: Int): Unit = if (!readOnly) {
    // The decimal is spun as an integer; e.g. 3 with min 1 spun by -5 gives max(-2, 1) = 1.
    valueOpt = valueOpt.map(a => RDecimal((a.toInt + u).max(min).min(max)))
    valueCompo.repaint()
  }
  valueCompo = new ValueCompoNumber {
    render.unit = unit
    // Errors show only while the row is editable, when the value is empty or outside min..max.
    def isError = !readOnly && intOpt.forall(a => a < min || a > max)
    def valueText = valueOpt.map(_.toString).getOrElse("")
    def isSelected = !readOnly
    def signum = 0
    def onSpin(amount: Int) = spinUnit(amount)
    def isReadOnly = readOnly || !PipRow.this.isEnabled
  }
  valueCompo.onPress { e =>
    val ed = DiffInput.forPip(intOpt)
    // The editor accepts zero only when this row's min allows it.
    ed.numberInput.acceptZero = min <= 0
    val p = new Popup(ed, (p: Popup) => { valueOpt = ed.getValueAsInt.map(RDecimal(_)); valueCompo.repaint() })
    root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
  }
}

/** レートの入力 */
class RateRow(root: PopupRoot, title: String = "レート") extends FormSpinItemLayout(title) {
  titleWidth = 96
  var cp: CP = _
  var side: RSide = RSide.BUY
  var otype: ROrderType = ROrderType.SASI
  var value: RDecimal = _
  private var readOnly = false
  def setReadOnly(b: Boolean): Unit = { readOnly = b; repaint() }
  def setValueAsRate(v: RDecimal): Unit = { value = v; repaint() }
  /**
   * Needs both a currency pair and a value. The step and the lower bound are built at the pair's
   * decimalEffectiveDigit, so the rate never falls below a single upward step.
   */
  override def spinUnit(u: Int): Unit = if (!readOnly && cp != null && value != null) {
    val d = cp.decimalEffectiveDigit
    value = (value + new RDecimal(u, d)).max(new RDecimal(1L, d))
    valueCompo.repaint()
  }
  valueCompo = new ValueCompoNumber {
    def isError = !readOnly && (value == null || value.signum <= 0)
    def valueText = Option(value).map(_.toString).getOrElse("")
    def isSelected = !readOnly
    def signum = 0
    def onSpin(amount: Int) = spinUnit(amount)
    def isReadOnly = readOnly || !RateRow.this.isEnabled
  }
  valueCompo.onPress { e =>
    if (cp != null) {
      // For BACSASI the editor works on the price of the opposite side.
      val s = if (otype == ROrderType.BACSASI) RSide.opposite(side) else side
      val ed = RateInput(value, cp, s)
      ed.initValue = () => value
      val p = new Popup(ed, (p: Popup) => { value = ed.getValue(); valueCompo.repaint() })
      root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
    }
  }
  /** 現在レートを入れる(値が無いとき) */
  def initByRate(r: Rate): Unit = if (value == null && r != null) {
    // Only fills an empty value. A BUY BACSASI order uses the SELL side and so takes the bid;
    // otherwise SELL takes the bid and BUY takes the ask.
    val s = if (otype == ROrderType.BACSASI) RSide.opposite(side) else side
    value = if (s == RSide.SELL) r.bid else r.ask
    repaint()
  }
}

/** トレール幅の入力 */
class TrailRow(root: PopupRoot, title: String = "トレール幅") extends FormSpinItemLayout(title) {
  titleWidth = 96
  var cp: CP = _
  var valueOpt: Option[RDecimal] = None
  private var readOnly = false
  def setReadOnly(b: Boolean): Unit = { readOnly = b; repaint() }
  override def spinUnit(u: Int): Unit = if (!readOnly && cp != null) {
    val d = cp.decimalEffectiveDigit
    // An empty value stays empty; otherwise it is clamped between one step and 9999999 at the
    // pair's effective digit.
    valueOpt = valueOpt.map(a => (a + new RDecimal(u, d)).max(new RDecimal(1L, d)).min(new RDecimal(9999999L, d)))
    valueCompo.repaint()
  }
  valueCompo = new ValueCompoNumber {
    // Errors show only while the row is editable, when the value is empty or not positive.
    def isError = !readOnly && valueOpt.forall(_.signum <= 0)
    def valueText = valueOpt.map(_.toString).getOrElse("")
    def isSelected = !readOnly
    def signum = 0
    def onSpin(amount: Int) = spinUnit(amount)
    def isReadOnly = readOnly || !TrailRow.this.isEnabled
  }
  valueCompo.onPress { e =>
    if (cp != null) {
      val ed = TrailDiffInput(valueOpt, cp)
      val p = new Popup(ed, (p: Popup) => { valueOpt = ed.getValue; valueCompo.repaint() })
      root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
    }
  }
}

/** トリガー(この価格に達したら注文が有効になる)。使うときだけチェックして価格を入れる */
class TriggerInput(root: PopupRoot) extends Compo {
  val checkbox = new CheckItem('trigger, "トリガー")
  checkbox.isCheck = false
  append(checkbox)
  /**
   * A title width of 0 makes FormSpinItemLayout hide the rate row's label, leaving the 96-pixel
   * column to the checkbox.
   */
  val rate = new RateRow(root, "")
  rate.titleWidth = 0
  append(rate)
  def cp: CP = rate.cp
  def cp_=(c: CP): Unit = rate.cp = c
  def side: RSide = rate.side
  def side_=(s: RSide): Unit = rate.side = s
  def isUse: Boolean = checkbox.isCheck
  def isUse_=(b: Boolean): Unit = { checkbox.isCheck = b; repaint() }
  /**
   * The value is read and written whether or not isUse is set.
   */
  def value: RDecimal = rate.value
  def value_=(v: RDecimal): Unit = rate.setValueAsRate(v)
  def show(): Unit = { isVisible = true; revalidate() }
  def hide(): Unit = { isVisible = false; revalidate() }
  /**
   * Enabling or disabling the trigger is passed on to both the checkbox and the rate.
   */
  override def isEnabled_=(f: Boolean): Unit = { super.isEnabled_=(f); rate.isEnabled = f; checkbox.isEnabled = f }
  onMeasure = () => { checkbox.doMeasure(); rate.doMeasure(); (96 + rate.scroll.w, rate.scroll.h) }
  onLayout = () => {
    checkbox.doLayout(); checkbox.offset(0, (client.h - checkbox.client.h) / 2)
    rate.doLayoutWith(client.w - 96, client.h); rate.offset(96, 0)
  }
}

/** 日付の入力行 */
class DateRow(title: String) extends Compo {
  val label = Label(title)
  append(label)
  val picker = new DatePickerS
  append(picker)
  def value: RDate = picker.selectedDate
  def value_=(d: RDate): Unit = picker.setSelectedDate(d)
  // The label fills a 96-pixel column, and the picker is centred vertically to its right.
  onMeasure = () => { children.foreach(_.doMeasure()); (96 + picker.scroll.w, 28) }
  onLayout = () => {
    label.doLayoutWith(96, client.h); label.offset(0, 0)
    picker.doLayout(); picker.offset(96, (client.h - picker.client.h) / 2)
  }
}

/** 時刻の入力行 */
class TimeRow(title: String, root: PopupRoot) extends Compo {
  val label = Label(title)
  append(label)
  val selector = new TimeSelector('time, root, TimeSelector.FORMTYPE_HHMM)
  append(selector)
  def value: RTime = selector.getValue
  /**
   * A null time is ignored, so the previous time stays.
   */
  def value_=(t: RTime): Unit = if (t != null) selector.setValue(t)
  onMeasure = () => { children.foreach(_.doMeasure()); (96 + selector.scroll.w, 28) }
  onLayout = () => {
    label.doLayoutWith(96, client.h); label.offset(0, 0)
    selector.doLayout(); selector.offset(96, (client.h - selector.client.h) / 2)
  }
}

/** 日時指定の有効期限(日付と時刻) */
class ExpireGTDInput(root: PopupRoot) extends Compo {
  val date = new DateRow("有効期限")
  val time = new TimeRow("", root)
  append(date)
  append(time)
  def expireDate: RDate = date.value
  /**
   * Null dates are ignored; times go to TimeRow, which also ignores null.
   */
  def expireDate_=(d: RDate): Unit = if (d != null) date.value = d
  def expireTime: RTime = time.value
  def expireTime_=(t: RTime): Unit = time.value = t
  Layout.setVerticalLayoutTo(this, 2)
}

/** 有効期限(当日/無期限/日時指定) */
class ExpireInput(root: PopupRoot) extends Compo {
  val typeRow = new RadioRow[ROrderExpireType]("有効期限", Seq(ROrderExpireType.DAY, ROrderExpireType.GTC, ROrderExpireType.GTD).map(t => t -> t.text))
  append(typeRow)
  val gtd = new ExpireGTDInput(root)
  gtd.date.label.isVisible = false
  append(gtd)
  // Selecting GTD reveals the date and time. Any selection re-measures this row and the
  // surrounding scroll area.
  typeRow.onSelect { t => gtd.isVisible = t == ROrderExpireType.GTD; revalidate(); desktop.Content.revalidateScrollArea(this) }
  // Starts hidden because DAY, the first item, starts checked.
  gtd.isVisible = false
  def expireType: ROrderExpireType = typeRow.value.getOrElse(ROrderExpireType.DAY)
  def expireType_=(t: ROrderExpireType): Unit = if (t != null) {
    // GTDD is shown as GTD. Visibility is set here directly rather than through the onSelect
    // handler.
    typeRow.select(if (t == ROrderExpireType.GTDD) ROrderExpireType.GTD else t)
    gtd.isVisible = expireType == ROrderExpireType.GTD
  }
  /**
   * Date and time read as null unless GTD is selected.
   */
  def expireDate: RDate = if (expireType == ROrderExpireType.GTD) gtd.expireDate else null
  def expireDate_=(d: RDate): Unit = gtd.expireDate = d
  def expireTime: RTime = if (expireType == ROrderExpireType.GTD) gtd.expireTime else null
  def expireTime_=(t: RTime): Unit = gtd.expireTime = t
  Layout.setVerticalLayoutTo(this, 2)
}

/**
 * 決済注文の価格入力: 新規の価格からの pip差(diffRow)か、レート(rateRow)のどちらか。
 * 値のある方を使う(pip差が優先)。
 */
class CloseRateInput(root: PopupRoot, title: String) extends Compo {
  val diffRow = new PipRow(root, title + "(pip差)")
  val rateRow = new RateRow(root, title + "(レート)")
  append(diffRow)
  append(rateRow)
  var lot: Int = 0
  def cp: CP = rateRow.cp
  def cp_=(c: CP): Unit = rateRow.cp = c
  def setValueAsRate(v: RDecimal): Unit = rateRow.setValueAsRate(v)
  /**
   * Converts the value through asInt; null clears the pip row.
   */
  def setValueAsPipsa(v: RInt): Unit = diffRow.valueOpt = Option(v).map(x => RDecimal(x.asInt))
  def pipsa: Option[RDecimal] = diffRow.valueOpt
  def rate: RDecimal = rateRow.value
  Layout.setVerticalLayoutTo(this, 2)
}
