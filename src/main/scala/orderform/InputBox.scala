/*
 * Builds the quick-order conditions panel from spin rows, a straddle selector and checkable close
 * rows, and reports each edit as an event whose name depends on the current layout. The layout
 * constant and the setVisible flags together decide which rows show. The *Enabled getters require
 * a close row to be both visible and checked. Values come in through onParamApplied (with per-pair
 * defaults) or setParam (a copy from another box) and go out through onSaveParam. Unset values are
 * saved as empty strings, which onParamApplied reads back as absent.
 */
package orderform

import app.CPSettingHelper
import assist.{DiffInput, LotAmountInput, StraddleSelector, TrailDiffInput}
import raptor.{CP, RDecimal, RStraddle}
import ui._

import scala.collection.mutable

/**
 * クイック注文の条件: Lot数、両建、許容スリップ、許容スプレッド、決済(指値/逆指/BIDASK逆指の pip差、トレール幅)。
 * 決済の各項目はチェックで使う/使わないを選び、設定で表示したもの(setVisible)だけ使える。
 * 値は param の "lot"{"lot"}, "straddle", "slip"{"s"}, "spread"{"s","c"}, "ksasi"{"s","c"}, "kcsasi", "kbacsasi", "ktrail"{"t","c"} に保存する。
 */
class InputBox(root: PopupRoot) extends Compo {
  import InputBox._

  var preferredWidth = 240
  private var layout = LAYOUT_CUSTOM_ORDER
  private var cp: CP = null
  private var tool0: UITool = null
  /**
   * tool0 keeps the tool captured on attach, so settings and defaults still resolve when tool is
   * null.
   */
  private def t = if (tool != null) tool else tool0

  /** 整数の入力行(popup で DiffInput か LotAmountInput を開く) */
  class IntRow(title: String, unit: String, min: Int, max: Int, isLot: Boolean = false) extends FormSpinItemLayout(title) {
    titleWidth = 96
    padding(20, 0, 0, 0)
    var valueOpt: Option[Int] = None
    def isOn = true
    override def isSelected = isOn
    /**
     * Spinning ignores isOn. It does nothing while empty, clamps to min..max and fires a change
     * event.
     */
    override def spinUnit(u: Int): Unit = {
      valueOpt = valueOpt.map(a => (a + u).max(min).min(max))
      valueCompo.repaint()
      changed()
    }
    valueCompo = new ValueCompoNumber {
      render.unit = unit
      def isError = valueOpt.forall(a => a < min || a > max)
      def valueText = valueOpt.map(a => if (isLot && tool != null) tool.raptor.fmtForUI.lot(a) else a.toString).getOrElse("") // a lot in Lot units
      def isSelected = IntRow.this.isOn
      def signum = 0
      def onSpin(amount: Int) = spinUnit(amount)
      def isReadOnly = !IntRow.this.isEnabled
    }
    valueCompo.onPress { e =>
      // Lot rows edit with LotAmountInput capped at max. Other rows use the pip editor, which
      // accepts zero only when min is 0 or less.
      val (ed, get) =
        if (isLot) { val x = LotAmountInput(valueOpt, () => valueOpt, max); (x: AbstractInputLike, () => x.getValueAsInt) }
        else { val x = DiffInput.forPip(valueOpt); x.numberInput.acceptZero = min <= 0; (x: AbstractInputLike, () => x.getValueAsInt) }
      val p = new Popup(ed, (p: Popup) => {
        valueOpt = get()
        // Clears the hover highlight left by the press before repainting.
        valueCompo.isRollover = false
        valueCompo.repaint()
        changed()
      })
      root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
    }
  }
  private type AbstractInputLike = assist.AbstractInput

  /** チェック付きの行 */
  class CheckedIntRow(title: String, unit: String, min: Int, max: Int) extends IntRow(title, unit, min, max) {
    val check = new CheckItem(Symbol(title), "")
    check.isCheck = false
    // Toggling repaints the box, whose selected state follows the check, and fires a change event.
    check.onToggle { b => valueCompo.repaint(); changed() }
    append(check)
    override def isOn = check.isCheck
  }

  /**
   * Lot runs from 1 to 9999, slip and spread allow 0, and close pips start at 1.
   */
  val lotRow = new IntRow("Lot数", "Lot", 1, 9999, isLot = true)
  val slipRow = new IntRow("許容スリップ", "pips", 0, 999)
  val spreadRow = new CheckedIntRow("許容スプレッド", "pips", 0, 999)
  val ksasiRow = new CheckedIntRow("決済指値", "pips", 1, 99999)
  val kcsasiRow = new CheckedIntRow("決済逆指", "pips", 1, 99999)
  val kbacsasiRow = new CheckedIntRow("決済BIDASK逆指", "pips", 1, 99999)

