/*
 * Builds close orders for the selected positions, or changes an existing close order. Each pane
 * reads its pair and side from the form's posQModel, so onInit must set posQModel before the panes
 * run their own onInit. On send, the visible pane's build validates its inputs, throwing
 * ValidateException to stop. It returns a title, a builder, and whether to wait for the fill. A
 * confirm dialog or a direct fire follows, and the button bar unlocks when the order finishes or
 * fails. Each tab's settings live in param under the tab's name.
 */
package orderform

import app.CPSettingHelper
import assist._
import contents.PosQModel
import raptor._
import ui._

import scala.collection.mutable

/** 決済注文の各タブ(成行/通常/時間指定/OCO/ストリーミング)の共通部分 */
abstract class CloseOrderPane(val form: CloseOrderForm, val tabId: Symbol) extends Compo {
  /**
   * Null until onInit gives the form a posQModel.
   */
  def cp: CP = Option(form.posQModel).map(_.cp).orNull
  /** 決済注文の売買(ポジションの反対) */
  def orderSide: RSide = Option(form.posQModel).map(_.orderSide).orNull
  var rateOpt: Option[Rate] = None
  /**
   * Null rates and rates for other pairs are ignored.
   */
  def setRate(r: Rate): Unit = if (r != null && r.cp == cp) rateOpt = Some(r)
  /**
   * The rate is cleared first so a previous pair's rate cannot outlive a pair change.
   */
  def onInit(): Unit = { rateOpt = None; if (tool != null && cp != null) rateOpt = tool.raptor.rateDB.rate(cp) }
  /**
   * Returns the title, the builder and whether to wait for the fill, and throws ValidateException
   * on bad input.
   */
  def build(v: Validation): (String, OrderBuilder, Boolean)
  def applyParam(m: Map[String, Any]): Unit = {}
  def saveParam(): Map[String, Any] = Map.empty

