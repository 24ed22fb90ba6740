package desktop

import assist.{IndividualWindowScaleRow, RowValue, SettingScreen}
import raptor.{ContractDB, IDPServer, RCsvOutputType, RNewsDetailFontType, RStraddle, Web}
import ui._
import util.{Config, Json, Log}

/**
 * The global option settings (AppSetting), opened from the trade window's menu. OK stores them,
 * tells every OptionSettingListener and rescales the windows that follow the common scale.
 */
object OptionSetting {
  def screen(): SettingScreen = {
    val s = Content.createBaseSetting()
    s.addRow("windowScale", "ウィンドウの表示倍率", RowValue.radio(IndividualWindowScaleRow.scales.map(p => p.toString -> s"$p%")))
    s.addRow("defaultStraddle", "両建て", RowValue.radio(Seq(RStraddle.NASI, RStraddle.ARI).map(v => v.code.toString -> v.text)))
    s.addRow("orderNoConfirm", "注文確認の省略", RowValue.radio(Seq("0" -> "省略しない", "1" -> "画面ごとに設定する")))
    s.addRow("dailyContractStartTime", "当日約定の開始時刻",
      RowValue.radio(Seq(ContractDB.START_TIME_ZERO.toString -> "0時", ContractDB.START_TIME_NYCL.toString -> "NYクローズ")))
    s.addRow("nationalFlgVisible", "国旗の表示", RowValue.radio(Seq("1" -> "表示する", "0" -> "表示しない")))
    s.addRow("bacsasiVisible", "BAC指値の表示", RowValue.radio(Seq("1" -> "表示する", "0" -> "表示しない")))
    s.addRow("csvOutputType", "CSV出力", RowValue.radioVer(RCsvOutputType.values.map(v => v.code.toString -> v.text)))
    s.addRow("newsDetailFontType", "ニュース本文のフォント",
      RowValue.radio(Seq(RNewsDetailFontType.MS_GOTHIC, RNewsDetailFontType.BIZ_UDGOTHIC_BOLD, RNewsDetailFontType.BIZ_UDMINCHO).map(v => v.code.toString -> v.text)))
    s.addLinkedText("passkeyRegist", "パスキーを登録する", 'passkeyRegist)
    s.addLinkedText("aboutPasskey", "パスキーについて", 'aboutPasskey)
    s
  }

  /** The device's passkey authenticator, registering (a native component; JSON in, JSON out). */
  var passkeyAuthenticator: String => String = stubs.passkey.Authenticator.register

  /**
   * Registers a passkey for the logged-in account: the IdP's attestation options -> the device
   * makes the credential (labelled passkeyAccountLabel) -> the IdP's attestation result.
   */
  def registerPasskey(tool: UITool): Unit = {
    val looper = tool.raptor.raptorLooper
    val sessionId = String.valueOf(tool.raptor.userInfoDto("sessionId"))
    val failed: Any => Unit = {
      case e: Web.PostError => UI.runOnUI(DialogBox.showErrorMessage(tool, IDPServer.getErrorMessage(e)._1))
      case e => Log.err("OptionSetting", "passkey registration", e); UI.runOnUI(DialogBox.showErrorMessage(tool, "パスキーを登録できませんでした。"))
    }
    IDPServer.requestAttestationOptions(looper, sessionId).`then` {
      case (_, r: Map[String, Any] @unchecked, h: Map[String, Any] @unchecked) =>
        try {
          val token = h.get(IDPServer.HeaderParam.challenge).collect { case l: List[_] => l.collectFirst { case s: String => s }.getOrElse("") }.getOrElse("")
          val user = r.get("user").collect { case m: Map[String, Any] @unchecked => m }.getOrElse(Map.empty)
          val json = IDPServer.convertIDPToJNIRegist(r + ("user" -> (user + ("displayName" -> Config.passkeyAccountLabel))))
          val made = Json.unmarshal(passkeyAuthenticator(json)).asInstanceOf[Map[String, Any]]
          IDPServer.requestAttestationResult(looper, sessionId, token, IDPServer.convertJNIToIDPRegist(made)).`then` { _ =>
            UI.runOnUI(tool.toast(Toast.forMessage("パスキーを登録しました。")))
          }.error(failed)
        } catch { case e: Throwable => failed(e) }
    }.error(failed)
  }

  /** The current values as the screen's param. */
  def current(tool: UITool): Map[String, Any] = {
    val a = tool.appSetting
    Map("windowScale" -> a.getWindowScale, "defaultStraddle" -> a.getDefaultStraddle.code, "orderNoConfirm" -> a.getOrderNoConfirmSetting(),
      "dailyContractStartTime" -> a.getDailyContractStartTime(), "nationalFlgVisible" -> a.getNationalFlgVisible,
      "bacsasiVisible" -> a.getBacsasiVisible(), "csvOutputType" -> a.getCsvOutputType().code,
      "newsDetailFontType" -> a.getNewsDetailFontType().code).map { case (k, v) => k -> v.toString }
  }

  /** Stores the values and tells the open screens. */
  def apply(dm: DesktopManager, m: Map[String, Any]): Unit = {
    for ((k, v) <- m) dm.rootTool.appSetting.set(k, v)
    dm.fireChangeOptionSettings()
    dm.getActiveContentsInAllDesktops.foreach {
      case s: ScalableWindowContent => s.applyWindowScale()
      case _ =>
    }
  }

  def open(dm: DesktopManager, root: PopupRoot, anchor: Compo): Unit = {
    val ss = screen()
    ss.setParam(current(dm.rootTool))
    val pop = Gear.popupOf(ss)
    ss.on('passkeyRegist) { _ => pop.close(); registerPasskey(dm.rootTool) }
    ss.on('aboutPasskey) { _ => pop.close(); Config.asURI('exurl_aboutPasskey).foreach(UI.openBrowser(_)) }
    ss.footer.on('click) { e =>
      if (e.target != null && e.target.id == 'ok) {
        pop.close()
        apply(dm, ss.getParam())
      }
    }
    root.showAsPulldown(anchor, pop)
  }
}
