package app

import java.io.{File, FileInputStream, InputStreamReader}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.Properties

import scala.jdk.CollectionConverters._

import app.data.{AppConfig, DemoConfig, EnvConfig}
import desktop.DesktopManager
import raptor.MultiRaptorHandle
import ui.{Event, Observer, UI, UITool}
import util.{Config, FileUtil, Log, Platform}

/**
 * The start. Config is AppConfig, then EnvConfig (then DemoConfig for a demo build), then the
 * local settings: a properties file with the same keys as EnvConfig (e.g. pullServerURL,
 * pushServerURL, wsServerURL, idpServerURL, versionURL, appHome) and ntpServers (comma separated);
 * "true" and "false" are read as Booleans, like the flags of AppConfig.
 * Its path is the system property "app.settings", else settings.properties in the app folder.
 */
object Main {
  val defaultNtpServers = Seq("ntp.nict.jp", "jp.pool.ntp.org", "ntp.jst.mfeed.ad.jp")

  def localSettings(file: File): Map[String, Any] = if (file == null || !file.isFile) Map.empty else {
    val p = new Properties
    val in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
    try p.load(in) finally in.close()
    p.asScala.toMap.map {
      case ("ntpServers", v) => "ntpServers" -> v.split(",").map(_.trim).filter(_.nonEmpty).toSeq
      case (k, v @ ("true" | "false")) => k -> v.toBoolean
      case kv => kv
    }
  }

  def configure(): Unit = {
    Config.add(AppConfig.config)
    Config.add(EnvConfig.config)
    if (Config.isDEMO) Config.add(DemoConfig.config)
    Config.add(Map("ntpServers" -> defaultNtpServers))
    val home = (h: String) => Paths.get(System.getProperty("user.home"), h)
    val file = Option(System.getProperty("app.settings")).map(new File(_))
      .getOrElse(home(String.valueOf(Config("appHome"))).resolve("settings.properties").toFile)
    Config.add(localSettings(file))
    val appHome = home(String.valueOf(Config("appHome")))
    Files.createDirectories(appHome)
    FileUtil.init(appHome)
    FileUtil.cleanupTempDir()
    FileUtil.cleanupVerupDir()
  }

  def main(args: Array[String]): Unit = {
    configure()
    Log.startLoggingToFile(FileUtil.appHome)
    Log.cleanLogFile(FileUtil.appHome, 10)
    Platform.initOSVersion()
    Platform.initSystemInfo(None)
    UI.runOnUI(start())
  }

  /** Builds the session on the Swing thread: raptor, trade window, login, then the layout. */
  def start(): Unit = {
    val handle = new MultiRaptorHandle
    handle.createNewInstance()
    Log.setRaptorHandle(handle)
    val ctx = new UITool.Context(handle, new AppSetting(new SettingFile("app.json")))
    val dm = new DesktopManager(ctx, new SettingFile("layout.json"), new SettingFile("template.json"))
    var ended = false
    dm.onExit = () => {
      ended = true
      handle.dispose()
      Log.dispose()
      System.exit(0)
    }
    dm.showTradeWindow()
    handle.addObserver(new Observer {
      def dispatch(e: Event): Unit = UI.runOnUI(if (!ended) fatal(dm, e))
    })
    VersionCheck.check(dm.rootTool) { () =>
      new LoginDialog(dm.rootTool, dm.tradeWindow.window, new SettingFile("login.txt"))(() => {
        handle.raptor.startToInitializeDB()
        handle.raptor.kaikei.start(1000)
        ctx.noticeDB.start()
        raptor.CP.textType = ctx.appSetting.getCPTextType()
        ctx.commentManager.startAlerts(() => handle.raptor.nowOnServerTime())(alert(dm))
        dm.restoreLayout()
        contents.MustReadInfoDialog.show(dm.rootTool, () => ())
      }).show()
    }
  }

  /** A comment's alert: its sound, and a toast with its text whose link opens the comment list. */
  def alert(dm: DesktopManager)(c: CommentData): Unit = {
    sound.SoundEffect.play(c.playInfo, sound.SoundAPI.masterVolume.getVolume)
    dm.rootTool.toast(ui.Toast.forRepeatAlert(c.key.toInt, c.comment, "コメント一覧")(dm.openContents("comment", "{}")))
  }

  /** Fatal raptor events: tell the user and end the session. */
  private def fatal(dm: DesktopManager, e: Event): Unit = {
    val msg = e.name match {
      case 'onRequestLogoutOfPull => "サーバーからログアウトが要求されました。"
      case 'onPushEOFByServer | 'onPushDisconnected => "サーバーとの接続が切断されました。"
      case 'onOnlineStatus => "セッションが終了しました。"
      case 'onChangeServerSetting => "サーバーの設定が変更されました。再度ログインしてください。"
      case 'onNeverInitialize => s"データの初期化に失敗しました。(${e.detail})"
      case 'onReceiveErrorMessage =>
        dm.rootTool.toast(ui.Toast.forError(String.valueOf(e.detail match {
          case m: Map[String, Any] @unchecked => m.getOrElse("message", m)
          case d => d
        })))
        null
      case _ => null
    }
    if (msg != null && dm.rootTool.raptor != null && dm.rootTool.raptor.isLogined)
      ui.DialogBox.showMessage(dm.rootTool, "通信エラー", msg + "\nアプリケーションを終了します。")(dm.exit())
  }
}
