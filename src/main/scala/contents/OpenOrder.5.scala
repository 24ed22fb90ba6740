package contents

import desktop.AnalyzeMousePosContent
import desktop.AutoSavableOnClose
import desktop.EmptySettinger
import desktop.FitModeContent
import desktop.OptionSettingListener
import desktop.ScalableWindowContent
import orderform.OpenOrderForm
import orderform.OrderForm
import raptor.OrderBundle
import raptor.RDecimal
import raptor.ROrderType
import raptor.RStraddle
import util.Log

class OpenOrder extends Log with EmptySettinger with FitModeContent
with OptionSettingListener with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {

  /**
   * Loads an existing order into the input form for changing it. Fields that cannot change are
   * disabled or set read-only. In each block the order's own value is written first and a defined
   * openModel.origin* value is written after it, so the openModel value wins; swapping that order
   * drops it.
   */
  private def _setAsOrderChange1(order: OrderBundle) = {
    // hide all forms except for the current form
    val tabCode = OpenOrderForm.getFormTabCode(order)
    // Every form tab is hidden and only the order's tab is shown, so the user cannot switch to a
    // different form type while changing.
    Seq('nari, 'normal, 'jikan, 'oco, 'stream).foreach(x=> inputForm.tab(x).isVisible=false)
    inputForm.tab(tabCode).isVisible=true
    inputForm.changeTab(tabCode)
    // Only 'normal, 'jikan and 'oco have a branch here; any other code, such as 'nari or 'stream,
    // fails with a MatchError after its tab has already been made visible.
    tabCode match {
      case 'normal => {
        val tab = inputForm.tabNORM
        tab.ratePanelCP.cp = order.symbolCode
        // The symbol is fixed to the order's own, so the selector is disabled.
        tab.ratePanelCP.isEnabled = false
        tab.ratePanel.setCP(order.symbolCode)
        tool.raptor.rateDB.rate(order.symbolCode) foreach {x=> tab.ratePanel.setRate(x)}
        tab.availableLot.setCP(order.symbolCode)
        inputForm.tabNORM.buySellSelector.side = order.o1.buySellType
        inputForm.tabNORM.buySellSelector.isEnabled = false
        inputForm.tabNORM.straddleSelector.straddle = RStraddle.getByCode (order.o1.straddle.asInt)
        inputForm.tabNORM.straddleSelector.isEnabled = false
        inputForm.tabNORM.lot.valueOpt = Option(order.o1.orderQty.asInt)
        // Splits the stored order type into the type shown in the selector and a flag for whether
        // a trigger is attached.
        val (otype, isTrig) = OrderForm.getOTypeWithTrig(order.o1.orderType)
        inputForm.tabNORM.orderType.changeOrderType(otype)
        inputForm.tabNORM.orderType.setReadOnly()
        inputForm.tabNORM.orderType.side = order.o1.buySellType
        inputForm.tabNORM.expire.expireType = order.o1.orderExpireType
        inputForm.tabNORM.expire.expireDate = order.o1.orderExpireDate
        inputForm.tabNORM.expire.expireTime = order.o1.orderExpireTime
        
        inputForm.tabNORM.rateInput.cp = order.symbolCode
        // Copies the side from the selector set above, so this has to stay after that line.
        inputForm.tabNORM.rateInput.side = inputForm.tabNORM.buySellSelector.side
        inputForm.tabNORM.trigInput.side = inputForm.tabNORM.buySellSelector.side
        inputForm.tabNORM.rateInput.otype = otype
        // Only SASI shows orderPrice; CSASI, BACSASI and every other type show triggerPrice.
        inputForm.tabNORM.rateInput.setValueAsRate(otype match {
          case ROrderType.SASI => order.o1.orderPrice
          case ROrderType.CSASI | ROrderType.BACSASI => order.o1.triggerPrice
          case _ => order.o1.triggerPrice
        })
        openModel.originPrice1 foreach {p=> inputForm.tabNORM.rateInput.setValueAsRate(p)}
        // A defined originTrail1 wins over the order's adjPrice; a null adjPrice with no openModel
        // value gives None.
        inputForm.tabNORM.trail.valueOpt = Option(openModel.originTrail1.getOrElse(order.o1.adjPrice))
        inputForm.tabNORM.trigInput.cp = order.symbolCode
        inputForm.tabNORM.trigInput.isUse = isTrig
        // トリガーは変更不可
        inputForm.tabNORM.trigInput.checkbox.isEnabled = false
        inputForm.tabNORM.trigInput.value = order.o1.activatePrice
        openModel.originTrigger foreach {p=> inputForm.tabNORM.trigInput.value = p}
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
          case 1 => {
            Seq('none, 'pips, 'done, 'oco) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = false)
            Seq('none) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = true)
            inputForm.tabNORM.closePain.changeTab('none)
          }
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
            // The close order's lot is taken from o1, not o2.
            tab.rateInput.lot = order.o1.orderQty.asInt
            // The price row becomes editable only when o2 has a positive order or trigger price.
            // Option turns a null price into signum 0, so null, zero and negative prices all leave
            // the row read-only.
            if (Option(order.o2.orderPrice).map(_.signum).getOrElse(0) > 0 || Option(order.o2.triggerPrice).map(_.signum).getOrElse(0) > 0) {
              tab.rateInput.setValueAsRate (order.o2.orderType match {
                case ROrderType.SASI => order.o2.orderPrice
                case ROrderType.CSASI | ROrderType.BACSASI => order.o2.triggerPrice
                // Types other than SASI, CSASI and BACSASI pass null as the rate.
                case _ => null
              })
              tab.rateInput.rateRow.setReadOnly (false)
            }
            openModel.originPrice2 foreach {p=> tab.rateInput.setValueAsRate (p)}
            if (order.o2.isPipUsing) {
              tab.rateInput.setValueAsPipsa (order.o2.pipSpread)
              tab.rateInput.diffRow.setReadOnly (false)
              // The openModel pip value overrides only when the order itself uses pips.
              openModel.originPipsa1 foreach {p=> tab.rateInput.setValueAsPipsa (p)}
            }
            tab.trail.valueOpt = Option(openModel.originTrail2.getOrElse(order.o2.adjPrice))
          }
          case 3 => {
            Seq('none, 'pips, 'done, 'oco) foreach (t=> inputForm.tabNORM.closePain.closeTab (t).isVisible = false)
        		Seq('oco) foreach (t=> inputForm.tabNORM.closePain.closeTab(t).isVisible = true)
            inputForm.tabNORM.closePain.changeTab('oco)
            // With three orders the whole close-tab selector is disabled, not just the hidden
            // tabs.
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
        // Runs before the time and repeat fields are filled, so the order's values below are the
        // last ones written.
        inputForm.tabJIKAN.resetRepeat()
        
        // The time and repeat date come from the same expire time and date that fill expireGTD.
        inputForm.tabJIKAN.time.value = order.o1.orderExpireTime
        inputForm.tabJIKAN.repeatDate.value = order.o1.orderExpireDate
        inputForm.tabJIKAN.repeatEnd.value = order.o1.repeatEndDate
        
        inputForm.tabJIKAN.rateInput.setValueAsRate(order.o1.orderType match {
          case ROrderType.TSASI => order.o1.orderPrice
          case ROrderType.TCSASI => order.o1.triggerPrice
          case _ => null
        })
        openModel.originPrice1 foreach {p=> inputForm.tabJIKAN.rateInput.setValueAsRate(p)}
        
        order.count match {
          case 1 => {
            // allTabs hides every close tab, rather than a fixed list of names.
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
              inputForm.tabJIKAN.closePain.tabPips.otypeLabel1.isEnabled = false
              inputForm.tabJIKAN.closePain.tabPips.otypeInput2.setReadOnly()
              inputForm.tabJIKAN.closePain.tabPips.otypeInput2.inputOtype.side = order.o2.buySellType
              inputForm.tabJIKAN.closePain.tabPips.pipInput1.setReadOnly(true)
              inputForm.tabJIKAN.closePain.tabPips.pipInput2.setReadOnly(true)
              inputForm.tabJIKAN.closePain.tabPips.trailInput2.setReadOnly(true)
              // Only one input is opened: SASI opens pipInput1, CSASI and BACSASI open pipInput2,
              // and TRAIL opens trailInput2. Any other type leaves all three read-only.
              order.o2.orderType match {
                case ROrderType.SASI => {
                  inputForm.tabJIKAN.closePain.tabPips.otypeLabel1.isUse = true
                  inputForm.tabJIKAN.closePain.tabPips.pipInput1.setReadOnly(false)
                  // pipSpread goes through toString into RDecimal, while the openModel value goes
                  // through asInt.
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
                // Other types are a no-op and leave the read-only state set above.
                case _ => null
              }
            } else {
              inputForm.tabJIKAN.closePain.closeTab.allTabs.foreach {p=> p.isVisible=false}
              Seq('jikan) foreach (t=> inputForm.tabJIKAN.closePain.closeTab(t).isVisible = true)
              inputForm.tabJIKAN.closePain.changeTab('jikan)
              inputForm.tabJIKAN.closePain.tabJikan.orderType.changeOrderType(order.o2.orderType)
              inputForm.tabJIKAN.closePain.tabJikan.orderType.side = order.o2.buySellType
              inputForm.tabJIKAN.closePain.tabJikan.orderType.isEnabled = false
              inputForm.tabJIKAN.closePain.tabJikan.orderType.setReadOnly()
              order.o2.orderType match {
                // TNARI carries no pip value, so the field stays read-only and empty.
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
          // With three orders the timed form always uses the pips tab: o2 fills the first row as a
          // pip spread and o3 sets the second row's type and side.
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
            // Only CSASI, BACSASI and TRAIL open an input for o3; any other type leaves the second
            // row read-only.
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
      // An OCO holds two orders, o1 and o2. SASI shows orderPrice, CSASI and BACSASI show
      // triggerPrice, TRAIL fills the trail input, and any other type leaves both blank.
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
        // Runs even when o1 is a TRAIL order, so a defined originPrice1 still writes into
        // rateInput1.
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
}
