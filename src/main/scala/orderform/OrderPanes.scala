/*
 * Provides the tab strip and the panes for the close-order conditions attached to a new order.
 * FormTabBar holds radio-style tab buttons and passes each toggle to its onSelect handlers.
 * ClosePane shows the pane of the selected id, hides the rest, and saves or restores its choices
 * as nested maps. Each sub-pane swaps its rate or pip row for a trail row when its order type
 * changes.
 */
package orderform

import raptor._
import ui._

/** タブの列。RadioSButton の1つを選ぶ */
class FormTabBar(items: Seq[(Symbol, String)]) extends Compo with RadioGroup {
  /** タブのボタン。isOrderable が false のタブでは注文を送れない */
  class TabButton(id: Symbol, t: String) extends RadioSButton(id, t) {
    var isOrderable = true
  }
  /**
   * All tabs start unchecked and only the first is then checked, so a bar with no items has
   * nothing selected.
   */
  private val buttons: Seq[(Symbol, TabButton)] = items.map { case (id, t) => val b = new TabButton(id, t); b.isCheck = false; append(b); (id, b) }
  buttons.headOption.foreach(_._2.isCheck = true)
  private var handlers = List.empty[Symbol => Unit]
  // Toggles from any RadioSButton child are passed, as the button's id, to every handler in the
  // order they were registered, and the event is then consumed.
  on('onToggle) { e => e.target match { case b: RadioSButton => handlers.foreach(_(b.id)); e.consume() case _ => } }

  def onSelect(f: Symbol => Unit): Unit = handlers :+= f
  /**
   * apply returns null for an unknown id, while tabOpt returns None.
   */
  def apply(id: Symbol): Compo = buttons.find(_._1 == id).map(_._2).orNull
  def allTabs: Iterable[Compo] = buttons.map(_._2)
  def tabOpt(id: Symbol): Option[TabButton] = buttons.find(_._1 == id).map(_._2)
  /**
   * A checked but hidden tab counts only when no visible tab is checked. With none checked, the
   * first tab's id is returned, and an empty bar throws NoSuchElementException.
   */
  def selectedTabId: Symbol = buttons.find(b => b._2.isCheck && b._2.isVisible).orElse(buttons.find(_._2.isCheck)).map(_._1).getOrElse(buttons.head._1)
  def select(id: Symbol): Unit = { buttons.foreach { case (x, b) => b.isCheck = x == id }; repaint() }
  def index(id: Symbol): Int = buttons.indexWhere(_._1 == id)

  Layout.setHorizontalLayoutTo(this, 2)
}

/** The order forms' layout: the tab bar, the selected pane and the button bar, top to bottom. */
trait TabbedFormLayout extends Compo {
  def tab: FormTabBar
  def orderBtnBar: OrderButtonBar
  def getSelectedPainOpt: Option[Compo]

