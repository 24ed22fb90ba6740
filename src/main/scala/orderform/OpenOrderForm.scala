/*
 * Builds the new-order form: a tab bar over five panes, each collecting pair, side, lot and
 * order-specific inputs and turning them into an OrderBuilder, plus a send bar. On send, the form
 * asks the visible pane to build; validation goes through Check and Validation, which throw
 * ValidateException with the message to show. A successful build is either confirmed in a dialog
 * or fired at once through sonder, and the button bar is unlocked on result, error or validation
 * failure. Pane settings are saved to and restored from nested maps keyed by tab id, and opening
 * values arrive as an OpenModel in onInitTab.
 */
package orderform

import app.CPSettingHelper
import assist._
import contents.{CloseOrderOcoDto, CloseOrderPipsaDto, OpenModel, OpenOcoDto, OpenOrderDto}
import raptor._
import ui._

import scala.collection.mutable

/** 入力の誤りを、画面に出す文言付きで表す */
private[orderform] object Check {
  /**
   * The message is by-name, so it is only built when the condition fails; send catches the
   * exception and shows the message as a toast.
   */
  def apply(cond: Boolean, mes: => String): Unit = if (!cond) throw new ValidateException(mes)
}

/** 新規注文の各タブ(成行/通常/時間指定/OCO/ストリーミング)の共通部分: 通貨ペア、レート、発注可能Lot、売買、両建、Lot数 */
abstract class OpenOrderPane(val form: OpenOrderForm, val tabId: Symbol) extends Compo {
  val ratePanelCP = new CPSelector with PopupRoot
  val ratePanel = new RatePanel
  val availableLot = new OrderAvailableLot
  val buySellSelector = new BuySellSelector
  val straddleSelector = new StraddleSelector
  val lot = new LotRow(form)
  // Append order is also the top-to-bottom stacking order used by onLayout.
  Seq(ratePanelCP, ratePanel, availableLot, buySellSelector, straddleSelector, lot).foreach(append(_))

  // Presses are ignored while the selector is disabled, so the pair cannot be changed then.
  ratePanelCP.onPress { e =>
    if (ratePanelCP.isEnabled) CurrencyPairSelect.show(ratePanelCP, ratePanelCP, tabCP) { cp => form.panes.foreach(_.setCP(cp)) } // one pair for the window, as its title
  }
  buySellSelector.onSelect { s => onSideChanged(s) }

  def tabCP: CP = ratePanelCP.cp

