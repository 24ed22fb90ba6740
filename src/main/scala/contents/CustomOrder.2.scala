package contents

import scala.collection.mutable
import orderform.CPPanel
import orderform.ClickParam
import orderform.CustomOrderReflection
import orderform.InputBox
import orderform.OrderAvailableLot
import orderform.OrderClickInfo
import orderform.OrderClickInfoForCustomQuickOrder
import orderform.RatePanel
import orderform.RatePanelPlotter
import orderform.Validation
import raptor.CP
import ui.layout.RowStyleManager
import assist.{CPSync, GroupingSyncCompo, MultiLocker, StraddleSelector, SyncGroup, SyncGroupCategory, SyncGroupContent}
import desktop.{AnalyzeMousePosContent, AutoSavableOnClose, Content, FitModeContent, OptionSettingListener, ScalableWindowContent}
import _root_.util.Log

class CustomOrder(paramJson : String) extends Log with StyleCompo with PopupRoot with Validation with FitModeContent
    with OptionSettingListener with CPSync with GroupingSyncCompo with ScalableWindowContent
    with AnalyzeMousePosContent with AutoSavableOnClose {

  import ui._

  trait AllBtn extends Compo{
    /**
     * Enabled only while a buy or sell is possible, the shared locker is not held for this
     * window's rate panel, and the quick close order type is "nari".
     */
    override def isEnabled : Boolean = (CustomOrder.this.canSell || CustomOrder.this.canBuy) && !CustomOrder.this.isClickedSelfPanel && 
        tool.appSetting.getBSCloseOTypeForQuick == "nari"
  
    override def isVisible : Boolean = _isVisible
  }

  private var _cpGroup : SyncGroup = SyncGroup.defaultValue
  var _useGrouping = "off"

  styleId = 'contents
  changeTitle(windowTitle())

  val hGap = 8
  val vGap = 8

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
  cpPanel.onChangeCP{ newcp =>
    GroupingSyncCompo.fireChangeEventToGroup(this, new SyncGroupContent.CP(newcp, cpGroup))
  }
  cpPanel.cpSelector.onAreaEntered{ e =>
    GroupingSyncCompo.fireEnterLeaveToGroup(this, SyncGroupCategory.CP, true)
  }
  cpPanel.cpSelector.onAreaExited{ e =>
    GroupingSyncCompo.fireEnterLeaveToGroup(this, SyncGroupCategory.CP, false)
  }

  var isShowRatePanelPopup = false

  val ratePanelWrapper = new RatePanelWrapper
  // The lambda reads inputBox only when called; inputBox is assigned further down, so a call
  // before that would see null.
  ratePanel.getLotFunc = () => inputBox.lotValue
  append(ratePanelWrapper)

  val plotter = new RatePanelPlotter{
    override def isVisible : Boolean = param.getOrElse("isAnalyzeMode", false).asInstanceOf[Boolean]
  }
  plotter.setClickParamList(param.getOrElse("clickParam", Seq.empty))
  plotter.setRatePanel(Some(ratePanel))
  append(plotter)

  val straddleSelector = new StraddleSelector
  append(straddleSelector)
  straddleSelector.onToggle{ e =>
    inputBox.setStraddle(straddleSelector.straddle)
    revalidate
  }

  private val inputBox = new InputBox(this)
  append(inputBox)
  inputBox.onChangeValueOnSimpleLayout{ e =>
    straddleSelector.straddle = inputBox.straddleValue
    revalidate
    repaint
    // The fit-mode update is queued on the UI thread after this relayout.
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
  // Every button in both boxes starts hidden.
  setAllInvisible(cpSideButtonBox)
  setAllInvisible(dotenButtonBox)

  allCloseSendBtn.onClick{ e =>
    // Only the send button takes the shared lock; the confirm button below does not. Panel hash 0
    // makes isClickedSelfPanel false for this lock unless the rate panel's hashCode is also 0.
    if(!locker.isLock){
      locker.setPanelHash(0)
      locker.lock()

      val oci = cleateOciForAllCloseBtn(e)
      doAllClose(cpPanel.cpSelector.cp, false, oci)
    }
  }
  allCloseConfirmBtn.onClick{ e =>
    if(!locker.isLock){
      val oci = cleateOciForAllCloseBtn(e)
      doAllClose(cpPanel.cpSelector.cp, true, oci)
    }
  }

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
    // The setting "nari" maps to 1; any other setting maps to 2.
    oci.bsCloseOType = if(bsCloseOTypeForQuick == "nari") 1 else 2
    oci
  } 

  onMeasure = {() =>
    val wandh = calcChildSize
    (math.max(wandh.getScreenWidth, 200), math.max(wandh.getScreenHeight, 10))
  }

  onLayout = {() =>
    // Children are placed only when attached and not an error content, but the scroll area is
    // revalidated either way.
    if(isAttached && ! isErrorContent){
      val box   = client
      val child = box
      val data  = calcChildSize

      var y = box.y

      val panelWidth = data.getScreenWidth
      val panelHeight = data.getScreenHeight

      cpPanel.outer  = Some((child.x, y, panelWidth, data.cpHeight))
      y = cpPanel.outer.get.bottom + hGap

      ratePanelWrapper.outer = Some((child.x, y, panelWidth, data.rateHeight))
      y = ratePanelWrapper.outer.get.bottom + hGap
      // The plotter sits on exactly the rate panel's rectangle.
      plotter.outer = ratePanelWrapper.outer

      val isSimpleLayout = param("inputLayout").asInstanceOf[String] == "simple"
      val rowStyleId = param("rowstyle").asInstanceOf[String]

      val dummyBottom = if(isSimpleLayout) data.inputHeight else data.rowHeight
      straddleSelector.outer = Some((child.x, y, RowStyleManager.getDesiredHeight(rowStyleId, "straddleSelector", dummyBottom), data.rowHeight))
      // A hidden straddle selector takes no width, so the input box spans the full panel width.
      val straddleSelectorWidth = if(straddleSelector.isVisible) straddleSelector.outer.get.w + hGap else 0
      val inputBoxRect =(child.x + straddleSelectorWidth, y, panelWidth - straddleSelectorWidth, data.inputHeight)

      if(isSimpleLayout){
        // The simple layout hides the full input box but still gives it and the simple part the
        // same rectangle.
        inputBox.isVisible = false
        inputBox.setSimpleOuter(inputBoxRect)
        inputBox.outer = Option(inputBoxRect)
      }else{
        inputBox.isVisible = true
        val valueBoxHeight = 50
        inputBox.outer = Option(inputBoxRect)
        // Outside the simple layout the simple part keeps a fixed height of 50.
        inputBox.setSimpleOuter((inputBoxRect._1, inputBoxRect._2, inputBoxRect._3, valueBoxHeight))
      }
      
      val bottomAreaHeight = if(isSimpleLayout) inputBoxRect._4 else data.rowHeight

      val btnLeft = if(isSimpleLayout) inputBoxRect.right + hGap else child.x
      // Two buttons share the width with one gap: a 400 px panel gives (400 - 8) / 2 = 196 each,
      // and the send button starts at btnLeft + 204.
      val btnWidth = (panelWidth - hGap) / 2
      // In the simple layout the buttons are widened by HeightLabelSpinComponent.WIDTH.
      val allClosebtnWidth = if(isSimpleLayout) btnWidth + HeightLabelSpinComponent.WIDTH else btnWidth

      allCloseConfirmBtn.outer = Option(btnLeft, y, allClosebtnWidth, bottomAreaHeight)
      allCloseSendBtn.outer = Option(btnLeft+btnWidth + hGap, y, allClosebtnWidth, bottomAreaHeight)
      allCloseConfirmBtnWrapper.outer = allCloseConfirmBtn.outer
      allCloseSendBtnWrapper.outer = allCloseSendBtn.outer
      y += bottomAreaHeight + hGap

      if(isSimpleLayout){
        val summaryHeight = data.rateHeight
        val halfPanelWidth = (panelWidth - hGap) / 2
        ohldnt.outer   = Option(child.x, y, halfPanelWidth, summaryHeight)
        summary.outer  = Option(child.x+halfPanelWidth + hGap, y, halfPanelWidth, summaryHeight)
        y += summaryHeight + hGap
      }else{
          val val1Height = 20
          val ratioVal2Height = 80
          val dotenHeight = 10
          // A hidden doten box hands its 10 px to this row, giving 90 instead of 80.
          val val2Height = if(dotenButtonBox.isVisible) ratioVal2Height else ratioVal2Height + dotenHeight

          val val1Rect = (child.x, y, panelWidth, val1Height)
          orderAvailableLot.outer = Some(val1Rect)
          y = val1Rect._2 + val1Rect._4 + vGap

          val val2Rect = (child.x, y, panelWidth, val2Height)
          ohldnt.outer = Option(val2Rect._1, val2Rect._2, panelWidth / 2, val2Rect._4)
          summary.outer = Option(val2Rect._1 + ohldnt.outer.get.w + hGap, val2Rect._2, panelWidth / 2, val2Rect._4)
          y = val2Rect._2 + val2Rect._4 + vGap
      }

      if(cpSideButtonBox.isVisible){
        val cpSideRect  = (child.x, y, panelWidth, data.buttonHeight * 2 + data.buttonVGap)
        cpSideButtonBox.outer = Option(cpSideRect)
        y += cpSideRect._4 + hGap
      }

      if(dotenButtonBox.isVisible){
        val dotenRect   = (child.x, y, panelWidth, data.buttonHeight * 2 + data.buttonVGap)
        dotenButtonBox.outer = Option(dotenRect)
        y += dotenRect._4 + hGap
      }

      if(clockPanel.isVisible){
        // The clock fills what remains above the bottom gap, capped at the panel height.
        val clockHeight = child.bottom - y - hGap
        val clockRect   = (child.x, y, panelWidth, math.min(panelHeight, clockHeight))
        clockPanel.outer = Option(clockRect)
        y += clockRect._4 + hGap
      }
    }

    Content.revalidateScrollArea(this)
  }

  private val handlerStack = mutable.Stack.empty[ListenerHandler]

  //ボタンパーツのクリック
  cpSideButtonBox.onClick{ e => ButtonBoxClick(e) }
  dotenButtonBox.onClick{  e => ButtonBoxClick(e) }

  //RatePanel関係
  ratePanel.onSend{ e => 
    val locker = tool.raptor.sonder.chartPanelLocker
    // While the shared locker is held, the order goes through CustomOrderReflection. Otherwise it
    // is sent only with grouping off, so nothing is sent with grouping on and no lock.
    if(locker != null && locker.isLock){
      CustomOrderReflection.doOrder(this, e)
    }else if(!isUseGrouping) send(e)
  }

  on('onChangeCpGroup) { e =>
    val newCode = e.detail.asInstanceOf[String]
    val newGroup = SyncGroup.getByCode(newCode)

    // An unknown code leaves the group unchanged. The CP is applied before the setter refreshes
    // the CP panel.
    for(grp <- newGroup){
      applyGroupCp(grp)
      cpGroup = grp
    }

    cpPanel.cpSelector.revalidate()

    e.consume
  }
  on('onClickPositionLink){ e =>
    PositionList.openPosition(tool, this, param.toMap, cp.code)

    e.consume
  }

  override def fitSize : (Int, Int) = onMeasure()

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

  /**
   * Only the exact string "on" turns grouping on.
   */
  def isUseGrouping : Boolean = useGrouping == "on"

  override def kind = "customorder"

  override def sendCapturePrefix = "カスタムクイック注文"

  def windowTitle(cp : CP = null) : String =
    if(cp == null) "カスタムクイック注文" else s"カスタムクイック注文(${cp.text})"

  def ratePanel : RatePanel = ratePanelWrapper.ratePanel

  /**
   * These flags also feed AllBtn.isEnabled, so both all-close buttons are revalidated after they
   * change.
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
    val locker = this.locker
    // A null locker counts as not clicked.
    locker != null && this.locker.isLock && ratePanel.hashCode == locker.panelHash
  }

}
