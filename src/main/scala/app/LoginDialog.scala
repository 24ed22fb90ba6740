package app

import java.awt.{BorderLayout, GridBagConstraints, GridBagLayout, Insets}
import javax.swing._

import assist.RowValue
import raptor.{IDPServer, RConverter, TrustedDeviceValidityDays, Web}
import ui.{CheckItem, Compo, Layout, MessageDialog, ProgressDialog, TextInput, UI, UITool}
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
  val dlg = new JDialog(frame, Config.getEnvVerStr(), java.awt.Dialog.ModalityType.MODELESS)
  val idField = new JTextField(saved.get("lastId").map(String.valueOf).getOrElse(""), 16)
  val pwField = new JPasswordField(16)
  val keepId = new JCheckBox("ログインIDを保存する", saved.contains("lastId"))
  val message = new JLabel(" ")
  val loginBtn = new JButton("ログイン")
  val passkeyBtn = new JButton("パスキーでログイン")
  /** The device's passkey authenticator (a native component; JSON in, JSON out). */
  var authenticator: String => String = stubs.passkey.Authenticator.authenticate

  /** Steps a test can replace; by default they ask the user through the toolkit's dialogs. */
  /** The code, and the trusted-device period when "trust this PC" is ticked; None when cancelled. */
  var askMfaCode: (Option[(String, Option[TrustedDeviceValidityDays])] => Unit) => Unit = k => {
    val box = new MessageDialog("多要素認証", "登録メールアドレスに送信された認証コードを入力してください。", true)
    val code = TextInput.forNumber('code, "", 8, "認証コード")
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
    val p = new JPanel(new GridBagLayout)
    val c = new GridBagConstraints
    c.insets = new Insets(4, 8, 4, 8)
    c.anchor = GridBagConstraints.WEST
    def row(y: Int, label: String, comp: JComponent): Unit = {
      c.gridy = y; c.gridx = 0; c.gridwidth = 1; p.add(new JLabel(label), c)
      c.gridx = 1; p.add(comp, c)
    }
    row(0, "ログインID", idField)
    row(1, "パスワード", pwField)
    c.gridy = 2; c.gridx = 1; p.add(keepId, c)
    c.gridy = 3; c.gridx = 0; c.gridwidth = 2; p.add(message, c)
    val buttons = new JPanel
    buttons.add(loginBtn)
    buttons.add(passkeyBtn)
    Config.get("forgotIdPasswordUrl").foreach { u =>
      val b = new JButton("ID・パスワードをお忘れの方")
      b.addActionListener(_ => UI.openBrowser(new java.net.URI(String.valueOf(u))))
      buttons.add(b)
    }
    dlg.add(p, BorderLayout.CENTER)
    dlg.add(buttons, BorderLayout.SOUTH)
    dlg.add(new JLabel(String.valueOf(Config.getOrElse("copyright", "")), SwingConstants.CENTER), BorderLayout.NORTH)
    loginBtn.addActionListener(_ => login())
    passkeyBtn.addActionListener(_ => loginWithPasskey())
    dlg.getRootPane.setDefaultButton(loginBtn)
    dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    dlg.addWindowListener(new java.awt.event.WindowAdapter {
      override def windowClosing(e: java.awt.event.WindowEvent): Unit = tool.desktopManager.exit()
    })
    dlg.pack()
    dlg.setLocationRelativeTo(frame)
    dlg.setVisible(true)
  }

  private def raptor = tool.raptor

  private def fail(e: Any): Unit = UI.runOnUI {
    message.setText(e match {
      case p: Web.PostError => tool.getErrorMessage(p)
      case null => " "
      case x => String.valueOf(x)
    })
    loginBtn.setEnabled(true)
    passkeyBtn.setEnabled(true)
  }

  def login(): Unit = {
    val id = idField.getText.trim
    val pw = new String(pwField.getPassword)
    loginBtn.setEnabled(false)
    message.setText("ログイン中...")
    val device = saved.get("device").collect { case m: Map[String, Any] @unchecked => m }.flatMap(_.get(id)).map(String.valueOf)
    raptor.loginPhase1(tool, id, pw, device).`then` { res =>
      UI.runOnUI {
        if (res.asInstanceOf[Map[String, Any]].get("result").contains("ICDA_LOGIN_0001")) mfa(id, pw)
        else consent(id)
      }
    }.error(fail)
  }

  /** Passkey: the IdP's challenge -> the device signs it -> the IdP's authorization code -> passkeyLogin. */
  def loginWithPasskey(): Unit = {
    loginBtn.setEnabled(false)
    passkeyBtn.setEnabled(false)
    message.setText("ログイン中...")
    val looper = raptor.raptorLooper
    val failed: Any => Unit = {
      case e: Web.PostError => fail(IDPServer.getErrorMessage(e)._1)
      case e => fail(e)
    }
    IDPServer.requestAssertionOptions(looper).`then` {
      case (token: String, json: String) =>
        try {
          val signed = Json.unmarshal(authenticator(json)).asInstanceOf[Map[String, Any]]
          IDPServer.requestAssertionResult(looper, token, IDPServer.convertJNIToIDPAuth(signed)).`then` {
            case (_, r: Map[String, Any] @unchecked, _) => raptor.loginPasskey(tool, String.valueOf(r("authorizationCode")), token)
          }.`then` { _ =>
            UI.runOnUI(consent(String.valueOf(raptor.userInfoDto.getOrElse("loginId", ""))))
          }.error(failed)
        } catch { case e: Throwable => fail("パスキーで認証できませんでした。") }
    }.error(failed)
  }

  private def mfa(id: String, pw: String): Unit = askMfaCode {
    case None => fail(null)
    case Some((code, period)) =>
      raptor.loginMfa(tool, frame, id, pw, code, period.isDefined, period.map(_.code.toString), Platform.getTrustedDeviceInfo)
        .`then` { _ => UI.runOnUI(consent(id)) }
        .error(fail)
  }

  /** Whether the consent may still be put off: until the deadline date of agreementDto. */
  private def canDefer(a: Map[String, Any]): Boolean = a.get("deadlineDate").exists { d =>
    try !(new RConverter().toRDate(String.valueOf(d)) < raptor.serverLoginDateTime.toRDate) catch { case _: Throwable => false }
  }

  private def consent(id: String): Unit = try {
    val a = Option(raptor.agreementDto).getOrElse(Map.empty[String, Any])
    if (a.get("consentDocumentId").exists(v => v != null && String.valueOf(v).nonEmpty)) askConsent(a, canDefer(a), {
      case "agree" => raptor.excecuteAllAgreement().`then` { _ => UI.runOnUI(phase2(id)) }.error(fail)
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
    raptor.loginPhase2(tool).`then` { _ =>
      UI.runOnUI {
        obs.remove()
        progress.hideWindow()
        saveLogin(id)
        dlg.dispose()
        onLogined()
      }
    }.error { e =>
      UI.runOnUI { obs.remove(); progress.hideWindow() }
      // A failed phase 2 leaves a half-open session: start over with a new instance.
      tool.ctx.handle.createNewInstance()
      fail(e)
    }
  }

  private def saveLogin(id: String): Unit = {
    val dev = raptor.userInfoDto.get("deviceAuthId").map(String.valueOf).filter(_.nonEmpty)
    val devices = saved.get("device").collect { case m: Map[String, Any] @unchecked => m }.getOrElse(Map.empty) ++ dev.map(id -> _)
    loginFile.save((if (keepId.isSelected) Map("lastId" -> id) else Map.empty[String, Any]) + ("device" -> devices))
  }
}
