package contents

import desktop.AnalyzeMousePosContent
import desktop.AutoSavableOnClose
import desktop.Content
import desktop.EmptySettinger
import desktop.FitModeContent
import desktop.OptionSettingListener
import desktop.ScalableWindowContent
import raptor.RDecimal
import raptor.RInt
import raptor.ROrderType
import raptor.RSide
import raptor.RStraddle
import ui.Event
import util.Log

class OpenOrder extends Log with EmptySettinger with FitModeContent with OptionSettingListener with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {

  /**
   * Runs at the start of onInit so a re-init drops any orderDB listener left from an earlier one
   * instead of stacking a second.
   */
  private def removeDBHandler(): Unit = {
    while (!handlerStack.isEmpty) handlerStack.pop().remove()
  }

  override def onInit(): Unit = {
    removeDBHandler()
    onParamApplied(Content.PA_INIT)
    openModel = new OpenModel
    // "cp" may arrive as Int or String; any other type, like the other keys below, throws a
    // MatchError.
    openModel.originCPOpt = param.get("cp").map(_ match {
      case x:Int => x 
      case x:String => x.toInt
    }).map { tool.raptor.cpMap(_) }
    openModel.originSideOpt = param.get("side").map { case x: Int => RSide.getByCode(x) }
    openModel.originLotOpt = param.get("lot").map(_ match {
      case x:Int => x 
      case x:String => x.toInt
    })
    openModel.originStraddleOpt = param.get("straddle").map { case x: Int => RStraddle.getByCode(x) }
    openModel.originPrice = param.get("price").map { case x: String => RDecimal(x) }
    openModel.originClearPrice = param.get("clearPrice").map { case x: Boolean => x }
    openModel.originPrice1 = param.get("price1").map { case x: String => RDecimal(x) }
    openModel.originPrice2 = param.get("price2").map { case x: String => RDecimal(x) }
    openModel.originPrice3 = param.get("price3").map { case x: String => RDecimal(x) }
    openModel.originPipsa1 = param.get("pipsa1").map { case x: Int => RInt(x) }
    openModel.originPipsa2 = param.get("pipsa2").map { case x: Int => RInt(x) }
    openModel.originTrigger = param.get("trigger").map { case x: String => RDecimal(x) }
    openModel.originTrail1 = param.get("trail1").map { case x: String => RDecimal(x) }
    openModel.originTrail2 = param.get("trail2").map { case x: String => RDecimal(x) }
    openModel.originTrail3 = param.get("trail3").map { case x: String => RDecimal(x) }
    openModel.originClosePips = param.get("closePips").map { case x: Map[String, Int] => x }
    // The consumed keys are removed so later reads of param, including a re-init, no longer see
    // them.
    param -= "cp"
    param -= "side"
    param -= "lot"
    param -= "straddle"
    param -= "price"
    param -= "price1"
    param -= "price2"
    param -= "price3"
    param -= "pipsa1"
    param -= "pipsa2"
    param -= "trigger"
    param -= "trail1"
    param -= "trail2"
    param -= "trail3"
    param -= "clearPrice"
    param -= "closePips"
    val changeOrderId = param.get("order").map(_.asInstanceOf[String]).getOrElse(null)
    openModel.changeOrderId = changeOrderId
    val c = (param.get("c").map(_.asInstanceOf[String]).getOrElse("nari"))
    // Unknown or missing "c" falls back to the 'nari tab; the sasi, trail and timed variants open
    // their parent tab.
    openModel.openTab = c match {
      case "nari" => 'nari
      case "stream" | "normal" | "jikan" | "oco" => Symbol(c)
      case "sasi" | "csasi" | "trail" | "bacsasi" => 'normal
      case "tnari" | "tsasi" | "tcsasi" => 'jikan
      case _ => 'nari
    }
    // A repeat time order always ends on 'jikan with TNARI, whatever "c" says.
    if(inputForm.isRepeatTimeOrder) openModel.openTab = 'jikan
    openModel.oType = c match {
      case "nari" => ROrderType.NARI
      case "sasi" => ROrderType.SASI
      case "csasi" => ROrderType.CSASI
      case "trail" => ROrderType.TRAIL
      case "bacsasi" => ROrderType.BACSASI
      case "tnari" => ROrderType.TNARI
      case "tsasi" => ROrderType.TSASI
      case "tcsasi" => ROrderType.TCSASI
      // "stream", "normal", "jikan", "oco" and unknown values leave oType null.
      case _ => null
    }
    if(inputForm.isRepeatTimeOrder) openModel.oType = ROrderType.TNARI
    inputForm.onInitTab(openModel)

    if(openModel.isChangeMode) {
      if(inputForm.isRepeatTimeOrder) {
        changeTitle("リピート時間指定成行注文変更(" + changeOrderId + ")")
      } else {
        changeTitle("注文変更(" + changeOrderId + ")")
      }
      // If orderDB is not ready, the lookup waits for its onInit event; the pushed handler is
      // cleared by removeDBHandler.
      if(tool.raptor.orderDB.isReadyForUI) {
        _changeInit1(changeOrderId)
      } else {
        handlerStack.push(tool.raptor.orderDB.on('onInit, (e:Event) =>  _changeInit1(changeOrderId)))
      }
    }
    // Only setting 1 restores the saved no-confirm choice (default false); every other value
    // forces confirmation.
    tool.appSetting.getOrderNoConfirmSetting() match {
      case 1 => 
        val isCheck = param.getOrElse("noConfirmCheck", false).asInstanceOf[Boolean] 
        inputForm.orderBtnBar.noConfirmCheck.foreach(_.isCheck = isCheck)
        inputForm.orderBtnBar.setNoConfirm(isCheck)
      case 0 | _ =>
        inputForm.orderBtnBar.noConfirmCheck.foreach(_.isCheck = false)
        inputForm.orderBtnBar.setNoConfirm(false)
    }
    // Runs after the setting above, so analyze mode overrides it.
    val isAnalyzeMode = param.getOrElse("isAnalyzeMode", false).asInstanceOf[Boolean]
    if(isAnalyzeMode) {
      // With isConfirm set, the confirm button is pressed right away
      val isConfirm = param.getOrElse("isConfirm", false).asInstanceOf[Boolean]
      inputForm.orderBtnBar.noConfirmCheck.foreach(_.isCheck = !isConfirm)
      inputForm.orderBtnBar.setNoConfirm(!isConfirm)
      if(isConfirm) inputForm.orderBtnBar.get('confirmOrder).foreach(tool.doClick(_))
    }
  }

  final def _changeInit1(changeOrderId:String): Unit = {
      tool.raptor.orderDB.orderBundleMapForUI.get(changeOrderId) match {
        case Some(order) =>
          _setAsOrderChange1(order)
          openModel.changeFound = true
        case None =>
          // With no matching order, only the 'nari tab stays visible.
          Seq('nari,'normal,'jikan,'oco,'stream).foreach(inputForm.tab(_).isVisible = false)
          Seq('nari).foreach(x => inputForm.tab(x).isVisible = true)
          inputForm.changeTab('nari)
          if(inputForm.isRepeatTimeOrder){
            changeTitle("リピート時間指定成行注文変更(注文無し:" + changeOrderId + ")")
          } else {
            changeTitle("注文変更(注文無し:" + changeOrderId + ")")
          }
          openModel.changeFound = false
      }
  }

  override def fitSize() = onMeasure()
  override def kind = "openorder"
  override def sendCapturePrefix:String = "新規注文"
}
