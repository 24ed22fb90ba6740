/*
 * Provides a custom quick-order window whose parts are placed on a grid read from the
 * "customlayout" param. The parts are the pair selector, rate panel, straddle selector, input box,
 * orderable lot, rate info, summary, close and doten buttons, and clock. A click on the rate panel
 * sends a streaming open order, optionally as IF-DONE or IF-OCO, and the buttons send close or
 * doten orders for the pair. The shared chartPanelLocker is taken for an order and released when
 * the order answers or a value is refused. The pair changes through the selector, pair sync or
 * group sync, each ending in initForCPChange, and onResume registers feed listeners that
 * closeHandler removes.
 */
package contents

import assist._
import ui._
import orderform._
import desktop._
import util._
import orderform.ClickParam
import orderform.OrderClickInfo
import orderform.OrderClickInfoForCustomQuickOrder
import raptor.CP
import raptor.RDecimal
import raptor.RStraddle
import ui.UITool
import scala.collection.mutable.ListBuffer
import app.CPSettingHelper
import scala.collection.mutable
import orderform.CPPanel
import orderform.CustomOrderReflection
import orderform.InputBox
import orderform.OrderAvailableLot
import orderform.RatePanel
import orderform.RatePanelPlotter
import orderform.Validation
import ui.layout.RowStyleManager
import assist.{CPSync, GroupingSyncCompo, MultiLocker, StraddleSelector, SyncGroup, SyncGroupCategory, SyncGroupContent}
import desktop.{AnalyzeMousePosContent, AutoSavableOnClose, Content, FitModeContent, OptionSettingListener, ScalableWindowContent}
import _root_.util.Log
import raptor.{CP, RDecimal, RSide, IfOcoOrderBuilder, IfDoneOrderBuilder, OrderBuilder, OrderPacket, ROrderType, Rate}
import assist.CPSyncScope
import assist.CheckRowValue
import assist.IndividualWindowScaleRow
import assist.RowValue
import assist.SettingScreen
import orderform.OrderForm
import ui.CheckItem
import ui.Compo
import ui.PopupRoot
import ui.StyleCompo
import ui.UI
import util.Config
import util.Json
import javax.swing.Timer

