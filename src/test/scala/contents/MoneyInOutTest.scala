package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import raptor.Web
import ui.{TextInput, UI}
import util.MFuture

/** Withdrawals through their input and confirm dialogs against the server stand-in (account 1000001). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MoneyInOutTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()
  private def await(f: MFuture): Any = TradeSession.await(f, 15)

  /** Shows an input dialog, types n yen and confirms; the confirm step reads the account's password policy. */
  private def confirm(show: => Unit, title: String, n: Int): Unit = {
    // runOnUI lets the test go on while the dialog is open, then finds it by its title plus 入力.
    UI.runOnUI(show)
    val in = TradeSession.dialog(title + "入力")
    // The confirm button is waited on until it is enabled, which here marks the amounts as loaded.
    TradeSession.waitFor("the amounts")(TradeSession.find(in, 'confirm).isEnabled)
    TradeSession.onUI(TradeSession.find(in, 'inputAmount).asInstanceOf[TextInput].text = n.toString)
    s.click(TradeSession.find(in, 'confirm))
    // The confirm dialog is cancelled; the sends below go straight through the confirm objects.
    s.click(TradeSession.find(TradeSession.dialog(title + "確認"), 'cancel))
    assertTrue(s.raptor.secureSetting.isNeedWithdrawalPw)
  }

  @Test def withdrawalNeedsItsPasswordAndCanBeCancelled(): Unit = {
    confirm(CashFlowPayDialog.show(s.tool, () => ()), "出金依頼", 10000)
    val before = s.account.cash
    // A wrong password comes back as a PostServerError marked as a wrong secure password, and cash
    // stays the same.
    val wrong = await(CashFlowPayConfirm.sendCashFlowExecute(s.tool, "10000", "wrong", ""))
    assertTrue(wrong match { case e: Web.PostServerError => e.isWrongSecurePw() case _ => false })
    assertEquals(before, s.account.cash)

    // With the right password the reply is the request's id, used below to cancel it.
    val id = await(CashFlowPayConfirm.sendCashFlowExecute(s.tool, "10000", "1234", "")).asInstanceOf[String]
    assertEquals(before, s.account.cash) // the request waits in the cash
    val dlg = new CashFlowCancelDialog(Seq.empty)
    UI.runOnUIAndWait(s.tool.bs.append(dlg))
    // A successful cancel yields no Throwable; any error is passed to assertNull so it shows in
    // the failure.
    assertNull(await(dlg.sendCashFlowCancel(id)) match { case e: Throwable => e case _ => null })
    assertEquals(before, s.account.cash)
    // a second cancel of the same request is refused
    assertTrue(await(dlg.sendCashFlowCancel(id)).isInstanceOf[Web.PostServerError])
  }

  @Test def realTimeWithdrawalKeepsItsLimits(): Unit = {
    confirm(CashFlowRealTimeDialog.show(s.tool, () => ()), "リアルタイム出金依頼", 2000)
    val before = s.account.cash
    // 500 yen is refused; 2000 below is accepted and leaves the cash at once, unlike the ordinary
    // withdrawal.
    val low = await(CashFlowRealTimeConfirm.sendCashFlowRealTimeExecute(s.tool, "500", "1234", "", true))
    assertTrue(low.isInstanceOf[Web.PostServerError])
    assertEquals(before, s.account.cash)
    assertNotNull(await(CashFlowRealTimeConfirm.sendCashFlowRealTimeExecute(s.tool, "2000", "1234", "", true)).asInstanceOf[String])
    assertEquals(before - 2000, s.account.cash)
  }

  @Test def thePinSaveSettingAndServerErrorsAreToolkitDialogs(): Unit = {
    import TradeSession.{dialog, find, onUI}
    var done = false
    // done is set by the callback once the dialog is confirmed with yes.
    onUI(app.SecurePwSaveDlg.show(s.tool) { done = true })
    val d = dialog("暗証番号")
    onUI {
      find(d, 'save).asInstanceOf[ui.CheckBox].isCheck = true
      find(d, 'pw).asInstanceOf[ui.TextInput].text = "5678"
      d.tool.doClick(find(d, 'yes))
    }
    assertTrue(done)
    // Checking save and pressing yes stores PW_SAVE_SAVE and the typed password in the secure
    // setting.
    assertEquals((app.SecureSettingManager.PW_SAVE_SAVE, "5678"), (s.tool.secureSetting.getSaveType, s.tool.secureSetting.getPassword))

    // Called from the test thread; the message is read back from the MessageDialog titled エラー.
    s.tool.showServerErrorMessage("サーバーエラー")
    val e = dialog("エラー")
    assertEquals("サーバーエラー", e.asInstanceOf[ui.MessageDialog].messageArea.text)
    onUI(e.tool.doClick(find(e, 'ok)))
  }
}
