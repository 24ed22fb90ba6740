package app

import javax.swing.JFrame

import assist.{RowValue, SettingRowList}
import raptor.{IDPServer, RConverter, TrustedDeviceValidityDays, Web}
import ui.{CheckItem, Compo, Label, Layout, MessageDialog, ProgressDialog, SimpleDialogBox, Style, TextInput, UI, UITool}
import util.{Config, Json, Log, Platform}

/**
 * The login: id and password -> loginPhase1 -> (MFA code -> loginMfa) -> (consent ->
 * excecuteAllAgreement) -> loginPhase2 with a progress dialog. A failure shows the server's
 * message and leaves the dialog open. onLogined runs on the UI thread once the session is up.
 * The last id (when the user keeps it) and the trusted-device id live in the login file.
 */
class LoginDialog(tool: UITool, frame: JFrame, loginFile: SettingFile)(onLogined: () => Unit) extends Log {
  logTitle = "Login"
  private val saved = loginFile.load()
  /** The dialog, shown through the tool; closing it ends the program. */
  val box = new SimpleDialogBox(true)
  box.title = Config.getEnvVerStr()
  val idField = TextInput.forID('loginId)
  idField.text = saved.get("lastId").map(String.valueOf).getOrElse("")
  val pwField = TextInput.forPW('password)
  val keepId = new CheckItem('keepId, "ログインIDを保存する")
  keepId.isCheck = saved.contains("lastId")
  private var _message = " "
  private val messageLabel = Label.laziness(() => _message)
  /** The line under the fields: "ログイン中..." or the message of a failure. */
  def message: String = _message
  private def message_=(s: String): Unit = { _message = s; box.revalidate(); box.repaint() }
  val loginBtn = box.btnBase.addItemC1('login, "ログイン")
  val passkeyBtn = box.btnBase.addItemC2('passkey, "パスキーでログイン")
  private var logined = false
  /** The device's passkey authenticator (a native component; JSON in, JSON out). */
  var authenticator: String => String = stubs.passkey.Authenticator.authenticate

  /**
   * Steps a test can replace; by default they ask the user through the toolkit's dialogs.
   * askMfaCode's k gets the code and, when "trust this PC" is ticked, the trusted-device period;
   * None when cancelled.
   */
  var askMfaCode: (Option[(String, Option[TrustedDeviceValidityDays])] => Unit) => Unit = k => {
    val box = new MessageDialog("多要素認証", "登録メールアドレスに送信された認証コードを入力してください。", true)
    val code = TextInput.forNumber('code, "", 8, "認証コード")
    code.valueTrimer = null; code.valueRender = null // sent as typed: a leading 0 stays
    val trust = new CheckItem('trust, "このパソコンを信頼できるデバイスとして登録する")
    trust.isCheck = false
    val period = RowValue.radio(TrustedDeviceValidityDays.values.map(v => v.code.toString -> v.text))
    period.setValue(Some(TrustedDeviceValidityDays.WEEK.code))
    period.isEnabled = false
    trust.onToggle { t => period.isEnabled = t; period.repaint() }
    val msg = box.messageArea
    box.contents = Layout.setVerticalLayoutTo(new Compo {}, 8)
    Seq(msg, code, trust, period).foreach(box.contents.append(_))
    box.btnBase.addItemC1('ok, "OK")
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'ok
    box.btnBase.onClick { e => if (e.target != null && Set('ok, 'cancel)(e.target.id)) box.close(e.target) }
    tool.showBox(box) { (_, c) =>
      k(if (c == null || c.id != 'ok) None
        else Some((code.text.trim, if (trust.isCheck) period.getValue().map(v => TrustedDeviceValidityDays.parse(v.toString)) else None)))
    }
  }
  /** k gets "agree", "later" or "cancel". */
  var askConsent: (Map[String, Any], Boolean, String => Unit) => Unit = (a, canDefer, k) => {
    val box = new MessageDialog("書面の確認", String.valueOf(a.getOrElse("canAgreementMsg", "")), false)
    box.btnBase.addItemC1('agree, "同意する")
    box.btnBase.addItemC2('document, "書面を表示")
    if (canDefer) box.btnBase.addItemC2('later, "後で確認")
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'agree
    box.btnBase.onClick { e =>
      Option(e.target).map(_.id).foreach {
        case 'document =>
          try a.get("documentUrl").foreach(u => UI.openBrowser(new java.net.URI(String.valueOf(u))))
          catch { case x: Throwable =>
            err("consent document", x)
            box.close(null)
            fail("書面を表示できませんでした。")
          }
        case 'agree | 'later | 'cancel => box.close(e.target)
        case _ =>
      }
    }
    tool.showBox(box) { (_, c) => k(if (c == null) "cancel" else c.id.name) }
  }

  def show(): Unit = {
    val rows = new SettingRowList
    rows.addRow("loginId", "ログインID", idField)
    rows.addRow("password", "パスワード", pwField)
    rows.addRow("keepId", "", keepId)
    box.contents = Layout.setVerticalLayoutTo(new Compo {}, 4)
    Seq(Label(String.valueOf(Config.getOrElse("copyright", "")), 'label, Style.CENTER), rows, messageLabel).foreach(box.contents.append(_))
    Config.get("forgotIdPasswordUrl").foreach(_ => box.btnBase.addItemC2('forgot, "ID・パスワードをお忘れの方"))
    box.defaultButton = 'login
    box.btnBase.onClick { e =>
      Option(e.target).map(_.id).foreach {
        case 'login => if (loginBtn.isEnabled) login()
        case 'passkey => if (passkeyBtn.isEnabled) loginWithPasskey()
        case 'forgot => Config.get("forgotIdPasswordUrl").foreach(u => UI.openBrowser(new java.net.URI(String.valueOf(u))))
        case _ =>
      }
    }
    tool.showBox(box) { (_, _) => if (!logined) tool.desktopManager.exit() }
  }

  private def raptor = tool.raptor
  /** Runs a step on raptor's looper, as Raptor.pull does, so its handlers are attached before the looper takes the reply. */
  private def onRaptor(f: => Unit): Unit = raptor.raptorLooper.run(() => f)

  private def fail(e: Any): Unit = UI.runOnUI {
    message = e match {
      case p: Web.PostError => tool.getErrorMessage(p)
      case null => " "
      case x => String.valueOf(x)
    }
    loginBtn.isEnabled = true
    passkeyBtn.isEnabled = true
  }

  def login(): Unit = {
    val id = idField.text.trim
    val pw = pwField.text
    loginBtn.isEnabled = false
    passkeyBtn.isEnabled = false
    message = "ログイン中..."
    val device = saved.get("device").collect { case m: Map[String, Any] @unchecked => m }.flatMap(_.get(id)).map(String.valueOf)
    onRaptor(raptor.loginPhase1(tool, id, pw, device).`then` { res =>
      UI.runOnUI {
        if (res.asInstanceOf[Map[String, Any]].get("result").contains("ICDA_LOGIN_0001")) mfa(id, pw)
        else consent(id)
      }
    }.error(fail))
  }

  /** Passkey: the IdP's challenge -> the device signs it -> the IdP's authorization code -> passkeyLogin. */
  def loginWithPasskey(): Unit = {
    loginBtn.isEnabled = false
    passkeyBtn.isEnabled = false
    message = "ログイン中..."
    val looper = raptor.raptorLooper
    val failed: Any => Unit = {
      case e: Web.PostError => fail(IDPServer.getErrorMessage(e)._1)
      case e => fail(e)
    }
    looper.run(() => IDPServer.requestAssertionOptions(looper).`then` {
      case (token: String, json: String) =>
        try {
          val signed = Json.unmarshal(authenticator(json)).asInstanceOf[Map[String, Any]]
          IDPServer.requestAssertionResult(looper, token, IDPServer.convertJNIToIDPAuth(signed)).`then` {
            case (_, r: Map[String, Any] @unchecked, _) => raptor.loginPasskey(tool, String.valueOf(r("authorizationCode")), token)
          }.`then` { _ =>
            UI.runOnUI(consent(String.valueOf(raptor.userInfoDto.getOrElse("loginId", ""))))
          }.error(failed)
        } catch { case e: Throwable => fail("パスキーで認証できませんでした。") }
    }.error(failed))
  }

  private def mfa(id: String, pw: String): Unit = askMfaCode {
    case None => fail(null)
    case Some((code, period)) =>
      onRaptor(raptor.loginMfa(tool, frame, id, pw, code, period.isDefined, period.map(_.code.toString), Platform.getTrustedDeviceInfo)
        .`then` { _ => UI.runOnUI(consent(id)) }
        .error(fail))
  }

  /** Whether the consent may still be put off: until the deadline date of agreementDto. */
  private def canDefer(a: Map[String, Any]): Boolean = a.get("deadlineDate").exists { d =>
    try !(new RConverter().toRDate(String.valueOf(d)) < raptor.serverLoginDateTime.toRDate) catch { case _: Throwable => false }
  }

  private def consent(id: String): Unit = try {
    val a = Option(raptor.agreementDto).getOrElse(Map.empty[String, Any])
    if (a.get("consentDocumentId").exists(v => v != null && String.valueOf(v).nonEmpty)) askConsent(a, canDefer(a), {
      case "agree" => onRaptor(raptor.excecuteAllAgreement().`then` { _ => UI.runOnUI(phase2(id)) }.error(fail))
      case "later" => phase2(id)
      case _ => fail(null)
    }) else phase2(id)
  } catch { case e: Throwable => err("consent", e); fail(e) }

  /** After id/password (and MFA, consent): loginPhase2 with progress; replaceable for tests. */
  var phase2: String => Unit = doPhase2

  private def doPhase2(id: String): Unit = {
    val progress = new ProgressDialog
    progress.showWindow("ログイン", frame)
    val obs = tool.ctx.handle.addObserver(new ui.Observer {
      def dispatch(e: ui.Event): Unit = if (e.name == 'onMasterLoadProgress) e.detail match {
        case (s: String, total: Int, n: Int) => UI.runOnUI(progress.progress(n, total, s.split('/').last))
        case _ =>
      }
    })
    onRaptor(raptor.loginPhase2(tool).`then` { _ =>
      UI.runOnUI {
        obs.remove()
        progress.hideWindow()
        saveLogin(id)
        logined = true
        box.close(null)
        onLogined()
      }
    }.error { e =>
      UI.runOnUI { obs.remove(); progress.hideWindow() }
      // A failed phase 2 leaves a half-open session: start over with a new instance.
      tool.ctx.handle.createNewInstance()
      fail(e)
    })
  }

  private def saveLogin(id: String): Unit = {
    val dev = raptor.userInfoDto.get("deviceAuthId").map(String.valueOf).filter(_.nonEmpty)
    val devices = saved.get("device").collect { case m: Map[String, Any] @unchecked => m }.getOrElse(Map.empty) ++ dev.map(id -> _)
    loginFile.save((if (keepId.isCheck) Map("lastId" -> id) else Map.empty[String, Any]) + ("device" -> devices))
  }
}
