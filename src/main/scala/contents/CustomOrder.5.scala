package contents

import desktop._
import assist._
import orderform._
import ui._
import util._

class CustomOrder extends Log with StyleCompo with PopupRoot with Validation with FitModeContent with OptionSettingListener with CPSync with GroupingSyncCompo with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {

  def getPartsIDMatrix: Array[Array[String]] = {
      var matrix = Array.ofDim[String](CustomOrderLayoutSetting.yMax, CustomOrderLayoutSetting.xMax)
      param.getOrElse("customlayout", CustomOrderLayoutSetting.defaultValue) match {
        case list: List[_] =>
          val fordebug = list
          // The list must hold at least yMax rows, because list(y) fails on a shorter one. Ids
          // beyond xMax are dropped, and cells with no id stay null.
          for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
            val ids = list(y).toString.split(",")
            for (x <- 0 until math.min(ids.length, CustomOrderLayoutSetting.xMax)) {
              matrix(y)(x) = ids(x)
            }
          }
        case _ =>
      }
      matrix
    }
  
  def getParts(pidString:String):Option[Compo] = {
    val pidOpt = CustomOrderPartsId.withNameOpt(pidString)
    if (pidOpt == None) return None
    pidOpt.get match {
      case CustomOrderPartsId.cso_cpSelector => Some(cpPanel)
      case CustomOrderPartsId.cso_iconPanel => 
        isShowRatePanelPopup = false
        ratePanel.setRateAnimeType(Symbol(param.getOrElse("rateanimetype", "icon").toString))
        // Any present inputLayout other than normal, simple or popup fails this match. When the
        // key is absent, the popup stays off.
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
          case "normal" => InputBox.LAYOUT_CUSTOM_ORDER
          case "simple" => InputBox.LAYOUT_SIMPLE
          case "popup" => InputBox.LAYOUT_HIDDEN
        }.getOrElse(InputBox.LAYOUT_HIDDEN))
        Some(inputBox)
      case CustomOrderPartsId.cso_ordableLot => Some(orderAvailableLot)
      case CustomOrderPartsId.cso_rateInfo => Some(ohldnt)
      case CustomOrderPartsId.cso_summary => Some(summary)
      case CustomOrderPartsId.cso_clock => Some(clockPanel)
      // When "hide" is set, the buy and sell send buttons show directly and skip confirmation. The
      // all-close buttons stay hidden in both branches.
      case CustomOrderPartsId.cso_cpSideClose => {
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
     * The button is enabled only when a side can be closed, the self panel is not clicked, and the
     * quick close type is "nari".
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
      // The button fills the wrapper's width. -1 leaves its height unconstrained.
      btn.doLayoutWith(client.w, -1)
      btn.offset(0,0)
    }

    onPress { _ =>
      // The hint appears only when closing is possible but the button is disabled by the
      // order-type setting.
      if (canClose && !btn.isEnabled) {
      	if (tool.appSetting.getBSCloseOTypeForQuick != "nari") {
          tool.toast(Toast.forMessage("全成行決済を使用する場合は、詳細オプション＞クイック注文の全決済注文方式を成行に設定してください。"))
        }  
      }
    }
  }
  
  /** 入力Boxをポップアップ表示する領域。 */
  private class PopupInputBox extends StyleCompo with Area51 {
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
    
    override def onAttached{
      super.onAttached
      popupInputBox.setLayout(InputBox.LAYOUT_SIMPLE)
      popupInputBox.onInit()
      // The popup width follows the rate panel, less the horizontal padding. For example, 300 -
      // (12 + 12) = 276.
      popupInputBox.preferredWidth = ratePanel.client.w - padding.left_right
      // This copies the current values of the inline inputBox into the popup copy each time it is
      // attached.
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
  
}