class CustomOrder(paramJson : String) extends Log with StyleCompo with PopupRoot with Validation with FitModeContent
    with OptionSettingListener with CPSync with GroupingSyncCompo with ScalableWindowContent
    with AnalyzeMousePosContent with AutoSavableOnClose {

  import ui._

  /**
   * Group used for pair sync; the setter also tells the pair panel.
   */
  private var _cpGroup : SyncGroup = SyncGroup.defaultValue
  /**
   * "on" or "off"; only "on" makes isUseGrouping true.
   */
  var _useGrouping = "off"

  styleId = 'contents
  changeTitle(windowTitle())

  val hGap = 8
  val vGap = 8

  // Values for the layout, confirmation, display and sync keys, merged with the clock parts'
  // defaults.
  setParamAsJson(paramJson, Map(
    "inputLayout" -> "normal",
    "straddleLock" -> "off",
    "closeopt" -> Seq.empty,
    "viewitem1" -> Seq("hl","od","nt"), 
    "viewitem2" -> Seq("zlot","avrrate","pipprofit","profit","sumprofit"),
    "sidecloseconfirm" -> "show",
    "closeconfirm" -> "show",
    "dotenconfirm" -> "show",
    "rateanimetype" -> "icon",
    "closeAutoSave" -> "confirm",
    "windowScale" -> Map("t"->"0", "s"->100),
    "positionSummaryDisplayType" -> "all",
    "positionLinkParam" -> Map("cp" -> true)
  ) ++ ClockParts.defaultParam ++ ClockParts.defaultDesignMap)

  val cpPanel = CPPanel.selectable(this)
  append(cpPanel)
  // A pair picked here is sent to the other windows of the same group.
  cpPanel.onChangeCP{ newcp =>
    GroupingSyncCompo.fireChangeEventToGroup(this, new SyncGroupContent.CP(newcp, cpGroup))
  }
  // Hover on the selector is relayed so that group members mark their selectors too.
  cpPanel.cpSelector.onAreaEntered{ e =>
    GroupingSyncCompo.fireEnterLeaveToGroup(this, SyncGroupCategory.CP, true)
  }
  cpPanel.cpSelector.onAreaExited{ e =>
    GroupingSyncCompo.fireEnterLeaveToGroup(this, SyncGroupCategory.CP, false)
  }

  /**
   * Set by getParts each time the rate panel is placed: true only for the "popup" input layout.
   * The rate panel opens the input popup on hover only while it is true.
   */
  var isShowRatePanelPopup = false

  val ratePanelWrapper = new RatePanelWrapper
  // The lot is read through a closure, so inputBox, created further down, is looked up only when
  // the rate panel calls it after construction.
  ratePanel.getLotFunc = () => inputBox.lotValue
  append(ratePanelWrapper)

  /**
   * The click plotter shows only in analyze mode.
   */
  val plotter = new RatePanelPlotter{
    override def isVisible : Boolean = param.getOrElse("isAnalyzeMode", false).asInstanceOf[Boolean]
  }
  plotter.setClickParamList(param.getOrElse("clickParam", Seq.empty))
  plotter.setRatePanel(Some(ratePanel))
  append(plotter)

  val straddleSelector = new StraddleSelector
  append(straddleSelector)
  // The straddle picked in the selector is copied into the input box.
  straddleSelector.onToggle{ e =>
    inputBox.setStraddle(straddleSelector.straddle)
    revalidate
  }

  private val inputBox = new InputBox(this)
  append(inputBox)
  // A change made in the simple layout flows the other way, into the selector, and the window's
  // fit size is recalculated later on the UI thread.
  inputBox.onChangeValueOnSimpleLayout{ e =>
    straddleSelector.straddle = inputBox.straddleValue
    revalidate
    repaint
    UI.runOnUI{
      tool.getWindowControler(this).updateContentFitMode()
    }
  }

  val orderAvailableLot = new OrderAvailableLot
  append(orderAvailableLot)

  val ohldnt : OHLDNTRate = new OHLDNTRate{
    override def isVisible = super.isVisible && _isVisible
  }
  append(ohldnt)

  val summary = new SummaryView {
    override def isVisible = super.isVisible && _isVisible
  }
  append(summary)

  val cpSideButtonBox = new ButtonBox{
    override def isVisible = super.isVisible && _isVisible
  }
  append(cpSideButtonBox)
  val dotenButtonBox = new ButtonBox{
    override def isVisible = super.isVisible && _isVisible
  }
  append(dotenButtonBox)

  /**
   * Whether this pair has buy or sell positions, set by updateButtonEnabled and read by AllBtn.
   */
  private var canBuy  = false
  private var canSell = false

  val allCloseConfirmBtn
    = new Button('all_close_confirm, Attr('text -> "全成行決済確認", 'focus -> false), 'dlg_btn04) with AllBtn
  val allCloseConfirmBtnWrapper = new AllBtnWrapper(allCloseConfirmBtn)
  append(allCloseConfirmBtnWrapper)

  val allCloseSendBtn 
    = new Button('all_close_send, Attr('text -> "全成行決済送信", 'focus -> false), 'dlg_btn01) with AllBtn
  val allCloseSendBtnWrapper = new AllBtnWrapper(allCloseSendBtn)
  append(allCloseSendBtnWrapper)

  val clockPanel = new ClockViewPanel
  clockPanel.isVisible = false
  append(clockPanel)

  /**
   * Hides every button of the box; getParts later shows only those that match the confirm
   * settings.
   */
  def setAllInvisible(bb : ButtonBox){
    bb.allCloseConfirmBtn.isVisible = false
    bb.buyCloseConfirmBtn.isVisible = false
    bb.sellCloseConfirmBtn.isVisible = false
    bb.allCloseSendBtn.isVisible = false
    bb.buyCloseSendBtn.isVisible = false
    bb.sellCloseSendBtn.isVisible = false
    bb.buyDotenConfirmBtn.isVisible = false
    bb.sellDotenConfirmBtn.isVisible = false
    bb.buyDotenSendBtn.isVisible = false
    bb.sellDotenSendBtn.isVisible = false
  }
  setAllInvisible(cpSideButtonBox)
  setAllInvisible(dotenButtonBox)

  // The send button takes the lock itself with panel hash 0, so isClickedSelfPanel stays false
  // during its order. The order's answer releases the lock.
  allCloseSendBtn.onClick{ e =>
    if(!locker.isLock){
      locker.setPanelHash(0)
      locker.lock()

      val oci = cleateOciForAllCloseBtn(e)
      doAllClose(cpPanel.cpSelector.cp, false, oci)
    }
  }
  // Sends after the confirm dialog, and only while the lock is free.
  allCloseConfirmBtn.onClick{ e =>
    if(!locker.isLock){
      val oci = cleateOciForAllCloseBtn(e)
      doAllClose(cpPanel.cpSelector.cp, true, oci)
    }
  }

  /**
   * Records the click relative to the button, the button's size and the server time, and marks the
   * order as a pair-wide close. bsCloseOType is 1 for a "nari" quick close type and 2 otherwise.
   */
  private def cleateOciForAllCloseBtn(e : Event) : OrderClickInfo = {
    val clickParam = new ClickParam
    clickParam.mousePos = e.detail.asInstanceOf[MouseEvent].posOnLocal(e.target)
    clickParam.btnSize = (e.target.client.w, e.target.client.h)
    clickParam.clickTime = tool.raptor.getTimeOnServerTime
    val oci = createOrderClickInfo
    oci.clickParam = clickParam
    oci.cpCode = cpPanel.cpSelector.cp.code
    oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_CP_ALL_CLOSE
    val bsCloseOTypeForQuick = tool.appSetting.getBSCloseOTypeForQuick
    oci.bsCloseOType = if(bsCloseOTypeForQuick == "nari") 1 else 2
    oci
  } 

  // The size is the grid's total column width and its tallest column, at least 200 by 10.
  onMeasure = {() =>
    val wandh = calcChildSize
    (math.max(wandh.getScreenWidth, 200), math.max(wandh.getScreenHeight, 10))
  }

  onLayout = {() =>
    if(isAttached && ! isErrorContent){
      // Parts are shown and placed from the "customlayout" matrix (buildLayout); the plotter sits
      // on the rate panel's rectangle (under the wrapper's label), plotR taller above and below.
      buildLayout()
      plotter.doLayoutWith(ratePanel.client.w, ratePanel.client.h + MousePosPlotter.plotR * 2)
      plotter.offset(ratePanelWrapper.offset.x + ratePanel.offset.x,
        ratePanelWrapper.offset.y + ratePanel.offset.y - MousePosPlotter.plotR)
    }

    // Runs even before attach or for an error content, so the scroll area always matches.
    Content.revalidateScrollArea(this)
  }

  /**
   * Listener handles registered by onResume; closeHandler pops and removes them all.
   */
  private val handlerStack = mutable.Stack.empty[ListenerHandler]

  //ボタンパーツのクリック
  cpSideButtonBox.onClick{ e => ButtonBoxClick(e) }
  dotenButtonBox.onClick{  e => ButtonBoxClick(e) }

  //RatePanel関係
  ratePanel.onSend{ e => 
    // While the shared locker is locked, the click goes to CustomOrderReflection.doOrder.
    // Otherwise send handles it, but only when group sync is off.
    val locker = tool.raptor.sonder.chartPanelLocker
    if(locker != null && locker.isLock){
      CustomOrderReflection.doOrder(this, e)
    }else if(!isUseGrouping) send(e)
  }

  // The group's current pair is applied before the new group is stored. An unknown code changes
  // neither.
  on('onChangeCpGroup) { e =>
    val newCode = e.detail.asInstanceOf[String]
    val newGroup = SyncGroup.getByCode(newCode)

    for(grp <- newGroup){
      applyGroupCp(grp)
      cpGroup = grp
    }

    cpPanel.cpSelector.revalidate()

    e.consume
  }
  on('onClickPositionLink){ e =>
    // Opens the position list for this window's pair with the current param.
    PositionList.openPosition(tool, this, param.toMap, cp.code)

    e.consume
  }

  /**
   * Fit mode uses the same size as onMeasure.
   */
  override def fitSize : (Int, Int) = onMeasure()

  /**
   * Read anew on each call.
   */
  def locker : MultiLocker = tool.raptor.sonder.chartPanelLocker

  def cpGroup : SyncGroup = _cpGroup

  def cpGroup_=(newGroup : SyncGroup){
    _cpGroup = newGroup
    cpPanel.updateGroup()
  }

  def useGrouping : String = _useGrouping

  def useGrouping_=(newUseGrouping : String){
    _useGrouping = newUseGrouping
    cpPanel.updateGroup()
  }

  def isUseGrouping : Boolean = useGrouping == "on"

  override def kind = "customorder"

  override def sendCapturePrefix = "カスタムクイック注文"

  def windowTitle(cp : CP = null) : String =
    if(cp == null) "カスタムクイック注文" else s"カスタムクイック注文(${cp.text})"

  def ratePanel : RatePanel = ratePanelWrapper.ratePanel

  /**
   * The all-close wrappers accept a close when either side has positions, and each button box gets
   * the per-side flags.
   */
  def updateButtonEnabled(okBuy : Boolean, okSell : Boolean){
    canSell = okSell
    canBuy = okBuy
    allCloseSendBtnWrapper.setCanClose(canSell || canBuy)
    allCloseConfirmBtnWrapper.setCanClose(canSell || canBuy)
    allCloseSendBtn.revalidate
    allCloseConfirmBtn.revalidate
    cpSideButtonBox.updateButtonEnabled(okBuy, okSell)
    dotenButtonBox.updateButtonEnabled(okBuy, okSell)
    cpSideButtonBox.revalidate
    dotenButtonBox.revalidate
  }

  // true while the shared locker is held by a click on this window's rate panel
  def isClickedSelfPanel : Boolean = {
    // Taken once into a local, though the check below also reads the field again.
    val locker = this.locker
    // The all-close send button locks with hash 0, so only a lock taken through this window's rate
    // panel, with its own hash, makes this true.
    locker != null && this.locker.isLock && ratePanel.hashCode == locker.panelHash
  }

  /**
   * Pushes the current pair into every part and shows its latest rate if one is known. It also
   * refreshes accounting and sets the buttons from the position set, then retitles the window.
   */
  private def initForCPChange():Unit = {
      cpPanel.setCP(cp)
      ratePanel.setCP(cp)
      orderAvailableLot.setCP(cp)
      inputBox.setCP(cp)
      ohldnt.cp = cp
      tool.raptor.rateDB.rate(cp) foreach {rate => setRate(rate)}
      updateKaikei()
      updateButtonEnabled(
          tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.BUY),
          tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.SELL))

      revalidate()
      repaint()
      changeTitle(windowTitle(cp))
  }

  /**
   * Empties the stack, removing each listener as it goes.
   */
  private def closeHandler():Unit = while(!handlerStack.isEmpty) handlerStack.pop.remove()

  /**
   * One rate goes to the rate info, the pair panel and the rate panel.
   */
  def setRate(rate: Rate): Unit = {
    ohldnt.setRate(rate)
    cpPanel.setRate(rate)
    ratePanel.setRate(rate)
  }

  /**
   * Closes all of the pair's positions at market. With isConfirm, the dialog's click data replace
   * the button click in oci before sending, and the lock is released on both the answer and an
   * error.
   */
  def doAllClose(cp: CP, isConfirm: Boolean, oci: OrderClickInfo): Unit = {
      val mes = s"${cp.text}の全てのポジションを成行で決済します"
      val title = "成行決済送信"

      def send(_oci: OrderClickInfo):Unit = {
        tool.raptor.sonder.fireCPCloseOrder(tool, cp, _oci)
          .`then`(_ => locker.unlock())
          .`error`(_ => locker.unlock())
      }

      if (isConfirm)
        DialogBox.showOrderConfirm(tool, mes, title, (clickParam:ClickParam) => {
            oci.clickParam.mousePos = clickParam.mousePos
            oci.clickParam.btnSize = clickParam.btnSize
            oci.clickParam.clickTime = clickParam.clickTime
            send(oci)
          })
      else send(oci)
  }

  /**
   * A click on the rate panel (its onSend event: BID/ASK, the clicked rate, confirm flag, the rate,
   * the click): a streaming order of the input lot at the clicked side; with close conditions
   * checked it carries them as IF-DONE (one) or IF-OCO (limit plus one). The shared lock taken by
   * the rate panel is released when the answer comes or when a value is refused.
   */
  def send(e: RatePanel.SendEvent): Unit = {
    // The rate panel of this window never asks for a confirmation (the third value).
    val (bidAsk, sasiRate, _, lastRate, clickParam) = e
    // Any ValidateException from a check or from the close combination ends the order here without
    // sending.
    try {
      // A click on the BID side sells, and one on the ASK side buys.
      val side = if (bidAsk == RatePanel.BIDASK_BID) RSide.SELL else RSide.BUY
      val straddle = inputBox.straddleValue
      val qty = inputBox.lotValue
      // Each check throws ValidateException, caught below, so the first bad value stops the order
      // and its message is shown.
      validateLot(qty, () => "Lot数に正しい値を入れてください")
      validateLotMin(cp, qty)
      validateLotMax(cp, qty, () => "Lot数が発注可能最大数を超えています")
      val slip = inputBox.slipValue
      validateSlippage(slip)
      val spread = inputBox.spreadValue
      // The spread is checked only when its limit is enabled.
      if (inputBox.spreadEnabled) validateSpread(spread, lastRate)

      // The tuple is (limit, stop or BIDASK stop, trail). One alone gives IF-DONE; a limit with a
      // stop or a trail gives IF-OCO with the limit as the first leg; none gives a plain streaming
      // order. A stop with a trail, or all three, is refused.
      val builder: OrderBuilder =
        (inputBox.ksasiEnabled, inputBox.kcsasiEnabled | inputBox.kbacsasiEnabled, inputBox.ktrailEnabled) match {
          case (true, false, false) | (false, true, false) | (false, false, true) =>
            val ob = new IfDoneOrderBuilder
            // The open leg uses the clicked rate plus the last rate's sequence and time.
            ob.ifStream(cp, straddle, side, qty, sasiRate, lastRate.seq, lastRate.time, slip, spread, tool)
            // Trail wins over limit, limit over stop, and the BIDASK stop is the last case.
            if (inputBox.ktrailEnabled) {
              validateTrail(inputBox.ktrailValue, () => "決済トレールに正しい値を入れてください")
              ob.doneForTrail(inputBox.ktrailValue)
            } else if (inputBox.ksasiEnabled) {
              validatePip(inputBox.ksasiValue, () => "決済指値に正しい値を入れてください")
              ob.doneWithPip(ROrderType.SASI, inputBox.ksasiValue)
            } else if (inputBox.kcsasiEnabled) {
              validatePip(inputBox.kcsasiValue, () => "決済逆指に正しい値を入れてください")
              ob.doneWithPip(ROrderType.CSASI, inputBox.kcsasiValue)
            } else {
              validatePip(inputBox.kbacsasiValue, () => "決済BIDASK逆指に正しい値を入れてください")
              ob.doneWithPip(ROrderType.BACSASI, inputBox.kbacsasiValue)
            }
            ob
          case (true, true, false) | (true, false, true) =>
            val ob = new IfOcoOrderBuilder
            ob.ifStream(cp, straddle, side, qty, sasiRate, lastRate.seq, lastRate.time, slip, spread, tool)
            validatePip(inputBox.ksasiValue, () => "決済指値に正しい値を入れてください")
            ob.oco1ForSasiWithPip(inputBox.ksasiValue)
            if (inputBox.ktrailEnabled) {
              validateTrail(inputBox.ktrailValue, () => "決済トレールに正しい値を入れてください")
              ob.oco2ForTrail(inputBox.ktrailValue)
            } else if (inputBox.kcsasiEnabled) {
              validatePip(inputBox.kcsasiValue, () => "決済逆指に正しい値を入れてください")
              ob.oco2ForCSasiWithPip(inputBox.kcsasiValue)
            } else {
              validatePip(inputBox.kbacsasiValue, () => "決済BIDASK逆指に正しい値を入れてください")
              ob.oco2ForBACSasiWithPip(inputBox.kbacsasiValue)
            }
            ob
          case (false, false, false) =>
            val ob = new raptor.NormalOpenOrderBuilder
            ob.streamingOpen(cp, straddle, side, qty, slip, spread, sasiRate, lastRate.seq, lastRate.time, tool)
            ob
          case _ =>
            throw new ValidateException("決済注文の組み合わせが正しくありません")
        }

      // The click record marks a BID/ASK click and carries the pair and straddle.
      val oci = createOrderClickInfo
      oci.clickParam = clickParam
      oci.cpCode = cp.code
      oci.straddle = straddle
      oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_BIDASK
      // The lock taken by the rate panel is released when the order answers, whether it succeeds
      // or fails.
      tool.raptor.sonder.fireOpenOrderAndWait(tool, "カスタムクイック注文（ストリーミング）", builder, oci)
        .`then`(_ => locker.unlock())
        .`error`(_ => locker.unlock())
    } catch {
      case ex: ValidateException =>
        // A refused value releases the lock at once, since no order is sent.
        locker.unlock()
        tool.toast(Toast.forError(ex.getMessage))
    }
  }

  /**
   * Builds the click record shared by all button actions, then dispatches on the button id. The
   * close order type comes from the quick-order setting.
   */
  def ButtonBoxClick(e:Event):Unit = {
    val clickParam = new ClickParam
    clickParam.mousePos = e.detail.asInstanceOf[MouseEvent].posOnLocal(e.target)
    clickParam.btnSize = (e.target.client.w, e.target.client.h)
    clickParam.clickTime = tool.raptor.getTimeOnServerTime

    val oci = createOrderClickInfo
    oci.clickParam = clickParam
    oci.cpCode = cp.code
    oci.bsCloseOType = if (tool.appSetting.getBSCloseOTypeForQuick == "nari") 1 else 2

    // With "nari" the side closes at market. With "stream" it closes at the current rate after a
    // slippage check and, if enabled, a spread check. A failing check releases the lock and
    // returns.
    def doSideClose(cp: CP, side: RSide, isConfirm: Boolean, oci: OrderClickInfo): Unit = {
      tool.appSetting.getBSCloseOTypeForQuick match {
        case "nari" =>
          def send(_oci: OrderClickInfo):Unit = {
            tool.raptor.sonder.fireCPSideCloseOrder(tool, cp, side, _oci)
              .`then`(_ => locker.unlock())
              .`error`(_ => locker.unlock())
          }

          val mes = s"${cp.text}の全ての${side.text}ポジションを成行で決済します"
          val title = "成行決済送信"
          if (isConfirm)
            DialogBox.showOrderConfirm(tool, mes, title, (clickParam:ClickParam)=> {
                oci.clickParam.mousePos = clickParam.mousePos
                oci.clickParam.btnSize = clickParam.btnSize
                oci.clickParam.clickTime = clickParam.clickTime
                send(oci)
              })
          else
            send(oci)

        case "stream" =>
          val slip = inputBox.slipValue
          try {
            this.validateSlippage(slip)
          } catch {case e:ValidateException =>
              locker.unlock()
              tool.toast(Toast.forError(e.getMessage))
              return
          }

          def send(_oci: OrderClickInfo):Unit = {
            // Closing buys use the bid and closing sells the ask; the three parts of the rate are
            // passed on as given.
            val price = side match {
              case RSide.BUY => ratePanel.getRateBid
              case RSide.SELL => ratePanel.getRateAsk
            }
            val spread = inputBox.spreadValue

            try{
              // With no rate known, the spread check receives null.
              if (inputBox.spreadEnabled) this.validateSpread(spread, ratePanel.rateOpt getOrElse null)
            } catch{ case e:ValidateException =>
                locker.unlock()
                tool.toast(Toast.forError(e.getMessage))
                return
            }
            tool.raptor.sonder
              .fireCPSideCloseOrderByStream(tool, cp, side, slip, spread, price._1, price._2, price._3, _oci)
              .`then`(_ => locker.unlock())
              .`error`(_ => locker.unlock())
          }

          val mes = s"${cp.text}の全ての${side.text}ポジションをストリーミングで決済します"
          val title = "ストリーミング決済送信"
          if (isConfirm)
            DialogBox.showOrderConfirm(tool, mes, title, (clickParam:ClickParam) => {
                oci.clickParam.mousePos = clickParam.mousePos
                oci.clickParam.btnSize = clickParam.btnSize
                oci.clickParam.clickTime = clickParam.clickTime
                send(oci)
              })
          else
            send(oci)
      }
    }

    // Closes all positions of one side and opens the opposite side for their total. Two buy
    // positions with 3 and 5 closable lots give a sell of 8; the close settings in the input box
    // choose the kind of the new order.
    def doSideDoten(cp: CP, side: RSide, isConfirm: Boolean, oci: OrderClickInfo): Unit = {
      val slip = inputBox.slipValue
      val straddle = inputBox.straddleValue
      val allLot = tool.raptor.positionDB.posMapForUI.map(_._2)
        .withFilter(p => p.symbolCode == cp && p.side == side)
        .map(_.exitPossibleQty.asInt).sum

      // (settlement limit, settlement stop, settlement trail) decide the kind of the new order
      val orderPattern =
        (inputBox.ksasiEnabled, inputBox.kcsasiEnabled | inputBox.kbacsasiEnabled, inputBox.ktrailEnabled) match {
          // Same combinations as in send: one close alone, a limit with one other, none, or
          // anything else.
          case (true, false, false) | (false, true, false) | (false, false, true) =>
            'ifdone

          case (true, true, false) | (true, false, true) =>
            'ifoco

          case (false, false, false) =>
            'streaming

          case _ =>
            // 'nop skips the close checks and leaves openFunc null.
            'nop
        }

      val ktrail = inputBox.ktrailValue
      val ksasi = inputBox.ksasiValue
      val kcsasi = inputBox.kcsasiValue
      val kbacsasi = inputBox.kbacsasiValue

      // Trail widths must be at least the pair's close limit range, built as a decimal at the
      // pair's digits.
      def validatePipLimitForTrail(value: RDecimal, mes: RDecimal => String): Unit = {
        val dlimit = new RDecimal(cp.effectiveCloseLimitRange, cp.decimalEffectiveDigit)
        this.validateTrue(value >= dlimit, () => mes(dlimit))
      }

      // Pip distances are compared with the same range as a whole number.
      def validatePipLimit(value: Int, mes: Long => String): Unit = {
        val limit = cp.effectiveCloseLimitRange.toLong
        this.validateTrue(value >= limit, () => mes(limit))
      }

      try{
        this.validateSlippage(slip)
        // The total lot, not the input lot, is checked against the maximum.
        this.validateLotMax(cp, allLot, () => "合計Lot数が発注可能最大数を超えています")
        orderPattern match {
          case 'ifdone =>
            if (inputBox.ktrailEnabled){
              this.validateTrail(ktrail, () => "決済トレールに正しい値を入れてください")
              validatePipLimitForTrail(ktrail,
                limit => s"doneの値幅は${limit}以上で入力してください。")
            } else if (inputBox.ksasiEnabled) {
              this.validatePip(ksasi, () => "決済指値に正しい値を入れてください")
              validatePipLimit(ksasi,
                limit => s"pip差は${limit}以上で入力してください。")
            } else if (inputBox.kcsasiEnabled) {
              this.validatePip(kcsasi, () => "決済逆指に正しい値を入れてください")
              validatePipLimit(kcsasi,
                limit => s"pip差は${limit}以上で入力してください。")
            } else {
              this.validatePip(kbacsasi, () => "決済BIDASK逆指に正しい値を入れてください")
              validatePipLimit(kbacsasi,
                limit => s"pip差は${limit}以上で入力してください。")
            }
          case 'ifoco =>
            this.validatePip(ksasi, () => "決済指値に正しい値を入れてください")
            validatePipLimit(ksasi,
                limit => s"pip差は${limit}以上で入力してください。")
            if (inputBox.ktrailEnabled) {
              this.validateTrail(ktrail, () => "決済トレールに正しい値を入れてください")
              validatePipLimitForTrail(ktrail,
                limit => s"IF-OCO2の値幅は、${limit}以上の値幅を入力してください。")
            } else if (inputBox.kcsasiEnabled) {
              this.validatePip(kcsasi, () => "決済逆指に正しい値を入れてください")
              validatePipLimit(kcsasi,
                limit => s"pip差は${limit}以上で入力してください。")
            } else {
              this.validatePip(kbacsasi, () => "決済BIDASK逆指に正しい値を入れてください")
              validatePipLimit(kbacsasi,
                limit => s"pip差は${limit}以上で入力してください。")
            }
          case 'streaming =>
          case _ =>
        }
      } catch{ case e:ValidateException =>
        locker.unlock()
        tool.toast(Toast.forError(e.getMessage))
        return
      }

      val mes = s"${cp.text}の全ての${side.text}ポジションをドテンします\n\n${OrderForm.dotenWarnTextForQuick}"
      val title = "ドテン送信"

      // The spread check runs at send time, after any confirm dialog.
      def send(_oci: OrderClickInfo):Unit = {
        val price = side match {
          case RSide.BUY => ratePanel.getRateBid
          case RSide.SELL => ratePanel.getRateAsk
        }
        val spread = inputBox.spreadValue
        try {
          if (inputBox.spreadEnabled) this.validateSpread(spread, ratePanel.rateOpt getOrElse null)
        } catch{ case e:ValidateException =>
          locker.unlock()
          tool.toast(Toast.forError(e.getMessage))
          return
        }

        // builds the opening order of the opposite side, sent after the close
        val openFunc: () => OrderPacket = orderPattern match {
          // The builder is filled now, but its order is read only when fireCPSideDotenOrder calls
          // the function.
          case 'ifdone =>
            val ob = new IfDoneOrderBuilder
            // The new order is for the opposite side, sized to the closed total, at the price
            // taken above.
            ob.ifStream(cp, straddle, RSide.opposite(side), allLot, price._1, price._2, price._3, slip, spread, tool)
            if (inputBox.ktrailEnabled)
              ob.doneForTrail(ktrail)
            else if (inputBox.ksasiEnabled)
              ob.doneWithPip(ROrderType.SASI, ksasi)
            else if (inputBox.kcsasiEnabled)
              ob.doneWithPip(ROrderType.CSASI, kcsasi)
            else
              ob.doneWithPip(ROrderType.BACSASI, kbacsasi)
            () => ob.order

          case 'ifoco =>
            val ob = new IfOcoOrderBuilder
            ob.ifStream(cp, straddle, RSide.opposite(side), allLot, price._1, price._2, price._3, slip, spread, tool)
            ob.oco1ForSasiWithPip(ksasi)
            if (inputBox.ktrailEnabled)
              ob.oco2ForTrail(ktrail)
            else if (inputBox.kcsasiEnabled)
              ob.oco2ForCSasiWithPip(kcsasi)
            else
              ob.oco2ForBACSasiWithPip(kbacsasi)
            () => ob.order

          case 'streaming =>
            () => OrderBuilder.zenDotenOpen(tool, cp.code, straddle, RSide.opposite(side), allLot, slip, spread,
                price._1, price._2, price._3)

          case _ => null
        }

        tool.raptor.sonder.fireCPSideDotenOrder(tool, cp, side, allLot, slip, spread,
            price._1, price._2, price._3, openFunc, _oci)
          .`then`(_ => locker.unlock())
          .`error`(_ => locker.unlock())
      }

      if (isConfirm)
        DialogBox.showOrderConfirm(tool, mes, title, (clickParam:ClickParam)=> {
            oci.clickParam.mousePos = clickParam.mousePos
            oci.clickParam.btnSize = clickParam.btnSize
            oci.clickParam.clickTime = clickParam.clickTime
            send(oci)
          })
      else
        send(oci)
    }

    // Confirm ids open a dialog first, while send ids send at once. Side buttons record their side
    // in the click, and each id sets its button type.
    Option(e.target.id) foreach {
      case 'buy_close_confirm =>
        oci.clickParam.side = RSide.BUY
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_BS_ALL_CLOSE
        doSideClose(cp, RSide.BUY, true, oci)

      case 'buy_close_send =>
        oci.clickParam.side = RSide.BUY
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_BS_ALL_CLOSE
        doSideClose(cp, RSide.BUY, false, oci)

      case 'sell_close_confirm =>
        oci.clickParam.side = RSide.SELL
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_BS_ALL_CLOSE
        doSideClose(cp, RSide.SELL, true, oci)

      case 'sell_close_send =>
        oci.clickParam.side = RSide.SELL
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_BS_ALL_CLOSE
        doSideClose(cp, RSide.SELL, false, oci)

      case 'all_close_confirm =>
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_CP_ALL_CLOSE
        doAllClose(cp, true, oci)

      case 'all_close_send =>
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_CP_ALL_CLOSE
        doAllClose(cp, false, oci)

      case 'buy_doten_confirm =>
        oci.clickParam.side = RSide.BUY
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_DOTEN
        doSideDoten(cp, RSide.BUY, true, oci)

      case 'buy_doten_send =>
        oci.clickParam.side = RSide.BUY
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_DOTEN
        doSideDoten(cp, RSide.BUY, false, oci)

      case 'sell_doten_confirm =>
        oci.clickParam.side = RSide.SELL
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_DOTEN
        doSideDoten(cp, RSide.SELL, true, oci)

      case 'sell_doten_send =>
        oci.clickParam.side = RSide.SELL
        oci.btnType = OrderClickInfoForCustomQuickOrder.BTN_TYPE_DOTEN
        doSideDoten(cp, RSide.SELL, false, oci)

      case _ =>
    }
  }

  /**
   * Each order record points at this window and carries its hash, made non-negative, and a
   * snapshot of the part layout.
   */
  private def createOrderClickInfo(): OrderClickInfoForCustomQuickOrder = {
    val oci = new OrderClickInfoForCustomQuickOrder()
    val content = Some(this)
    oci.content = content
    oci.scrHashCode = content.map(c => Math.abs(c.hashCode)).getOrElse(0)
    oci.matrix = Some(getPartsIDMatrix())
    oci
  }

  /**
   * Every order part shares one locker; pair sync is set up only when a tool is present.
   */
  override def onAttached() = {
    super.onAttached()
    ratePanel.setLocker(locker)
    cpSideButtonBox.setLocker(locker)
    dotenButtonBox.setLocker(locker)

    if (tool != null) {
      updateCPSync()
    }

  }

  /**
   * The rate panel sends on click, and the input box is initialised and sized to the part width.
   * Buttons start disabled until positions are known, and param is applied last.
   */
  override def onInit() {

    ratePanel.clickMode = RatePanel.CLICKMODE_SEND

    // 入力項目の初期化
    inputBox.onInit()
    inputBox.preferredWidth = CustomOrderLayoutSetting.width

    updateButtonEnabled(false, false)

    onParamApplied(Content.PA_INIT)
  }

  override def onResume() {

    // Listeners from an earlier resume are removed first, so a second resume never registers them
    // twice.
    closeHandler()

    // レート
    handlerStack.push(tool.raptor.rateDB.onMKTForUi { rate =>
      // Ticks of other pairs are ignored.
      if (rate.cp == cp) {
        setRate(rate)
      }
    })
    val rateOpt = tool.raptor.rateDB.rate(cp)
    // The old rate is cleared, so a pair with no stored rate shows none.
    ratePanel.clearRate()
    rateOpt.foreach { rate =>
      setRate(rate)
    }

    // 口座
    def updateAccount(): Unit = {
      Option(tool.raptor.accountDB.accoutForUi) foreach { account =>
        orderAvailableLot.setAccount(account)
      }
    }
    handlerStack.push(tool.raptor.accountDB.on(Symbol("onChangeAccount")) { event =>
      updateAccount()
    })
    // Runs at once only if the account is already loaded; otherwise the event does it later.
    if (tool.raptor.accountDB.isReadyForUI) {
      updateAccount()
    }

    // 会計情報＆サマリ
    handlerStack.push(tool.raptor.kaikei.onKaikei { event =>
      updateKaikei()
    })
    updateKaikei()

    // ポジション一覧
    def checkPostiionsExists() = {
      val existsBuy = tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.BUY)
      val existsSell = tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.SELL)
      updateButtonEnabled(existsBuy, existsSell)
    }
    handlerStack.push(tool.raptor.positionDB.onInitOnUI { event =>
      checkPostiionsExists()
    })
    // Position changes of other pairs are ignored.
    handlerStack.push(tool.raptor.positionDB.onPositionOnUI { (p, _, _) =>
      if (p.symbolCode == cp) {
        checkPostiionsExists()
      }
    })
    handlerStack.push(tool.raptor.positionDB.onRemoveOnUI { posList =>
      // Refreshes only when one of the removed positions is of this pair.
      posList.find(p => p.symbolCode == cp) match {
        case None =>
        case Some(p) =>
          checkPostiionsExists()
      }
    })
    checkPostiionsExists()

    // ロック状態の変更
    handlerStack.push(locker.onUnLockEvent {
      allCloseSendBtn.revalidate()
      allCloseConfirmBtn.revalidate()
      ratePanel.revalidate()
      cpSideButtonBox.revalidate()
      dotenButtonBox.revalidate()
    })
    handlerStack.push(locker.onLockEvent {
      allCloseSendBtn.revalidate()
      allCloseConfirmBtn.revalidate()
      ratePanel.revalidate()
      cpSideButtonBox.revalidate()
      dotenButtonBox.revalidate()
    })

    onChangeOptionSettings()

    applyWindowScale()
  }

  /**
   * The orderable lot gets the whole accounting result when one exists. The summary counts all
   * positions for "all" and leaves locked ones out otherwise; a pair with no summary passes null.
   */
  def updateKaikei() = {
    Option(tool.raptor.kaikei.resultForUi) foreach { kaikei =>
      orderAvailableLot.setKaikei(kaikei)
    }
    val p = tool.raptor.kaikei.resultSummaryForUI(cp).getOrElse(null)
    param.getOrElse("positionSummaryDisplayType", "all") match {
      case "all" =>
        summary.setKaikei(p)
      case _ =>
        summary.setKaikeiNoLock(p)
    }
    summary.repaint()
  }

  /**
   * Stops the listeners, the rate panel and the clock.
   */
  override def onPause() {
    closeHandler
    ratePanel.pause
    clockPanel.onPause()
  }

  override def onDispose() {
    clockPanel.onDispose()
    ratePanel.dispose
    closeHandler
  }

  // 通貨ペア同期：初期化
  def updateCPSync() {
    // The selector's sync scope is read from this window's current setting.
    cpPanel.cpSelector.syncScope = CPSyncScope.get(this)
    cpPanel.revalidate
  }

  // 通貨ペア同期：ヘッダの通貨ペア選択項目の変更
  override def onCPSyncCPChanged(newcp: CP) {
    // Pair sync is ignored while group sync is on, and only a different pair triggers a reset.
    if (!isUseGrouping) {
      if (cp != newcp) {
        cp = newcp
        initForCPChange()
      }
    }
  }

  // 通貨ペア同期：同期カテゴリ範囲内にマウスが入った
  override def onCPSyncAreaEntered: Unit = {
    if (!isUseGrouping) {
      cpPanel.cpSelector.isCPAreaEnter = true
      cpPanel.cpSelector.revalidate()
    }
  }

  // 通貨ペア同期：同期カテゴリ範囲内からマウスが出た
  override def onCPSyncAreaExited: Unit = {
    if (!isUseGrouping) {
      cpPanel.cpSelector.isCPAreaEnter = false
      cpPanel.cpSelector.revalidate()
    }
  }

  // 通貨ペア同期：同期対象(他Content等)の追加・削除等
  override def onCPSyncRefresh: Unit = {
    updateCPSync()
    cpPanel.cpSelector.revalidate()
  }

  // グループ同期：同期反映
  override def onGroupSyncChanged(content: SyncGroupContent) = content match {
    // Only a pair content from the group changes anything, and only when it differs.
    case SyncGroupContent.CP(newcp, _) =>
      if (cp != newcp) {
        cp = newcp
        initForCPChange()
      }
    case _ =>
  }

  // グループ同期：マウスが範囲内に入った
  override def onGroupSyncAreaEntered(category: SyncGroupCategory) = category match {
    case SyncGroupCategory.CP =>
      cpPanel.cpSelector.isCPAreaEnter = true
      cpPanel.cpSelector.revalidate()
    case _ =>
  }

  // グループ同期：マウスが範囲内から出た
  override def onGroupSyncAreaExited(category: SyncGroupCategory) = category match {
    case SyncGroupCategory.CP =>
      cpPanel.cpSelector.isCPAreaEnter = false
      cpPanel.cpSelector.revalidate()
    case _ =>
  }

  override def onGroupSyncRefresh() = this.revalidate()

  // グループ同期：カテゴリごとの同期リンクグループの取得
  override def getGroupSyncGroup(category: SyncGroupCategory): Option[SyncGroup] = {
    // Only the pair category takes part, and only while grouping is on.
    if (isUseGrouping == false) None
    else category match {
      case SyncGroupCategory.CP => Some(cpGroup)
      case _ => None
    }
  }

  // グループ同期：現在値の取得
  override def getCurrentValue(category: SyncGroupCategory, group: SyncGroup): Option[SyncGroupContent] = category match {
    // Reports the current pair with its group while grouping is on.
    case SyncGroupCategory.CP if getGroupSyncGroup(category).isDefined => Some(SyncGroupContent.CP(cp, getGroupSyncGroup(category).get))
    case _ => None
  }

  // グループ同期：指定グループの通貨ペアを自分に適用
  private def applyGroupCp(grp: SyncGroup) = {
    // Takes the pair the group currently has, if any, and switches to it when different.
    GroupingSyncCompo.getSyncGroupContent(this, SyncGroupCategory.CP, grp) match {
      case Some(syncContent: SyncGroupContent.CP) =>
        val syncCp = syncContent.cp
        if (cp != syncCp) {
          cp = syncCp
          initForCPChange()
        }
      case _ =>
    }
  }

  /**
   * Option changes reach the lot and input parts and the title. The fit size is recalculated later
   * on the UI thread.
   */
  override def onChangeOptionSettings(): Unit = {

    orderAvailableLot.setOptionSettings()
    inputBox.onChangeOptionSettings()

    changeTitle(windowTitle(cp))

    revalidate()

    UI.runOnUI {
      tool.getWindowControler(this).updateContentFitMode()
    }
  }

  /**
   * "cpSyncScope" is a value for the settings screen only, so it is removed before param becomes
   * JSON.
   */
  override def getSaveParamAsJSON(): String = {

    // パラメータ保存（初期化以外）
    onSaveParam()

    if (param.isDefinedAt("cpSyncScope")) {
      param.remove("cpSyncScope")
    }

    // マップをJSONに変換して返す
    Json.marshal(param)
  }

  /**
   * Pair, group and grouping flag are saved with the input box's values; the other settings stay
   * in param as the settings screen wrote them.
   */
  override protected def onSaveParam() {
    param += ("cp" -> cp.code)
    param += ("cpGroup" -> cpGroup.code)
    param += ("useGrouping" -> useGrouping)
    inputBox.onSaveParam(param)
  }

  /**
   * Applies param in this order: sync scope (only when the settings screen closes), pair,
   * visibility of inputs and display items, straddle lock, clock, layout, then summary, scale and
   * sync.
   */
  override def onParamApplied(paStatus: Int): Unit = {

    // 通貨ペア /////////////////////////////////////////////////////

    val newcpcode = param.getOrElse("cp", tool.appSetting.getDefaultCPCode).asInstanceOf[Int]
    // A missing "cp" uses the default pair code.
    val newcp = tool.raptor.cpMap(newcpcode)

    val newSyncScopeOpt = param.get("cpSyncScope") collect { case s: String => CPSyncScope.getByCode(s) }

    newSyncScopeOpt.foreach { newSetting =>
      paStatus match {
        case Content.PA_CLOSING_GEAR =>
          ((CPSyncScope.get(this), newSetting)) match {
            // Each change of scope updates the window and desktop sync modes and the grouping
            // flag. Moving to grouping sets "on"; to in-window sets the window mode to 1; to
            // in-tab sets the desktop mode to 1 and the window to 0. Each return to off clears
            // what its old scope set, and an unchanged scope does nothing.
            case (a, b) if a == b =>
            case (_, CPSyncScope.GROUPING) =>
              param.update("useGrouping", "on")
            case (_, CPSyncScope.IN_WINDOW) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 1
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              changeTitle(title)
              param.update("useGrouping", "off")
            case (_, CPSyncScope.IN_TAB) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 0
              windowsCon.desktop.cpSyncMode = 1
              windowsCon.desktop.tabBtn.revalidate()
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              changeTitle(title)
              param.update("useGrouping", "off")
            case (CPSyncScope.IN_WINDOW, CPSyncScope.OFF) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 0
              CPSyncScope.refreshInWindow(windowsCon)
              param.update("useGrouping", "off")
            case (CPSyncScope.IN_TAB, CPSyncScope.OFF) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 0
              windowsCon.desktop.cpSyncMode = 0
              windowsCon.desktop.tabBtn.revalidate()
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              param.update("useGrouping", "off")
            case (CPSyncScope.GROUPING, CPSyncScope.OFF) =>
              val windowsCon = tool.getWindowControler(this)
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              param.update("useGrouping", "off")
          }
        case _ =>
      }
    }

    // ここに来たときには、CPSyncScopeと同期グループの反映は終わっているはず
    param.remove("cpSyncScope")

    // An unknown group code falls back to the default group.
    cpGroup = SyncGroup.getByCode(param.getOrElse("cpGroup", SyncGroup.defaultValue.code)) getOrElse SyncGroup.defaultValue
    useGrouping = param.getOrElse("useGrouping", "off").asInstanceOf[String]

    // On first load the parts are set up before the input box; a changed pair loads the input box
    // first and then resets the parts; the same pair only reloads the input box.
    if (cp == null) {
      cp = newcp
      initForCPChange()
      inputBox.onParamApplied(param, Some(true))
    } else if (cp == newcp) {
      inputBox.onParamApplied(param, Some(true))
    } else {
      cp = newcp
      inputBox.onParamApplied(param, Some(true))
      initForCPChange()
    }

    ////////////////////////////////////////////////////// 通貨ペア

    // 入力項目 /////////////////////////////////////////////////////
    // visible status of inputs

    // 表示項目の設定値（リストまたはチェック状態のマップ）をキーの集合にする
    def shownKeys(target: String): Set[String] = {
      // Accepts either a list of keys or a map of key to checked flag: Map("hl" -> true, "od" ->
      // false) gives Set("hl"), and a missing key gives an empty set.
      param.getOrElse(target, Seq.empty[String]) match {
        case dispItemList: Seq[_] =>
          dispItemList.asInstanceOf[Seq[String]].toSet
        case dispItemMap: Map[_, _] =>
          dispItemMap.asInstanceOf[Map[String, Boolean]].filter(_._2).keys.toSet
      }
    }
    // The three groups go into one set; their keys all differ, so one lookup serves every part.
    val o = scala.collection.mutable.HashSet.empty[String]
    o ++= shownKeys("closeopt")
    o ++= shownKeys("viewitem1")
    o ++= shownKeys("viewitem2")

    // 決済注文ボタン 
    inputBox.setVisible(
      sasi = o.contains("ksasi"),
      csasi = o.contains("kcsasi"),
      bacsasi = o.contains("kbacsasi"),
      trail = o.contains("ktrail"))

    // レート 
    def showIf(key: String, c: Compo) = c.isVisible = o.contains(key)

    // Each pair of rate info fields shares one key.
    showIf("hl", ohldnt.high)
    showIf("hl", ohldnt.low)
    showIf("od", ohldnt.open)
    showIf("od", ohldnt.diff)
    showIf("nt", ohldnt.nycl)
    showIf("nt", ohldnt.time)
    // The rate panel takes its design from param, as the settings row writes it.
    ratePanel.setDesign(RateDesignModel.parse(param.get("rateDesign")))

    // サマリ
    summary.isViewLot = o.contains("zlot")
    summary.isViewAvr = o.contains("avrrate")
    summary.isViewPipProf = o.contains("pipprofit")
    summary.isViewProf = o.contains("profit")
    summary.isViewSumProf = o.contains("sumprofit")

    // A template also refreshes the straddle and resets the parts for the pair.
    if (Content.PA_TEMPLATE == paStatus) {
      // テンプレート適用時は両建と通貨ペアを再設定する
      inputBox.refreshStraddle()
      initForCPChange()
    }
    straddleSelector.straddle = inputBox.straddleValue
    // With the lock on, the straddle selector is disabled and the input box is told.
    val straddleLock = param.getOrElse("straddleLock", "off") == "on"
    straddleSelector.isEnabled = !straddleLock
    inputBox.setIsStraddleLockForSimple(straddleLock)

    clockPanel.init(param)

    buildLayout()

    // 初期化時以外はsummaryを更新する
    if (paStatus != Content.PA_INIT) {
      // At init the summary is left to onResume, which calls this itself.
      updateKaikei()
    }

    applyWindowScale()

    updateCPSync()

    revalidate()
    repaint()
  }

  override def getSettingScreen(): SettingScreen = {

    // チェック項目の生成（初期状態は未チェック）
    def checkItems(items: (Symbol, String)*) = {
      // Items start unchecked; the row then shows the saved state.
      items map {
        case (id, t) =>
          val c = new CheckItem(id, t)
          c.isCheck = false
          c
      }
    }

    // 決済注文のチェック項目（逆指・トレール・BIDASK逆指は排他）
    def makeKessai(): CheckRowValue = {
      // Stop, trail and BIDASK stop exclude each other: checking one unchecks the other two. A
      // limit may combine with any of them.
      val csasi = new CheckItem(Symbol("kcsasi"), "逆指")
      val trail = new CheckItem(Symbol("ktrail"), "トレール")
      val bacsasi = new CheckItem(Symbol("kbacsasi"), "BIDASK逆指")
      csasi.onToggle { checked =>
        if (checked) {
          trail.isCheck = false
          trail.repaint()
          bacsasi.isCheck = false
          bacsasi.repaint()
        }
      }
      trail.onToggle { checked =>
        if (checked) {
          csasi.isCheck = false
          csasi.repaint()
          bacsasi.isCheck = false
          bacsasi.repaint()
        }
      }
      bacsasi.onToggle { checked =>
        if (checked) {
          csasi.isCheck = false
          csasi.repaint()
          trail.isCheck = false
          trail.repaint()
        }
      }

      val c = new CheckRowValue
      // The BIDASK item is appended in both cases but is visible only when that option setting is
      // 1.
      tool.appSetting.getBacsasiVisible match {
        case 1 =>
          bacsasi.isVisible = true
          c.newLine.appendAll(
            new CheckItem(Symbol("ksasi"), "指値"),
            csasi,
            trail,
            bacsasi)
        case _ =>
          bacsasi.isVisible = false
          c.newLine.appendAll(
            new CheckItem(Symbol("ksasi"), "指値"),
            csasi,
            trail,
            bacsasi)
      }
      c
    }

    // The current sync scope is put into param for its row; onParamApplied reads it and removes
    // it.
    param.put("cpSyncScope", CPSyncScope.get(this))

    val s = Content.createBaseSetting

    s.addRow("closeAutoSave", "終了時のレイアウト保存",
      RowValue.radio(Seq("save" -> "保存する", "noSave" -> "保存しない", "confirm" -> "毎回確認する")))

    s.addRow("windowScale", "表示倍率", new IndividualWindowScaleRow(tool.getWindowControler(this)))

    s.addRow("inputLayout", "入力項目", RowValue.radio(Seq("normal" -> "通常表示", "simple" -> "簡易表示", "popup" -> "ポップアップ表示")))
    s.addRow("straddleLock", "両建ロック", RowValue.radio(Seq("on" -> "使用する", "off" -> "使用しない")))
    s.addRow("closeopt", "決済注文", makeKessai())

    val r = new CheckRowValue
    r.appendRow(checkItems(Symbol("hl") -> "高値/安値", Symbol("od") -> "始値/前日比", Symbol("nt") -> "NYCL/Time"))
    s.addRow("viewitem1", "表示項目(レート)", r)
    val r1 = new CheckRowValue
    r1.appendRow(checkItems(Symbol("zlot") -> "残Lot数", Symbol("avrrate") -> "平均レート", Symbol("pipprofit") -> "pip損益", Symbol("profit") -> "評価損益"))
    r1.appendRow(checkItems(Symbol("sumprofit") -> "評価損益合計"))
    s.addRow("viewitem2", "表示項目(サマリ)", r1)

    s.addRow("positionSummaryDisplayType", "表示項目（サマリ）の集計対象",
      RowValue.radio(Seq("all" -> "すべてのポジション", "nolock" -> "ロックポジション以外")))

    s.addRow("positionLinkParam", "ポジション指定決済のリンク",
      RowValue.check(Seq("cp" -> "ポジション一覧を開く際に通貨ペアで絞り込む")))

    s.addRow("sidecloseconfirm", "売買別全決済確認画面", RowValue.radio(Seq("show" -> "表示する", "hide" -> "表示しない")))

    s.addRow("closeconfirm", "全決済確認画面", RowValue.radio(Seq("show" -> "表示する", "hide" -> "表示しない")))

    s.addRow("dotenconfirm", "売買別ドテン確認画面", OrderForm.makeDotenRadioWithWarnForQuick)

    s.addRow("rateanimetype", "レート更新時の表示方法", RowValue.radio(Seq("anime" -> "背景色アニメ", "icon" -> "アイコン表示")))
    s.addRow("rateDesign", "レートデザイン", new RateDesignSetting.DesignRow({ m => param("rateDesign") = m.toMap; ratePanel.setDesign(m) }))

    s.addRow("cpSyncScope", "通貨ペア変更の連動", CPSyncScope.cpSyncScopeRow)

    s.addRow("displaytype", "時計表示形式", RowValue.radio(Seq(
      "1" -> "hh:mm:ss (JST)",
      "2" -> "yyyy/mm/dd hh:mm:ss (JST)")))

    s.addRow("design", "時計デザイン", new ClockParts.DesignRow(Symbol("design")))

    s.addLinkedText("layoutEdit", "レイアウトの編集", Symbol("layoutEdit"))
    // The layout editor opens later on the UI thread.
    s.on(Symbol("layoutEdit")) {
      case _ =>
        UI.runOnUI(new LayoutEditPopup(tool, this)())
    }

    if (Config.isDEMO == false) {
      s.footer.addItemSC2(Symbol("sendCapture"), "キャプチャ送信")
    }
    s.footer.addItemSC2(Symbol("template"), "テンプレートの適用・保存・管理")
    s
  }

  // レイアウトの計算  
  def calcChildSize(): CustomOrderSizeInformation = {
    // Works column by column. A column's width is the part width plus hGap if any cell has an id,
    // else 0. Each part's measured height plus vGap is stacked, and ys holds each row's top: parts
    // of 40 and 60 px give tops 0, 48, 116 and a column height of 116 - 8 = 108.
    val widths = ListBuffer.empty[Int]
    val heights = ListBuffer.empty[Int]
    val allys = ListBuffer.empty[Array[Int]]

    // 現在のパーツ配置を取得
    val mat = getPartsIDMatrix()

    for (x <- 0 to CustomOrderLayoutSetting.xMax - 1) {
      // 幅は列の中で一番幅の広いもの、高さは列の中のコンポの高さの合計
      var wmax = 0
      var hsum = 0
      val ys = ListBuffer.empty[Int]
      for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
        val pid = mat(y)(x)
        val w = pid match {
          case s: String => if (s.nonEmpty) CustomOrderLayoutSetting.width + hGap else 0
          case _ => 0 // 未配置
        }
        wmax = Math.max(w, wmax)

        // getParts also sets visibility and layout modes on some parts, so measuring applies the
        // current param again.
        val h = getParts(mat(y)(x)) match {
          case Some(compo: Compo) =>
            compo.doMeasure()
            compo.scroll.h + vGap
          case _ => 0 // 未配置
        }
        // このy位置でのyを記録
        ys += hsum
        hsum += h
      }
      widths += wmax
      // 縦の隙間を引いて整理
      heights += (if (hsum != 0) hsum - vGap else hsum)
      allys += ys.toArray
    }

    new CustomOrderSizeInformation(widths.toArray, heights.toArray, allys.toArray)
  }

  /**
   * Everything is hidden first, so only parts named in the matrix show; onLayout moves the plotter
   * afterwards.
   */
  def buildLayout() {

    // 一旦すべて不可視にする
    for (c <- children) c.isVisible = false

    // 現在のパーツ配置を取得
    val mat = getPartsIDMatrix()

    for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
      anonfunBuildLayout1(mat, y)
    }

  }

  // 行yのパーツを表示し、列xのセルに置く（幅は列幅、高さは測った高さ）
  private def anonfunBuildLayout1(mat: Array[Array[String]], y: Int): Unit = {
    // Rows with no id are skipped. Sizes are recomputed for each remaining row, and each part goes
    // to its column's x and its row's top within that column.
    if (mat(y).exists(id => id != null && id.nonEmpty)) {
      val data = calcChildSize()
      for (x <- 0 until CustomOrderLayoutSetting.xMax; c <- getParts(mat(y)(x))) {
        c.isVisible = true
        c.doMeasure()
        c.doLayoutWith(data.getW(x) - hGap, c.scroll.h)
        c.offset(data.getX(x), data.getY(x, y))
      }
    }
  }

  /**
   * Each entry of the list is one row of comma-separated ids. A value that is not a List leaves
   * every cell null.
   */
  def getPartsIDMatrix(): Array[Array[String]] = {
      var matrix = Array.ofDim[String](CustomOrderLayoutSetting.yMax, CustomOrderLayoutSetting.xMax)
      param.getOrElse("customlayout", CustomOrderLayoutSetting.defaultValue) match {
        case list: List[_] =>
          val fordebug = list
          // Rows past the list (the default layout has fewer than yMax) stay empty. Ids beyond xMax
          // are dropped, and cells with no id stay null.
          for (y <- 0 until math.min(list.size, CustomOrderLayoutSetting.yMax)) {
            // Java's split drops trailing empty strings, so "a,," gives one id and the last two
            // cells stay null.
            val ids = list(y).toString.split(",")
            for (x <- 0 until math.min(ids.length, CustomOrderLayoutSetting.xMax)) {
              matrix(y)(x) = ids(x)
            }
          }
        case _ =>
      }
      matrix
    }
  
  /**
   * Maps an id to its part; a null, empty or unknown id gives None. Some parts are set up from
   * param on the way.
   */
  def getParts(pidString:String):Option[Compo] = {
    val pidOpt = CustomOrderPartsId.withNameOpt(pidString)
    if (pidOpt == None) return None
    pidOpt.get match {
      case CustomOrderPartsId.cso_cpSelector => Some(cpPanel)
      case CustomOrderPartsId.cso_iconPanel => 
        isShowRatePanelPopup = false
        ratePanel.setRateAnimeType(Symbol(param.getOrElse("rateanimetype", "icon").toString))
        // The rate panel popup is turned on for the "popup" input layout and off for "normal" and
        // "simple".
        isShowRatePanelPopup = param.get("inputLayout").map {
          case "normal" => false
          case "simple" => false
          case "popup" => true
        }.getOrElse(false)
        Some(ratePanelWrapper)
      case CustomOrderPartsId.cso_straddle => Some(straddleSelector)
      case CustomOrderPartsId.cso_paramInput => 
        //placeの場合layoutの設定ここでOK?
        inputBox.setLayout(param.get("inputLayout").map {
          // The input box layout follows "inputLayout", and a missing value hides the box.
          case "normal" => InputBox.LAYOUT_CUSTOM_ORDER
          case "simple" => InputBox.LAYOUT_SIMPLE
          case "popup" => InputBox.LAYOUT_HIDDEN
        }.getOrElse(InputBox.LAYOUT_HIDDEN))
        Some(inputBox)
      case CustomOrderPartsId.cso_ordableLot => Some(orderAvailableLot)
      case CustomOrderPartsId.cso_rateInfo => Some(ohldnt)
      case CustomOrderPartsId.cso_summary => Some(summary)
      case CustomOrderPartsId.cso_clock => Some(clockPanel)
      case CustomOrderPartsId.cso_cpSideClose => {
        // "hide" shows the per-side send buttons; any other value shows the per-side confirm
        // buttons. This box's all-close buttons stay hidden either way.
        if (param.get("sidecloseconfirm") == Some("hide")) {
          cpSideButtonBox.allCloseConfirmBtn.isVisible = false
          cpSideButtonBox.buyCloseConfirmBtn.isVisible = false
          cpSideButtonBox.sellCloseConfirmBtn.isVisible = false
          cpSideButtonBox.allCloseSendBtn.isVisible = false
          cpSideButtonBox.buyCloseSendBtn.isVisible = true
          cpSideButtonBox.sellCloseSendBtn.isVisible = true
        } else {
          cpSideButtonBox.allCloseConfirmBtn.isVisible = false
          cpSideButtonBox.buyCloseConfirmBtn.isVisible = true
          cpSideButtonBox.sellCloseConfirmBtn.isVisible = true
          cpSideButtonBox.allCloseSendBtn.isVisible = false
          cpSideButtonBox.buyCloseSendBtn.isVisible = false
          cpSideButtonBox.sellCloseSendBtn.isVisible = false
        }
        Some(cpSideButtonBox)
      }
      case CustomOrderPartsId.cso_doten => {
        if (param.get("dotenconfirm") == Some("hide")) {
          dotenButtonBox.buyDotenConfirmBtn.isVisible = false
          dotenButtonBox.sellDotenConfirmBtn.isVisible = false
          dotenButtonBox.buyDotenSendBtn.isVisible = true
          dotenButtonBox.sellDotenSendBtn.isVisible = true
        } else {
          dotenButtonBox.buyDotenConfirmBtn.isVisible = true
          dotenButtonBox.sellDotenConfirmBtn.isVisible = true
          dotenButtonBox.buyDotenSendBtn.isVisible = false
          dotenButtonBox.sellDotenSendBtn.isVisible = false
        }
        Some(dotenButtonBox)
      }
      // The all-close part is the send wrapper or the confirm wrapper, depending on
      // "closeconfirm".
      case CustomOrderPartsId.cso_cpAllClose => {
        if (param.get("closeconfirm") == Some("hide")) {
          Some(allCloseSendBtnWrapper)
        } else {
          Some(allCloseConfirmBtnWrapper)
        }
      }
      case _ => None
    }
  }
  
  //全建玉決済用のボタン。
  trait AllBtn extends Compo {
    /**
     * Enabled only when the pair has a position, no click on this window's rate panel holds the
     * lock, and the quick close type is "nari".
     */
    override def isEnabled = {
        if (CustomOrder.this.canSell || CustomOrder.this.canBuy) {
          if (!CustomOrder.this.isClickedSelfPanel) {
            tool.appSetting.getBSCloseOTypeForQuick == "nari"
          } else false
        } else false
      }
    override def isVisible = _isVisible
  }
  
  /** 全決済ボタンを包み、決済可能なのに無効なボタンが押されたら設定を促す */
  class AllBtnWrapper(btn:Compo) extends Paintable {
    /**
     * Set by updateButtonEnabled; true when either side has positions.
     */
    private var canClose = false
    def setCanClose(b:Boolean) {
      canClose = b
    }
    
    append(btn)
    onMeasure = () => {
      btn.onMeasure()
    }
    onLayout = () => {
      btn.doMeasure()
      btn.doLayoutWith(client.w, -1)
      btn.offset(0,0)
    }

    // A press while a close is possible but the button is disabled explains the setting, and only
    // when the close type is not "nari".
    onPress { _ =>
      if (canClose && !btn.isEnabled) {
      	if (tool.appSetting.getBSCloseOTypeForQuick != "nari") {
          tool.toast(Toast.forMessage("全成行決済を使用する場合は、詳細オプション＞クイック注文の全決済注文方式を成行に設定してください。"))
        }  
      }
    }
  }
  
  /** 入力Boxをポップアップ表示する領域。 */
  private class PopupInputBox extends StyleCompo with Area51 {
    // Popup copy of the input box. It takes the main box's values when attached, and the popup's
    // close callback copies them back.
    styleId = Symbol("header_account_detail")
    padding(12, 12, 12, 12)
    
    onAreaEntered { _ =>
      ratePanel.openInputBoxPopup()
    }
    
    onAreaExited { _ =>
      ratePanel.hideInputBoxPopup()
    }
    
    onClick { _ =>
      ratePanel.fixInputBoxPopup()
    }
    
    /**
     * The popup box is initialised in the simple layout and sized to the rate panel's width less
     * this padding before the values are copied in.
     */
    override def onAttached{
      super.onAttached
      popupInputBox.setLayout(InputBox.LAYOUT_SIMPLE)
      popupInputBox.onInit()
      popupInputBox.preferredWidth = ratePanel.client.w - padding.left_right
      popupInputBox.setParam(inputBox) 
    }
    
    val popupInputBox = new InputBox(CustomOrder.this)
    
    append(popupInputBox)

    onMeasure = () => {
      popupInputBox.doMeasure
      (popupInputBox.scroll.w + padding.left_right, popupInputBox.scroll.h + padding.top_bottom)
    }
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      popupInputBox.doLayoutWith(w, h)
      popupInputBox.offset(x, y)
    }
  }

  /**
   * Places an optional label above the rate panel, which carries the hover popup for the input
   * box.
   */
  class RatePanelWrapper extends Compo {
    val label = new Label(() => "", 'label) {}
    append(label)

    val ratePanel = new RatePanel with Area51 with Popupper {
      // A click pins the popup: any pending hide is cancelled, and later exits do not start one.
      override def fixInputBoxPopup() {
        ratePopupFixed = true
        cancelHidingInputBoxPopup
      }
      // InputBoxPopup
      private var hideRateTimer: Timer = null
      private var ratePopupFixed = false
      // A pending hide is cancelled first, so re-entering keeps the popup open. A new popup opens
      // only if none is open and the popup layout is on, and closing it copies its values into the
      // main input box.
      override def openInputBoxPopup() {
        cancelHidingInputBoxPopup
        if (!isPopupping && isShowRatePanelPopup) {
          ratePopupFixed = false
          val pbox = new PopupInputBox
          val p = new Popup(
            pbox,
            {_ =>
              inputBox.setParam(pbox.popupInputBox)
              straddleSelector.straddle = inputBox.straddleValue
              CustomOrder.this.revalidate
              CustomOrder.this.repaint
            }
          )

          pulldown(p)
        }
      }

      // At most one hide timer runs, and none while the popup is pinned.
      override def hideInputBoxPopup() {
        if (hideRateTimer == null && ratePopupFixed == false) {
          // hide after a short delay so that re-entering the area can cancel it
          hideRateTimer = UI.delay (500) {
            hidePopup
          }
        }
      }

      // Stops and forgets the timer, so the next exit can start a new one.
      def cancelHidingInputBoxPopup {
        if (hideRateTimer != null) {
          hideRateTimer.stop
          hideRateTimer = null
        }
      }

      onAreaEntered {e =>
        openInputBoxPopup
      }

      onAreaExited {e =>
        hideInputBoxPopup
      }
    }
    append(ratePanel)

    val hGap = 8

    onMeasure = {() =>
      ratePanel.doMeasure
      // A visible label adds its height plus hGap, and its width is added too.
      val ls = if (label.isVisible) {
        label.doMeasure
        (label.scroll.w, label.scroll.h + hGap)
      } else {
        (0, 0)
      }

      (ratePanel.scroll.w + ls._1, ratePanel.scroll.h + ls._2)
    }

    // The rate panel fills the width; a visible label is placed 8 px in and pushes the panel down.
    onLayout = {() =>
      ratePanel.doMeasure
      ratePanel.doLayoutWith(client.w, -1)

      var y = 0

      if (label.isVisible) {
        label.doMeasure
        label.doLayoutWith(client.w, -1)
        label.offset(8, y)
        y += label.client.h + hGap
      }

      ratePanel.offset(0, y)
    }
  }

  /**
   * Holds the positions from calcChildSize. getX is the sum of the earlier column widths and getY
   * the row's top within its column; a column past the array falls back to the part width. With
   * widths 254, 254 and 0, column 2 starts at 508 and the screen is 508 wide.
   */
  class CustomOrderSizeInformation(
    widths:Array[Int],
    heights:Array[Int],
    ys:Array[Array[Int]]) {

    import CustomOrderLayoutSetting._

    def getW(x:Int) = widths.lift(x).getOrElse(width)

    def getX(x:Int) = if (x == 0) 0 else widths.take(x).sum

    def getY(x:Int, y:Int) = if (y == 0) 0 else ys(x)(y)

    def getScreenWidth = widths.sum

    def getScreenHeight = heights.max
  }
}

