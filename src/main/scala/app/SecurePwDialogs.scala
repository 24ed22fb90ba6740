package app

import java.awt.GridLayout
import javax.swing._

import raptor.Web
import ui.{UI, UITool}

/** Shared parts of the withdrawal PIN dialogs (plain Swing, owned by the tool's window). */
private[app] object SecurePw {
  val title = "暗証番号"

  /** Asks for the PIN twice; Some(pin) when both match and are not empty. */
  def askNew(tool: UITool, message: String): Option[String] = {
    val p1 = new JPasswordField(12)
    val p2 = new JPasswordField(12)
    val panel = new JPanel(new GridLayout(0, 1, 4, 4))
    panel.add(new JLabel(message))
    panel.add(new JLabel("暗証番号")); panel.add(p1)
    panel.add(new JLabel("暗証番号（確認）")); panel.add(p2)
    if (JOptionPane.showConfirmDialog(tool.windowAncestor, panel, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) None
    else {
      val (a, b) = (new String(p1.getPassword), new String(p2.getPassword))
      if (a.nonEmpty && a == b) Some(a)
      else {
        JOptionPane.showMessageDialog(tool.windowAncestor, "暗証番号が一致しません。", title, JOptionPane.ERROR_MESSAGE)
        None
      }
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
    SecurePw.askNew(tool, "出金時に使用する暗証番号を登録してください。").foreach { pin =>
      SecurePw.post(tool, "registSecurePassword", Map("securePassword" -> pin)) {
        tool.raptor.passwordInfoDto += "withdrawalPasswordRegistStatus" -> "1"
        SecurePwSaveDlg.ask(tool, pin)
        onDone()
      }
    }
  def show(tool: UITool)(onDone: => Unit)(implicit d: DummyImplicit): Unit = show(tool, () => onDone)
}

/** Chooses whether the PIN is kept on this machine (and which PIN). */
object SecurePwSaveDlg {
  private[app] def ask(tool: UITool, pin: String): Boolean = {
    val save = JOptionPane.showConfirmDialog(tool.windowAncestor,
      "暗証番号をこのパソコンに保存しますか？", SecurePw.title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
    tool.secureSetting.setSave(if (save) SecureSettingManager.PW_SAVE_SAVE else SecureSettingManager.PW_SAVE_NOSAVE, pin)
    true
  }
  def show(tool: UITool, onDone: () => Unit): Unit = {
    val field = new JPasswordField(12)
    val save = new JCheckBox("暗証番号を保存する", tool.secureSetting.getSaveType == SecureSettingManager.PW_SAVE_SAVE)
    val panel = new JPanel(new GridLayout(0, 1, 4, 4))
    panel.add(new JLabel("暗証番号の保存設定を変更します。")); panel.add(save)
    panel.add(new JLabel("暗証番号")); panel.add(field)
    if (JOptionPane.showConfirmDialog(tool.windowAncestor, panel, SecurePw.title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      tool.secureSetting.setSave(if (save.isSelected) SecureSettingManager.PW_SAVE_SAVE else SecureSettingManager.PW_SAVE_NOSAVE,
        new String(field.getPassword))
      onDone()
    }
  }
  def show(tool: UITool)(onDone: => Unit)(implicit d: DummyImplicit): Unit = show(tool, () => onDone)
}

/** Warning shown after a PIN was registered. */
object SecurePwWarnDlg {
  def show(tool: UITool): Unit = JOptionPane.showMessageDialog(tool.windowAncestor,
    "暗証番号は第三者に知られないよう大切に管理してください。\n暗証番号を保存した場合、このパソコンを使用する方は暗証番号を入力せずに出金依頼ができます。",
    SecurePw.title, JOptionPane.WARNING_MESSAGE)
}

/** "Forgot PIN": asks the server to send a reissue notice by mail; onMsg gets the text to show. */
object ForgotPwDlg {
  def show(tool: UITool, onMsg: String => Unit): Unit =
    if (JOptionPane.showConfirmDialog(tool.windowAncestor,
      "暗証番号の再設定手続きを行います。登録メールアドレスに手続きのご案内を送信します。よろしいですか？",
      SecurePw.title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
      SecurePw.post(tool, "reissueSecurePassword", Map.empty) {
        onMsg("暗証番号再設定のご案内を登録メールアドレスに送信しました")
      }
  def show(tool: UITool)(onMsg: String => Unit)(implicit d: DummyImplicit): Unit = show(tool, onMsg)
}

/** Modal error after a failed MFA login. */
class LoginMfaVerifyErrForLogin(owner: JFrame, message: String) {
  def showDialog(): Unit = JOptionPane.showMessageDialog(owner, message, "認証エラー", JOptionPane.ERROR_MESSAGE)
}
