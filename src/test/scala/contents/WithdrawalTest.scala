package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import raptor.{RDecimal, ROrderType, RSide, Web}
import ui.{Compo, Event, TextInput, UI, UITool}
import TradeSession.{all, await, dialog, find, onUI, waitFor}

/** Withdrawals through the program's dialogs and requests, as the login's password policy sets them up:
  * the MFA account with no positions, and the withdrawal password registered, locked and reissued. */
class WithdrawalTest {
  private def login(id: String): UITool = new TradeSession(id).tool
  private def click(c: Compo): Unit = onUI(c.fireEvent(new Event('click, c)))

  @Test def theMfaAccountWithdrawsWithNoPositions(): Unit = {
    val s = new TradeSession("1000002")
    val tool = s.tool
    val a = s.account
    assertTrue(a.positions.isEmpty)
    // the login's policy: the password and the mailed PIN are asked
    assertTrue(tool.raptor.secureSetting.isNeedWithdrawalPw && tool.raptor.secureSetting.isUseWithdrawalMfa)
    val cash = a.cash
    var done = false
    UI.runOnUI(CashFlowPayDialog.show(tool, () => done = true))
    val in = dialog("出金依頼入力")
    waitFor("the amounts")(find(in, 'confirm).isEnabled)
    onUI(find(in, 'inputAmount).asInstanceOf[TextInput].text = "10000")
    click(find(in, 'confirm))
    click(find(dialog("PINコード送信"), 'ok))
    val confirm = all(dialog("出金依頼確認")).collectFirst { case c: CashFlowPayConfirm => c }.get
    onUI {
      confirm.inputPw.text = "1234"
      // the mailed PIN typed into its field
      confirm.inputPin.swingField.setText(stubs.server.AccountApi.of(a).pin)
      confirm.inputPin.changeText(confirm.inputPin.swingField.getText)
    }
    click(find(confirm.parent, 'execute))
    waitFor("the withdrawal")(done)
    assertEquals(cash, a.cash) // the request waits in the cash, not to be withdrawn again
    waitFor("the withdrawable amount less the request")(
      Option(tool.raptor.kaikei.resultForUi).exists(_.paymentPossibleAmount.asLong == cash - 10000))

    // an OCO of two buys and a sell limit wait: the dialog allows what the margin screen (Kaikei) shows as free
    def send(f: orderform.OpenOrderForm)(set: BigDecimal => Unit): Unit = {
      waitFor("a rate")(f.tabNORM.ratePanel.rateOpt.isDefined)
      onUI { set(f.tabNORM.ratePanel.rateOpt.get.bid.toBigDecimal); f.orderBtnBar.setNoConfirm(true) }
      click(f.orderBtnBar.get('sendOrder).get)
    }
    def form() = s.open("openorder").content.asInstanceOf[OpenOrder].inputForm
    val oco = form()
    send(oco) { b =>
      oco.changeTab('oco)
      oco.tabOCO.buySellSelector.side = RSide.BUY
      oco.tabOCO.lot.valueOpt = Some(1)
      oco.tabOCO.rateInput1.setValueAsRate(RDecimal((b - 1).toString))
      oco.tabOCO.orderType2.changeOrderType(ROrderType.CSASI)
      oco.tabOCO.rateInput2.setValueAsRate(RDecimal((b + 1).toString))
    }
    val limit = form()
    send(limit) { b =>
      limit.changeTab('normal)
      limit.tabNORM.buySellSelector.side = RSide.SELL
      limit.tabNORM.lot.valueOpt = Some(1)
      limit.tabNORM.orderType.changeOrderType(ROrderType.SASI)
      limit.tabNORM.rateInput.setValueAsRate(RDecimal((b + 1).toString))
    }
    waitFor("the orders at the stand-in")(a.legs.count(_.live) == 3)
    def agree(): Unit = {
      UI.runOnUI(CashFlowPayDialog.show(tool, () => ()))
      val box = dialog("出金依頼入力")
      val pay = all(box).collectFirst { case c: CashFlowPayDialog => c }.get
      waitFor("the dialog's amounts")(pay.transferInfo != null)
      waitFor("the margin screen's withdrawable amount, the dialog's")(Option(tool.raptor.kaikei.resultForUi)
        .exists(_.paymentPossibleAmount.asLong == pay.transferInfo.paymentPossibleAmount.asLong))
      click(find(box, 'cancel))
    }
    agree()
    // a position in profit (its swap credited every second): the profit is not withdrawable, in either
    System.setProperty("stub.swapRollMs", "1000")
    try {
      s.openBuy(1)
      waitFor("a profit")(a.positions.values.map(p => stubs.server.Trading.unrealized(p) + p.swap).sum > 300)
      agree()
    } finally System.clearProperty("stub.swapRollMs")
  }

  /** Answers the shown PIN dialog with yes or no, its PIN fields filled with pw. */
  private def answer(yes: Boolean, pw: String = ""): Unit = {
    val d = dialog("暗証番号")
    onUI {
      all(d).foreach { case f: TextInput if f.id == 'pw1 || f.id == 'pw2 => f.text = pw case _ => }
      d.tool.doClick(find(d, if (yes) 'yes else 'no))
    }
  }
  private def withdraw(tool: UITool, pw: String) = await(CashFlowPayConfirm.sendCashFlowExecute(tool, "10000", pw, "")) match {
    case e: Web.PostServerError => if (e.isWrongSecurePw()) "wrong" else if (e.isSecurePwStatusNone()) "none" else if (e.isSecurePwLocked()) "locked" else e.message
    case r => String.valueOf(r)
  }

  @Test def theWithdrawalPasswordIsRegisteredLockedAndReissued(): Unit = {
    val tool = login("1000003") // no withdrawal password registered
    assertEquals("none", withdraw(tool, ""))
    var registered = false
    UI.runOnUI(app.SecurePwRegDlg.show(tool, () => registered = true))
    answer(true, "5678")
    answer(false) // not kept on this machine
    waitFor("the registration")(registered)
    assertEquals(Seq("wrong", "wrong", "locked", "locked"), Seq("1", "2", "3", "5678").map(withdraw(tool, _)))
    var msg: String = null
    UI.runOnUI(app.ForgotPwDlg.show(tool, (m: String) => msg = m))
    answer(true)
    waitFor("the reissue")(msg != null)
    assertEquals("none", withdraw(tool, "5678"))
  }
}