//----------------------------------------------------------------------------------------------------------------------------------
// object
//----------------------------------------------------------------------------------------------------------------------------------
object CustomOrder {

  /**
   * A null pair becomes the default pair, and each unset value comes from that pair's stored
   * settings; the straddle comes from the app default. The trail is written as a decimal at the
   * pair's pip digits, and a missing lot or spread is written as "".
   */
  def createParam(tool: UITool,
                  _cp: CP = null,
                  _lotOpt: Option[Double] = None,
                  _straddleOpt: Option[RStraddle] = None,
                  _ksasiOpt: Option[Int] = None,
                  _kcsasiOpt: Option[Int] = None,
                  _ktrailOpt: Option[RDecimal] = None,
                  _kbacsasiOpt: Option[Int] = None
                  ) = {
    val cp = if (_cp == null) {
      val cpCode = tool.appSetting.getDefaultCPCode
      tool.raptor.cpMap(cpCode)
    } else _cp

    val initSet = CPSettingHelper(tool).get(cp)
    val lotOpt = _lotOpt.orElse(initSet.lot)
    val straddle = _straddleOpt.getOrElse(tool.appSetting.getDefaultStraddle)
    val ksasi = _ksasiOpt.getOrElse(initSet.ksasi)
    val kcsasi = _kcsasiOpt.getOrElse(initSet.kcsasi)
    val ktrail = _ktrailOpt.getOrElse(new RDecimal(initSet.ktrail, cp.decimalEffectiveDigitBasisPips)).toString()
    val kbacsasi = _kbacsasiOpt.getOrElse(initSet.kbacsasi)

    Map(
      "cp" -> cp.code,
      "lot" -> Map("lot" -> optToStr(lotOpt)),
      "straddle" -> straddle.code,
      "slip" -> Map("s" -> initSet.slip),
      "spread" -> Map("s" -> optToStr(initSet.spread)),
      "ksasi" -> Map("s" -> ksasi),
      "kcsasi" -> Map("s" -> kcsasi),
      "ktrail" -> Map("t" -> ktrail),
      "kbacsasi" -> Map("s" -> kbacsasi)
    )
  }