  /** 建値(選んだポジションの平均約定価格)を入れるボタン */
  protected def tatene(set: RDecimal => Unit): SButton = {
    val b = new SButton('tatene, () => "建値")
    b.onClick { e =>
      // Does nothing unless a position model, its average price and a pair all exist. The price is
      // rounded to the pair's decimalEffectiveDigit.
      for (pq <- Option(form.posQModel); avr <- pq.avrExecPrice; c <- Option(cp))
        set(RDecimal.fromDoubleByRound(avr.toDouble, c.decimalEffectiveDigit))
    }
    b
  }

  Layout.setVerticalLayoutTo(this, 4)
}

class CloseNariPane(form: CloseOrderForm) extends CloseOrderPane(form, 'nari) {
  def build(v: Validation) = {
    val b = form.newBuilder
    b.nari(tool)
    ("成行決済注文", b, true)
  }
}

class CloseStreamPane(form: CloseOrderForm) extends CloseOrderPane(form, 'stream) {
  val slip = new PipRow(form, "許容スリップ", min = 0, max = 999)
  // Zero stays the value only until onInit loads the pair's saved slip.
  slip.valueOpt = Some(RDecimal(0))
  val spreadCheck = new CheckItem('spread, "許容スプレッドを使う")
  spreadCheck.isCheck = false
  val spread = new PipRow(form, "許容スプレッド", min = 0, max = 999)
  Seq(slip, spreadCheck, spread).foreach(append(_))
  override def onInit(): Unit = {
    super.onInit()
    if (tool != null && cp != null) {
      val s = CPSettingHelper(tool).get(cp)
      slip.valueOpt = Some(RDecimal(s.slip))
      // Stays None when the pair's setting has no spread.
      spread.valueOpt = s.spread.map(RDecimal(_))
    }
  }
  def build(v: Validation) = {
    val r = rateOpt.getOrElse(throw new ValidateException("レートが取得できていません"))
    // An empty field becomes -1, and validateSlippage decides about it.
    val sl = slip.intOpt.getOrElse(-1)
    v.validateSlippage(sl)
    val sp = if (spreadCheck.isCheck) spread.intOpt else None
    if (spreadCheck.isCheck) v.validateSpread(sp, r)
    // A buy close takes the ask and a sell close the bid.
    val price = if (orderSide == RSide.BUY) r.ask else r.bid
    val b = form.newBuilder
    b.streaming(price, r.seq, r.time, sl, sp, tool)
    ("ストリーミング決済注文", b, true)
  }
}

class CloseNormalPane(form: CloseOrderForm) extends CloseOrderPane(form, 'normal) {
  val otypeLabel = new OtypeLabel("注文種別", ROrderType.SASI)
  otypeLabel.check.isVisible = false
  // orderType reads this label only while it is visible. Hidden here, the selector decides.
  otypeLabel.hide()
  val otypeRow = new OrderTypeSelector("注文種別", Seq(ROrderType.SASI, ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val rateInput = new RateRow(form)
  val trailInput = new TrailRow(form)
  val trigInput = new TriggerInput(form)
  val expireInput = new ExpireInput(form)
  val toriCheck = new CheckItem('otherCancel, "他の決済注文を取り消す")
  toriCheck.isCheck = false
  val tateneButton = tatene(rateInput.setValueAsRate)
  Seq(otypeLabel, otypeRow, rateInput, tateneButton, trailInput, trigInput, expireInput, toriCheck).foreach(append(_))
  def orderType: ROrderType = if (otypeLabel.isVisible) otypeLabel.value else otypeRow.orderType
  private def update(): Unit = {
    rateInput.otype = orderType
    // TRAIL swaps the rate input for the trail width input.
    rateInput.isVisible = orderType != ROrderType.TRAIL
    trailInput.isVisible = orderType == ROrderType.TRAIL
    revalidate()
  }
  otypeRow.onSelect { _ => update() }
  override def onInit(): Unit = {
    super.onInit()
    rateInput.cp = cp; trailInput.cp = cp; trigInput.cp = cp
    rateInput.side = orderSide; trigInput.side = orderSide; otypeRow.side = orderSide
    update()
  }
  override def setRate(r: Rate): Unit = { super.setRate(r); if (r != null && r.cp == cp) rateInput.initByRate(r) }
  /**
   * An unknown or missing code leaves the selection as it is, but update still refreshes the
   * inputs.
   */
  override def applyParam(m: Map[String, Any]): Unit = { OpenOrderForm.otypeOf(OpenOrderForm.sub(m, "otype").get("o")).foreach(otypeRow.changeOrderType); update() }
  override def saveParam() = Map("otype" -> Map("o" -> otypeRow.orderType.code))

  def build(v: Validation) = {
    val t = orderType
    // Exactly one slot is filled. TRAIL fills trail and SASI fills sasi. Any other type, such as
    // BACSASI, gives (null, p, null).
    val (sasi, csasi, trail) = t match {
      case ROrderType.TRAIL =>
        v.validateTrail(trailInput.valueOpt.orNull, "トレール幅に正しい値を入れてください")
        (null, null, trailInput.valueOpt.get)
      case _ =>
        val p = rateInput.value
        Check(p != null && p.signum > 0, "レートに正しい値を入れてください")
        // The side check runs only when a rate for the pair is known.
        rateOpt.foreach(r => OpenOrderForm.checkPriceSide(t, orderSide, p, r))
        if (t == ROrderType.SASI) (p, null, null) else (null, p, null)
    }
    val trigger = if (trigInput.isVisible && trigInput.isUse) trigInput.value else null
    if (expireInput.expireType == ROrderExpireType.GTD) Check(expireInput.expireDate != null, "有効期限の日付を入れてください")
    // Changing an order reuses its quantity and ignores the cancel-others check. A new order takes
    // the positions through newBuilder.
    form.orderOpt match {
      case Some(o) =>
        val b = new ChangeCloseOrderBuilder
        b.normal(o, o.orderQty.asInt, sasi, csasi, trail, trigger, expireInput.expireType, expireInput.expireDate, expireInput.expireTime, tool)
        ("決済注文変更", b, false)
      case None =>
        val b = form.newBuilder
        b.normal(t, sasi, csasi, trail, trigger, expireInput.expireType, expireInput.expireDate, expireInput.expireTime, toriCheck.isCheck, tool)
        ("決済注文", b, false)
    }
  }
}

class CloseJikanPane(form: CloseOrderForm) extends CloseOrderPane(form, 'jikan) {
  val otypeLabel = new OtypeLabel("注文種別", ROrderType.TNARI)
  otypeLabel.check.isVisible = false
  otypeLabel.hide()
  val otypeRow = new OrderTypeSelector("注文種別", Seq(ROrderType.TNARI, ROrderType.TSASI, ROrderType.TCSASI))
  val rateInput = new RateRow(form)
  val expireInput = new ExpireGTDInput(form)
  expireInput.date.label.text = "発注日時"
  val toriCheck = new CheckItem('otherCancel, "他の決済注文を取り消す")
  toriCheck.isCheck = false
  val tateneButton = tatene(rateInput.setValueAsRate)
  Seq(otypeLabel, otypeRow, rateInput, tateneButton, expireInput, toriCheck).foreach(append(_))
  def orderType: ROrderType = if (otypeLabel.isVisible) otypeLabel.value else otypeRow.orderType
  private def update(): Unit = {
    // For the rate input, TCSASI counts as CSASI and every other time type as SASI.
    rateInput.otype = if (orderType == ROrderType.TCSASI) ROrderType.CSASI else ROrderType.SASI
    rateInput.isVisible = orderType != ROrderType.TNARI
    // The average-price button appears only with a rate input and only for a new order.
    tateneButton.isVisible = rateInput.isVisible && form.orderOpt.isEmpty
    revalidate()
  }
  otypeRow.onSelect { _ => update() }
  override def onInit(): Unit = {
    super.onInit()
    rateInput.cp = cp; rateInput.side = orderSide; otypeRow.side = orderSide
    // Defaults to today's server date only while no date is set.
    if (expireInput.expireDate == null && tool != null) expireInput.expireDate = tool.raptor.nowOnServerTime().toRDate()
    update()
  }
  override def applyParam(m: Map[String, Any]): Unit = { OpenOrderForm.otypeOf(OpenOrderForm.sub(m, "otype").get("o")).foreach(otypeRow.changeOrderType); update() }
  override def saveParam() = Map("otype" -> Map("o" -> otypeRow.orderType.code))

  def build(v: Validation) = {
    val t = orderType
    val p = if (t == ROrderType.TNARI) null else {
      Check(rateInput.value != null && rateInput.value.signum > 0, "レートに正しい値を入れてください")
      rateInput.value
    }
    Check(expireInput.expireDate != null, "発注日を入れてください")
    // For example, TSASI gives (p, null), TCSASI gives (null, p), and TNARI gives (null, null).
    val (ts, tc) = if (t == ROrderType.TSASI) (p, null) else if (t == ROrderType.TCSASI) (null, p) else (null, null)
    form.orderOpt match {
      case Some(o) =>
        val b = new ChangeCloseOrderBuilder
        b.jikan(o, o.orderQty.asInt, ts, tc, expireInput.expireDate, expireInput.expireTime, tool)
        ("決済注文変更", b, false)
      case None =>
        val b = form.newBuilder
        b.jikan(t, ts, tc, expireInput.expireDate, expireInput.expireTime, toriCheck.isCheck, tool)
        ("時間指定決済注文", b, false)
    }
  }
}

class CloseOcoPane(form: CloseOrderForm) extends CloseOrderPane(form, 'oco) {
  val otypeLabel1 = new OtypeLabel("注文1", ROrderType.SASI)
  otypeLabel1.check.isVisible = false
  val rateInput1 = new RateRow(form, "指値")
  val otypeRow2 = new OrderTypeSelector("注文2", Seq(ROrderType.CSASI, ROrderType.TRAIL, ROrderType.BACSASI))
  val otypeLabel2 = new OtypeLabel("注文2", ROrderType.CSASI)
  otypeLabel2.check.isVisible = false
  otypeLabel2.hide()
  val rateInput2 = new RateRow(form, "逆指値")
  val trailInput2 = new TrailRow(form)
  val expireInput = new ExpireInput(form)
  val toriCheck = new CheckItem('otherCancel, "他の決済注文を取り消す")
  toriCheck.isCheck = false
  Seq(otypeLabel1, rateInput1, otypeRow2, otypeLabel2, rateInput2, trailInput2, expireInput, toriCheck).foreach(append(_))
  def orderType2: ROrderType = if (otypeLabel2.isVisible) otypeLabel2.value else otypeRow2.orderType
  private def update(): Unit = {
    rateInput1.otype = ROrderType.SASI
    rateInput2.otype = orderType2
    rateInput2.isVisible = orderType2 != ROrderType.TRAIL
    trailInput2.isVisible = orderType2 == ROrderType.TRAIL
    revalidate()
  }
  otypeRow2.onSelect { _ => update() }
  override def onInit(): Unit = {
    super.onInit()
    Seq(rateInput1, rateInput2).foreach { r => r.cp = cp; r.side = orderSide }
    trailInput2.cp = cp
    otypeRow2.side = orderSide; otypeLabel1.side = orderSide
    update()
  }
  /**
   * Stored under "otype2" because only the second leg is selectable.
   */
  override def applyParam(m: Map[String, Any]): Unit = { OpenOrderForm.otypeOf(OpenOrderForm.sub(m, "otype2").get("o")).foreach(otypeRow2.changeOrderType); update() }
  override def saveParam() = Map("otype2" -> Map("o" -> otypeRow2.orderType.code))

  def build(v: Validation) = {
    val sasi = rateInput1.value
    Check(sasi != null && sasi.signum > 0, "指値に正しい値を入れてください")
    // The first leg is always checked as SASI.
    rateOpt.foreach(r => OpenOrderForm.checkPriceSide(ROrderType.SASI, orderSide, sasi, r))
    val t2 = orderType2
    val (csasi, trail) = t2 match {
      case ROrderType.TRAIL =>
        v.validateTrail(trailInput2.valueOpt.orNull, "トレール幅に正しい値を入れてください")
        (null, trailInput2.valueOpt.get)
      case _ =>
        val p = rateInput2.value
        Check(p != null && p.signum > 0, "逆指値に正しい値を入れてください")
        rateOpt.foreach(r => OpenOrderForm.checkPriceSide(t2, orderSide, p, r))
        (p, null)
    }
    if (expireInput.expireType == ROrderExpireType.GTD) Check(expireInput.expireDate != null, "有効期限の日付を入れてください")
    form.orderOpt match {
      case Some(o) =>
        val b = new ChangeCloseOrderBuilder
        b.oco(o, o.orderQty.asInt, sasi, csasi, trail, expireInput.expireType, expireInput.expireDate, expireInput.expireTime, tool)
        ("決済注文変更", b, false)
      case None =>
        val b = form.newBuilder
        b.oco(sasi, t2, csasi, trail, expireInput.expireType, expireInput.expireDate, expireInput.expireTime, toriCheck.isCheck, tool)
        ("OCO決済注文", b, false)
    }
  }
}

/**
 * 決済注文フォーム。選んだポジション(PosQModel)を決済する。タブ: 'nari 'normal 'jikan 'oco 'stream。
 * 既存の決済注文の変更(orderOpt)のときは、その注文のタブだけを使う。
 */
class CloseOrderForm extends Compo with TabbedFormLayout with Popupper with Validation {
  /**
   * One submap per tab, keyed by the tab id's name.
   */
  var param: mutable.Map[String, Any] = mutable.HashMap.empty
  var posQModel: PosQModel = _
  var orderOpt: Option[OrderBundle] = None

  val tab = new FormTabBar(Seq('nari -> "成行", 'normal -> "通常", 'jikan -> "時間指定", 'oco -> "OCO", 'stream -> "ストリーミング"))
  append(tab)
  val tabNARI = new CloseNariPane(this)
  val tabNORM = new CloseNormalPane(this)
  val tabJIKAN = new CloseJikanPane(this)
  val tabOCO = new CloseOcoPane(this)
  val tabSTREAM = new CloseStreamPane(this)
  private val panes: Seq[CloseOrderPane] = Seq(tabNARI, tabNORM, tabJIKAN, tabOCO, tabSTREAM)
  panes.foreach(append(_))
  val orderBtnBar = OrderButtonBar()
  append(orderBtnBar)

  tab.onSelect { id => changeTab(id) }
  orderBtnBar.onSend { (needConfirm, clickParam) => send(needConfirm, clickParam) }

  def changeTab(id: Symbol): Unit = {
    tab.select(id)
    // Visibility is the selection state, and getSelectedPainOpt finds the single visible pane.
    panes.foreach(p => p.isVisible = p.tabId == id)
    revalidate()
  }
  changeTab('nari)

  def getSelectedPainOpt: Option[CloseOrderPane] = panes.find(_.isVisible)

  def onInit(pq: PosQModel): Unit = {
    posQModel = pq
    panes.foreach(_.onInit())
  }

  def newBuilder: NormalCloseOrderBuilder = {
    val b = new NormalCloseOrderBuilder
    // Empty when no position model is set.
    b.positions = Option(posQModel).map(_.iterator.toSeq).getOrElse(Nil)
    b
  }

  /**
   * paStatus is not read. Each pane gets its own submap.
   */
  def applyParam(paStatus: Int): Unit = panes.foreach(p => p.applyParam(OpenOrderForm.sub(param, p.tabId.name)))
  /**
   * Each tab's entry is overwritten with that pane's current choices.
   */
  def saveParam(): Unit = panes.foreach(p => param += (p.tabId.name -> p.saveParam()))

  def pause: Unit = {}
  def dispose: Unit = {}

  private def send(needConfirm: Boolean, clickParam: ClickParam): Unit = getSelectedPainOpt.foreach { pane =>
    try {
      // A tab id unknown to tabOpt passes this check.
      Check(tab.tabOpt(pane.tabId).forall(_.isOrderable), "注文できる状態ではありません")
      // Only a new close order needs a selected position. A change works from orderOpt.
      if (orderOpt.isEmpty) Check(posQModel != null && posQModel.isAvailable, "決済するポジションと数量を正しく選んでください")
      val (title, builder, waitFill) = pane.build(this)
      clickParam.side = pane.orderSide
      def fire(): Unit = {
        // Only the market and streaming panes ask to wait for the fill.
        val f = if (waitFill) tool.raptor.sonder.fireOpenOrderAndWait(tool, title, builder, null)
                else tool.raptor.sonder.fireOrder(tool, title, builder, null)
        // The bar unlocks on both success and error.
        f.`then` { _ => orderBtnBar.unlock() }.error { _ => orderBtnBar.unlock() }
      }
      // The order fires only from the confirm callback, whose ClickParam is not used.
      if (needConfirm) DialogBox.showOrderConfirm(tool, builder.makeDetailText, title + "送信", (cp: ClickParam) => fire())
      else fire()
    } catch {
      // Only validation failures are handled here, by unlocking the bar and showing the message.
      case e: ValidateException =>
        orderBtnBar.unlock()
        tool.toast(Toast.forError(e.getMessage))
    }
  }
}

object CloseOrderForm {
  /** 決済注文のタブ: 2本なら 'oco、時間指定系は 'jikan、ほかは 'normal */
  def getFormTabCode(o: OrderBundle): Symbol = {
    val t = o.o1.orderType
    // Two or more orders always map to 'oco. A single TSASI maps to 'jikan, and a single TRAIL to
    // 'normal.
    if (o.count >= 2) 'oco
    else if (t == ROrderType.TNARI || t == ROrderType.TSASI || t == ROrderType.TCSASI) 'jikan
    else 'normal
  }
}