  /**
   * Null pairs are ignored. Rows are pointed at the pair first, then the current rate is pulled
   * when the pane is attached, and only then does the subclass hook run and the change event fire.
   */
  def setCP(cp: CP): Unit = if (cp != null) {
    ratePanelCP.cp = cp
    ratePanel.setCP(cp)
    availableLot.setCP(cp)
    // A pane not yet attached to a tool gets no rate here; onResumeTab pulls it later.
    if (tool != null) tool.raptor.rateDB.rate(cp).foreach(setRate)
    onCPChanged(cp)
    fireEvent(new Event('onCPChange, this, cp))
    revalidate()
  }

  /**
   * Rates for other pairs are dropped, so the same feed can be pushed to every pane.
   */
  def setRate(r: Rate): Unit = if (r != null && r.cp == tabCP) ratePanel.setRate(r)
  def onResumeTab: Unit = if (tool != null && tabCP != null) tool.raptor.rateDB.rate(tabCP).foreach(setRate)
  def onChangeOptionSettings: Unit = { availableLot.setOptionSettings(); revalidate() }

  protected def onCPChanged(cp: CP): Unit = {}
  protected def onSideChanged(s: RSide): Unit = {}

  def side: RSide = buySellSelector.side
  def straddle: RStraddle = straddleSelector.straddle

  /** 入力を検査して Lot数を返す */
  protected def checkedLot(v: Validation): Int = {
    // An empty lot becomes 0, so the validators report it rather than the code failing on None.
    val q = lot.valueOpt.getOrElse(0)
    v.validateLot(q, "Lot数に正しい値を入れてください")
    v.validateLotMin(tabCP, q)
    v.validateLotMax(tabCP, q, s"Lot数は${tabCP.orderMaxLot}以下で入力してください")
    q
  }

  def rateOrError: Rate = ratePanel.rateOpt.getOrElse(throw new ValidateException("レートが取得できていません"))

  /** 注文を組み立てる: (送信名, ビルダ, 約定を待つか) */
  def build(v: Validation, changeOrderId: String): (String, OrderBuilder, Boolean)
  /** 解析用: 選んでいる決済ペイン番号(1..)、注文種別 */
  def closeIndex: Int = 1
  /**
   * Panes without their own order types report no type codes.
   */
  def openTypes: (Option[Int], Option[Int]) = (None, None)
  def closeTypes: (Option[Int], Option[Int]) = (None, None)

  def applyParam(m: Map[String, Any]): Unit = {}
  def saveParam(): Map[String, Any] = Map.empty

  // Width is the widest visible child plus padding; height is the children's heights plus 4
  // between each pair, so children 20, 30 and 10 high give 60 + 8 plus padding.
  onMeasure = () => {
    val vs = children.filter(_.isVisible).toSeq
    vs.foreach(_.doMeasure())
    (vs.map(_.scroll.w).max + padding.left_right, vs.map(_.scroll.h).sum + 4 * (vs.size - 1) + padding.top_bottom)
  }
  onLayout = () => {
    var y = padding.top
    children.filter(_.isVisible).foreach { c =>
      val full = c.isInstanceOf[RatePanel]
      // The rate panel stretches to the full inner width; other rows keep their measured width,
      // capped at the inner width.
      c.doLayoutWith(if (full) client.w - padding.left_right else c.scroll.w.min(client.w - padding.left_right), c.scroll.h)
      c.offset(padding.left, y)
      y += c.client.h + 4
    }
  }
}

/** 決済ペインを持つタブの、決済条件の組み立て */
abstract class OpenOrderPaneWithClose(form: OpenOrderForm, tabId: Symbol, closeIds: Seq[Symbol]) extends OpenOrderPane(form, tabId) {
  val closePain = new ClosePane(form, closeIds)
  override protected def onCPChanged(cp: CP): Unit = closePain.setCP(cp)
  /**
   * One-based position of the selected close tab in closeIds; in NariPane, 'done gives 3, and a
   * selection not in the list gives 0.
   */
  override def closeIndex: Int = closeIds.indexOf(closePain.selected) + 1
  /**
   * Reports the codes of the close orders for the selected close tab; the pip-difference and OCO
   * tabs always report limit as the first leg.
   */
  override def closeTypes = closePain.selected match {
    case 'pips => (Some(ROrderType.SASI.code), Some(closePain.tabPips.otypeInput2.inputOtype.orderType.code))
    case 'done => (Some(closePain.tabDone.orderType.orderType.code), None)
    case 'oco => (Some(ROrderType.SASI.code), Some(closePain.tabOco.orderType.orderType.code))
    case 'jikan => (Some(closePain.tabJikan.orderType.orderType.code), None)
    case _ => (None, None)
  }
  override def applyParam(m: Map[String, Any]): Unit = closePain.applyParam(OpenOrderForm.sub(m, "closepain"))
  override def saveParam(): Map[String, Any] = Map("closepain" -> closePain.saveParam())

  /**
   * Close orders always run on the side opposite to the opening order.
   */
  protected def closeSide = RSide.opposite(side)

  /** pip差ペイン: (決済1の pip差, 決済2(種別, pip差 または トレール幅)) */
  protected def pipsLegs(v: Validation): (Option[Int], Option[(ROrderType, Option[Int], RDecimal)]) = {
    // The second leg carries its type, its pip difference (None for a trail) and its trail width
    // (null unless trail).
    val t = closePain.tabPips
    val l1 = if (t.otypeLabel1.isUse) Some(pip(v, t.pipInput1, "決済指値に正しい値を入れてください")) else None
    val l2 = if (t.otypeInput2.isUse) {
      val ot = t.otypeInput2.inputOtype.orderType
      if (ot == ROrderType.TRAIL) Some((ot, None, trail(v, t.trailInput2.valueOpt)))
      else Some((ot, Some(pip(v, t.pipInput2, "決済逆指に正しい値を入れてください")), null))
    } else None
    // Fails unless at least one leg is in use, so callers never get both legs empty.
    Check(l1.isDefined || l2.isDefined, "決済注文の種類を選んでください")
    (l1, l2)
  }
  protected def pip(v: Validation, r: PipRow, mes: String): Int = {
    // An empty pip becomes 0 and goes through validatePip before the pair's close-limit minimum is
    // checked.
    val p = r.intOpt.getOrElse(0)
    v.validatePip(p, mes)
    val limit = tabCP.effectiveCloseLimitRange
    // The pip must be at least the pair's effectiveCloseLimitRange, so a limit of 3 rejects 2.
    Check(p >= limit, s"pip差は${limit}以上で入力してください。")
    p
  }
  protected def trail(v: Validation, t: Option[RDecimal]): RDecimal = {
    // An empty trail is passed on as null, so validateTrail decides how to report it.
    val x = t.orNull
    v.validateTrail(x, "決済トレールに正しい値を入れてください")
    x
  }
  /** 決済価格(レートか pip差のどちらか) */
  protected def closePrice(v: Validation, in: CloseRateInput, mes: String): (RDecimal, Option[Int]) =
    // A positive pip difference wins over the rate, so the price comes back null; a pip of zero or
    // less falls back to requiring a positive rate.
    in.pipsa.filter(_.signum > 0) match {
      case Some(p) => (null, Some(p.toInt))
      case None =>
        Check(in.rate != null && in.rate.signum > 0, mes)
        (in.rate, None)
    }

  /** 成行・ストリーミングの新規に付ける決済(ビルダは ifNari/ifStream を済ませたもの) */
  protected def closeForMarket(v: Validation, done: => IfDoneOrderBuilder, oco: => IfOcoOrderBuilder): OrderBuilder = closePain.selected match {
    case 'pips => pipsLegs(v) match {
      // With both legs the close becomes an OCO: a limit by pip, plus a second leg chosen by type.
      case (Some(p1), Some((t2, p2, tr))) =>
        val b = oco
        b.oco1ForSasiWithPip(p1)
        t2 match {
          case ROrderType.TRAIL => b.oco2ForTrail(tr)
          case ROrderType.BACSASI => b.oco2ForBACSasiWithPip(p2.get)
          case _ => b.oco2ForCSasiWithPip(p2.get)
        }
        b
      // With only one leg used, the close is a single IF-DONE order of that leg's type.
      case (Some(p1), None) => val b = done; b.doneWithPip(ROrderType.SASI, p1); b
      case (None, Some((ROrderType.TRAIL, _, tr))) => val b = done; b.doneForTrail(tr); b
      case (None, Some((t2, p2, _))) => val b = done; b.doneWithPip(t2, p2.get); b
      case _ => throw new ValidateException("決済注文の種類を選んでください")
    }
    case 'done =>
      val t = closePain.tabDone
      val b = done
      t.orderType.orderType match {
        case ROrderType.TRAIL => b.doneForTrail(trail(v, t.trail.valueOpt))
        // A pip result makes the close pip-based whatever the type; only a rate result picks the
        // method by type.
        case ot => closePrice(v, t.rateInput, "決済価格に正しい値を入れてください") match {
          case (_, Some(p)) => b.doneWithPip(ot, p)
          case (price, None) => ot match {
            case ROrderType.SASI => b.doneForSasi(price)
            case ROrderType.CSASI => b.doneForCSasi(price)
            // Any non-trail type other than limit and stop, BACSASI included, lands here.
            case _ => b.doneForBACSasi(price)
          }
        }
      }
      b
    case 'oco =>
      val t = closePain.tabOco
      val b = oco
      closePrice(v, t.rateInput1, "決済指値に正しい値を入れてください") match {
        case (_, Some(p)) => b.oco1ForSasiWithPip(p)
        case (price, None) => b.oco1ForSasi(price)
      }
      t.orderType.orderType match {
        case ROrderType.TRAIL => b.oco2ForTrail(trail(v, t.trail.valueOpt))
        case ot => closePrice(v, t.rateInput2, "決済逆指に正しい値を入れてください") match {
          case (_, Some(p)) => if (ot == ROrderType.BACSASI) b.oco2ForBACSasiWithPip(p) else b.oco2ForCSasiWithPip(p)
          case (price, None) => if (ot == ROrderType.BACSASI) b.oco2ForBACSasi(price) else b.oco2ForCSasi(price)
        }
      }
      b
    case _ => null
  }

  /** 指値系の新規に付ける決済の DTO (IF-DONE / IF-OCO の決済側) */
  protected def ocoDto(v: Validation, ot: ROrderType, in: CloseRateInput, tr: TrailRow): CloseOrderOcoDto = ot match {
    case ROrderType.TRAIL => new CloseOrderOcoDto(side = closeSide, orderType = ot, adjPrice = trail(v, tr.valueOpt))
    case _ =>
      val (price, pipOpt) = closePrice(v, in, "決済価格に正しい値を入れてください")
      val pipDec = pipOpt.map(RDecimal(_)).orNull
      if (ot == ROrderType.SASI) new CloseOrderOcoDto(side = closeSide, orderType = ot, price = price, pipSpread = pipDec)
      else new CloseOrderOcoDto(side = closeSide, orderType = ot, triggerPrice = price, pipSpread = pipDec)
  }

  protected def pipsaDtos(v: Validation): (CloseOrderPipsaDto, CloseOrderPipsaDto) = {
    val (l1, l2) = pipsLegs(v)
    val d1 = l1.map(p => new CloseOrderPipsaDto(side = closeSide, orderType = ROrderType.SASI, pipSpread = RDecimal(p)))
    // A second leg keeps its trail width in adjPrice and its pip, if any, in pipSpread.
    val d2 = l2.map { case (t, p, tr) => new CloseOrderPipsaDto(side = closeSide, orderType = t, adjPrice = tr, pipSpread = p.map(RDecimal(_)).orNull) }
    (d1.orElse(d2).orNull, if (d1.isDefined) d2.orNull else null)
  }
}

/** 成行 */
class NariPane(form: OpenOrderForm) extends OpenOrderPaneWithClose(form, 'nari, Seq('none, 'pips, 'done, 'oco)) {
  // The close pane goes after the shared rows so it is laid out last.
  append(closePain)
  def build(v: Validation, changeOrderId: String) = {
    val q = checkedLot(v)
    val r = rateOrError
    val b = closeForMarket(v,
      { val b = new IfDoneOrderBuilder; b.ifNari(tabCP, straddle, side, q, r, tool); b },
      { val b = new IfOcoOrderBuilder; b.ifNari(tabCP, straddle, side, q, r, tool); b })
    // A null from closeForMarket means no close order was chosen.
    val ob = if (b != null) b else { val n = new NormalOpenOrderBuilder; n.nariOpen(tabCP, straddle, side, q, r, tool); n }
    ("成行注文", ob, true)
  }
}

/** ストリーミング(表示中のレートで、許容スリップ付き) */
class StreamPane(form: OpenOrderForm) extends OpenOrderPaneWithClose(form, 'stream, Seq('none, 'pips)) {
  val slip = new PipRow(form, "許容スリップ", min = 0, max = 999)
  // Slippage starts at 0 until onCPChanged loads the pair's own settings.
  slip.valueOpt = Some(RDecimal(0))
  val spreadCheck = new CheckItem('spread, "許容スプレッドを使う")
  spreadCheck.isCheck = false
  val spread = new PipRow(form, "許容スプレッド", min = 0, max = 999)
  Seq(slip, spreadCheck, spread, closePain).foreach(append(_))
  override protected def onCPChanged(cp: CP): Unit = {
    super.onCPChanged(cp)
    if (tool != null) {
      // Each pair change overwrites slip and spread with that pair's stored settings.
      val s = CPSettingHelper(tool).get(cp)
      slip.valueOpt = Some(RDecimal(s.slip))
      spread.valueOpt = s.spread.map(RDecimal(_))
    }
  }
  def build(v: Validation, changeOrderId: String) = {
    val q = checkedLot(v)
    val r = rateOrError
    // An empty slippage becomes -1 and is handed to validateSlippage.
    val sl = slip.intOpt.getOrElse(-1)
    v.validateSlippage(sl)
    // The spread limit is sent only when its check box is on; otherwise it is None.
    val sp = if (spreadCheck.isCheck) spread.intOpt else None
    if (spreadCheck.isCheck) v.validateSpread(sp, r)
    // A buy is priced at the shown ask and a sell at the shown bid, and the rate's seq and time go
    // with it.
    val price = if (side == RSide.BUY) r.ask else r.bid
    val b = closeForMarket(v,
      { val b = new IfDoneOrderBuilder; b.ifStream(tabCP, straddle, side, q, price, r.seq, r.time, sl, sp, tool); b },
      { val b = new IfOcoOrderBuilder; b.ifStream(tabCP, straddle, side, q, price, r.seq, r.time, sl, sp, tool); b })
    val ob = if (b != null) b else { val n = new NormalOpenOrderBuilder; n.streamingOpen(tabCP, straddle, side, q, sl, sp, price, r.seq, r.time, tool); n }
    ("ストリーミング注文", ob, true)
  }
}

/** 通常(指値/逆指値/トレール/BIDASK逆指、トリガー、有効期限) */
class NormalPane(form: OpenOrderForm) extends OpenOrderPaneWithClose(form, 'normal, Seq('none, 'pips, 'done, 'oco)) {
  val orderType = new OrderTypeSelector("注文種別", Seq(ROrderType.SASI, ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val rateInput = new RateRow(form)
  val trail = new TrailRow(form)
  val trigInput = new TriggerInput(form)
  val expire = new ExpireInput(form)
  Seq(orderType, rateInput, trail, trigInput, expire, closePain).foreach(append(_))
  /**
   * Pushes the current side and type into the dependent rows; the trail row replaces the rate row
   * when the type is trail.
   */
  private def update(): Unit = {
    val t = orderType.orderType
    orderType.side = side
    rateInput.otype = t
    rateInput.side = side
    trigInput.side = side
    rateInput.isVisible = t != ROrderType.TRAIL
    trail.isVisible = t == ROrderType.TRAIL
    revalidate()
  }
  orderType.onSelect { _ => update() }
  override protected def onSideChanged(s: RSide): Unit = update()
  override protected def onCPChanged(cp: CP): Unit = {
    super.onCPChanged(cp)
    // The rate row is cleared and refilled only when the pair actually differs.
    if (rateInput.cp != cp) { rateInput.value = null; if (tool != null) tool.raptor.rateDB.rate(cp).foreach(rateInput.initByRate) } // the new pair's rate
    rateInput.cp = cp; trail.cp = cp; trigInput.cp = cp
  }
  /**
   * Each rate for this pane's pair is also handed to the rate row through initByRate.
   */
  override def setRate(r: Rate): Unit = { super.setRate(r); if (r != null && r.cp == tabCP) rateInput.initByRate(r) }
  // Runs once at construction so row visibility matches the default type.
  update()

  override def openTypes = (Some(orderType.orderType.code), None)
  override def applyParam(m: Map[String, Any]): Unit = {
    super.applyParam(m)
    // Restores the saved type from the "o" entry of "otype", accepting a code or a name.
    OpenOrderForm.otypeOf(OpenOrderForm.sub(m, "otype").get("o")).foreach(orderType.changeOrderType)
    update()
  }
  override def saveParam() = super.saveParam() + ("otype" -> Map("o" -> orderType.orderType.code))

  def openDto(v: Validation): OpenOrderDto = {
    val q = checkedLot(v)
    val t = orderType.orderType
    val (price, trig, adj) = t match {
      // A trail sends only its width, a limit sends the rate as price, and any other type sends it
      // as the trigger price.
      case ROrderType.TRAIL => (null, null, trail(v, trail.valueOpt))
      case _ =>
        val p = rateInput.value
        Check(p != null && p.signum > 0, "レートに正しい値を入れてください")
        // The price-side check runs only when a current rate is available; without one it is
        // skipped.
        ratePanel.rateOpt.foreach(r => OpenOrderForm.checkPriceSide(t, side, p, r))
        if (t == ROrderType.SASI) (p, null, null) else (null, p, null)
    }
    // The trigger counts only when its row is both visible and switched on.
    val activate = if (trigInput.isVisible && trigInput.isUse) {
      Check(trigInput.value != null && trigInput.value.signum > 0, "トリガーに正しい値を入れてください")
      trigInput.value
    } else null
    // A trigger turns limit, stop and trail into their trigger variants; any other type is sent
    // unchanged.
    val ot = if (activate == null) t else t match {
      case ROrderType.SASI => ROrderType.TRISASI
      case ROrderType.CSASI => ROrderType.TRICSASI
      case ROrderType.TRAIL => ROrderType.TRITRAIL
      case x => x
    }
    // A GTD expiry needs a date; other expiry types are sent without this check.
    if (expire.expireType == ROrderExpireType.GTD) Check(expire.expireDate != null, "有効期限の日付を入れてください")
    new OpenOrderDto(cp = tabCP, side = side, orderQty = q, straddle = straddle, orderType = ot,
      orderExpireType = expire.expireType, orderExpireDate = expire.expireDate, orderExpireTime = expire.expireTime,
      price = price, triggerPrice = trig, adjPrice = adj, activatePrice = activate)
  }

  def build(v: Validation, changeOrderId: String) = {
    val dto = openDto(v)
    val done = closePain.tabDone
    val oco = closePain.tabOco
    // In change mode, only 'done and 'oco attach close DTOs; any other selection, 'pips included,
    // sends nulls for both.
    if (changeOrderId != null) {
      val b = new ChangeOpenOrderBuilder
      closePain.selected match {
        case 'done => b.normal(changeOrderId, dto, ocoDto(v, done.orderType.orderType, done.rateInput, done.trail), null, tool)
        // The first OCO leg is always a limit, so the trail row passed with it is never read for
        // that leg.
        case 'oco => b.normal(changeOrderId, dto, ocoDto(v, ROrderType.SASI, oco.rateInput1, oco.trail), ocoDto(v, oco.orderType.orderType, oco.rateInput2, oco.trail), tool)
        case _ => b.normal(changeOrderId, dto, null, null, tool)
      }
      ("注文変更", b, false)
    } else {
      val b = new NormalOpenOrderBuilder
      closePain.selected match {
        case 'pips => pipsaDtos(v) match {
          // A null second DTO means only one pip leg was used, giving IF-DONE instead of IF-OCO.
          case (d1, null) => b.normalIfDonePip(dto, d1, tool)
          case (d1, d2) => b.normalIfOcoPip(dto, d1, d2, tool)
        }
        case 'done => b.normalIfDone(dto, ocoDto(v, done.orderType.orderType, done.rateInput, done.trail), tool)
        case 'oco => b.normalIfOco(dto, ocoDto(v, ROrderType.SASI, oco.rateInput1, oco.trail), ocoDto(v, oco.orderType.orderType, oco.rateInput2, oco.trail), tool)
        case _ => b.normalOpen(dto, tool)
      }
      ("新規注文", b, false)
    }
  }
}

/** 時間指定(指定時刻に成行/指値/逆指値。リピートは指定日から終了日まで毎日) */
class JikanPane(form: OpenOrderForm) extends OpenOrderPaneWithClose(form, 'jikan, Seq('none, 'pips, 'jikan)) {
  /**
   * Repeat mode offers only the timed market type, so the rate row stays hidden.
   */
  val orderType = new OrderTypeSelector("注文種別",
    if (form.isRepeatTimeOrder()) Seq(ROrderType.TNARI) else Seq(ROrderType.TNARI, ROrderType.TSASI, ROrderType.TCSASI))
  val rateInput = new RateRow(form)
  val time = new TimeRow("発注時刻", form)
  val expireGTD = new ExpireGTDInput(form)
  val repeatDate = new DateRow("開始日")
  val repeatEnd = new DateRow("リピート終了日")
  Seq(orderType, rateInput, time, expireGTD, repeatDate, repeatEnd, closePain).foreach(append(_))
  // Repeat mode swaps the single order date for a start and end date.
  expireGTD.isVisible = !form.isRepeatTimeOrder()
  repeatDate.isVisible = form.isRepeatTimeOrder()
  repeatEnd.isVisible = form.isRepeatTimeOrder()
  private def update(): Unit = {
    val t = orderType.orderType
    // The rate row checks a timed stop as a stop and everything else as a limit.
    rateInput.otype = if (t == ROrderType.TCSASI) ROrderType.CSASI else ROrderType.SASI
    rateInput.side = side
    rateInput.isVisible = t != ROrderType.TNARI
    revalidate()
  }
  orderType.onSelect { _ => update() }
  override protected def onSideChanged(s: RSide): Unit = update()
  override protected def onCPChanged(cp: CP): Unit = { super.onCPChanged(cp); rateInput.cp = cp }
  update()

  /** リピートの日付を今日から(終了日は1か月後)に戻す */
  def resetRepeat(): Unit = if (tool != null) {
    // Uses server time, so the default dates follow the server's calendar and not the local clock.
    val now = tool.raptor.nowOnServerTime()
    repeatDate.value = now.toRDate()
    repeatEnd.value = now.afterMonths(1).toRDate()
  }
  override def onAttached(): Unit = {
    super.onAttached()
    // Dates already set, for example restored from a model, are kept when the pane is attached.
    if (repeatDate.value == null) resetRepeat()
    if (expireGTD.expireDate == null) expireGTD.expireDate = tool.raptor.nowOnServerTime().toRDate()
  }

  override def openTypes = (Some(orderType.orderType.code), None)
  override def applyParam(m: Map[String, Any]): Unit = {
    super.applyParam(m)
    OpenOrderForm.otypeOf(OpenOrderForm.sub(m, "otype").get("o")).foreach(orderType.changeOrderType)
    update()
  }
  override def saveParam() = super.saveParam() + ("otype" -> Map("o" -> orderType.orderType.code))

  def build(v: Validation, changeOrderId: String) = {
    val q = checkedLot(v)
    val t = orderType.orderType
    // A timed market order has no price; the other types need a positive rate.
    val p = if (t == ROrderType.TNARI) null else {
      Check(rateInput.value != null && rateInput.value.signum > 0, "レートに正しい値を入れてください")
      rateInput.value
    }
    val (date, end, interval) =
      if (form.isRepeatTimeOrder()) {
        // The start must not be after the end, and a repeat always sends interval "1" (daily).
        Check(repeatDate.value != null && repeatEnd.value != null && repeatDate.value <= repeatEnd.value, "リピートの期間に正しい日付を入れてください")
        (repeatDate.value, repeatEnd.value, "1")
      } else {
        Check(expireGTD.expireDate != null, "発注日を入れてください")
        (expireGTD.expireDate, null, null)
      }
    // The rate goes to price for a timed limit and to triggerPrice for a timed stop; expiry is
    // always GTD on the chosen date and time.
    val dto = new OpenOrderDto(cp = tabCP, side = side, orderQty = q, straddle = straddle, orderType = t,
      orderExpireType = ROrderExpireType.GTD, orderExpireDate = date, orderExpireTime = time.value,
      price = if (t == ROrderType.TSASI) p else null, triggerPrice = if (t == ROrderType.TCSASI) p else null,
      repeatInterval = interval, repeatEndDate = end)
    // Declared as a def so its checks run only when the 'jikan close tab is selected.
    def jikanDto = {
      val j = closePain.tabJikan
      // this.pip names the method because the local value pip shadows it; a timed market close
      // carries no pip.
      val pip = if (j.orderType.orderType == ROrderType.TNARI) null else RDecimal(this.pip(v, j.pipInput, "決済のpip差に正しい値を入れてください"))
      Check(j.expireGTD.expireDate != null, "決済の発注日を入れてください")
      new CloseOrderPipsaDto(side = closeSide, orderType = j.orderType.orderType, pipSpread = pip,
        orderExpireDate = j.expireGTD.expireDate, orderExpireTime = j.expireGTD.expireTime)
    }
    if (changeOrderId != null) {
      val b = new ChangeOpenOrderBuilder
      closePain.selected match {
        // In change mode the pip pair is passed as-is, so the second slot may be null.
        case 'pips => val (d1, d2) = pipsaDtos(v); b.jikan(changeOrderId, dto, d1, d2, tool)
        case 'jikan => b.jikan(changeOrderId, dto, jikanDto, null, tool)
        case _ => b.jikan(changeOrderId, dto, null, null, tool)
      }
      ("注文変更", b, false)
    } else {
      val b = new NormalOpenOrderBuilder
      closePain.selected match {
        case 'pips => pipsaDtos(v) match {
          case (d1, null) => b.timeDone(dto, d1, tool)
          case (d1, d2) => b.timeOco(dto, d1, d2, tool)
        }
        case 'jikan => b.timeDone(dto, jikanDto, tool)
        case _ => b.timeOpen(dto, tool)
      }
      (if (form.isRepeatTimeOrder()) "リピート時間指定成行注文" else "時間指定注文", b, false)
    }
  }
}

/** OCO(指値と、逆指値/トレール/BIDASK逆指の2本) */
class OcoPane(form: OpenOrderForm) extends OpenOrderPane(form, 'oco) {
  /**
   * The first leg is fixed to limit, and its trail row stays hidden.
   */
  val orderType1 = new OrderTypeSelector("注文1", Seq(ROrderType.SASI))
  val rateInput1 = new RateRow(form, "指値")
  val trailInput1 = new TrailRow(form)
  val orderType2 = new OrderTypeSelector("注文2", Seq(ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val rateInput2 = new RateRow(form, "逆指値")
  val trailInput2 = new TrailRow(form)
  val expire = new ExpireInput(form)
  Seq(orderType1, rateInput1, trailInput1, orderType2, rateInput2, trailInput2, expire).foreach(append(_))
  trailInput1.isVisible = false
  private def update(): Unit = {
    orderType1.side = side; orderType2.side = side
    rateInput1.side = side; rateInput2.side = side
    rateInput1.otype = ROrderType.SASI
    rateInput2.otype = orderType2.orderType
    rateInput2.isVisible = orderType2.orderType != ROrderType.TRAIL
    trailInput2.isVisible = orderType2.orderType == ROrderType.TRAIL
    revalidate()
  }
  orderType2.onSelect { _ => update() }
  override protected def onSideChanged(s: RSide): Unit = update()
  /**
   * The pair goes into all four rows, including the hidden first trail row.
   */
  override protected def onCPChanged(cp: CP): Unit = {
    rateInput1.cp = cp; rateInput2.cp = cp; trailInput1.cp = cp; trailInput2.cp = cp
  }
  update()

  override def openTypes = (Some(ROrderType.SASI.code), Some(orderType2.orderType.code))
  override def applyParam(m: Map[String, Any]): Unit = {
    // Only the second leg's type is restored, since the first is always limit.
    OpenOrderForm.otypeOf(OpenOrderForm.sub(m, "otype2").get("o")).foreach(orderType2.changeOrderType)
    update()
  }
  override def saveParam() = Map("otype1" -> Map("o" -> ROrderType.SASI.code), "otype2" -> Map("o" -> orderType2.orderType.code))

  def build(v: Validation, changeOrderId: String) = {
    val q = checkedLot(v)
    val p1 = rateInput1.value
    Check(p1 != null && p1.signum > 0, "指値に正しい値を入れてください")
    // Both legs are checked against the current rate only when one is available.
    ratePanel.rateOpt.foreach(r => OpenOrderForm.checkPriceSide(ROrderType.SASI, side, p1, r))
    val t2 = orderType2.orderType
    val dto2 = t2 match {
      case ROrderType.TRAIL =>
        // An empty trail width goes to validateTrail as null.
        val tr = trailInput2.valueOpt.orNull
        v.validateTrail(tr, "トレール幅に正しい値を入れてください")
        new OpenOcoDto(side = side, orderType = t2, adjPrice = tr)
      case _ =>
        val p2 = rateInput2.value
        Check(p2 != null && p2.signum > 0, "逆指値に正しい値を入れてください")
        ratePanel.rateOpt.foreach(r => OpenOrderForm.checkPriceSide(t2, side, p2, r))
        new OpenOcoDto(side = side, orderType = t2, triggerPrice = p2)
    }
    if (expire.expireType == ROrderExpireType.GTD) Check(expire.expireDate != null, "有効期限の日付を入れてください")
    // Expiry and lot belong to the first leg's DTO; the second leg DTO carries only side, type and
    // its price or width.
    val dto1 = new OpenOrderDto(cp = tabCP, side = side, orderQty = q, straddle = straddle, orderType = ROrderType.SASI,
      orderExpireType = expire.expireType, orderExpireDate = expire.expireDate, orderExpireTime = expire.expireTime, price = p1)
    if (changeOrderId != null) { val b = new ChangeOpenOrderBuilder; b.oco(changeOrderId, dto1, dto2, tool); ("注文変更", b, false) }
    else { val b = new NormalOpenOrderBuilder; b.OcoOpen(dto1, dto2, tool); ("OCO注文", b, false) }
  }
}

/**
 * 新規注文フォーム。タブ: 'nari 成行, 'normal 通常, 'jikan 時間指定, 'oco OCO, 'stream ストリーミング。
 * 注文変更(openModel.changeOrderId)のときは注文のタブだけを出し、変更できない項目は読み取り専用にする。
 * 注文確認/送信ボタンで入力を検査し、ビルダで組み立てて送る。
 */
class OpenOrderForm(_isRepeatTimeOrder: Boolean) extends Compo with TabbedFormLayout with Popupper with Validation {
  def isRepeatTimeOrder(): Boolean = _isRepeatTimeOrder

  /**
   * Nested maps keyed by each pane's tab id name, plus form-wide keys such as "rateanimetype".
   */
  var param: mutable.Map[String, Any] = mutable.HashMap.empty
  private var model: OpenModel = new OpenModel

  val tab = new FormTabBar(Seq('nari -> "成行", 'normal -> "通常",
    'jikan -> (if (_isRepeatTimeOrder) "リピート時間指定成行" else "時間指定"), 'oco -> "OCO", 'stream -> "ストリーミング"))
  append(tab)
  // リピート時間指定成行注文は時間指定のタブだけ
  if (_isRepeatTimeOrder) Seq('nari, 'normal, 'oco, 'stream).foreach(tab(_).isVisible = false)

  val tabNARI = new NariPane(this)
  val tabNORM = new NormalPane(this)
  val tabJIKAN = new JikanPane(this)
  val tabOCO = new OcoPane(this)
  val tabSTREAM = new StreamPane(this)
  /**
   * Order matters: the selected pane is the first visible one in this list.
   */
  val panes: Seq[OpenOrderPane] = Seq(tabNARI, tabNORM, tabJIKAN, tabOCO, tabSTREAM)
  panes.foreach(append(_))

  val orderBtnBar = OrderButtonBar()
  append(orderBtnBar)

  tab.onSelect { id => changeTab(id) }
  orderBtnBar.onSend { (needConfirm, clickParam) => send(needConfirm, clickParam) }

  /**
   * Shows only the pane whose tabId matches and refreshes its rate from the rate database.
   */
  def changeTab(id: Symbol): Unit = {
    tab.select(id)
    panes.foreach(p => p.isVisible = p.tabId == id)
    getSelectedPainOpt.foreach(_.onResumeTab)
    revalidate()
  }
  changeTab(if (_isRepeatTimeOrder) 'jikan else 'nari)

  /**
   * Yields None when the id matched no pane, and send then does nothing.
   */
  def getSelectedPainOpt: Option[OpenOrderPane] = panes.find(p => p.isVisible)

  /** 開いたときの値(通貨ペア、売買、Lot数、両建、価格、決済 pip)を全タブに入れ、最初のタブを選ぶ */
  def onInitTab(m: OpenModel): Unit = {
    model = m
    // Takes the model's pair, else the app's default pair code; with neither, cp is null and setCP
    // ignores it.
    val cp = m.originCPOpt.orElse(Option(tool).map(t => t.raptor.cpMap(t.appSetting.getDefaultCPCode))).orNull
    // The lot falls back to the pair's stored lot; it also becomes each lot row's reset value.
    val lot = m.originLotOpt.orElse(Option(tool).flatMap(t => Option(cp).flatMap(c => CPSettingHelper(t).get(c).lot)))
    panes.foreach { p =>
      p.setCP(cp)
      m.originSideOpt.foreach(p.buySellSelector.side = _)
      p.lot.valueOpt = lot
      p.lot.initValue = () => lot
      // Straddle comes from the model, else the app default, else NASI when no tool is attached.
      p.straddleSelector.straddle = m.originStraddleOpt.getOrElse(Option(tool).map(_.appSetting.getDefaultStraddle).getOrElse(RStraddle.NASI))
    }
    // The stored price is cleared only when the model asks for it, and before any new price is
    // applied.
    if (m.originClearPrice.contains(true)) { tabNORM.rateInput.value = null; tabOCO.rateInput1.value = null; tabOCO.rateInput2.value = null }
    m.originPrice.foreach { p => tabNORM.rateInput.setValueAsRate(p); tabJIKAN.rateInput.setValueAsRate(p) }
    // Only panes with a close pane take the pips; values are read from "pip1"/"p", "otype2"/"o",
    // "pip2"/"p" and "trail2"/"t" and parsed through toString.
    m.originClosePips.foreach { cpips =>
      import OpenOrderForm.{sub, otypeOf}
      Seq(tabNARI, tabNORM, tabJIKAN, tabSTREAM).foreach { p =>
        val t = p.closePain.tabPips
        sub(cpips, "pip1").get("p").foreach { v => t.otypeLabel1.isUse = true; t.pipInput1.valueOpt = Some(RDecimal(v.toString)) }
        otypeOf(sub(cpips, "otype2").get("o")).foreach { o =>
          t.otypeInput2.isUse = true
          t.otypeInput2.inputOtype.changeOrderType(o)
          sub(cpips, "pip2").get("p").foreach(v => t.pipInput2.valueOpt = Some(RDecimal(v.toString)))
          sub(cpips, "trail2").get("t").foreach(v => t.trailInput2.valueOpt = Some(RDecimal(v.toString)))
          // The pips row is refreshed after its second-leg inputs are set so visibility matches
          // the chosen type.
          t.update()
        }
        p.closePain.changeTab('pips)
      }
    }
    // The tab switch comes before the order type, so the type is applied to panes that already
    // have their pair and rate.
    changeTab(m.openTab)
    Option(m.oType).foreach { t => // each tab takes only a type of its own (成行 selects none of them)
      // Only selectors that offer the type change; the others keep their current type.
      Seq(tabNORM.orderType, tabJIKAN.orderType).filter(_.buttons.exists(_._1 == t)).foreach(_.changeOrderType(t))
    }
  }

  def applyParam(paStatus: Int): Unit = {
    // Without a stored setting the rate animation defaults to "icon".
    val anime = Symbol(param.getOrElse("rateanimetype", "icon").toString)
    panes.foreach(_.ratePanel.setRateAnimeType(anime))
    panes.foreach(p => p.applyParam(OpenOrderForm.sub(param, p.tabId.name)))
  }

  /**
   * Overwrites each pane's entry in param with a fresh snapshot.
   */
  def saveParam(): Unit = panes.foreach(p => param += (p.tabId.name -> p.saveParam()))

  def setAccountForAll(a: Account): Unit = panes.foreach(_.availableLot.setAccount(a))
  def setKaikeiForAll(k: KaikeiResult): Unit = panes.foreach(_.availableLot.setKaikei(k))

  def pause: Unit = panes.foreach(_.ratePanel.pause)
  def dispose: Unit = panes.foreach(_.ratePanel.dispose)

  private def send(needConfirm: Boolean, clickParam: ClickParam): Unit = getSelectedPainOpt.foreach { pane =>
    try {
      // build throws ValidateException before anything is sent, so a bad input never reaches the
      // builder's send path.
      val (title, builder, waitFill) = pane.build(this, model.changeOrderId)
      clickParam.side = pane.side
      val oci = clickInfo(pane, clickParam, needConfirm)
      // The confirm dialog may hand back its own ClickParam, so the side is set again before
      // firing.
      def fire(cp: ClickParam): Unit = {
        cp.side = pane.side; oci.clickParam = cp
        // Only the market and streaming tabs wait for the fill; the others just fire the order.
        val f = if (waitFill) tool.raptor.sonder.fireOpenOrderAndWait(tool, title, builder, oci)
                else tool.raptor.sonder.fireOrder(tool, title, builder, oci)
        // The button bar is unlocked whether the order succeeds or fails.
        f.`then` { _ => orderBtnBar.unlock() }.error { _ => orderBtnBar.unlock() }
      }
      if (needConfirm) DialogBox.showOrderConfirm(tool, builder.makeDetailText, title + "送信", (cp: ClickParam) => fire(cp))
      else fire(clickParam)
    } catch {
      // Only validation failures are caught here; they unlock the buttons and show the message,
      // while other exceptions propagate.
      case e: ValidateException =>
        orderBtnBar.unlock()
        tool.toast(Toast.forError(e.getMessage))
    }
  }

  private def clickInfo(pane: OpenOrderPane, cp: ClickParam, isConfirm: Boolean): OrderClickInfoForOpenOrder = {
    val oci = new OrderClickInfoForOpenOrder
    oci.content = Option(tool).flatMap(_.getContentOpt(this))
    // The hash becomes non-negative via Math.abs; with no content it is 0.
    oci.scrHashCode = oci.content.map(c => Math.abs(c.hashCode)).getOrElse(0)
    oci.clickParam = cp
    // Without a pair the code recorded is 0.
    oci.cpCode = Option(pane.tabCP).map(_.code).getOrElse(0)
    oci.straddle = pane.straddle
    oci.isConfirm = isConfirm
    // Tab position times ten plus the close index: the normal tab with close 'oco gives 2*10 + 4 =
    // 24, and the OCO tab gives 41.
    oci.selTabNo = (Seq('nari, 'normal, 'jikan, 'oco, 'stream).indexOf(pane.tabId) + 1) * 10 + pane.closeIndex
    oci.openOrderType1 = pane.openTypes._1; oci.openOrderType2 = pane.openTypes._2
    oci.closeOrderType1 = pane.closeTypes._1; oci.closeOrderType2 = pane.closeTypes._2
    oci
  }
}

object OpenOrderForm {
  /** 注文のタブ: 時間指定系は 'jikan、OCO は 'oco、それ以外は 'normal */
  def getFormTabCode(o: OrderBundle): Symbol = {
    // The tab follows the first order of the bundle: timed types go to 'jikan, an OCOA sub id goes
    // to 'oco, and everything else goes to 'normal.
    val t = o.o1.orderType
    if (t == ROrderType.TNARI || t == ROrderType.TSASI || t == ROrderType.TCSASI) 'jikan
    else if (o.o1.orderSubId != null && o.o1.orderSubId.asInt == ROrderSubId.OCOA.code) 'oco
    else 'normal
  }

  /**
   * A missing key or a non-map value gives an empty map, so callers can chain lookups without null
   * checks.
   */
  private[orderform] def sub(m: collection.Map[String, Any], k: String): Map[String, Any] = m.get(k) match {
    case Some(x: collection.Map[_, _]) => x.asInstanceOf[collection.Map[String, Any]].toMap
    case _ => Map.empty
  }

  /** param の注文種別("o")はコード(数値)か名前(文字) */
  private[orderform] def otypeOf(v: Option[Any]): Option[ROrderType] = v.flatMap {
    case t: ROrderType => Some(t)
    case i: Int => Option(ROrderType.getByCode(i))
    case s: String => ROrderType.values.find(_.name == s).orElse(scala.util.Try(ROrderType.getByCode(s.toInt)).toOption.flatMap(Option(_)))
    case _ => None
  }

  /**
   * 指値は今のレートより有利な側、逆指値は不利な側でなければならない。
   * 買いは ASK、売りは BID と比べる。BIDASK逆指は反対側のレートと比べる。
   */
  def checkPriceSide(t: ROrderType, side: RSide, price: RDecimal, r: Rate): Unit = {
    val buy = side == RSide.BUY
    t match {
      case ROrderType.SASI | ROrderType.TRISASI =>
        if (buy) Check(price < r.ask, "買の指値は現在のASKより低い値を入れてください")
        else Check(price > r.bid, "売の指値は現在のBIDより高い値を入れてください")
      case ROrderType.CSASI | ROrderType.TRICSASI =>
        if (buy) Check(price > r.ask, "買の逆指値は現在のASKより高い値を入れてください")
        else Check(price < r.bid, "売の逆指値は現在のBIDより低い値を入れてください")
      case ROrderType.BACSASI =>
        if (buy) Check(price > r.bid, "BID判定買逆指は現在のBIDより高い値を入れてください")
        else Check(price < r.ask, "ASK判定売逆指は現在のASKより低い値を入れてください")
      case _ =>
    }
  }
}
