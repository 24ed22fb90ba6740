/*
 * Builds a trading panel that sits on a chart. It holds a click-to-order rate panel, a compact
 * order-condition label, a position summary and two all-market-close buttons. Order parameters
 * live in a hidden InputBox. Popup input boxes copy from it when opened and write back to it when
 * closed, and the rate panel's send handler reads it to pick an order builder. A shared
 * chart-panel locker is locked by the all-close send button and unlocked when an order completes
 * or fails; its lock events revalidate the buttons. updateVisibleState applies settingModel to
 * each child's visibility, and onMeasure/onLayout stack the visible children at a fixed width.
 */
package chart

import java.awt.Color
import app.Icon
import app.Images
import contents.Chart
import contents.SummaryView
import desktop.Content
import orderform.ClickParam
import orderform.InputBox
import orderform.MousePosPlotter
import orderform.OrderClickInfo
import orderform.OrderClickInfoForChartOrderPanel
import orderform.RatePanel
import orderform.RatePanelPlotter
import orderform.ValidateException
import orderform.Validation
import raptor.CP
import raptor.IfDoneOrderBuilder
import raptor.IfOcoOrderBuilder
import raptor.NormalOpenOrderBuilder
import raptor.OrderBuilder
import raptor.PositionSummary
import raptor.Rate
import raptor.RDecimal
import raptor.ROrderType
import raptor.RSide
import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer
import ui.Area51
import ui.Attr
import ui.Button
import ui.Compo
import ui.DialogBox
import ui.Event
import ui.FullStyle
import ui.ListenerHandler
import ui.MouseEvent
import ui.Popup
import ui.PopupNoShadow
import ui.PopupRoot
import ui.Popupper
import ui.Style
import ui.StyleCompo
import ui.Toast
import ui.UI
import ui.UITool

/**
 * isAnalyzeMode decides whether the rate-panel plotter is shown, and clickParamList is handed to
 * that plotter.
 */
