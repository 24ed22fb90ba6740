package contents

import assist._
import ui._
import desktop.{AnalyzeMousePosContent, AutoSavableOnClose, FitModeContent, OptionSettingListener, ScalableWindowContent}
import raptor.{CP, RDecimal, RSide, IfOcoOrderBuilder, IfDoneOrderBuilder, OrderBuilder, OrderPacket, ROrderType, Rate}
import orderform._
import util.Log

class CustomOrder extends Log with StyleCompo with PopupRoot with Validation with FitModeContent
  with OptionSettingListener with CPSync with GroupingSyncCompo with ScalableWindowContent
  with AnalyzeMousePosContent with AutoSavableOnClose {

  private def initForCPChange():Unit = {
      cpPanel.setCP(cp)
      ratePanel.setCP(cp)
      orderAvailableLot.setCP(cp)
      inputBox.setCP(cp)
      ohldnt.cp = cp
      // The rate is pushed only if the DB already holds one for this pair. Otherwise the panels
      // keep their earlier rate.
      tool.raptor.rateDB.rate(cp) foreach {rate => setRate(rate)}
      updateKaikei()
      // Each side's button is enabled only when a position of that side exists for the pair.
      updateButtonEnabled(
          tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.BUY),
          tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.SELL))

      revalidate()
      repaint()
      changeTitle(windowTitle(cp))
  }

  /**
   * Pops until empty, so handlers are removed in reverse order of pushing.
   */
  private def closeHandler():Unit = while(!handlerStack.isEmpty) handlerStack.pop.remove()

  def setRate(rate: Rate): Unit = {
    ohldnt.setRate(rate)
    cpPanel.setRate(rate)
    ratePanel.setRate(rate)
  }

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
            // The dialog's click replaces the button click, so the recorded position, size and
            // time are those of the confirming press.
            oci.clickParam.mousePos = clickParam.mousePos
            oci.clickParam.btnSize = clickParam.btnSize
            oci.clickParam.clickTime = clickParam.clickTime
            send(oci)
          })
      else send(oci)
  }

  def ButtonBoxClick(e:Event):Unit = {
    val clickParam = new ClickParam
    // The position is local to the pressed button, and the time is server time, not the local
    // clock.
    clickParam.mousePos = e.detail.asInstanceOf[MouseEvent].posOnLocal(e.target)
    clickParam.btnSize = (e.target.client.w, e.target.client.h)
    clickParam.clickTime = tool.raptor.getTimeOnServerTime

    val oci = createOrderClickInfo
    oci.clickParam = clickParam
    oci.cpCode = cp.code
    // 1 when the quick close type is "nari", 2 for any other setting.
    oci.bsCloseOType = if (tool.appSetting.getBSCloseOTypeForQuick == "nari") 1 else 2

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
            // Slippage is checked before any confirmation dialog. Spread is checked inside send,
            // so it uses the rate current at sending time.
            this.validateSlippage(slip)
          } catch {case e:ValidateException =>
              locker.unlock()
              tool.toast(Toast.forError(e.getMessage))
              return
          }

          def send(_oci: OrderClickInfo):Unit = {
            val price = side match {
              // Closing a BUY position sells, so it takes the bid. A SELL position is bought back
              // at the ask.
              case RSide.BUY => ratePanel.getRateBid
              case RSide.SELL => ratePanel.getRateAsk
            }
            val spread = inputBox.spreadValue

            try{
              // With no current rate, null is passed to the spread check.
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

    def doSideDoten(cp: CP, side: RSide, isConfirm: Boolean, oci: OrderClickInfo): Unit = {
      val slip = inputBox.slipValue
      val straddle = inputBox.straddleValue
      // Sums exitPossibleQty over every position of this cp on the closed side, and the
      // opposite-side open uses the same total. Two BUY positions with 3 and 5 closable give
      // allLot 8, so the doten closes 8 and opens 8 SELL.
      val allLot = tool.raptor.positionDB.posMapForUI.map(_._2)
        .withFilter(p => p.symbolCode == cp && p.side == side)
        .map(_.exitPossibleQty.asInt).sum

      // (settlement limit, settlement stop, settlement trail) decide the kind of the new order
      val orderPattern =
        (inputBox.ksasiEnabled, inputBox.kcsasiEnabled | inputBox.kbacsasiEnabled, inputBox.ktrailEnabled) match {
          // Limit alone, a stop (plain or BID/ASK) alone, or trail alone gives IF-DONE. Limit plus
          // a stop or trail gives IF-OCO. Nothing enabled gives a plain streaming open. Any other
          // mix (stop plus trail, or all three) gives 'nop: no pattern check runs and openFunc is
          // null.
          case (true, false, false) | (false, true, false) | (false, false, true) =>
            'ifdone

          case (true, true, false) | (true, false, true) =>
            'ifoco

          case (false, false, false) =>
            'streaming

          case _ =>
            'nop
        }

      val ktrail = inputBox.ktrailValue
      val ksasi = inputBox.ksasiValue
      val kcsasi = inputBox.kcsasiValue
      val kbacsasi = inputBox.kbacsasiValue

      // Trail widths are compared as RDecimal built with the pair's effective digits. Pip inputs
      // are compared as whole numbers against the same range.
      def validatePipLimitForTrail(value: RDecimal, mes: RDecimal => String): Unit = {
        val dlimit = new RDecimal(cp.effectiveCloseLimitRange, cp.decimalEffectiveDigit)
        this.validateTrue(value >= dlimit, () => mes(dlimit))
      }

      def validatePipLimit(value: Int, mes: Long => String): Unit = {
        val limit = cp.effectiveCloseLimitRange.toLong
        this.validateTrue(value >= limit, () => mes(limit))
      }

      try{
        this.validateSlippage(slip)
        // The lot cap is checked against the summed total, not against each position.
        this.validateLotMax(cp, allLot, () => "合計Lot数が発注可能最大数を超えています")
        orderPattern match {
          case 'ifdone =>
            // The branch order (trail, limit, stop, then BID/ASK stop) must match the builder
            // chain in send. The final else relies on the kcsasi|kbacsasi flag having been set.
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
            // In IF-OCO the limit is always leg 1. Leg 2 takes trail first, then stop, else the
            // BID/ASK stop.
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
          // A plain streaming doten needs no checks beyond slippage and the lot cap.
          case 'streaming =>
          case _ =>
        }
      } catch{ case e:ValidateException =>
        // Every path that stops before sending calls locker.unlock(). The send chains unlock on
        // both then and error, so each exit releases the locker exactly once.
        locker.unlock()
        tool.toast(Toast.forError(e.getMessage))
        return
      }

      val mes = s"${cp.text}の全ての${side.text}ポジションをドテンします\n\n${OrderForm.dotenWarnTextForQuick}"
      val title = "ドテン送信"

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
          case 'ifdone =>
            val ob = new IfDoneOrderBuilder
            ob.ifStream(cp, straddle, RSide.opposite(side), allLot, price._1, price._2, price._3, slip, spread)(tool)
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
            ob.ifStream(cp, straddle, RSide.opposite(side), allLot, price._1, price._2, price._3, slip, spread)(tool)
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

    // Option skips a null id. Ids are matched as Symbols, and an unmatched id does nothing.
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

}