  /**
   * Builds the analyze-mode param from a click record. Close options and display items become maps
   * of flags, which shownKeys reads; confirm flags become "show" or "hide"; the layout becomes
   * rows of ids.
   */
  def createParamForAnalyze(tool: UITool, oci: OrderClickInfoForCustomQuickOrder, cpCount: Int, clickParamList: Seq[ClickParam]) = {
    val param = collection.mutable.HashMap[String, Any]()
    param ++= createParam(tool, tool.raptor.cpMap(oci.cpCode), _straddleOpt = Option(oci.straddle))

    param += ("isAnalyzeMode" -> true)

    // An unknown input layout becomes "".
    param += ("inputLayout" -> OrderClickInfo.inputLayoutMapByValue.getOrElse(oci.inputLayoutType, ""))

    param += ("closeopt" ->
      Map(
        "ksasi" -> oci.ksasi,
        "kcsasi" -> oci.kcsasi,
        "ktrail" -> oci.ktrail,
        "kbacsasi" -> oci.kbacsasi))

    param += ("viewitem1" ->
      Map(
        "hl" -> oci.hl,
        "od" -> oci.od,
        "nt" -> oci.nt))

    param += ("viewitem2" ->
      Map(
        "zlot" -> oci.zlot,
        "avrrate" -> oci.avrrate,
        "pipprofit" -> oci.pipprofit,
        "profit" -> oci.profit,
        "sumprofit" -> oci.sumprofit))

    val sidecloseconfirm = if (oci.sidecloseconfirm) "show" else "hide"
    param += ("sidecloseconfirm" -> sidecloseconfirm)

    val closeConfirm = if (oci.closeconfirm) "show" else "hide"
    param += ("closeconfirm" -> closeConfirm)

    val dotenconfirm = if (oci.dotenconfirm) "show" else "hide"
    param += ("dotenconfirm" -> dotenconfirm)

    // The matrix becomes a list of rows, each row the comma-separated part ids that
    // getPartsIDMatrix reads back.
    val rows = ListBuffer.empty[Any]
    // matrix is an Option, so the first foreach gives the whole grid and the second gives each
    // row; a row [a, null, b] becomes "a,,b".
    oci.matrix.foreach { row =>
      {
        val rowColList = new ListBuffer[Any]()
        row.foreach { col =>
          {
            rowColList.append(col.map(c => Option(c).getOrElse("")).mkString(","))
          }
        }
        rows ++= rowColList
      }
    }
    param += ("customlayout" -> rows.toList)

    param += ("cpCount" -> cpCount)

    val clickParams = clickParamList.map(f => f.toMap)
    param += ("clickParam" -> clickParams)
    param.toMap
  }

  /**
   * None gives "", and any other value gives its toString.
   */
  private def optToStr(a: Option[Any]) = {
    a.map(e => e.toString).getOrElse("")
  }
}