class ChartOrderPanel(
  mainChart: MainChartView,
  settingModel: SettingModel,
  isAnalyzeMode: Boolean,
  clickParamList: Seq[Map[String, Any]]) extends StyleCompo with Validation with PopupRoot {
  styleId = 'chartOrderPanel
  def chartModel = mainChart.getChartModel
  /**
   * The locker is read from the tool on each call, and onAttached gives this same locker to
   * ratePanel, so both sides share one lock state.
   */
  def locker = tool.raptor.sonder.chartPanelLocker
  val fixWidth = 250
  val rateHeight = 40

  padding(4, 4, 4, 4)

  onClickD { (x, y) => } // ダミーのイベントハンドラ

  /**
   * ChartOrderPanelのサイズは以下のロジックにより計算
   * 幅は固定（fixWidth）。
   * 高さはpadding + rateHeight + 表示中の（注文条件、サマリ、全決済ボタン）それぞれの高さ+4の合計。
   */
  onMeasure = () => {
    val fixedW = fixWidth

    for (c <- children) {
      c.doMeasure
    }

    // Each visible child adds its measured height plus a 4px gap. Example: padding 4+4, order
    // label 24 visible, summary hidden, one button 30 high gives 40 + 28 + 34 + 8 = 110. The
    // plotter and hiddenInputBox are not counted.
    var vh = 0; for (c <- List(simpleOrderParam, summary, allCloseSendBtn, allCloseConfirmBtn)) {
      // scroll.h is only valid because the doMeasure loop above has already run on every child.
      c.isVisible match { case true => vh += c.scroll.h + 4; case false => }
    }

    (fixedW, rateHeight + vh + padding.top_bottom)
  }

  onLayout = () => {
    var x = padding.left
    var y = padding.top
    val w = fixWidth - padding.left_right
    val h = client.h - padding.top_bottom

    // Sizes are set before any offset, because the stacking below advances y by each child's
    // scroll.h.
    simpleOrderParam.doLayoutWith(fixWidth, -1) // このパネルの幅は固定
    ratePanelWrapper.doLayoutWith(fixWidth, rateHeight) // このパネルの幅は固定
    allCloseSendBtn.doLayoutWith(w - 8, -1)
    allCloseConfirmBtn.doLayoutWith(w - 8, -1)
    summary.doLayoutWith(w, -1)

    // simpleOrderParamの配置
    simpleOrderParam.isVisible match {
      case true =>
        simpleOrderParam.offset(0, y)
        y += simpleOrderParam.scroll.h + 4
      case false =>
    }
    // The rate area is always placed and always takes rateHeight plus a 4px gap, whatever the
    // other children show.
    ratePanelWrapper.offset(0, y)
    y += rateHeight + 4

    // A local helper that moves the shared y down past each visible child and skips hidden ones.
    def vlayout(c: Compo, xoffset: Int = 0): Unit = {
      c.isVisible match {
        case true =>
          c.offset(x + xoffset, y)
          y += c.scroll.h + 4
        case false =>
      }
    }
    // The buttons are laid out 8px narrower than w and shifted 4px, which centres them in the
    // content width.
    vlayout(allCloseSendBtn, 4)
    vlayout(allCloseConfirmBtn, 4)
    vlayout(summary)

    if (plotter.isVisible) { // 解析モードのときだけ表示
      /**
       * plotterの高さは、ratePanel.clientの高さに、上下にはみ出す分の値を足したもので、
       * その値は、ratePanel.clientの高さとMousePosPlotter.plotRのみに依存する。
       */
      /**
       * plotterのY座標は、ratePanelWrapperのY座標を基点にしているratePanelのY座標を基点とするので、
       * ratePanel.offset.add(ratePanelWrapper.offset)が基点となる。
       * ただし、plotterのclient高さの真ん中にratePanelの領域の真ん中が来るように、
       * MousePosPlotter.plotR分上にズラしている。
       */
      plotter.doLayoutWith(ratePanel.client.w, ratePanel.client.h + MousePosPlotter.plotR * 2)
      plotter.offset.apply(ratePanel.offset.x, ratePanelWrapper.offset.y + ratePanel.offset.y - MousePosPlotter.plotR)
    }
  }

  /**
   * The measure and layout closures above refer to these fields but are only evaluated later,
   * after construction has assigned them.
   */
  val simpleOrderParam = new SimpleOrderParam
  append(simpleOrderParam)

  // 注文条件表示をクリックしたときのハンドラ
  simpleOrderParam.onPress { e =>
    // A press toggles the popup: if it is open it is closed, otherwise a new input popup is
    // opened.
    if (simpleOrderParam.isPopupping)
      simpleOrderParam.hidePopup // 表示中のポップアップを消す
    else
      openInputBoxPopup
    // Each open builds a fresh PopupInputBox that copies hiddenInputBox when attached. Edits reach
    // hiddenInputBox only in onHidden, when the popup closes. popupFixed stays true while it is
    // open, so hideHoverPopup will not start its close timer.
    def openInputBoxPopup = {
      val pbox = new PopupInputBox(simpleOrderParam)
      val p = new Popup(pbox, onHidden = p => {
        hiddenInputBox.setParam(pbox.popupInputBox)
        hiddenInputBox.repaint()
        ratePanelWrapper.popupFixed = false
        fireEvent(new Event('onHiddenPopup, null))
      })
      // Refreshes the label text live while the popup is being edited, before the values are
      // committed on close.
      pbox.popupInputBox.onChangeValueOnNormalLayout { e =>
        simpleOrderParam.setString(tool, pbox.popupInputBox)
      }
      ratePanelWrapper.popupFixed = true
      simpleOrderParam.showAsPulldown(simpleOrderParam, p, inputBoxPopupDirection, allowScreenOver = true)
    }
  }

  val ratePanelWrapper = new RatePanelWrapper
  append(ratePanelWrapper)

  // ratePanel dereferences ratePanelWrapper, so this line must stay below that val's
  // initialisation. The lot closure reads hiddenInputBox only when called.
  ratePanel.getLotFunc = { () => hiddenInputBox.lotValue } // lotの取得元はhiddenInputBoxを使う
  /**
   * Shown only in analyze mode. It is also laid out only then, by the isVisible check in onLayout.
   */
  val plotter: RatePanelPlotter = new RatePanelPlotter {
    override def isVisible: Boolean = {
      return isAnalyzeMode // 解析モードのときだけ表示
    }
  }
  plotter.setClickParamList(clickParamList)
  plotter.setRatePanel(Some(ratePanel))
  append(plotter)

  // BID clicks become SELL orders and ASK clicks become BUY orders. All input comes from
  // hiddenInputBox. Any failed validation throws ValidateException, which the catch below turns
  // into an unlock plus an error toast.
  ratePanel.onSend { (bidAsk: Int, sasiRate: RDecimal, needConfirm: Boolean, lastRate: Rate, clickParam: ClickParam) =>
    try {
      val side = bidAsk match {
        case RatePanel.BIDASK_BID => RSide.SELL
        case RatePanel.BIDASK_ASK => RSide.BUY
      }
      val cp = tool.raptor.cpMap(chartModel.cpCode)
      val straddle = hiddenInputBox.straddleValue
      val qty = hiddenInputBox.lotValue
      validateLot(qty, "Lot数に正しい値を入れてください")
      validateLotMin(cp, qty)
      val slip = hiddenInputBox.slipValue
      validateSlippage(slip)
      val spread = hiddenInputBox.spreadValue
      // The spread check only runs when spread is enabled, but the spread value is passed to every
      // builder either way.
      if (hiddenInputBox.spreadEnabled) {
        validateSpread(spread, lastRate)
      }

      // The builder is chosen from three flags: limit, stop (normal or BID/ASK stop counted
      // together) and trail. Exactly one set gives IfDone. Limit plus stop, or limit plus trail,
      // gives IfOco. None set gives a normal open order. Any other combination gives null.
      // Example: limit and trail checked → (true,false,true) → IfOco with limit as oco1 and trail
      // as oco2.
      val builder: OrderBuilder = (
        hiddenInputBox.ksasiCheck.isCheck,
        (hiddenInputBox.kcsasiCheck.isCheck | hiddenInputBox.kbacsasiCheck.isCheck),
        hiddenInputBox.ktrailCheck.isCheck) match {
          case (true, false, false) | (false, true, false) | (false, false, true) =>
            var ob = new IfDoneOrderBuilder
            // The clicked rate's sequence and time are passed so the order is tied to the rate the
            // user saw.
            ob.ifStream(cp, straddle, side, qty, sasiRate, lastRate.seq, lastRate.time, slip, spread, tool)
            // If both stop kinds are checked they count as one flag above, and this chain then
            // uses the normal stop ahead of the BID/ASK stop.
            if (hiddenInputBox.ktrailCheck.isCheck) {
              val ktrail = hiddenInputBox.ktrailValue
              validateTrail(ktrail, "決済トレールに正しい値を入れてください")
              ob.doneForTrail(ktrail)
            } else if (hiddenInputBox.ksasiCheck.isCheck) {
              val ksasi = hiddenInputBox.ksasiValue
              validatePip(ksasi, "決済指値に正しい値を入れてください")
              ob.doneWithPip(ROrderType.SASI, ksasi)
            } else if (hiddenInputBox.kcsasiCheck.isCheck) {
              val kcsasi = hiddenInputBox.kcsasiValue
              validatePip(kcsasi, "決済逆指に正しい値を入れてください")
              ob.doneWithPip(ROrderType.CSASI, kcsasi)
            } else if (hiddenInputBox.kbacsasiCheck.isCheck) {
              val kbacsasi = hiddenInputBox.kbacsasiValue
              validatePip(kbacsasi, "決済BIDASK逆指に正しい値を入れてください")
              ob.doneWithPip(ROrderType.BACSASI, kbacsasi)
            }
            ob
          // In the OCO case the limit leg is always oco1, and the second leg is trail, stop or
          // BID/ASK stop, in that order of precedence.
          case (true, true, false) | (true, false, true) =>
            var ob = new IfOcoOrderBuilder
            ob.ifStream(cp, straddle, side, qty, sasiRate, lastRate.seq, lastRate.time, slip, spread, tool)
            val ksasi = hiddenInputBox.ksasiValue
            validatePip(ksasi, "決済指値に正しい値を入れてください")
            ob.oco1ForSasiWithPip(ksasi)
            if (hiddenInputBox.ktrailCheck.isCheck) {
              val ktrail = hiddenInputBox.ktrailValue
              validateTrail(ktrail, "決済トレールに正しい値を入れてください")
              ob.oco2ForTrail(ktrail)
            } else if (hiddenInputBox.kcsasiCheck.isCheck) {
              val kcsasi = hiddenInputBox.kcsasiValue
              validatePip(kcsasi, "決済逆指に正しい値を入れてください")
              ob.oco2ForCSasiWithPip(kcsasi)
            } else if (hiddenInputBox.kbacsasiCheck.isCheck) {
              val kbacsasi = hiddenInputBox.kbacsasiValue
              validatePip(kbacsasi, "決済BIDASK逆指に正しい値を入れてください")
              ob.oco2ForBACSasiWithPip(kbacsasi)
            }
            ob
          case (false, false, false) => // ノーマルオープン
            val ob = new NormalOpenOrderBuilder
            ob.streamingOpen(cp, straddle, side, qty, slip, spread, sasiRate, lastRate.seq, lastRate.time, tool)
            ob
          case _ => null
        }
      // The order is sent from here only when no confirmation is needed. With needConfirm true,
      // the builder is still validated but not sent by this handler.
      if (!needConfirm) {
        val oci = createOrderClickInfo
        oci.clickParam = clickParam
        oci.cpCode = cp.code
        oci.straddle = straddle
        oci.lot = qty
        oci.btnType = OrderClickInfoForChartOrderPanel.BTN_TYPE_BIDASK
        // The rate panel's lock is released on both success and error, so the panel is usable
        // again once the order settles.
        tool.raptor.sonder.fireOpenOrderAndWait(tool, "取引パネル（ストリーミング）からの注文", builder, oci)
          .`then`({ x => ratePanel.locker.unlock }).error({ x => ratePanel.locker.unlock })
      }
    } catch {
      // Only validation failures are caught. Unlocking here keeps a bad input from leaving the
      // rate panel locked.
      case e: ValidateException =>
        ratePanel.locker.unlock
        tool.toast(Toast.forError(e.getMessage))
    }
  }

  /**
   * The stored copy of the order parameters. It is never offset by onLayout; popups copy to and
   * from it, and onSaveParam/onParamApplied persist it.
   */
  val hiddenInputBox = new InputBox(this)
  append(hiddenInputBox)

  val summary: SummaryView = new SummaryView {
    // Visible only when the base class allows it and the _isVisible flag set by updateVisibleState
    // is on.
    override def isVisible = super.isVisible && _isVisible
  }
  append(summary)
  /**
   * Not appended here. PopupSummaryBox adds it on attach and removes it on detach.
   */
  val summaryForPopup = new SummaryView // ポップアップ表示用

  /**
   * Whether buy or sell positions exist for the current pair. updateButtonEnabled sets these
   * flags, and AllBtn.isEnabled reads them.
   */
  private var canBuy: Boolean = false
  private var canSell: Boolean = false

  val allCloseConfirmBtn = new Button('all_close_confirm, Attr('text -> "全成行決済確認", 'focus -> false), 'dlg_btn04) with AllBtn {
    override def getBgColor(): Color = new Color(0, 0, 0, 0) // 全決済ボタンのときは常時背景なし
  }
  append(allCloseConfirmBtn)

  val allCloseSendBtn = new Button('all_close_send, Attr('focus -> false), 'dlg_btn01) with AllBtn {
    // 状態ごとのテキスト画像
    var textImages: Icon = Images('trans_allclose_btn_txt)

    override def onChangeStyle: Unit = {
      super.onChangeStyle
      textImages = Images('trans_allclose_btn_txt)
    }

    override def paint(g: UI.Graph): Unit = {
      // orderPanelTransparent is a percentage. Example: 30 gives opacity (100 - 30) * 0.01 = 0.7.
      // Rollover on an enabled button, or a value of 0, paints it fully opaque.
      if ((isEnabled && isRollover) || chartModel.settingModel.orderPanelTransparent == 0) {
        super.paint(g) // ロールオーバー時または透過なしのときはそのまま描画
      } else {
        // 半透明で描画
        val old = g.setComposite(UI.createTransparentComposite(((100 - chartModel.settingModel.orderPanelTransparent) * 0.01).toFloat))
        super.paint(g)
        g.setComposite(old)
      }
      // Chooses the text image by state: pressed 1 (checked first, even if disabled), enabled with
      // rollover 3, enabled 0, disabled 2.
      val n: Int = {
        if (isPress) 1
        else if (isEnabled) {
          if (isRollover) 3
          else 0
        } else {
          2
        }
      }
      // テキスト画像の描画
      g.draw(textImages(n), 0, 0, client.w, client.h, Style.CENTER, Style.CENTER)
      // 枠
      val borderColor = getBorderColor
      if (borderColor != null) {
        g.color = borderColor
        g.drawRoundRect(0, 0, client.w, client.h)
      }

    }
  }
  append(allCloseSendBtn)
  // Ignored while any lock is held. The lock is taken at once with panel hash 0 rather than
  // ratePanel's hash, and doAllClose's send releases it when the close order settles.
  allCloseSendBtn.onClick { e =>
    if (!locker.isLock) {
      locker.setPanelHash(0) // 最初はロックだけしてhashは0にする
      locker.lock() // すぐにロック
      val oci = cleateOciForAllCloseBtn(e, false)
      doAllClose(tool.raptor.cpMap(chartModel.cpCode), false, oci)
    }
  }
  // Checks the lock but does not take it. The confirmation dialog's callback sends the order, and
  // send unlocks when it settles.
  allCloseConfirmBtn.onClick { e =>
    if (!locker.isLock) {
      val oci = cleateOciForAllCloseBtn(e, true)
      doAllClose(tool.raptor.cpMap(chartModel.cpCode), true, oci)
    }
  }

  /**
   * Puts the rate panel into send-on-click mode, sets up the hidden box, and starts with both
   * all-close buttons disabled until updatePosition finds positions.
   */
  def onInit(): Unit = {
    ratePanel.clickMode = RatePanel.CLICKMODE_SEND // クリックで発注するモード
    hiddenInputBox.onInit()
    hiddenInputBox.setVisible(true, true, true, true)
    hiddenInputBox.setLayout(InputBox.LAYOUT_CHART_ORDER_PANEL_HIDDEN)
    updateButtonEnabled(false, false)
  }

  override def paint(g: UI.Graph): Unit = {
    if (background != null) {
      if (chartModel.settingModel.orderPanelTransparent == 0) // 透過なし
        g.color = background
      else {
        // The alpha is 255 scaled by the opacity percentage. Example: transparency 40 gives (255 *
        // 60 * 0.01).toInt = 153.
        g.color = new Color(background.getRed, background.getGreen, background.getBlue,
          (255 * (100 - chartModel.settingModel.orderPanelTransparent) * 0.01).toInt)
      }
      g.sg.fillRect(scrollLeft, scrollTop, client.w, client.h)
    }
    // フチを描画する
    if (border != null) {
      g.color = border
      g.sg.drawRect(scrollLeft, scrollTop, client.w - 1, client.h - 1)
    }
  }

  /**
   * The match is on the type's name string, and any unmatched name counts as visible; so
   * 'panelOnLeave is always true here.
   */
  def isVisibleCondition = {
    settingModel.orderPanelAutoHideDisplayType.name match {
      case "always" =>
        true
      case "showOnHover" =>
        isContentRollover
      case _ =>
        true
    }
  }
  /**
   * Shown only if the base allows it, the visible type is not 'invisible, the display flag is on
   * and isVisibleCondition holds.
   */
  override def isVisible: Boolean = super.isVisible match {
    case true =>
      settingModel.orderPanelVisibleType match {
        case 'invisible =>
          false
        case _ =>
          settingModel.isOrderPanelDisplay && isVisibleCondition
      }
    case false =>
      false
  }

  /**
   * Holds the lock and unlock listener handles. Each resume call adds two, and only
   * removeAllHandler removes them.
   */
  private val handleBuffer = ListBuffer.empty[ListenerHandler]

  def removeAllHandler = {
    handleBuffer.foreach(_.remove())
    handleBuffer.clear
  }

  /**
   * ロックイベント（ON/OFF）のリスナを登録する。
   * イベント発生時に全決済ボタンとratePanelをrevalidateする。
   */
  def resume: Unit = {
    handleBuffer += locker.onLockEvent {
      allCloseSendBtn.revalidate
      allCloseConfirmBtn.revalidate
      ratePanel.revalidate
    }
    handleBuffer += locker.onUnLockEvent {
      allCloseSendBtn.revalidate
      allCloseConfirmBtn.revalidate
      ratePanel.revalidate
    }
  }

  /**
   * ratePanelを停止し、ロックイベント（ON/OFF）のリスナを登録から削除する。
   */
  def pause = {
    ratePanel.pause
    removeAllHandler
  }

  /**
   * ratePanelを破棄し、ロックイベントのリスナを登録から削除する。
   */
  def dispose = {
    ratePanel.dispose
    removeAllHandler
  }

  /**
   * コンテンツに付いたタイミングで、ratePanelにlockerをセット
   */
  override def onAttached: Unit = {
    super.onAttached
    // tool is used only once the panel is attached, so the shared locker is handed to ratePanel
    // here rather than in the constructor.
    ratePanel.setLocker(tool.raptor.sonder.chartPanelLocker)
  }

  def onSaveParam(param: HashMap[String, Any]): Unit = {
    hiddenInputBox.onSaveParam(param)
  }

  /**
   * After restoring the hidden box, the label is rebuilt so it shows the restored lot, straddle
   * and close settings.
   */
  def onParamApplied(param: HashMap[String, Any]): Unit = {
    hiddenInputBox.onParamApplied(param)
    simpleOrderParam.setString(tool, hiddenInputBox)
  }

  def onChangeOptionSettings(): Unit = {
    hiddenInputBox.onChangeOptionSettings
    simpleOrderParam.setString(tool, hiddenInputBox)
  }

  /**
   * 親のchartを見てMouseOverされているかチェック
   */
  def isContentRollover: Boolean = {
    // 自分が所属するchartをとってきて、そのchartがMouseOverされているか、ポップアップ表示中かどうか、という値を返す
    @annotation.tailrec
    def findChart(c: Compo): Option[Content] = {
      // Walks up the parents and returns the first Chart ancestor, or None at the root.
      if (c.parent == null) None
      else if (c.parent.isInstanceOf[Chart]) Some(c.parent.asInstanceOf[Chart])
      else findChart(c.parent)
    }
    findChart(this) match {
      // Counts as rolled over while the pointer is over the chart, and also while any of the three
      // popups is open, so the panel stays up while a popup is in use.
      case Some(cs: Area51) => cs.isAreaEntering || simpleOrderParam.isPopupping ||
        ratePanelWrapper.panelLeftTop.isPopupping || ratePanelWrapper.panelLeftBottom.isPopupping
      case _ => false
    }
  }
  /**
   * 設定とマウス位置に応じて、各部品の表示状態を更新する
   */
  def updateVisibleState() = {
    ratePanel.setRateAnimeType(settingModel.orderPanelRateAnimeType) // レート表示アニメーションの種類を設定

    def setFromSetting(): Unit = {
      summary.isViewLot = settingModel.pnl_displayAmountLot
      summary.isViewAvr = settingModel.pnl_displayRateAvr
      summary.isViewPipProf = settingModel.pnl_displayPipProfit
      summary.isViewProf = settingModel.pnl_displayProfit
      summary.isViewSumProf = settingModel.pnl_displayProfitTotal
      summaryForPopup.isViewLot = settingModel.pnl_displayAmountLot
      summaryForPopup.isViewAvr = settingModel.pnl_displayRateAvr
      summaryForPopup.isViewPipProf = settingModel.pnl_displayPipProfit
      summaryForPopup.isViewProf = settingModel.pnl_displayProfit
      summaryForPopup.isViewSumProf = settingModel.pnl_displayProfitTotal
      // In 'popup input mode the label is hidden here, because PopupOrderParamBox shows it on
      // hover instead.
      simpleOrderParam.isVisible = settingModel.orderPanelInputType != 'popup
      summary.isVisible = settingModel.orderPanelSummaryVisibleType == 'normal
      // Each button matches a different setting value, so at most one of the two all-close buttons
      // is visible.
      allCloseConfirmBtn.isVisible = settingModel.orderPanelShowAllClose == 'visibleWithConfirm
      allCloseSendBtn.isVisible = settingModel.orderPanelShowAllClose == 'visibleNoConfirm
    }

    // Only 'panelOnLeave hides everything when the chart is not rolled over. Unmatched types leave
    // the current visibility as it is.
    settingModel.orderPanelAutoHideDisplayType match {
      case 'always =>
        setFromSetting()
      case 'showOnHover =>
        setFromSetting()
      case 'panelOnLeave =>
        isContentRollover match {
          case true =>
            setFromSetting()
          case false =>
            summary.isViewLot = false
            summary.isViewAvr = false
            summary.isViewPipProf = false
            summary.isViewProf = false
            summary.isViewSumProf = false
            summaryForPopup.isViewLot = false
            summaryForPopup.isViewAvr = false
            summaryForPopup.isViewPipProf = false
            summaryForPopup.isViewProf = false
            summaryForPopup.isViewSumProf = false
            simpleOrderParam.isVisible = false
            summary.isVisible = false
            allCloseConfirmBtn.isVisible = false // 全決済ボタンは非表示
            allCloseSendBtn.isVisible = false // 全決済ボタンは非表示
        }
      case _ =>
    }

  }

  /**
   * 'all uses setKaikei and other types use setKaikeiNoLock, for both summaries. kaikei may be
   * null, as setCP passes when no summary exists.
   */
  def updateKaikei(cp: CP, kaikei: PositionSummary): Unit = {
    settingModel.positionSummaryDisplayType match {
      case 'all =>
        summary.setKaikei(kaikei)
        summaryForPopup.setKaikei(kaikei)
      case _ =>
        summary.setKaikeiNoLock(kaikei)
        summaryForPopup.setKaikeiNoLock(kaikei)
    }
    summary.repaint()
    summaryForPopup.repaint()
  }

  /**
   * The all-close buttons become enabled when the position DB holds a position on either side for
   * this pair.
   */
  def updatePosition(cp: CP) {
    val existsBuy = tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.BUY)
    val existsSell = tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.SELL)
    updateButtonEnabled(existsBuy, existsSell)
  }

  /**
   * The input popup opens upward only when the summary is set to pop up on top; otherwise it opens
   * downward.
   */
  private def inputBoxPopupDirection = {
    settingModel.orderPanelSummaryVisibleType match {
      case 'popupOnTop =>
        Popupper.Upward
      case _ =>
        Popupper.Downward
    }
  }

  def ratePanel = {
    ratePanelWrapper.innerRatePanel
  }

  /**
   * The content's hash is made positive for scrHashCode; it is 0 when the panel belongs to no
   * content.
   */
  private def createOrderClickInfo = {
    val oci = new OrderClickInfoForChartOrderPanel
    val content = tool.getContentOpt(this)
    oci.content = content
    oci.scrHashCode = content.map(c => Math.abs(c.hashCode)).getOrElse(0)
    oci
  }
  /**
   * revalidate makes both buttons re-read AllBtn.isEnabled with the new flags.
   */
  def updateButtonEnabled(okBuy: Boolean, okSell: Boolean): Unit = {
    canSell = okSell
    canBuy = okBuy
    allCloseSendBtn.revalidate
    allCloseConfirmBtn.revalidate
  }

  trait AllBtn extends Compo {
    /**
     * Enabled when any position exists and the lock, if held, was not taken by this panel's rate
     * panel. Visibility ignores the base class and follows only _isVisible.
     */
    override def isEnabled = (canSell || canBuy) && !isClickedSelfPanel
    override def isVisible: Boolean = _isVisible
  }

  /**
   * ロック中で、そのロックがこのパネルのratePanelのハッシュ値をもつかどうか
   */
  def isClickedSelfPanel: Boolean = {
    // Compares the locked panel hash with this panel's ratePanel hash. A null locker counts as not
    // locked.
    locker != null && locker.isLock && ratePanel.hashCode() == locker.panelHash
  }

  /**
   * The event's detail must be a MouseEvent. It records the click position relative to the button,
   * the button size and the server time for the order record.
   */
  private def cleateOciForAllCloseBtn(e: Event, isConfirm: Boolean): OrderClickInfo = {
    val clickParam = new ClickParam
    clickParam.mousePos = e.detail.asInstanceOf[MouseEvent].posOnLocal(e.target)
    clickParam.btnSize = (e.target.client.w, e.target.client.h)
    clickParam.clickTime = tool.raptor.getTimeOnServerTime
    val oci = createOrderClickInfo
    oci.clickParam = clickParam
    oci.cpCode = tool.raptor.cpMap(chartModel.cpCode).code
    oci.btnType = OrderClickInfoForChartOrderPanel.BTN_TYPE_CP_ALL_CLOSE
    oci.isConfirm = isConfirm
    oci
  }

  /**
   * Hands the pair to the rate panel and hidden box, refreshes button state, clears both
   * summaries, and resets the rate to the last known one if any. It then rebuilds the label and
   * loads the pair's summary, or null when there is none.
   */
  def setCP(cp: CP): Unit = {
    ratePanel.setCP(cp)
    hiddenInputBox.setCP(cp) // 通貨ペア・コードをセット
    updatePosition(cp) // ポジション情報から発注パネルのボタンの有効無効を決定
    summary.setKaikei(null)
    summaryForPopup.setKaikei(null)
    val rate = tool.raptor.rateDB.rate(cp)
    ratePanel.clearRate
    rate.foreach(ratePanel.setRate(_))
    simpleOrderParam.setString(tool, hiddenInputBox)
    updateKaikei(cp, tool.raptor.kaikei.resultSummaryForUI(cp).getOrElse(null))
  }

  /**
   * With isConfirm, the dialog's click position, size and time overwrite those in oci before
   * sending. Without it, the order is sent at once.
   */
  def doAllClose(cp: CP, isConfirm: Boolean, oci: OrderClickInfo): Unit = {
    val mes = cp.text + "の全てのポジションを成行で決済します"
    val title = "全成行決済送信"
    def send: Unit = {
      tool.raptor.sonder.fireCPCloseOrder(tool, cp, oci)
        .`then`({ x => locker.unlock }).error({ x => locker.unlock })
    }
    isConfirm match {
      case true =>
        DialogBox.showOrderConfirm(tool, mes, title,
          { clickParam: ClickParam => oci.clickParam.mousePos = clickParam.mousePos; oci.clickParam.btnSize = clickParam.btnSize; oci.clickParam.clickTime = clickParam.clickTime; send })
      case false => send
    }
  }

  /**
   * A popup editor holding its own InputBox plus an OK button, as wide as the order panel. Its
   * height is the input box plus padding plus 40; example: a 200px box gives 200 + 16 + 40 = 256.
   */
  class PopupInputBox(popupRoot: PopupRoot) extends StyleCompo {
    styleId = 'chartOrderPanel
    padding(8, 8, 8, 8)
    // InputBox
    val popupInputBox = new InputBox(ChartOrderPanel.this)
    append(popupInputBox)
    // OKボタン
    val okButton = new Button('okbtn, Attr('text -> "OK", 'focus -> false), 'dlg_btn04)
    append(okButton)
    // Closing the popup fires the owner's onHidden, which is where the edited values are copied
    // into hiddenInputBox.
    okButton.onClick { e => popupRoot.hidePopup } // クリックしたときはポップアップを閉じるだけ

    onMeasure = () => {
      popupInputBox.doMeasure
      okButton.doMeasure
      (ChartOrderPanel.this.scroll.w,
        popupInputBox.scroll.h + padding.top_bottom + 40)
    }

    onLayout = () => {
      var x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      popupInputBox.doLayoutWith(w, -1)
      popupInputBox.offset(x, y)
      y += popupInputBox.scroll.h + 4
      okButton.doLayoutWith(w, 32)
      okButton.offset(x, y)
    }
    /**
     * Each open starts from the current hiddenInputBox values and prefers the rate panel's width.
     */
    override def onAttached = {
      super.onAttached
      popupInputBox.onInit()
      popupInputBox.preferredWidth = ratePanel.client.w
      popupInputBox.setParam(hiddenInputBox)
      popupInputBox.setLayout(InputBox.LAYOUT_CHART_ORDER_PANEL)
    }
  }

  /**
   * A hover popup that hosts the shared summaryForPopup. Entering it keeps the wrapper's popups
   * open, and leaving it schedules their delayed close.
   */
  class PopupSummaryBox extends PopupNoShadow with StyleCompo with Area51 {
    styleId = 'chartOrderPanel
    padding(4, 8, 4, 8)
    onAreaEntered { e => ratePanelWrapper.showPanelPopup }
    onAreaExited { e => ratePanelWrapper.hideHoverPopup }

    onMeasure = () => {
      summaryForPopup.doMeasure
      (ChartOrderPanel.this.scroll.w, summaryForPopup.scroll.h + padding.top_bottom)
    }

    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      summaryForPopup.doLayoutWith(w, h)
      summaryForPopup.offset(x, y)
    }

    override def onAttached: Unit = {
      super.onAttached
      append(summaryForPopup)
    }

    override def onDetached: Unit = {
      super.onDetached
      remove(summaryForPopup)
    }

  }

  /**
   * The one-line order-condition label. It measures at a fixed 64x24, and setString sets its text
   * from an InputBox.
   */
  class SimpleOrderParam extends FullStyle with Popupper {
    styleId = 'orderSimpleLabel

    padding(8, 0, 8, 0)
    private var text: String = ""
    val bgColor = new Color(0, 0, 0, 0)

    onMeasure = () => {
      (64, 24)
    }

    def setString(tool: UITool, ib: InputBox) = {
      // The text is the formatted lot, the straddle text and a close-order flag, which depends on
      // hasCheckClose.
      text = tool.raptor.fmtForUI.lot(ib.lotValue) + "Lot " + ib.straddleValue.text + " " +
        (if (ib.hasCheckClose) "決済あり" else "決済なし")
      repaint
    }

    override def paint(g: UI.Graph): Unit = {

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // 背景
      g.color = bgColor
      g.fillRoundRect(x, y, w, h)

      // 枠
      g.color = getBorderColor
      g.drawRoundRect(x, y, w, h)

      // テキスト部分
      g.font = font
      g.color = getTextColor
      g.draw(text, x, y, w - 6, h, Style.CENTER, Style.CENTER)

      // アイコンの描画
      val strW = tool.stringWidth(font, text)
      // The icon's right edge sits 8px past the centred text but never left of w-16. Example:
      // w=200, strW=80 gives max(148, 184) = 184; strW=180 gives max(198, 184) = 198.
      g.draw(getIconImage, x, y,
        (w - ((w - strW) / 2) + 8) max (w - 16), h, Style.RIGHT, Style.CENTER)
    }
  }

  /**
   * RatePanelを包むパネル。
   * 左上(panelLeftTop)と左下(panelLeftBottom)にポップアップの起点となるパネルをもち、
   * マウスが載ると注文条件とサマリをポップアップ表示する。
   */
  class RatePanelWrapper extends StyleCompo with Area51 {
    /**
     * 内側のRatePanel
     */
    val innerRatePanel: RatePanel = new RatePanel {
      _layoutType = 'chartPanel
      createspreadLabel
    }

    append(innerRatePanel)
    /**
     * 左上のパネル。注文条件のポップアップの起点となる。
     */
    val panelLeftTop = new Compo with PopupRoot {
    }
    append(panelLeftTop)
    /**
     * 左下のパネル。サマリのポップアップの起点となる。
     */
    val panelLeftBottom = new Compo with PopupRoot {
    }
    // The pulldown anchor for the summary popup, placed 2px below the wrapper's client area.
    append(panelLeftBottom)

    onAreaEntered { e => showPanelPopup }
    onAreaExited { e => hideHoverPopup }

    /**
     * The pending delayed close, or null. It is not reset when it fires, so later hideHoverPopup
     * calls schedule nothing until cancelTimer clears it.
     */
    private var hideRateTimer: javax.swing.Timer = null

    /**
     * Set while an input popup is open, so hover-exit does not close the popups under it.
     */
    var popupFixed = false

    onMeasure = () => {
      // Returns a placeholder 100x100; the outer panel lays this out at fixWidth by rateHeight.
      children.foreach(_.doMeasure)
      (100, 100)
    }

    onLayout = () => {
      // The inner rate panel is inset 2px on each side and takes the full height.
      innerRatePanel.doLayoutWith(client.w - 4, client.h)
      innerRatePanel.offset(2, 0)

      panelLeftTop.offset(0, 0)

      panelLeftBottom.offset(0, client.h + 2)
    }

    /**
     * 注文条件をポップアップ形式で、表示します。
     */
    def openSimpleParamBoxPopup(): Unit = {
      val pbox = new PopupOrderParamBox()
      val p = new Popup(pbox, onHidden = p => {
        repaint()
        fireEvent(new Event('onHiddenPopup, null))
      })
      panelLeftTop.showAsPulldown(panelLeftTop, p, Popupper.Upward)
    }
    /**
     * 取引サマリ情報をポップアップ形式で、表示します。
     */
    def openSummaryBoxPopup(): Unit = {
      val pbox = new PopupSummaryBox()
      val p = new Popup(pbox, onHidden = p => {
        repaint()
        fireEvent(new Event('onHiddenPopup, null))
      })
      pbox.on('onClickPositionLink) { e =>
        p.close
        fireEvent(new Event('onClickPositionLink, this, e.detail))
      }
      // In 'popupOnTop mode the popup is moved up past the anchor, the rate panel and the label.
      // Example: heights 0, 40 and 24 with 'popup input give -64 + 8 = -56. In 'popup mode it
      // moves down by a visible all-close button's height plus 4.
      panelLeftBottom.showAsPulldown(panelLeftBottom, p, style = inputBoxPopupDirection,
        offsetY = {
          settingModel.orderPanelSummaryVisibleType match {
            case 'popupOnTop =>
              // オフセットだけで位置を決めるので、上にずらす分を足している
              -panelLeftTop.scroll.h - innerRatePanel.scroll.h - simpleOrderParam.scroll.h +
                (if (settingModel.orderPanelInputType == 'popup) 8 else 14)
            case _ =>
              settingModel.orderPanelSummaryVisibleType match {
                case 'popup if allCloseSendBtn.isVisible || allCloseConfirmBtn.isVisible =>
                  // 表示中の全成行決済ボタンの高さ分ずらす
                  if (allCloseSendBtn.isVisible) allCloseSendBtn.scroll.h + 4
                  else allCloseConfirmBtn.scroll.h + 4
                case _ => 0
              }
          }
        }, allowScreenOver = true)
    }

    def cancelTimer(): Unit = {
      if (hideRateTimer != null) {
        hideRateTimer.stop()
        hideRateTimer = null
      }
    }

    /**
     * Cancels any pending close first, so re-entering within the delay keeps the popups. Each
     * popup is opened only if its anchor is not already showing one.
     */
    def showPanelPopup() = {
      cancelTimer
      // orderPanelInputTypeがpopupのときだけ、左上に注文条件をポップアップ形式で表示
      if (settingModel.orderPanelInputType == 'popup && !panelLeftTop.isPopupping) {
        openSimpleParamBoxPopup()
      }
      // サマリのポップアップ表示
      settingModel.orderPanelSummaryVisibleType match {
        case 'popup | 'popupOnTop if summaryForPopup.isVisible && // ポジションサマリが表示可能で
          !panelLeftBottom.isPopupping => openSummaryBoxPopup()
        case _ =>
      }
    }

    /**
     * 少し遅らせてポップアップを閉じる
     * ポップアップ固定中やエリア内にいる間は閉じない
     */
    def hideHoverPopup(): Unit = {
      // Schedules a 500ms close of both anchors' popups. It schedules nothing if a timer is
      // already set, a popup is fixed open, or the pointer is still inside the wrapper.
      if (hideRateTimer == null && !popupFixed && !isAreaEntering) {
        hideRateTimer = ui.UI.delay(500) {
          panelLeftBottom.hidePopup()
          panelLeftTop.hidePopup()
        }
      }
    }
  }

  /**
   * The hover popup form of the order-condition label, used in 'popup input mode. Its press
   * handler mirrors the main label's and commits edits to hiddenInputBox on close.
   */
  class PopupOrderParamBox extends PopupNoShadow with StyleCompo with Area51 {
    padding(0, 8, 0, 8)
    styleId = 'chartOrderPanel

    val simpleOrderParamForPupup = new SimpleOrderParam
    append(simpleOrderParamForPupup)

    onAreaEntered { e => ratePanelWrapper.showPanelPopup }
    onAreaExited { e => ratePanelWrapper.hideHoverPopup }

    // 注文条件表示をクリックしたときのハンドラ
    simpleOrderParamForPupup.onPress { e =>
      // Set before the toggle on every press. The input popup's onHidden clears it again once that
      // popup closes.
      ratePanelWrapper.popupFixed = true
      if (simpleOrderParamForPupup.isPopupping)
        simpleOrderParamForPupup.hidePopup // 表示中のポップアップを消す
      else
        openInputBoxPopup
      def openInputBoxPopup = {
        val pbox = new PopupInputBox(simpleOrderParamForPupup)
        val p = new Popup(pbox, onHidden = p => {
          hiddenInputBox.setParam(pbox.popupInputBox)
          hiddenInputBox.repaint()
          ratePanelWrapper.popupFixed = false
          fireEvent(new Event('onHiddenPopup, null))
        })
        pbox.popupInputBox.onChangeValueOnNormalLayout { e =>
          simpleOrderParamForPupup.setString(tool, pbox.popupInputBox)
        }
        simpleOrderParamForPupup.showAsPulldown(simpleOrderParamForPupup, p, inputBoxPopupDirection, allowScreenOver = true)
      }
    }

    onMeasure = () => {
      simpleOrderParamForPupup.doMeasure

      (ChartOrderPanel.this.scroll.w, simpleOrderParamForPupup.scroll.h + padding.top_bottom)
    }

    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      simpleOrderParamForPupup.doLayoutWith(w, h)
      simpleOrderParamForPupup.offset(x, y)
    }

    override def onAttached = {
      super.onAttached
      // The label is refreshed from hiddenInputBox each time the popup is attached, so it shows
      // the current settings.
      simpleOrderParamForPupup.setString(tool, hiddenInputBox)
    }
  }
}
