package app

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import contents.TradeSession
import raptor.{MultiRaptorHandle, TrustedDeviceValidityDays}
import ui.{Compo, UI, UITool}
import util.Json

/** The login sequence against the server stand-in: ok, wrong password, MFA asked, consent asked. */
class LoginDialogTest {
  StandIn.setup

  private class Run(id: String, period: Option[TrustedDeviceValidityDays] = None) {
    val handle = new MultiRaptorHandle
    handle.createNewInstance()
    val tool = UITool(new Compo {}, new UITool.Context(handle, new AppSetting(new SettingFile("app-test.json"))))
    val done = new CountDownLatch(1)
    var reached: String = null
    var mfaAsked, consentAsked = false
    var dlg: LoginDialog = _
    UI.runOnUIAndWait {
      dlg = new LoginDialog(tool, null, new SettingFile("login-test.txt"))(() => ())
      dlg.phase2 = { i => reached = i; done.countDown() }
      dlg.askMfaCode = k => {
        mfaAsked = true
        k(Some((stubs.server.PullApi.mfaPending.values.find(_._1.loginId == id).map(_._2).getOrElse(""), period)))
      }
      dlg.askConsent = (_, _, k) => { consentAsked = true; k("agree") }
      dlg.idField.text = id
      dlg.pwField.text = StandIn.password
    }
    def login(pw: String = StandIn.password): Run = {
      UI.runOnUIAndWait { dlg.pwField.text = pw; dlg.login() }
      this
    }
    /** Waits for phase 2, or for the message of a failure. */
    def await(): Unit = {
      val end = System.currentTimeMillis + 10000
      while (done.getCount > 0 && !(dlg.loginBtn.isEnabled && dlg.message.trim.nonEmpty) && System.currentTimeMillis < end)
        Thread.sleep(50)
      Thread.sleep(100)
    }
  }

  @Test def okGoesToPhase2(): Unit = {
    val r = new Run("1000001").login()
    r.await()
    assertEquals("1000001", r.reached)
    assertFalse(r.mfaAsked)
    assertFalse(r.consentAsked)
  }

  @Test def wrongPasswordShowsTheServersMessage(): Unit = {
    val r = new Run("1000001").login("wrong")
    r.await()
    assertNull(r.reached)
    assertEquals("ログインIDまたはパスワードが正しくありません。", r.dlg.message)
  }

  @Test def mfaIsAskedAndItsCodeAccepted(): Unit = {
    val r = new Run("1000002").login()
    r.await()
    assertTrue(r.mfaAsked)
    assertEquals("1000002", r.reached)
  }

  @Test def consentIsAskedAndExecuted(): Unit = {
    val r = new Run("1000003").login()
    r.await()
    assertTrue(r.consentAsked)
    assertEquals("1000003", r.reached)
    assertEquals("", stubs.server.Trading.accounts("1000003").consentDocumentId)
  }

  @Test def theTrustedDevicePeriodIsSentAndEnforced(): Unit = {
    val r = new Run("1000002", Some(TrustedDeviceValidityDays.MONTH)).login()
    r.await()
    assertEquals("1000002", r.reached)
    val dev = String.valueOf(r.tool.raptor.userInfoDto("deviceAuthId"))
    val days = (stubs.server.PullApi.trustedDevices(dev)._2 - System.currentTimeMillis) / 86400000.0
    assertEquals(30, Math.round(days))
    val loginFile = new SettingFile("login-test.txt")
    loginFile.save(Map("device" -> Map("1000002" -> dev)))
    val trusted = new Run("1000002").login()
    trusted.await()
    assertFalse(trusted.mfaAsked)
    assertEquals("1000002", trusted.reached)
    stubs.server.PullApi.trustedDevices(dev) = ("1000002", System.currentTimeMillis - 1000) // the period has run out
    val expired = new Run("1000002").login()
    expired.await()
    assertTrue(expired.mfaAsked)
    loginFile.save(Map())
  }

  @Test def aPasskeyRegisteredFromTheOptionsLogsIn(): Unit = {
    val s = new contents.TradeSession
    var made = ""
    desktop.OptionSetting.passkeyAuthenticator = j => {
      val out = stubs.passkey.Authenticator.register(j)
      made = String.valueOf(Json.unmarshal(out).asInstanceOf[Map[String, Any]]("id"))
      out
    }
    TradeSession.onUI(desktop.OptionSetting.open(s.dm, s.dm.tradeWindow.root, s.dm.tradeWindow.root.menuBar))
    s.click(TradeSession.shown('passkeyRegist).asInstanceOf[ui.Layout.Row].value)
    TradeSession.waitFor("the registration")(made.nonEmpty && stubs.server.Idp.credentials.contains(made))
    s.close()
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
      r.dlg.authenticator = _ => throw new IllegalStateException("no passkey")
      r.dlg.loginWithPasskey()
    }
    r.await()
    assertNull(r.reached)
    assertEquals("パスキーで認証できませんでした。", r.dlg.message)
  }
}
