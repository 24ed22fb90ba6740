/*
 * Builds and runs a window for placing a new order or changing an existing one. OpenOrder wraps an
 * OpenOrderForm and reads a param map to choose the opening tab and order type and to prefill
 * values. When the param names an order id, onInit switches to change mode and fills the form from
 * that order bundle once the order DB is ready. While the window is active, onResume subscribes to
 * the rate, account and kaikei feeds and forwards their data to the form; onPause and onDispose
 * remove those subscriptions through closeHandler and handlerStack. The companion object builds
 * the param maps that open this window, including an analyze variant keyed by selTabNo.
 */
package contents

import orderform._
import util._
import ui._
import desktop._
import raptor.RSide
import ui.UITool
import app.CPSettingHelper
import util.Conversions.map2RichMap
import scala.collection.mutable.Stack
import _root_.util.Log
import orderform.OpenOrderForm
import raptor.CP
import desktop.ScalableWindowContent
import desktop.OptionSettingListener
import desktop.AnalyzeMousePosContent
import desktop.EmptySettinger
import desktop.FitModeContent
import desktop.AutoSavableOnClose
import desktop.Content
import raptor.RDecimal
import raptor.RInt
import raptor.ROrderType
import raptor.RStraddle
import ui.Event
import orderform.OrderForm
import raptor.OrderBundle
import assist.IndividualWindowScaleRow
import assist.RowValue
import assist.SettingScreen
import util.Config

/**
 * isRepeatTimeOrder is handed to the form, and in onInit it overrides the param: the window then
 * always opens on the jikan tab with type TNARI, whatever tab code c holds.
 */
