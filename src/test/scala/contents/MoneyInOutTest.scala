package contents


import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import raptor.{MultiRaptorHandle, Web}
import ui.{Compo, UI, UITool}
import util.MFuture

/** Withdrawals through the dialogs' own requests against the server stand-in (account 1000001). */
class MoneyInOutTest {
  import MoneyInOutTest._

  private def account = { tool; stubs.server.Trading.accounts("1000001") }

  @Test def withdrawalNeedsItsPasswordAndCanBeCancelled(): Unit = {
    val before = account.cash
    // what the confirm step reports: the password is asked
    tool.raptor.passwordInfoDto += "requireWithdrawalPasswordSetting" -> "1"
    val wrong = await(CashFlowPayConfirm.sendCashFlowExecute(tool, "10000", "wrong", ""))
    assertTrue(wrong match { case e: Web.PostServerError => e.isWrongSecurePw() case _ => false })
    assertEquals(before, account.cash)

    val id = await(CashFlowPayConfirm.sendCashFlowExecute(tool, "10000", "1234", "")).asInstanceOf[String]
    assertEquals(before - 10000, account.cash)
    val dlg = new CashFlowCancelDialog(Seq.empty)
    UI.runOnUIAndWait(tool.bs.append(dlg))
    assertNull(await(dlg.sendCashFlowCancel(id)) match { case e: Throwable => e case _ => null })
    assertEquals(before, account.cash)
    // a second cancel of the same request is refused
    assertTrue(await(dlg.sendCashFlowCancel(id)).isInstanceOf[Web.PostServerError])
  }

  @Test def realTimeWithdrawalKeepsItsLimits(): Unit = {
    tool.raptor.passwordInfoDto += "requireWithdrawalPasswordSetting" -> "1"
    val before = account.cash
    val low = await(CashFlowRealTimeConfirm.sendCashFlowRealTimeExecute(tool, "500", "1234", "", true))
    assertTrue(low.isInstanceOf[Web.PostServerError])
    assertEquals(before, account.cash)
    assertNotNull(await(CashFlowRealTimeConfirm.sendCashFlowRealTimeExecute(tool, "2000", "1234", "", true)).asInstanceOf[String])
    assertEquals(before - 2000, account.cash)
  }

  @Test def thePinSaveSettingAndServerErrorsAreToolkitDialogs(): Unit = {
    import TradeSession.{dialog, find, onUI}
    var done = false
    onUI(app.SecurePwSaveDlg.show(tool) { done = true })
    val d = dialog("暗証番号")
    onUI {
      find(d, 'save).asInstanceOf[ui.CheckBox].isCheck = true
      find(d, 'pw).asInstanceOf[ui.TextInput].text = "5678"
      d.tool.doClick(find(d, 'yes))
    }
    assertTrue(done)
    assertEquals((app.SecureSettingManager.PW_SAVE_SAVE, "5678"), (tool.secureSetting.getSaveType, tool.secureSetting.getPassword))

    tool.showServerErrorMessage("サーバーエラー")
    val e = dialog("エラー")
    assertEquals("サーバーエラー", e.asInstanceOf[ui.MessageDialog].messageArea.text)
    onUI(e.tool.doClick(find(e, 'ok)))
  }
}

object MoneyInOutTest {
  /** What a future completed with (its value or its error). */
  def await(f: MFuture): Any = TradeSession.await(f, 15)

  /** A tool logged in to the stand-in as 1000001. */
  lazy val tool: UITool = {
    app.StandIn.setup
    val handle = new MultiRaptorHandle
    handle.createNewInstance()
    val t = UITool(new Compo {}, new UITool.Context(handle, new app.AppSetting(new app.SettingFile("app-test.json"))))
    await(t.raptor.loginPhase1(t, "1000001", app.StandIn.password, None))
    await(t.raptor.loginPhase2(t))
    t
  }
}
