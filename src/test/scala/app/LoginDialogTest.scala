/*
 * Drives LoginDialog through its login paths against the stubs started by StandIn.setup. Each Run
 * builds its own raptor handle, a UITool with test settings, and a LoginDialog inside a frame on
 * the UI thread, with phase2 replaced so that reaching it records the id and releases a latch. A
 * test calls login, may answer the dialogs it finds by title, then calls await and checks reached
 * and the dialog's message. The stub servers' state (pending MFA codes, trusted devices, accounts,
 * passkey credentials) is read and changed directly between these steps.
 */
package app

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import contents.TradeSession
import contents.TradeSession.{dialog, find, onUI, waitFor}
import raptor.{MultiRaptorHandle, TrustedDeviceValidityDays}
import ui.{Compo, UI, UITool}
import util.Json

/** The login sequence against the server stand-in: ok, wrong password, MFA asked, consent asked. */
class LoginDialogTest {
  // JUnit creates a new instance for each test method by default, so this setup runs before every
  // test.
  StandIn.setup

  private class Run(id: String) {
    val handle = new MultiRaptorHandle
    handle.createNewInstance()
    val tool = UITool(new Compo {}, new UITool.Context(handle, new AppSetting(new SettingFile("app-test.json"))))
    val done = new CountDownLatch(1)
    var reached: String = null
    var dlg: LoginDialog = _
    UI.runOnUIAndWait {
      val frame = new javax.swing.JFrame // the trade window, where the MFA error shows
      frame.add(tool.swing)
      dlg = new LoginDialog(tool, frame, new SettingFile("login-test.txt"))(() => ())
      // On any failure reached stays null, which the failing-path tests assert.
      dlg.phase2 = { i => reached = i; done.countDown() }
      dlg.idField.text = id
      dlg.pwField.text = StandIn.password
    }
    def login(pw: String = StandIn.password): Run = {
      // Only starts the login on the UI thread and returns; the server round trip ends later, so
      // await must follow.
      UI.runOnUIAndWait { dlg.pwField.text = pw; dlg.login() }
      this
    }
    /** Waits for phase 2, or for the message of a failure. */
    def await(): Unit = {
      val end = System.currentTimeMillis + 10000
      // Ends on the first of: phase 2 reached, the login button enabled again with a non-blank
      // message (a failure), or 10 seconds passed.
      while (done.getCount > 0 && !(dlg.loginBtn.isEnabled && dlg.message.trim.nonEmpty) && System.currentTimeMillis < end)
        Thread.sleep(50)
      Thread.sleep(100)
    }
    /** Answers the MFA dialog as the user does: types the code, ticks "trust this PC" with a period if given, presses OK. */
    def answerMfa(code: String, period: Option[TrustedDeviceValidityDays] = None): Run = {
      val d = dialog("多要素認証")
      val field = find(d, 'code).asInstanceOf[ui.TextInput]
      onUI(field.focus())
      // The text is set only once the Swing field is visible after the focus.
      waitFor("the code field")(field.swingField.isVisible)
      onUI {
        field.swingField.setText(code)
        field.searchFocusRoot.foreach(_.unfocus())
        period.foreach { p =>
          find(d, 'trust).asInstanceOf[ui.CheckItem].toggle() // what a click does
          // The radio item's id is the period's code as a symbol.
          find(d, Symbol(p.code.toString)).asInstanceOf[ui.RadioItem].setCheck()
        }
        d.tool.doClick(find(d, 'ok))
      }
      this
    }
  }
  /** Once the MFA dialog shows: the code the stand-in mailed to id becomes code (a mail could say it). */
  private def mailed(id: String, code: String): Unit = {
    dialog("多要素認証")
    val p = stubs.server.PullApi.mfaPending
    // Each pending entry of this login id keeps its first element and takes code as the expected
    // answer.
    p.filter(_._2._1.loginId == id).foreach { case (m, (a, _)) => p(m) = (a, code) }
  }

  @Test def okGoesToPhase2(): Unit = {
    val r = new Run("1000001").login()
    r.await()
    assertEquals("1000001", r.reached)
  }

  @Test def wrongPasswordShowsTheServersMessage(): Unit = {
    val r = new Run("1000001").login("wrong")
    r.await()
    assertNull(r.reached)
    assertEquals("ログインIDまたはパスワードが正しくありません。", r.dlg.message)
  }

  @Test def aWrongMfaCodeShowsItsMessageThenACodeBeginningWith0AndTheTrustPeriodAreSent(): Unit = {
    val r = new Run("1000002").login()
    mailed("1000002", "035523")
    // 135523 differs from the mailed 035523 in its first digit, so the code is rejected.
    r.answerMfa("135523").await()
    assertEquals("認証コードが正しくありません。", r.dlg.message)
    val error = dialog("認証エラー")
    onUI(error.tool.doClick(find(error, 'ok)))
    r.login()
    mailed("1000002", "035523")
    r.answerMfa("035523", Some(TrustedDeviceValidityDays.MONTH)).await()
    assertEquals("1000002", r.reached)
    val dev = String.valueOf(r.tool.raptor.userInfoDto("deviceAuthId"))
    // Expiry minus now, in milliseconds, over 86,400,000 per day; MONTH must round to 30 days.
    val days = (stubs.server.PullApi.trustedDevices(dev)._2 - System.currentTimeMillis) / 86400000.0
    assertEquals(30, Math.round(days))
    val loginFile = new SettingFile("login-test.txt")
    // With dev saved under the id, the next Run sends it as a trusted device, so it reaches phase
    // 2 without answerMfa.
    loginFile.save(Map("device" -> Map("1000002" -> dev)))
    val trusted = new Run("1000002").login()
    trusted.await()
    assertEquals("1000002", trusted.reached)
    // An expiry one second in the past makes the server ask for MFA again.
    stubs.server.PullApi.trustedDevices(dev) = ("1000002", System.currentTimeMillis - 1000) // the period has run out
    val expired = new Run("1000002").login()
    mailed("1000002", "035523")
    expired.answerMfa("035523").await()
    assertEquals("1000002", expired.reached)
    // Emptying the file keeps the device from other tests that read login-test.txt.
    loginFile.save(Map())
  }

  @Test def consentIsAskedAndExecuted(): Unit = {
    val r = new Run("1000003").login()
    val consent = dialog("書面の確認")
    onUI(consent.tool.doClick(find(consent, 'agree)))
    r.await()
    assertEquals("1000003", r.reached)
    assertEquals("", stubs.server.Trading.accounts("1000003").consentDocumentId)
  }

  @Test def aPasskeyRegisteredFromTheOptionsLogsIn(): Unit = {
    val s = new contents.TradeSession
    var made = ""
    // Wraps the registration to record the id of the credential it made.
    desktop.OptionSetting.passkeyAuthenticator = j => {
      val out = stubs.passkey.Authenticator.register(j)
      made = String.valueOf(Json.unmarshal(out).asInstanceOf[Map[String, Any]]("id"))
      out
    }
    TradeSession.onUI(desktop.OptionSetting.open(s.dm, s.dm.tradeWindow.root, s.dm.tradeWindow.root.menuBar))
    s.click(TradeSession.shown('passkeyRegist).asInstanceOf[ui.Layout.Row].value)
    TradeSession.waitFor("the registration")(made.nonEmpty && stubs.server.Idp.credentials.contains(made))
    s.close()
    // Puts back the plain registration so later tests see no recording.
    desktop.OptionSetting.passkeyAuthenticator = stubs.passkey.Authenticator.register
    val r = new Run("") // the program started anew: the device reads its passkeys from its file
    UI.runOnUIAndWait(r.dlg.loginWithPasskey())
    r.await()
    java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(System.getProperty("stub.passkeyFile"))) // the device forgets it again
    assertEquals("1000001", r.reached)
  }

  @Test def passkeyLogsInThroughTheIdp(): Unit = {
    val r = new Run("")
    UI.runOnUIAndWait(r.dlg.loginWithPasskey())
    r.await()
    assertEquals("1000004", r.reached)
  }

  @Test def aDeviceWithoutPasskeyShowsAMessage(): Unit = {
    val r = new Run("")
    UI.runOnUIAndWait {
      // An authenticator that throws stands for a device with no passkey; the dialog must show its
      // message.
      r.dlg.authenticator = _ => throw new IllegalStateException("no passkey")
      r.dlg.loginWithPasskey()
    }
    r.await()
    assertNull(r.reached)
    assertEquals("パスキーで認証できませんでした。", r.dlg.message)
  }
}