  onMeasure = () => {
    tab.doMeasure()
    orderBtnBar.doMeasure()
    val p = getSelectedPainOpt
    // Height adds 6px below the tab, and 6px below the pane when there is one.
    p.foreach(_.doMeasure())
    (p.map(_.scroll.w).getOrElse(0).max(tab.scroll.w) + padding.left_right,
      tab.scroll.h + 6 + p.map(_.scroll.h + 6).getOrElse(0) + orderBtnBar.scroll.h + padding.top_bottom)
  }
  onLayout = () => {
    val w = client.w - padding.left_right
    var y = padding.top
    tab.doLayout(); tab.offset(padding.left, y); y += tab.client.h + 6
    // The pane gets the full inner width but keeps its measured height.
    getSelectedPainOpt.foreach { p => p.doLayoutWith(w, p.scroll.h); p.offset(padding.left, y); y += p.client.h + 6 }
    orderBtnBar.doLayoutWith(w, orderBtnBar.scroll.h); orderBtnBar.offset(padding.left, y)
    desktop.Content.revalidateScrollArea(this) // the window follows the tab's height
  }
}

/**
 * 決済注文のペイン(新規注文に付ける決済条件)。
 *  'none なし / 'pips pip差で指値と逆指(またはトレール) / 'done IF-DONE / 'oco IF-OCO / 'jikan 時間指定
 */
class ClosePane(root: PopupRoot, ids: Seq[Symbol]) extends Compo {
  /**
   * Every id must be one of these keys, since names(id) and panes(id) throw for any other.
   */
  private val names = Map('none -> "なし", 'pips -> "pip差指定", 'done -> "IF-DONE", 'oco -> "IF-OCO", 'jikan -> "時間指定")
  val closeTab = new FormTabBar(ids.map(id => id -> names(id)))
  append(closeTab)

  val tabNone = new Compo {}
  val tabPips = new PipsClose(root)
  val tabDone = new DoneClose(root)
  val tabOco = new OcoClose(root)
  val tabJikan = new JikanClose(root)
  private val panes: Map[Symbol, Compo] = Map('none -> tabNone, 'pips -> tabPips, 'done -> tabDone, 'oco -> tabOco, 'jikan -> tabJikan)
  // Only the panes listed in ids are added, in the order of ids; the others are built but never
  // shown.
  ids.foreach(id => append(panes(id)))
  closeTab.onSelect { id => changeTab(id) }

  def selected: Symbol = closeTab.selectedTabId
  def changeTab(id: Symbol): Unit = {
    closeTab.select(id)
    ids.foreach(i => panes(i).isVisible = i == id)
    revalidate()
    desktop.Content.revalidateScrollArea(this) // the window grows with the sub-tab
  }
  // Starts on the first id, so ids must not be empty.
  changeTab(ids.head)

  def setCP(cp: CP): Unit = {
    tabPips.trailInput2.cp = cp
    tabDone.rateInput.cp = cp; tabDone.trail.cp = cp
    tabOco.rateInput1.cp = cp; tabOco.rateInput2.cp = cp; tabOco.trail.cp = cp
  }

  /**
   * The first pips close is always saved as SASI because its label has a fixed type; only its
   * on/off flag varies.
   */
  def saveParam(): Map[String, Any] = Map(
    "closeseltab" -> selected.name,
    "pips" -> Map("otype1" -> Map("u" -> tabPips.otypeLabel1.isUse, "o" -> ROrderType.SASI.code),
      "otype2" -> Map("u" -> tabPips.otypeInput2.isUse, "o" -> tabPips.otypeInput2.inputOtype.orderType.code)),
    "done" -> Map("otype" -> Map("o" -> tabDone.orderType.orderType.code)),
    "oco" -> Map("otype2" -> Map("o" -> tabOco.orderType.orderType.code)),
    "jikan" -> Map("otype" -> Map("o" -> tabJikan.orderType.orderType.code)))

  /**
   * Restores the shape that saveParam writes. A saved tab that is not in ids is ignored, and "u"
   * counts as on only when it is the Boolean true. For OCO, "otype2" is preferred and "otype1" is
   * the fallback, and SASI is skipped because that selector offers only CSASI, TRAIL and BACSASI.
   * update runs at the end so the visible pips row matches the restored type.
   */
  def applyParam(m: Map[String, Any]): Unit = {
    import OpenOrderForm.{sub, otypeOf}
    m.get("closeseltab").map(s => Symbol(s.toString)).filter(ids.contains).foreach(changeTab)
    val pips = sub(m, "pips")
    sub(pips, "otype1").get("u").foreach(u => tabPips.otypeLabel1.isUse = u == true)
    sub(pips, "otype2").get("u").foreach(u => tabPips.otypeInput2.isUse = u == true)
    otypeOf(sub(pips, "otype2").get("o")).foreach(tabPips.otypeInput2.inputOtype.changeOrderType)
    otypeOf(sub(sub(m, "done"), "otype").get("o")).foreach(tabDone.orderType.changeOrderType)
    otypeOf(sub(sub(m, "oco"), "otype2").get("o")).orElse(otypeOf(sub(sub(m, "oco"), "otype1").get("o")))
      .filter(t => t != ROrderType.SASI).foreach(tabOco.orderType.changeOrderType)
    otypeOf(sub(sub(m, "jikan"), "otype").get("o")).foreach(tabJikan.orderType.changeOrderType)
    tabPips.update()
  }

  Layout.setVerticalLayoutTo(this, 4)
}

/** pip差で指値(1)と逆指/トレール/BIDASK逆指(2)を付ける */
class PipsClose(root: PopupRoot) extends Compo {
  val otypeLabel1 = new OtypeLabel("決済1", ROrderType.SASI)
  val pipInput1 = new PipRow(root, "指値 pip差")
  val otypeInput2 = new CheckedOrderType("決済2", Seq(ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val pipInput2 = new PipRow(root, "逆指 pip差")
  val trailInput2 = new TrailRow(root)
  Seq(otypeLabel1, pipInput1, otypeInput2, pipInput2, trailInput2).foreach(append(_))
  otypeInput2.inputOtype.onSelect { _ => update() }
  /**
   * Shows the trail row for TRAIL and the pip row for CSASI or BACSASI. It also runs once at
   * construction.
   */
  def update(): Unit = {
    val isTrail = otypeInput2.inputOtype.orderType == ROrderType.TRAIL
    pipInput2.isVisible = !isTrail
    trailInput2.isVisible = isTrail
    revalidate()
  }
  update()
  Layout.setVerticalLayoutTo(this, 2)
}

/** IF-DONE の決済1本 */
class DoneClose(root: PopupRoot) extends Compo {
  val orderType = new OrderTypeSelector("決済", Seq(ROrderType.SASI, ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val rateInput = new CloseRateInput(root, "決済")
  val trail = new TrailRow(root)
  Seq(orderType, rateInput, trail).foreach(append(_))
  private def update(): Unit = {
    val isTrail = orderType.orderType == ROrderType.TRAIL
    rateInput.isVisible = !isTrail
    trail.isVisible = isTrail
    // The rate row is also given the chosen order type.
    rateInput.rateRow.otype = orderType.orderType
    revalidate()
  }
  orderType.onSelect { _ => update() }
  update()
  Layout.setVerticalLayoutTo(this, 2)
}

/** IF-OCO の決済2本(1本目は指値) */
class OcoClose(root: PopupRoot) extends Compo {
  val label = new OtypeLabel("決済1", ROrderType.SASI)
  // Hiding the check keeps the first close from being switched off here.
  label.check.isVisible = false
  val rateInput1 = new CloseRateInput(root, "指値")
  val orderType = new OrderTypeSelector("決済2", Seq(ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val rateInput2 = new CloseRateInput(root, "決済2")
  val trail = new TrailRow(root)
  Seq(label, rateInput1, orderType, rateInput2, trail).foreach(append(_))
  private def update(): Unit = {
    val isTrail = orderType.orderType == ROrderType.TRAIL
    rateInput2.isVisible = !isTrail
    trail.isVisible = isTrail
    rateInput2.rateRow.otype = orderType.orderType
    revalidate()
  }
  orderType.onSelect { _ => update() }
  update()
  Layout.setVerticalLayoutTo(this, 2)
}

/** 時間指定注文の決済(時間指定成行/指値/逆指) */
class JikanClose(root: PopupRoot) extends Compo {
  val orderType = new OrderTypeSelector("決済", Seq(ROrderType.TNARI, ROrderType.TSASI, ROrderType.TCSASI))
  val pipInput = new PipRow(root, "pip差")
  val expireGTD = new ExpireGTDInput(root)
  Seq(orderType, pipInput, expireGTD).foreach(append(_))
  // The pip difference can be edited only for TSASI and TCSASI, and it starts read-only.
  orderType.onSelect { t => pipInput.setReadOnly(t == ROrderType.TNARI) }
  pipInput.setReadOnly(true)
  Layout.setVerticalLayoutTo(this, 2)
}
