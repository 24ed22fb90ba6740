/*
 * Builds the global option settings screen, fills it from AppSetting through current, and on OK
 * writes its param back through apply. apply then refreshes CP.textType, tells every
 * OptionSettingListener and rescales each ScalableWindowContent. The two passkey links close the
 * popup without storing edits. One link opens a browser page. The other runs registerPasskey, a
 * chain of attestation options, then the device authenticator, then the attestation result. That
 * chain starts on the raptor looper and puts its toast or error dialog back through UI.runOnUI.
 */
package desktop

import assist.{CPPicker, IndividualWindowScaleRow, RowValue, SettingScreen}
import raptor.{CP, ContractDB, IDPServer, RCloseOption, RCloseSeq, RCsvOutputType, RNewsDetailFontType, RPipsAndAshiCountDisplay, RSide, RStraddle, Web}
import ui._
import util.{ColorUtil, Config, Json, Log}

/**
 * The global option settings (AppSetting), opened from the trade window's menu. OK stores them,
 * tells every OptionSettingListener and rescales the windows that follow the common scale.
 */
object OptionSetting {
  /**
   * Each row key here is also a key of the map current builds, so setParam fills every row and
   * getParam hands apply the same keys.
   */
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
    s.addRow("defaultCPCode", "既定の通貨ペア", new CPPicker)
    s.addRow("cpTextType", "通貨ペアの表記", RowValue.radio(Seq("1" -> "標準", "2" -> "和文", "3" -> "和文(長)")))
    s.addRow("bsCloseOTypeForQuick", "クイック注文の売買別決済", RowValue.radio(Seq("nari" -> "成行", "stream" -> "ストリーミング")))
    s.addRow("closeSeq", "決済順序", RowValue.radioVer(RCloseSeq.values.map(v => v.code.toString -> v.text)))
    s.addRow("closeOption", "決済オプション", RowValue.radio(RCloseOption.values.map(v => v.code.toString -> v.text)))
    s.addRow("positionSumType", "ポジション一覧の集計", RowValue.radio(Seq("1" -> "通貨ペア・売買ごと", "2" -> "表示中のポジション")))
    // The labels divide by 1000.0, so they come out as decimals: 500 gives "0.5秒" and 3000 gives
    // "3.0秒".
    s.addRow("chartRecalcInterval", "チャートの再計算間隔", RowValue.radio(Seq(500, 1000, 3000, 5000).map(ms => ms.toString -> s"${ms / 1000.0}秒")))
    s.addRow("pipsAndAshiCount", "pips・足数の表示", RowValue.radio(RPipsAndAshiCountDisplay.values.map(v => v.code.toString -> v.text)))
    s.addRow("pipsAndAshiCountSize", "pips・足数の文字サイズ", RowValue.radio(Seq(9, 10, 11, 12, 14).map(n => n.toString -> n.toString)))
    // The colour rows come after all the radio rows, in the order colorKeys lists them.
    for ((k, t) <- colorKeys) s.addRow(k, t, colorRow())
    s.addLinkedText("passkeyRegist", "パスキーを登録する", 'passkeyRegist)
    s.addLinkedText("aboutPasskey", "パスキーについて", 'aboutPasskey)
    s
  }

  private val colorKeys = Seq("buy_color" -> "買いの色", "sell_color" -> "売りの色",
    "pl_font_color_plus" -> "損益(プラス)の色", "pl_font_color_minus" -> "損益(マイナス)の色", "pl_font_color_zero" -> "損益(ゼロ)の色")

  /**
   * The row's value is the ColorUtil string of the button's colour. If setValue gets None, the
   * colour stays as it is but the row still repaints.
   */
  private def colorRow(): RowValue = new RowValue {
    val btn = new ColorButton('color)
    append(btn)
    onMeasure = () => { btn.doMeasure(); (btn.scroll.w, btn.scroll.h) }
    onLayout = () => { btn.doLayout(); btn.offset(0, 0) }
    def getValue(): Option[Any] = Some(ColorUtil.toString(btn.getColor()))
    def setValue(v: Option[Any]): Unit = { v.foreach(c => btn.setColor(ColorUtil.parse(c.toString))); repaint() }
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
    // A Web.PostError shows the IdP's own message. Any other failure is logged and shows a fixed
    // message. Both dialogs go through UI.runOnUI.
    val failed: Any => Unit = {
      case e: Web.PostError => UI.runOnUI(DialogBox.showErrorMessage(tool, IDPServer.getErrorMessage(e)._1))
      case e => Log.err("OptionSetting", "passkey registration", e); UI.runOnUI(DialogBox.showErrorMessage(tool, "パスキーを登録できませんでした。"))
    }
    looper.run(() => IDPServer.requestAttestationOptions(looper, sessionId).`then` {
      case (_, r: Map[String, Any] @unchecked, h: Map[String, Any] @unchecked) =>
        try {
          // The token is the first String in the challenge header's list. It is "" when the header
          // is absent or is not a List.
          val token = h.get(IDPServer.HeaderParam.challenge).collect { case l: List[_] => l.collectFirst { case s: String => s }.getOrElse("") }.getOrElse("")
          val user = r.get("user").collect { case m: Map[String, Any] @unchecked => m }.getOrElse(Map.empty)
          // Only displayName is replaced, and the other fields of user are kept. A reply without a
          // user map still gets a user map holding just displayName.
          val json = IDPServer.convertIDPToJNIRegist(r + ("user" -> (user + ("displayName" -> Config.passkeyAccountLabel))))
          // If the conversion, the authenticator or the unmarshal throws, the surrounding try
          // sends the exception to failed. No result request is made then.
          val made = Json.unmarshal(passkeyAuthenticator(json)).asInstanceOf[Map[String, Any]]
          IDPServer.requestAttestationResult(looper, sessionId, token, IDPServer.convertJNIToIDPRegist(made)).`then` { _ =>
            UI.runOnUI(tool.toast(Toast.forMessage("パスキーを登録しました。")))
          }.error(failed)
        } catch { case e: Throwable => failed(e) }
    }.error(failed))
  }

  /** The current values as the screen's param. */
  def current(tool: UITool): Map[String, Any] = {
    val a = tool.appSetting
    // Every value is turned into a String at the end, so it matches the radio keys. For example, a
    // straddle code becomes its code text. Unset closeSeq and closeOption fall back to the FIFO
    // and NOTHING codes.
    Map("windowScale" -> a.getWindowScale, "defaultStraddle" -> a.getDefaultStraddle.code, "orderNoConfirm" -> a.getOrderNoConfirmSetting(),
      "dailyContractStartTime" -> a.getDailyContractStartTime(), "nationalFlgVisible" -> a.getNationalFlgVisible,
      "bacsasiVisible" -> a.getBacsasiVisible(), "csvOutputType" -> a.getCsvOutputType().code,
      "newsDetailFontType" -> a.getNewsDetailFontType().code, "defaultCPCode" -> a.getDefaultCPCode, "cpTextType" -> a.getCPTextType(),
      "bsCloseOTypeForQuick" -> a.getBSCloseOTypeForQuick,
      "closeSeq" -> a.get("closeSeq").getOrElse(RCloseSeq.FIFO.code), "closeOption" -> a.get("closeOption").getOrElse(RCloseOption.NOTHING.code),
      "positionSumType" -> a.getPositionSumType, "chartRecalcInterval" -> a.getChatRecalcInterval,
      "pipsAndAshiCount" -> a.getPipsAndAshiCountDisplay().code, "pipsAndAshiCountSize" -> a.getPipsAndAshiCountTextSize(),
      "buy_color" -> ColorUtil.toString(a.getSideColor(RSide.BUY)), "sell_color" -> ColorUtil.toString(a.getSideColor(RSide.SELL)),
      "pl_font_color_plus" -> ColorUtil.toString(a.getProfitColor(1)), "pl_font_color_minus" -> ColorUtil.toString(a.getProfitColor(-1)),
      "pl_font_color_zero" -> ColorUtil.toString(a.getProfitColor(0))).map { case (k, v) => k -> v.toString }
  }

  /** Stores the values and tells the open screens. */
  def apply(dm: DesktopManager, m: Map[String, Any]): Unit = {
    // All values are stored before anything is notified. CP.textType is updated before the
    // listeners run, so a screen that redraws pair names sees the new notation.
    for ((k, v) <- m) dm.rootTool.appSetting.set(k, v)
    CP.textType = dm.rootTool.appSetting.getCPTextType()
    dm.fireChangeOptionSettings()
    // Only windows that follow the common scale change size, because applyWindowScale reads the
    // stored windowScale for them.
    dm.getActiveContentsInAllDesktops.foreach {
      case s: ScalableWindowContent => s.applyWindowScale()
      case _ =>
    }
  }

  /**
   * The screen is filled before it is shown, so the popup opens with the stored values and not
   * empty rows.
   */
  def open(dm: DesktopManager, root: PopupRoot, anchor: Compo): Unit = {
    val ss = screen()
    ss.setParam(current(dm.rootTool))
    val pop = Gear.popupOf(ss)
    ss.on('passkeyRegist) { _ => pop.close(); registerPasskey(dm.rootTool) }
    ss.on('aboutPasskey) { _ => pop.close(); Config.asURI('exurl_aboutPasskey).foreach(UI.openBrowser(_)) }
    // Footer clicks on anything but the ok item are ignored. Closing the popup without OK stores
    // nothing.
    ss.footer.on('click) { e =>
      if (e.target != null && e.target.id == 'ok) {
        pop.close()
        apply(dm, ss.getParam())
      }
    }
    root.showAsPulldown(anchor, pop)
  }
}
