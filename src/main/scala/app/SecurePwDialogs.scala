package app

import javax.swing.JFrame

import raptor.Web
import ui._

/** Shared parts of the withdrawal PIN dialogs (toolkit dialogs shown through the tool). */
private[app] object SecurePw {
  val title = "暗証番号"

  /** The message with the input rows (title -> compo) under it, OK and cancel; onClose gets whether OK closed it. */
  def ask(tool: UITool, message: String, rows: (String, Compo)*)(onClose: Boolean => Unit): Unit = {
    val form = if (rows.isEmpty) null else new Compo with Layout.RowList
    rows.foreach { case (t, c) => form.addRow(t, t, c) }
    DialogBox.showQuestion(tool, title, message, form, "OK", "キャンセル")(onClose)
  }

  /** Asks for the PIN twice; onPin gets it when both match and are not empty. */
  def askNew(tool: UITool, message: String)(onPin: String => Unit): Unit = {
    val (p1, p2) = (TextInput.forPW('pw1), TextInput.forPW('pw2))
    ask(tool, message, "暗証番号" -> p1, "暗証番号（確認）" -> p2) { ok =>
      if (ok && p1.text.nonEmpty && p1.text == p2.text) onPin(p1.text)
      else if (ok) DialogBox.showErrorMessage(tool, "暗証番号が一致しません。")
    }
  }

  def post(tool: UITool, method: String, param: Map[String, Any])(onOk: => Unit): Unit =
    tool.raptor.pull(new Web.Request(s"/condor-server-ws/services/securePasswordService/$method",
      param + ("sessionId" -> tool.raptor.userInfoDto("sessionId")), { _ => })).`then` { _ =>
      UI.runOnUI(onOk)
    }.error {
      case e: Web.PostError => tool.showServerErrorMessage(tool.getErrorMessage(e))
      case e => tool.showServerErrorMessage(String.valueOf(e))
    }
}

/** Registers a withdrawal PIN on the server, then offers to keep it on this machine. */
object SecurePwRegDlg {
  def show(tool: UITool, onDone: () => Unit): Unit =
    SecurePw.askNew(tool, "出金時に使用する暗証番号を登録してください。") { pin =>
      SecurePw.post(tool, "registSecurePassword", Map("securePassword" -> pin)) {
        tool.raptor.passwordInfoDto += "withdrawalPasswordRegistStatus" -> "1"
        SecurePwSaveDlg.ask(tool, pin)(onDone())
      }
    }
  def show(tool: UITool)(onDone: => Unit)(implicit d: DummyImplicit): Unit = show(tool, () => onDone)
}

/** Chooses whether the PIN is kept on this machine (and which PIN). */
object SecurePwSaveDlg {
  private def saveType(save: Boolean) = if (save) SecureSettingManager.PW_SAVE_SAVE else SecureSettingManager.PW_SAVE_NOSAVE

  private[app] def ask(tool: UITool, pin: String)(onDone: => Unit): Unit =
    DialogBox.showQuestion(tool, SecurePw.title, "暗証番号をこのパソコンに保存しますか？") { save =>
      tool.secureSetting.setSave(saveType(save), pin)
      onDone
    }
  def show(tool: UITool, onDone: () => Unit): Unit = {
    val field = TextInput.forPW('pw)
    val save = new CheckBox('save, Attr('text -> "暗証番号を保存する", 'isCheck -> (tool.secureSetting.getSaveType == SecureSettingManager.PW_SAVE_SAVE)))
    SecurePw.ask(tool, "暗証番号の保存設定を変更します。", "" -> save, "暗証番号" -> field) { ok =>
      if (ok) {
        tool.secureSetting.setSave(saveType(save.isCheck), field.text)
        onDone()
      }
    }
  }
  def show(tool: UITool)(onDone: => Unit)(implicit d: DummyImplicit): Unit = show(tool, () => onDone)
}

/** Warning shown after a PIN was registered. */
object SecurePwWarnDlg {
  def show(tool: UITool): Unit = DialogBox.showMessage(tool, SecurePw.title,
    "暗証番号は第三者に知られないよう大切に管理してください。\n暗証番号を保存した場合、このパソコンを使用する方は暗証番号を入力せずに出金依頼ができます。")(())
}

/** "Forgot PIN": asks the server to send a reissue notice by mail; onMsg gets the text to show. */
object ForgotPwDlg {
  def show(tool: UITool, onMsg: String => Unit): Unit =
    SecurePw.ask(tool, "暗証番号の再設定手続きを行います。登録メールアドレスに手続きのご案内を送信します。よろしいですか？") { ok =>
      if (ok) SecurePw.post(tool, "reissueSecurePassword", Map.empty) {
        onMsg("暗証番号再設定のご案内を登録メールアドレスに送信しました")
      }
    }
  def show(tool: UITool)(onMsg: String => Unit)(implicit d: DummyImplicit): Unit = show(tool, onMsg)
}

/** Modal error after a failed MFA login, shown through the tool of the owner's root compo. */
class LoginMfaVerifyErrForLogin(owner: JFrame, message: String) {
  def showDialog(): Unit = owner.getContentPane.getComponents.collectFirst { case p: SwingPanel => p.rootCompo.tool }
    .foreach(DialogBox.showMessage(_, "認証エラー", message)(()))
}