class OpenOrder(paramJson:String, isRepeatTimeOrder:Boolean) extends Log with EmptySettinger with FitModeContent
    with OptionSettingListener with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {
  changeTitle("新規注文")
  // Supplies values for rateanimetype, closeAutoSave and windowScale; getSettingScreen offers rows
  // under these same keys, so the keys must stay in step.
  setParamAsJson(paramJson, Map("rateanimetype"->"icon" 
      , "closeAutoSave"->"confirm", "windowScale"->Map("t"->"0","s"->100)
    ))
  
  /**
   * Holds listener handles pushed in onInit (order DB init) and onResume (account change, kaikei).
   * removeDBHandler pops and removes every one, so anything pushed here is undone on pause,
   * dispose or the next onInit.
   */
  private val handlerStack = Stack.empty[ListenerHandler]
  /**
   * Stays null until onInit runs. The onCPChange handler and onChangeOptionSettings both read it,
   * so they depend on onInit having run first.
   */
  var openModel:OpenModel = _
  val inputForm = new OpenOrderForm(isRepeatTimeOrder)
  /**
   * The market-rate subscription is kept apart from handlerStack. closeHandler removes it and sets
   * it back to null, so onResume can subscribe again without adding a second listener.
   */
  var rateHandler:ListenerHandler = _
  append(inputForm)
  
  // The form shares this content's param map. onParamApplied and onSaveParam assign it again
  // before the form reads or writes it.
  inputForm.param = param
  
  // fixed width; height follows the form's content
  onMeasure = () => {
    // doMeasure runs first so that scroll.h reflects the current content. The result is a fixed
    // width of 514 plus a height of scroll.h and the vertical padding: scroll.h 400 with 20 of top
    // and bottom padding gives (514, 420).
    inputForm.doMeasure
    (514, inputForm.scroll.h + padding.top_bottom)
  }
  
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    // The form's width is the client width minus left and right padding. The form is then offset
    // by the left and top padding.
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    // -1 is passed for height, so the form's height comes from its own content, in line with
    // onMeasure.
    inputForm.doLayoutWith(w, -1)
    inputForm.offset(x, y)
  }
  
  on('onCloseOpenExit){(e:Event) =>
    // Closing goes through the tool rather than this content, so the tool's normal close path
    // runs, including onPause and onDispose.
    tool.closeContent(this)
    e.consume
  }
  
  on('onCPChange){(e:Event) => 
    // Only a new order is retitled when the symbol changes. In change mode the title keeps the
    // order id set in onInit or _changeInit1.
    if(openModel.nonChangeMode){
      val cp = e.detail.asInstanceOf[CP]
      if(inputForm.isRepeatTimeOrder)
        changeTitle(s"リピート時間指定成行注文(${cp.text})")
      else
        changeTitle(s"新規注文(${cp.text})")
    }
    e.consume
  }

  private def removeDBHandler(): Unit = {
    // Pops until the stack is empty, so each handle is removed exactly once. A second call finds
    // the stack empty and does nothing.
    while (!handlerStack.isEmpty) handlerStack.pop().remove()
  }

  override def onInit(): Unit = {
    // Clears handles from an earlier init first, so running onInit again does not leave a second
    // order-DB listener behind.
    removeDBHandler()
    // With PA_INIT, onParamApplied skips handing param to the form (the constructor already did
    // that) and applies only the rate design and window scale.
    onParamApplied(Content.PA_INIT)
    openModel = new OpenModel
    // cp may arrive as an Int or a String: "3" becomes 3 before the cpMap lookup. Any other type
    // throws a MatchError, and a missing key leaves None.
    openModel.originCPOpt = param.get("cp").map(_ match {
      case x:Int => x 
      case x:String => x.toInt
    }).map { tool.raptor.cpMap(_) }
    // side, straddle, the pipsa values and clearPrice accept only the exact type shown, unlike cp
    // and lot; a String here throws a MatchError.
    openModel.originSideOpt = param.get("side").map { case x: Int => RSide.getByCode(x) }
    openModel.originLotOpt = param.get("lot").map(_ match {
      case x:Int => x 
      case x:String => x.toInt
    })
    openModel.originStraddleOpt = param.get("straddle").map { case x: Int => RStraddle.getByCode(x) }
    // Prices, triggers and trails arrive as Strings and are parsed into RDecimal. This matches
    // createParam, which stores price as a String.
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
    // closePips must already be a map; it is kept as it is in openModel.
    openModel.originClosePips = param.get("closePips").map { case x: Map[String, Any] => x }
    // These one-shot prefill keys are removed once copied into openModel, so onSaveParam does not
    // save them back with the window's param.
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
    // changeOrderId is null when param has no order key. It is also used below in change-mode
    // titles.
    val changeOrderId = param.get("order").map(_.asInstanceOf[String]).getOrElse(null)
    openModel.changeOrderId = changeOrderId
    // The tab code c defaults to nari and decides both the opening tab and the order type below.
    val c = (param.get("c").map(_.asInstanceOf[String]).getOrElse("nari"))
    // Trace: c = "csasi" opens the normal tab with type CSASI; "tsasi" opens jikan with TSASI;
    // "oco" opens oco with a null type; an unknown code falls back to nari with a null type.
    openModel.openTab = c match {
      case "nari" => 'nari
      case "stream" | "normal" | "jikan" | "oco" => Symbol(c)
      case "sasi" | "csasi" | "trail" | "bacsasi" => 'normal
      case "tnari" | "tsasi" | "tcsasi" => 'jikan
      case _ => 'nari
    }
    // A repeat time order overrides the tab chosen above.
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
      case _ => null
    }
    if(inputForm.isRepeatTimeOrder) openModel.oType = ROrderType.TNARI
    // The form receives openModel only here, after openTab, oType and every origin value are set,
    // so those assignments must stay above this call.
    inputForm.onInitTab(openModel)

    // In change mode, _changeInit1 runs now if the order DB is ready for the UI, or later from its
    // onInit event. That listener stays on handlerStack until removeDBHandler runs, including the
    // removeDBHandler in onPause.
    if(openModel.isChangeMode) {
      if(inputForm.isRepeatTimeOrder) {
        changeTitle("リピート時間指定成行注文変更(" + changeOrderId + ")")
      } else {
        changeTitle("注文変更(" + changeOrderId + ")")
      }
      if(tool.raptor.orderDB.isReadyForUI) {
        _changeInit1(changeOrderId)
      } else {
        handlerStack.push(tool.raptor.orderDB.on('onInit, (e:Event) =>  _changeInit1(changeOrderId)))
      }
    }
    // With setting 1, the saved noConfirmCheck value is restored (false if absent). Every other
    // value turns no-confirm off and unchecks the box.
    tool.appSetting.getOrderNoConfirmSetting() match {
      case 1 => 
        val isCheck = param.getOrElse("noConfirmCheck", false).asInstanceOf[Boolean] 
        inputForm.orderBtnBar.noConfirmCheck.foreach(_.isCheck = isCheck)
        inputForm.orderBtnBar.setNoConfirm(isCheck)
      case 0 | _ =>
        inputForm.orderBtnBar.noConfirmCheck.foreach(_.isCheck = false)
        inputForm.orderBtnBar.setNoConfirm(false)
    }
    // isAnalyzeMode is set by createParamForAnalyze. Here no-confirm is the inverse of isConfirm
    // and overrides the setting applied just above: isConfirm true sets no-confirm false before
    // confirmOrder is clicked.
    val isAnalyzeMode = param.getOrElse("isAnalyzeMode", false).asInstanceOf[Boolean]
    if(isAnalyzeMode) {
      // With isConfirm set, the confirm button is pressed right away
      val isConfirm = param.getOrElse("isConfirm", false).asInstanceOf[Boolean]
      inputForm.orderBtnBar.noConfirmCheck.foreach(_.isCheck = !isConfirm)
      inputForm.orderBtnBar.setNoConfirm(!isConfirm)
      if(isConfirm) inputForm.orderBtnBar.get('confirmOrder).foreach(tool.doClick(_))
    }
  }

  /**
   * Looks the order id up in orderBundleMapForUI. When the id is found, the form is filled for
   * change and changeFound is true. Otherwise only the nari tab stays visible and selected, the
   * title marks the order as missing, and changeFound is false.
   */
  final def _changeInit1(changeOrderId:String): Unit = {
      tool.raptor.orderDB.orderBundleMapForUI.get(changeOrderId) match {
        case Some(order) =>
          _setAsOrderChange1(order)
          openModel.changeFound = true
        case None =>
          // All five tabs are hidden first, then nari alone is shown again.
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

  /**
   * fitSize reuses onMeasure, so fitting gives the same fixed width and content-driven height.
   */
  override def fitSize() = onMeasure()
  override def kind = "openorder"
  /**
   * Prefix used when sending a capture of this window; the setting screen adds the sendCapture
   * footer item outside demo mode.
   */
  override def sendCapturePrefix:String = "新規注文"

  /**
   * Copies an existing order bundle into the tab picked by OpenOrderForm.getFormTabCode and locks
   * the fields a change may not alter: symbol, side, straddle and order types. o1 is the opening
   * order; o2 and o3 are read only in the order.count branches that use them. Origin values from
   * openModel are applied after the order's own values, so a param prefill replaces them.
   */
  private def _setAsOrderChange1(order: OrderBundle) = {
    // hide all forms except for the current form
    val tabCode = OpenOrderForm.getFormTabCode(order)
    Seq('nari, 'normal, 'jikan, 'oco, 'stream).foreach(x=> inputForm.tab(x).isVisible=false)
    inputForm.tab(tabCode).isVisible=true
    inputForm.changeTab(tabCode)
    tabCode match {
      case 'normal => {
        val tab = inputForm.tabNORM
        tab.ratePanelCP.cp = order.symbolCode
        tab.ratePanelCP.isEnabled = false
        tab.ratePanel.setCP(order.symbolCode)
        // The rate panel gets a current rate only if rateDB already has one for this symbol; later
        // rates arrive through the onResume rate listener.
        tool.raptor.rateDB.rate(order.symbolCode) foreach {x=> tab.ratePanel.setRate(x)}
        tab.availableLot.setCP(order.symbolCode)
        inputForm.tabNORM.buySellSelector.side = order.o1.buySellType
        inputForm.tabNORM.buySellSelector.isEnabled = false
        inputForm.tabNORM.straddleSelector.straddle = RStraddle.getByCode (order.o1.straddle.asInt)
        inputForm.tabNORM.straddleSelector.isEnabled = false
        inputForm.tabNORM.lot.valueOpt = Option(order.o1.orderQty.asInt)
        // getOTypeWithTrig splits the stored type into the form's type and a trigger flag. isTrig
        // then decides below whether the trigger input is shown.
        val (otype, isTrig) = OrderForm.getOTypeWithTrig(order.o1.orderType)
        inputForm.tabNORM.orderType.changeOrderType(otype)
        inputForm.tabNORM.orderType.setReadOnly()
        inputForm.tabNORM.orderType.side = order.o1.buySellType
        inputForm.tabNORM.expire.expireType = order.o1.orderExpireType
        inputForm.tabNORM.expire.expireDate = order.o1.orderExpireDate
        inputForm.tabNORM.expire.expireTime = order.o1.orderExpireTime
        
        inputForm.tabNORM.rateInput.cp = order.symbolCode
        inputForm.tabNORM.rateInput.side = inputForm.tabNORM.buySellSelector.side
        inputForm.tabNORM.trigInput.side = inputForm.tabNORM.buySellSelector.side
        inputForm.tabNORM.rateInput.otype = otype
        // SASI shows the order price. Every other type, CSASI and BACSASI included, shows the
        // trigger price, so that case and the default give the same value.
        inputForm.tabNORM.rateInput.setValueAsRate(otype match {
          case ROrderType.SASI => order.o1.orderPrice
          case ROrderType.CSASI | ROrderType.BACSASI => order.o1.triggerPrice
          case _ => order.o1.triggerPrice
        })
        // An originPrice1 from the param replaces the rate just set.
        openModel.originPrice1 foreach {p=> inputForm.tabNORM.rateInput.setValueAsRate(p)}
        // The trail value is originTrail1 when given, otherwise the order's adjPrice.
        inputForm.tabNORM.trail.valueOpt = Option(openModel.originTrail1.getOrElse(order.o1.adjPrice))
        inputForm.tabNORM.trigInput.cp = order.symbolCode
        inputForm.tabNORM.trigInput.isUse = isTrig
        // トリガーは変更不可
        inputForm.tabNORM.trigInput.checkbox.isEnabled = false
        inputForm.tabNORM.trigInput.value = order.o1.activatePrice
        openModel.originTrigger foreach {p=> inputForm.tabNORM.trigInput.value = p}
        // With a trigger the input is shown, and it stays editable only while
        // orderStatus.isInOrder is false; without one it is hidden.
        if (isTrig) {
          inputForm.tabNORM.trigInput.show()
          if (order.o1.orderStatus.isInOrder) {
            // トリガーは変更不可
              inputForm.tabNORM.trigInput.isEnabled = false
          } else {
            inputForm.tabNORM.trigInput.isEnabled = true
          }
        } else {
          inputForm.tabNORM.trigInput.hide()
        }
          
        // show only the close-order tab that matches the number of orders
        order.count match {
          // A single order has no close orders, so only the none close tab is offered.
          case 1 => {
            Seq('none, 'pips, 'done, 'oco) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = false)
            Seq('none) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = true)
            inputForm.tabNORM.closePain.changeTab('none)
          }
          // Two orders put o2 in the done tab with its type fixed. The rate row opens only if o2
          // has a positive order or trigger price, and the pip row only if o2 uses pips.
          case 2 => {
            Seq('none, 'pips, 'done, 'oco) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = false)
            Seq('done) foreach (t=> inputForm.tabNORM.closePain.closeTab(t).isVisible = true)
            inputForm.tabNORM.closePain.changeTab('done)
            
            val tab = inputForm.tabNORM.closePain.tabDone
            tab.orderType.changeOrderType(order.o2.orderType)
            tab.orderType.setReadOnly()
            tab.orderType.side = order.o2.buySellType
            tab.rateInput.diffRow.setReadOnly (true)
            tab.rateInput.rateRow.setReadOnly (true)
            tab.rateInput.cp = order.o1.symbolCode
            tab.rateInput.lot = order.o1.orderQty.asInt
            // Option guards null prices. Trace: orderPrice null and triggerPrice 150.5 give signum
            // 0 and 1, so the rate row opens; both null or zero keep it read-only.
            if (Option(order.o2.orderPrice).map(_.signum).getOrElse(0) > 0 || Option(order.o2.triggerPrice).map(_.signum).getOrElse(0) > 0) {
              tab.rateInput.setValueAsRate (order.o2.orderType match {
                case ROrderType.SASI => order.o2.orderPrice
                case ROrderType.CSASI | ROrderType.BACSASI => order.o2.triggerPrice
                case _ => null
              })
              tab.rateInput.rateRow.setReadOnly (false)
            }
            openModel.originPrice2 foreach {p=> tab.rateInput.setValueAsRate (p)}
            if (order.o2.isPipUsing) {
              tab.rateInput.setValueAsPipsa (order.o2.pipSpread)
              tab.rateInput.diffRow.setReadOnly (false)
              // originPipsa1 replaces the pip spread only when o2 uses pips.
              openModel.originPipsa1 foreach {p=> tab.rateInput.setValueAsPipsa (p)}
            }
            tab.trail.valueOpt = Option(openModel.originTrail2.getOrElse(order.o2.adjPrice))
          }
          // Three orders fill the two legs of the oco close tab from o2 and o3, following the
          // done-case rules. The close tab selector itself is disabled.
          case 3 => {
            Seq('none, 'pips, 'done, 'oco) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = false)
                Seq('oco) foreach (t=> inputForm.tabNORM.closePain.closeTab(t).isVisible = true)
            inputForm.tabNORM.closePain.changeTab('oco)
            inputForm.tabNORM.closePain.closeTab.isEnabled = false
            
            val tab = inputForm.tabNORM.closePain.tabOco
            tab.label.isEnabled = false
            tab.rateInput1.diffRow.setReadOnly (true)
            tab.rateInput1.rateRow.setReadOnly (true)
            tab.rateInput1.cp = order.o1.symbolCode
            tab.rateInput1.lot = order.o1.orderQty.asInt
            if (Option(order.o2.orderPrice).map(_.signum).getOrElse(0) > 0 || Option(order.o2.triggerPrice).map(_.signum).getOrElse(0) > 0) {
              tab.rateInput1.setValueAsRate (order.o2.orderType match {
                case ROrderType.SASI => order.o2.orderPrice
                case ROrderType.CSASI | ROrderType.BACSASI => order.o2.triggerPrice
                case _ => null
              })
              tab.rateInput1.rateRow.setReadOnly (false)
            }
            openModel.originPrice2 foreach {p=> tab.rateInput1.setValueAsRate (p)}
            if (order.o2.isPipUsing) {
              tab.rateInput1.setValueAsPipsa (order.o2.pipSpread)
              tab.rateInput1.diffRow.setReadOnly (false)
              // o2 takes originPrice2 and originPipsa1, and o3 below takes originPrice3 and
              // originPipsa2.
              openModel.originPipsa1 foreach {p=> tab.rateInput1.setValueAsPipsa (p)}
            }
            tab.orderType.changeOrderType(order.o3.orderType)
            tab.orderType.setReadOnly()
            tab.orderType.side = order.o3.buySellType
            tab.rateInput2.diffRow.setReadOnly (true)
            tab.rateInput2.rateRow.setReadOnly (true)
            tab.rateInput2.cp = order.o1.symbolCode
            tab.rateInput2.lot = order.o1.orderQty.asInt
            if (Option(order.o3.orderPrice).map(_.signum).getOrElse(0) > 0 || Option(order.o3.triggerPrice).map(_.signum).getOrElse(0) > 0) {
              tab.rateInput2.setValueAsRate (order.o3.orderType match {
                case ROrderType.SASI => order.o3.orderPrice
                case ROrderType.CSASI | ROrderType.BACSASI => order.o3.triggerPrice
                case _ => null
              })
              tab.rateInput2.rateRow.setReadOnly (false)
            }
            openModel.originPrice3 foreach {p=> tab.rateInput2.setValueAsRate (p)}
            if (order.o3.isPipUsing) {
              tab.rateInput2.setValueAsPipsa (order.o3.pipSpread)
              tab.rateInput2.diffRow.setReadOnly (false)
              openModel.originPipsa2 foreach {p=> tab.rateInput2.setValueAsPipsa (p)}
            }
            tab.trail.valueOpt = Option(openModel.originTrail3.getOrElse(order.o3.adjPrice))
          }
        }
      }
      // For a timed order the symbol, side, straddle and type are locked like the normal tab, and
      // o1's expiry also fills the repeat fields.
      case 'jikan => {
        val tab = inputForm.tabJIKAN
        tab.ratePanelCP.cp = order.symbolCode
        tab.ratePanelCP.isEnabled = false
        tab.ratePanel.setCP(order.symbolCode)
        tool.raptor.rateDB.rate(order.symbolCode) foreach {x=> tab.ratePanel.setRate(x)}
        tab.availableLot.setCP(order.symbolCode)
        inputForm.tabJIKAN.buySellSelector.side = order.o1.buySellType
        inputForm.tabJIKAN.buySellSelector.isEnabled = false
        inputForm.tabJIKAN.straddleSelector.straddle = RStraddle.getByCode (order.o1.straddle.asInt)
        inputForm.tabJIKAN.straddleSelector.isEnabled = false
        inputForm.tabJIKAN.lot.valueOpt = Option(order.o1.orderQty.asInt)
        
        inputForm.tabJIKAN.orderType.changeOrderType(order.o1.orderType)
        inputForm.tabJIKAN.orderType.setReadOnly()
        inputForm.tabJIKAN.orderType.side = order.o1.buySellType
        
        inputForm.tabJIKAN.expireGTD.expireDate = order.o1.orderExpireDate
        inputForm.tabJIKAN.expireGTD.expireTime = order.o1.orderExpireTime
        // resetRepeat runs before the time and repeat fields are set, so the values below are not
        // cleared by it.
        inputForm.tabJIKAN.resetRepeat()
        
        // The order's expire time and date are reused as the repeat time and repeat date;
        // repeatEnd comes from repeatEndDate.
        inputForm.tabJIKAN.time.value = order.o1.orderExpireTime
        inputForm.tabJIKAN.repeatDate.value = order.o1.orderExpireDate
        inputForm.tabJIKAN.repeatEnd.value = order.o1.repeatEndDate
        
        // TSASI shows the order price and TCSASI the trigger price; other types pass null to
        // setValueAsRate.
        inputForm.tabJIKAN.rateInput.setValueAsRate(order.o1.orderType match {
          case ROrderType.TSASI => order.o1.orderPrice
          case ROrderType.TCSASI => order.o1.triggerPrice
          case _ => null
        })
        openModel.originPrice1 foreach {p=> inputForm.tabJIKAN.rateInput.setValueAsRate(p)}
        
        order.count match {
          case 1 => {
            // Every close tab is hidden through allTabs rather than a fixed list, then none is
            // shown.
            inputForm.tabJIKAN.closePain.closeTab.allTabs.foreach {p=> p.isVisible=false}
            Seq('none) foreach (t=> inputForm.tabJIKAN.closePain.closeTab(t).isVisible = true)
            inputForm.tabJIKAN.closePain.changeTab('none)
          }
          case 2 => {
            // a second order that is not a timed one goes to the pips tab, otherwise to the jikan tab
            if (order.o2.orderType != ROrderType.TNARI && order.o2.orderType != ROrderType.TSASI && order.o2.orderType != ROrderType.TCSASI) {
              inputForm.tabJIKAN.closePain.closeTab.allTabs.foreach {p=> p.isVisible=false}
              Seq('pips) foreach (t=> inputForm.tabJIKAN.closePain.closeTab(t).isVisible = true)
              inputForm.tabJIKAN.closePain.changeTab('pips)
              // Every pips input starts read-only, and the match on o2's type enables just one:
              // pip input 1 for SASI, pip input 2 for CSASI or BACSASI, trail input 2 for TRAIL.
              // Other types leave all of them read-only.
              inputForm.tabJIKAN.closePain.tabPips.otypeLabel1.isEnabled = false
              inputForm.tabJIKAN.closePain.tabPips.otypeInput2.setReadOnly()
              inputForm.tabJIKAN.closePain.tabPips.otypeInput2.inputOtype.side = order.o2.buySellType
              inputForm.tabJIKAN.closePain.tabPips.pipInput1.setReadOnly(true)
              inputForm.tabJIKAN.closePain.tabPips.pipInput2.setReadOnly(true)
              inputForm.tabJIKAN.closePain.tabPips.trailInput2.setReadOnly(true)
              order.o2.orderType match {
                case ROrderType.SASI => {
                  inputForm.tabJIKAN.closePain.tabPips.otypeLabel1.isUse = true
                  inputForm.tabJIKAN.closePain.tabPips.pipInput1.setReadOnly(false)
                  inputForm.tabJIKAN.closePain.tabPips.pipInput1.valueOpt = Option(RDecimal(order.o2.pipSpread.toString))
                  openModel.originPipsa1 foreach {p=> inputForm.tabJIKAN.closePain.tabPips.pipInput1.valueOpt = Option(RDecimal(p.asInt))}
                }
                case ROrderType.CSASI | ROrderType.BACSASI => {
                  inputForm.tabJIKAN.closePain.tabPips.otypeInput2.inputOtype.changeOrderType(order.o2.orderType)
                  inputForm.tabJIKAN.closePain.tabPips.otypeInput2.isUse = true
                  inputForm.tabJIKAN.closePain.tabPips.pipInput2.setReadOnly(false)
                  inputForm.tabJIKAN.closePain.tabPips.pipInput2.valueOpt = Option(RDecimal(order.o2.pipSpread.toString))
                  openModel.originPipsa2 foreach {p=> inputForm.tabJIKAN.closePain.tabPips.pipInput2.valueOpt = Option(RDecimal(p.asInt))}
                }
                case ROrderType.TRAIL => {
                  inputForm.tabJIKAN.closePain.tabPips.otypeInput2.inputOtype.changeOrderType(order.o2.orderType)
                  inputForm.tabJIKAN.closePain.tabPips.otypeInput2.isUse = true
                  inputForm.tabJIKAN.closePain.tabPips.trailInput2.setReadOnly(false)
                  inputForm.tabJIKAN.closePain.tabPips.trailInput2.valueOpt = Option(order.o2.adjPrice)
                  openModel.originTrail2 foreach {p=> inputForm.tabJIKAN.closePain.tabPips.trailInput2.valueOpt = Option(p)}
                }
                case _ => null
              }
            } else {
              // A timed close order goes to the jikan close tab with o2's type, side and expiry
              // fixed. Pips are editable only for TSASI and TCSASI; TNARI keeps them read-only.
              inputForm.tabJIKAN.closePain.closeTab.allTabs.foreach {p=> p.isVisible=false}
              Seq('jikan) foreach (t=> inputForm.tabJIKAN.closePain.closeTab(t).isVisible = true)
              inputForm.tabJIKAN.closePain.changeTab('jikan)
              inputForm.tabJIKAN.closePain.tabJikan.orderType.changeOrderType(order.o2.orderType)
              inputForm.tabJIKAN.closePain.tabJikan.orderType.side = order.o2.buySellType
              inputForm.tabJIKAN.closePain.tabJikan.orderType.isEnabled = false
              inputForm.tabJIKAN.closePain.tabJikan.orderType.setReadOnly()
              order.o2.orderType match {
                case ROrderType.TNARI => inputForm.tabJIKAN.closePain.tabJikan.pipInput.setReadOnly(true)
                case ROrderType.TSASI | ROrderType.TCSASI => {
                  inputForm.tabJIKAN.closePain.tabJikan.pipInput.setReadOnly(false)
                  inputForm.tabJIKAN.closePain.tabJikan.pipInput.valueOpt = Option(RDecimal(order.o2.pipSpread.toString))
                  openModel.originPipsa1 foreach {p=> inputForm.tabJIKAN.closePain.tabJikan.pipInput.valueOpt = Option(RDecimal(p.asInt))}
                }
                case _ =>
              }
              inputForm.tabJIKAN.closePain.tabJikan.expireGTD.expireDate = order.o2.orderExpireDate
              inputForm.tabJIKAN.closePain.tabJikan.expireGTD.expireTime = order.o2.orderExpireTime
            }
          }
          // Three orders always use the pips tab. o2 fills pip input 1, which is enabled whatever
          // its type, and o3's type decides whether pip input 2 or trail input 2 is enabled.
          case 3 => {
            inputForm.tabJIKAN.closePain.closeTab.allTabs.foreach {p=> p.isVisible=false}
            Seq('pips) foreach (t=> inputForm.tabJIKAN.closePain.closeTab(t).isVisible = true)
            inputForm.tabJIKAN.closePain.changeTab('pips)
            inputForm.tabJIKAN.closePain.tabPips.otypeLabel1.isEnabled = false
            inputForm.tabJIKAN.closePain.tabPips.otypeInput2.setReadOnly()
            inputForm.tabJIKAN.closePain.tabPips.pipInput1.setReadOnly(true)
            inputForm.tabJIKAN.closePain.tabPips.pipInput2.setReadOnly(true)
            inputForm.tabJIKAN.closePain.tabPips.trailInput2.setReadOnly(true)
            inputForm.tabJIKAN.closePain.tabPips.otypeLabel1.isUse = true
            inputForm.tabJIKAN.closePain.tabPips.otypeInput2.isUse = true
            inputForm.tabJIKAN.closePain.tabPips.pipInput1.setReadOnly(false)
            inputForm.tabJIKAN.closePain.tabPips.pipInput1.valueOpt = Option(RDecimal(order.o2.pipSpread.toString))
            openModel.originPipsa1 foreach {p=> inputForm.tabJIKAN.closePain.tabPips.pipInput1.valueOpt = Option(RDecimal(p.asInt))}
            inputForm.tabJIKAN.closePain.tabPips.otypeInput2.inputOtype.changeOrderType(order.o3.orderType)
            inputForm.tabJIKAN.closePain.tabPips.otypeInput2.inputOtype.side = order.o3.buySellType
            order.o3.orderType match {
              case ROrderType.CSASI | ROrderType.BACSASI => {
                inputForm.tabJIKAN.closePain.tabPips.pipInput2.setReadOnly(false)
                inputForm.tabJIKAN.closePain.tabPips.pipInput2.valueOpt = Option(RDecimal(order.o3.pipSpread.toString))
                openModel.originPipsa2 foreach {p=> inputForm.tabJIKAN.closePain.tabPips.pipInput2.valueOpt = Option(RDecimal(p.asInt))}
              }
              case ROrderType.TRAIL => {
                inputForm.tabJIKAN.closePain.tabPips.trailInput2.setReadOnly(false)
                inputForm.tabJIKAN.closePain.tabPips.trailInput2.valueOpt = Option(order.o3.adjPrice)
                openModel.originTrail3 foreach {p=> inputForm.tabJIKAN.closePain.tabPips.trailInput2.valueOpt = Option(p)}
              }
              case _ => null
            }
          }
        }
      }
      // Both OCO legs get fixed types. A leg shows its order price for SASI, its trigger price for
      // CSASI or BACSASI, and its trail value for TRAIL.
      case 'oco => {
        val tab = inputForm.tabOCO
        tab.ratePanelCP.cp = order.symbolCode
        tab.ratePanelCP.isEnabled = false
        tab.ratePanel.setCP(order.symbolCode)
        tool.raptor.rateDB.rate(order.symbolCode) foreach {x=> tab.ratePanel.setRate(x)}
        tab.availableLot.setCP(order.symbolCode)
        tab.buySellSelector.side = order.o1.buySellType
        tab.buySellSelector.isEnabled = false
        tab.straddleSelector.straddle = RStraddle.getByCode (order.o1.straddle.asInt)
        tab.straddleSelector.isEnabled = false
        tab.lot.valueOpt = Option(order.o1.orderQty.asInt)
        tab.expire.expireType = order.o1.orderExpireType
        tab.expire.expireDate = order.o1.orderExpireDate
        tab.expire.expireTime = order.o1.orderExpireTime
        
        // first order
        tab.orderType1.changeOrderType(order.o1.orderType)
        tab.orderType1.setReadOnly()
        tab.orderType1.side = order.o1.buySellType
        order.o1.orderType match {
          case ROrderType.SASI => tab.rateInput1.setValueAsRate(order.o1.orderPrice)
          case ROrderType.CSASI | ROrderType.BACSASI => tab.rateInput1.setValueAsRate(order.o1.triggerPrice)
          case ROrderType.TRAIL => tab.trailInput1.valueOpt = Option(openModel.originTrail1.getOrElse(order.o1.adjPrice))
          case _ => null
        }
        // originPrice1 and originPrice2 are applied whatever the leg's order type.
        openModel.originPrice1 foreach {p=> tab.rateInput1.setValueAsRate(p)}
        // second order
        tab.orderType2.changeOrderType(order.o2.orderType)
        tab.orderType2.setReadOnly()
        tab.orderType2.side = order.o2.buySellType
        order.o2.orderType match {
          case ROrderType.SASI => tab.rateInput2.setValueAsRate(order.o2.orderPrice)
          case ROrderType.CSASI | ROrderType.BACSASI => tab.rateInput2.setValueAsRate(order.o2.triggerPrice)
          case ROrderType.TRAIL => tab.trailInput2.valueOpt = Option(openModel.originTrail2.getOrElse(order.o2.adjPrice))
          case _ => null
        }
        openModel.originPrice2 foreach {p=> tab.rateInput2.setValueAsRate(p)}
      }
    }
  }

  private def closeHandler {
    // Removes the rate listener if there is one and nulls it, so repeated calls do nothing.
    if (rateHandler != null) {
      rateHandler.remove()
      rateHandler = null
    }
  }
  /**
   * このウィンドウが開いた時
   */
  override def onResume = {

    // closeHandler runs first so that resuming twice does not leave two rate listeners.
    closeHandler
    rateHandler = tool.raptor.rateDB.onMKTForUi {
      rate =>
        // Each market rate goes only to the currently selected pane.
        inputForm.getSelectedPainOpt.foreach(_.setRate(rate))
    }

    // Account data is pushed on every change, and once more below if the account DB is already
    // ready, so the form need not wait for the next change.
    handlerStack push tool.raptor.accountDB.on(
      'onChangeAccount)(
      (evt: Event) => {
        Option(tool.raptor.accountDB.accoutForUi).foreach(inputForm.setAccountForAll(_))
      })
    if(tool.raptor.accountDB.isReadyForUI){
      Option(tool.raptor.accountDB.accoutForUi).foreach(inputForm.setAccountForAll(_))
    }
    
    // Kaikei results reach the form only when the event fires; nothing is pushed at resume.
    handlerStack push tool.raptor.kaikei.onKaikei(
      (evt: Event) => {
        Option(tool.raptor.kaikei.resultForUi).foreach(inputForm.setKaikeiForAll(_))
      })
      
    inputForm.getSelectedPainOpt.foreach(_.onResumeTab)

    // Window scale is applied again on each resume.
    applyWindowScale
  }
  /**
   * このウィンドウが閉じた時
   */
  override def onPause = {
    // Undoes what onResume registered: the rate listener through closeHandler, the account and
    // kaikei listeners through removeDBHandler. That call also drops a pending order-DB onInit
    // listener pushed by onInit.
    closeHandler
    inputForm.pause
    removeDBHandler
  }

  /**
   * このウィンドウが破棄される時
   */
  override def onDispose {
    // Same cleanup as onPause, and the form is disposed as well.
    closeHandler
    inputForm.dispose
    removeDBHandler
    info("OpenOrder : disposed")
  }

  /**
   * オプション設定が変更された時
   */
  override def onChangeOptionSettings() {
    // Only the selected pane is updated. Outside change mode, the title is refreshed from its
    // tabCP text, and revalidate runs last.
    inputForm.getSelectedPainOpt.foreach {
      p =>
        p.onChangeOptionSettings
        if (openModel.nonChangeMode()) {
          if (inputForm.isRepeatTimeOrder()){
            changeTitle("リピート時間指定成行注文(" + p.tabCP.text + ")")
          } else {
            changeTitle("新規注文(" + p.tabCP.text + ")")
          }
        }
        p.revalidate
    }
  }

  /**
   * パラメータが適用される時
   */
  override def onParamApplied(paStatus: Int) = {
    
    // On PA_INIT the form already holds param from the constructor; later applications pass param
    // again and call applyParam with the status.
    if(Content.PA_INIT != paStatus){
      inputForm.param = param 
      inputForm.applyParam(paStatus)
    }
    // The rate design is parsed from param rateDesign and set on every pane, on init too.
    inputForm.panes.foreach(_.ratePanel.setDesign(RateDesignModel.parse(param.get("rateDesign"))))
    
    applyWindowScale()
  }

  /**
   * パラメータを保存する時
   */
  override def onSaveParam() = {
    // The selected tab's id is saved as c, which onInit reads to pick the opening tab on the next
    // load.
    param += ("c" -> inputForm.tab.selectedTabId.name)
    inputForm.param = param
    inputForm.saveParam()
  }

  /**
   * オプションウィンドウを作る必要がある時
   */
  override def getSettingScreen(): SettingScreen = {

    val s = Content.createBaseSetting
    
    // The closeAutoSave row appears only when enableAutoSave is true. Row keys match the defaults
    // given to setParamAsJson.
    if(enableAutoSave){
      s.addRow("closeAutoSave", "終了時のレイアウト保存", RowValue.radio(Seq("save" -> "保存する", "noSave" -> "保存しない", "confirm" -> "毎回確認する")))
    }
    
    s.addRow("windowScale", "表示倍率", new IndividualWindowScaleRow(tool.getWindowControler(this)))
    s.addRow("rateanimetype", "レート更新時の表示方法", RowValue.radio(Seq("anime" -> "背景色アニメ", "icon" -> "アイコン表示")))
    // A design change is written into param at once and applied to every pane, matching what
    // onParamApplied sets up at init.
    s.addRow("rateDesign", "レートデザイン", new RateDesignSetting.DesignRow({ m =>
      param("rateDesign") = m.toMap
      inputForm.panes.foreach(_.ratePanel.setDesign(m))
    }))

    // The capture-send footer item is left out in demo mode; the template item is always added.
    if (!Config.isDEMO)
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")

    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")

    s
  }

}

/**
 * Builds the param maps that open an OpenOrder; their keys are the ones onInit reads and then
 * removes.
 */
object OpenOrder {
  /**
   * Fills cp, side, straddle, lot and clearPrice, taking defaults when cp is null or the lot or
   * straddle is None. c, price and closePips are added only when given.
   */
  def createParam(
    tool: UITool,
    side: RSide,
    _cp: raptor.CP = null,
    _lotOpt: Option[Long] = None,
    _straddleOpt: Option[raptor.RStraddle] = None,
    tabCode: String = null,
    price: raptor.RDecimal = null,
    closePips: Option[Map[String, Any]] = None
  ) = {
    val cp = Option(_cp).getOrElse(defaultCp(tool))
    val initSet = CPSettingHelper(tool).get(cp)

    // An explicit lot wins over the per-symbol default from CPSettingHelper; defaultLot applies
    // only when both are None.
    val lotOpt = _lotOpt orElse defaultLotFor(initSet)
    val straddle = _straddleOpt getOrElse defaultStraddle(tool)

    val p = collection.mutable.HashMap[String, Any](
      "cp" -> cp.code,
      "side" -> side.code,
      "straddle" -> straddle.code,
      "lot" -> lotOpt.getOrElse(defaultLot).toInt, // a JSON param holds no Long
      "clearPrice" -> true
    )
    // Without a tabCode no c key is written, so onInit falls back to nari.
    if (tabCode != null) p += ("c" -> tabCode)
    // price is stored as a String, matching the String case onInit uses for price.
    if (price != null) p += ("price" -> price.toString)
    closePips foreach { putPips(p, _) }
    p.toMap
  }
  /**
   * Starts from createParam for the clicked side, symbol and straddle with the default lot, then
   * adds isAnalyzeMode so onInit applies isConfirm. selTabNo picks the tab code and the nested
   * close-tab settings.
   */
  def createParamForAnalyze(tool: UITool, oci: OrderClickInfoForOpenOrder, cpCount:Int, clickParamList:Seq[ClickParam]) = {
    val param = collection.mutable.HashMap[String, Any]()
    val side = oci.clickParam.side
    val cp = tool.raptor.cpMap(oci.cpCode)
    // A null straddle becomes None here, letting createParam use defaultStraddle.
    val straddle = Option(oci.straddle)

    param ++= createParam(tool, side, cp, None, straddle)
    param += ("isAnalyzeMode" -> true)

    // Each order type missing from oci falls back to defaultOrderType.
    val openOrderType1 = oci.openOrderType1.map(orderTypeOf).getOrElse(defaultOrderType)
    val openOrderType2 = oci.openOrderType2.map(orderTypeOf).getOrElse(defaultOrderType)
    val closeOrderType1 = oci.closeOrderType1.map(orderTypeOf).getOrElse(defaultOrderType)
    val closeOrderType2 = oci.closeOrderType2.map(orderTypeOf).getOrElse(defaultOrderType)

    // Trace: selTabNo 23 sets c to normal with openOrderType1 and a done close tab using
    // closeOrderType1. An unlisted value adds no c, so onInit opens nari.
    oci.selTabNo match {
      case 11 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 12 => {
        param += ("c" -> "nari")
        // Both pips entries carry u as false along with their preset type.
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 13 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"done", "done"->Map("otype"->Map("o"->closeOrderType1)))))
      }
      case 14 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"oco", "oco"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 21 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 22 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 23 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"done", "done"->Map("otype"->Map("o"->closeOrderType1)))))
      }
      case 24 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"oco", "oco"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 31 => {
        param += ("c" -> "jikan")
        param += ("jikan" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 32 => {
        param += ("c" -> "jikan")
        param += ("jikan" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 33 => {
        param += ("c" -> "jikan")
        param += ("jikan" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"jikan", "jikan"->Map("otype"->Map("o"->closeOrderType1)))))
      }
      case 41 => {
        param += ("c" -> "oco")
        param += ("oco" -> Map("otype1"->Map("o" -> openOrderType1),"otype2"->Map("o" -> openOrderType2)))
      }
      case 51 => {
        param += ("c" -> "stream")
        param += ("stream" -> Map("closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 52 => {
        param += ("c" -> "stream")
        param += ("stream" -> Map("closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case _ =>
    }

    // selTabNo, isConfirm, cpCount and the click params are stored as well; onInit reads isConfirm
    // from these.
    param += ("selTabNo" -> oci.selTabNo)
    param += ("isConfirm" -> oci.isConfirm)
    param += ("cpCount" -> cpCount)
    // Each ClickParam is turned into a map by CalcPanelListener.clickParamToMap before it is
    // stored.
    val clickParams = clickParamList.map { CalcPanelListener.clickParamToMap(_) }
    param += ("clickParam" -> clickParams)
    Json.marshal(param.toMap)
    // The result is an immutable copy of the built map.
    param.toMap
  }
}