  class TrailRow extends FormSpinItemLayout("決済トレール") {
    titleWidth = 96
    padding(20, 0, 0, 0)
    var valueOpt: Option[RDecimal] = None
    val check = new CheckItem('ktrail, "")
    check.isCheck = false
    check.onToggle { b => valueCompo.repaint(); changed() }
    append(check)
    override def isSelected = check.isCheck
    /**
     * Needs a currency pair. An empty value stays empty; otherwise it is clamped between 1 and
     * 9999999 at the pair's effective digit.
     */
    override def spinUnit(u: Int): Unit = if (cp != null) {
      val d = cp.decimalEffectiveDigit
      valueOpt = valueOpt.map(a => (a + new RDecimal(u, d)).max(new RDecimal(1L, d)).min(new RDecimal(9999999L, d)))
      valueCompo.repaint()
      changed()
    }
    valueCompo = new ValueCompoNumber {
      def isError = valueOpt.forall(_.signum <= 0)
      def valueText = valueOpt.map(_.toString).getOrElse("")
      def isSelected = check.isCheck
      def signum = 0
      def onSpin(amount: Int) = spinUnit(amount)
      def isReadOnly = false
    }
    valueCompo.onPress { e =>
      if (cp != null) {
        val ed = TrailDiffInput(valueOpt, cp)
        val p = new Popup(ed, (p: Popup) => {
          valueOpt = ed.getValue
          valueCompo.repaint()
          changed()
        })
        root.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0))
      }
    }
  }

  val ktrailRow = new TrailRow

  val straddleSelector = new StraddleSelector
  straddleSelector.onToggle { e => changed() }

  /**
   * This order is the top-to-bottom order of the panel.
   */
  private val rows: Seq[Compo] = Seq(lotRow, straddleSelector, slipRow, spreadRow, ksasiRow, kcsasiRow, kbacsasiRow, ktrailRow)
  rows.foreach(append(_))

  // 設定で表示する決済項目
  private var visSasi, visCSasi, visBacSasi, visTrail = true
  private var straddleLockForSimple = false

  //---------------- 値
  def lotValue: Int = lotRow.valueOpt.getOrElse(0)
  def straddleValue: RStraddle = straddleSelector.straddle
  /**
   * Unset slip reads as -1, while unset lot and close pips read as 0 and unset trail as null.
   */
  def slipValue: Int = slipRow.valueOpt.getOrElse(-1)
  def spreadValue: Option[Int] = spreadRow.valueOpt
  def spreadEnabled: Boolean = spreadRow.check.isCheck
  def ksasiValue: Int = ksasiRow.valueOpt.getOrElse(0)
  def kcsasiValue: Int = kcsasiRow.valueOpt.getOrElse(0)
  def kbacsasiValue: Int = kbacsasiRow.valueOpt.getOrElse(0)
  def ktrailValue: RDecimal = ktrailRow.valueOpt.orNull
  def ksasiCheck: CheckItem = ksasiRow.check
  def kcsasiCheck: CheckItem = kcsasiRow.check
  def kbacsasiCheck: CheckItem = kbacsasiRow.check
  def ktrailCheck: CheckItem = ktrailRow.check
  /**
   * A close order counts only when its row is shown by the settings and checked.
   */
  def ksasiEnabled: Boolean = visSasi && ksasiCheck.isCheck
  def kcsasiEnabled: Boolean = visCSasi && kcsasiCheck.isCheck
  def kbacsasiEnabled: Boolean = visBacSasi && kbacsasiCheck.isCheck
  def ktrailEnabled: Boolean = visTrail && ktrailCheck.isCheck
  /** 決済注文を1つでも使うか */
  def hasCheckClose: Boolean = ksasiEnabled || kcsasiEnabled || kbacsasiEnabled || ktrailEnabled

  //---------------- 変更通知
  private def changed(): Unit = {
    // The simple layout and all other layouts use separate event names, so each listener hears
    // only the layout it subscribed to.
    val name = if (layout == LAYOUT_SIMPLE) 'onChangeValueOnSimpleLayout else 'onChangeValueOnNormalLayout
    fireEvent(new Event(name, this))
  }
  def onChangeValueOnSimpleLayout(f: Event => Unit): ListenerHandler = on('onChangeValueOnSimpleLayout)(f)
  def onChangeValueOnNormalLayout(f: Event => Unit): ListenerHandler = on('onChangeValueOnNormalLayout)(f)

  //---------------- 設定
  def onInit(): Unit = updateVisible()

  def setLayout(l: Int): Unit = {
    layout = l
    updateVisible()
    revalidate()
  }

  def setCP(c: CP): Unit = {
    cp = c
    repaint()
  }

  /** 決済注文の各項目を出すか */
  def setVisible(sasi: Boolean, csasi: Boolean, bacsasi: Boolean, trail: Boolean): Unit = {
    visSasi = sasi; visCSasi = csasi; visBacSasi = bacsasi; visTrail = trail
    updateVisible()
    revalidate()
  }

  def setStraddle(s: RStraddle): Unit = straddleSelector.straddle = s

  /** 両建を既定値(アプリ設定)に戻す */
  def refreshStraddle(): Unit = if (t != null) straddleSelector.straddle = t.appSetting.getDefaultStraddle

  /**
   * Locking also disables the straddle selector.
   */
  def setIsStraddleLockForSimple(b: Boolean): Unit = {
    straddleLockForSimple = b
    straddleSelector.isEnabled = !b
  }

  private var simpleOuter: (Int, Int, Int, Int) = (0, 0, 0, 0)
  /** 簡易表示(ポップアップ)のときに値を出す枠 */
  def setSimpleOuter(r: (Int, Int, Int, Int)): Unit = simpleOuter = r

  private def updateVisible(): Unit = {
    // Both hidden layouts hide every row. Straddle shows only in the simple and chart-order-panel
    // layouts, and each close row also needs its setVisible flag.
    val hidden = layout == LAYOUT_HIDDEN || layout == LAYOUT_CHART_ORDER_PANEL_HIDDEN
    val simple = layout == LAYOUT_SIMPLE
    lotRow.isVisible = !hidden
    straddleSelector.isVisible = !hidden && (simple || layout == LAYOUT_CHART_ORDER_PANEL)
    slipRow.isVisible = !hidden
    spreadRow.isVisible = !hidden
    ksasiRow.isVisible = !hidden && visSasi
    kcsasiRow.isVisible = !hidden && visCSasi
    kbacsasiRow.isVisible = !hidden && visBacSasi
    ktrailRow.isVisible = !hidden && visTrail
  }

  /** 他の InputBox の値を写す */
  def setParam(o: InputBox): Unit = {
    // Copies the other box's pair, values, checks, visibility flags and straddle lock, then
    // applies visibility through setVisible.
    cp = o.cp
    lotRow.valueOpt = o.lotRow.valueOpt
    straddleSelector.straddle = o.straddleValue
    slipRow.valueOpt = o.slipRow.valueOpt
    spreadRow.valueOpt = o.spreadRow.valueOpt
    spreadRow.check.isCheck = o.spreadRow.check.isCheck
    Seq((ksasiRow, o.ksasiRow), (kcsasiRow, o.kcsasiRow), (kbacsasiRow, o.kbacsasiRow)).foreach { case (a, b) =>
      a.valueOpt = b.valueOpt
      a.check.isCheck = b.check.isCheck
    }
    ktrailRow.valueOpt = o.ktrailRow.valueOpt
    ktrailRow.check.isCheck = o.ktrailRow.check.isCheck
    setVisible(o.visSasi, o.visCSasi, o.visBacSasi, o.visTrail)
    setIsStraddleLockForSimple(o.straddleLockForSimple)
    repaint()
  }

  /**
   * param から値を入れる。isDefault が Some(true) なら、無い値は通貨ペアの既定値(CPSettingHelper)で埋める。
   */
  def onParamApplied(p: mutable.Map[String, Any], isDefault: Option[Boolean] = None): Unit = {
    // The stored pair code is looked up in the tool's map; an unknown code keeps the current pair.
    if (p.get("cp").isDefined && t != null) t.raptor.cpMap.get(p("cp").toString.toInt).foreach(cp = _)
    // Defaults are used unless isDefault is Some(false), and only when both a pair and a tool are
    // present.
    val defaults = if (isDefault.getOrElse(true) && cp != null && t != null) Some(CPSettingHelper(t).get(cp)) else None
    def sub(k: String): Map[String, Any] = p.get(k) match {
      case Some(m: collection.Map[_, _]) => m.asInstanceOf[collection.Map[String, Any]].toMap
      case _ => Map.empty
    }
    // Numbers are parsed through Double, so "12.7" gives 12. Empty or unparsable text gives None
    // and falls back to the default.
    def int(v: Option[Any]): Option[Int] = v.map(_.toString).filter(_.nonEmpty).flatMap(s => scala.util.Try(s.toDouble.toInt).toOption)
    // Only the text "true" counts as checked, so a missing key leaves the check off.
    def bool(v: Option[Any]) = v.exists(_.toString == "true")

    lotRow.valueOpt = int(sub("lot").get("lot")).orElse(defaults.flatMap(_.lot))
    // The straddle changes only when a code is stored and maps to a known value.
    p.get("straddle").flatMap(s => Option(RStraddle.getByCode(s.toString.toInt))).foreach(straddleSelector.straddle = _)
    slipRow.valueOpt = int(sub("slip").get("s")).orElse(defaults.map(_.slip))
    spreadRow.valueOpt = int(sub("spread").get("s")).orElse(defaults.flatMap(_.spread))
    spreadRow.check.isCheck = bool(sub("spread").get("c"))
    ksasiRow.valueOpt = int(sub("ksasi").get("s")).orElse(defaults.map(_.ksasi))
    ksasiRow.check.isCheck = bool(sub("ksasi").get("c"))
    kcsasiRow.valueOpt = int(sub("kcsasi").get("s")).orElse(defaults.map(_.kcsasi))
    kcsasiRow.check.isCheck = bool(sub("kcsasi").get("c"))
    kbacsasiRow.valueOpt = int(sub("kbacsasi").get("s")).orElse(defaults.map(_.kbacsasi))
    kbacsasiRow.check.isCheck = bool(sub("kbacsasi").get("c"))
    // Stored trail text is parsed as given. The default trail is built at the pair's pip-basis
    // digit.
    ktrailRow.valueOpt = sub("ktrail").get("t").map(_.toString).filter(_.nonEmpty).map(RDecimal(_))
      .orElse(for (d <- defaults; c <- Option(cp)) yield new RDecimal(d.ktrail, c.decimalEffectiveDigitBasisPips))
    ktrailRow.check.isCheck = bool(sub("ktrail").get("c"))
    revalidate()
    repaint()
  }

  def onSaveParam(p: mutable.Map[String, Any]): Unit = {
    // Unset values are written as empty strings.
    def s[A](o: Option[A]) = o.map(_.toString).getOrElse("")
    p += ("lot" -> Map("lot" -> s(lotRow.valueOpt)))
    p += ("straddle" -> straddleValue.code)
    p += ("slip" -> Map("s" -> s(slipRow.valueOpt)))
    p += ("spread" -> Map("s" -> s(spreadRow.valueOpt), "c" -> spreadRow.check.isCheck))
    p += ("ksasi" -> Map("s" -> s(ksasiRow.valueOpt), "c" -> ksasiRow.check.isCheck))
    p += ("kcsasi" -> Map("s" -> s(kcsasiRow.valueOpt), "c" -> kcsasiRow.check.isCheck))
    p += ("kbacsasi" -> Map("s" -> s(kbacsasiRow.valueOpt), "c" -> kbacsasiRow.check.isCheck))
    p += ("ktrail" -> Map("t" -> s(ktrailRow.valueOpt), "c" -> ktrailRow.check.isCheck))
  }

  /** 設定(表示の既定値など)が変わったとき。Lot の表記が変わるので描き直す */
  def onChangeOptionSettings(): Unit = {
    revalidate()
    repaint()
  }

  /**
   * Captures the tool for t.
   */
  override def onAttached(): Unit = {
    super.onAttached()
    tool0 = tool
  }

  private val vgap = 4
  onMeasure = () => {
    val vs = rows.filter(_.isVisible)
    vs.foreach(_.doMeasure())
    // With no visible rows the panel measures zero; e.g. three visible rows 29 high with no
    // padding give 87 + 4*2 = 95.
    if (vs.isEmpty) (0, 0)
    else (preferredWidth, vs.map(_.scroll.h).sum + vgap * (vs.size - 1) + padding.top_bottom)
  }

  onLayout = () => {
    var y = padding.top
    val w = client.w - padding.left_right
    rows.filter(_.isVisible).foreach { r =>
      r.doLayoutWith(w, r.scroll.h)
      r.offset(padding.left, y)
      y += r.client.h + vgap
    }
    // チェックは各行の右端
    (Seq(spreadRow.check, ksasiRow.check, kcsasiRow.check, kbacsasiRow.check, ktrailRow.check)).foreach { c =>
      // Runs after the rows are laid out, so each check is centred against its own row's final
      // height at that row's left edge.
      c.doMeasure()
      c.doLayout()
      c.offset(0, (c.parent.client.h - c.client.h) / 2)
    }
  }
}

object InputBox {
  val LAYOUT_CUSTOM_ORDER = 0
  val LAYOUT_SIMPLE = 1
  val LAYOUT_HIDDEN = 2
  val LAYOUT_CHART_ORDER_PANEL = 3
  val LAYOUT_CHART_ORDER_PANEL_HIDDEN = 4
}
