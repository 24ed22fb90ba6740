/*
 * Runs the start-up version check on its own thread and returns to the UI thread to go on through
 * next. check downloads version.txt, parse takes the version and installer name from it, and
 * isNewer compares that version with the running one. A newer version brings a question, and yes
 * leads to download. download streams the installer on a second thread while a progress dialog
 * shows, then shows the result and calls next once it is dismissed.
 */
package app

import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import javax.swing.JFrame

import raptor.Web
import ui.{DialogBox, ProgressDialog, UI, UITool}
import util.{Config, FileUtil, Log, VersionNo}

/**
 * Version check at start: versionURL/version.txt holds the newest version on its first line and
 * the installer's file name (beside version.txt) on its second. A newer version is offered for
 * download into FileUtil.verupDir; then (or on any failure) the start goes on.
 */
object VersionCheck {
  /**
   * Only the first two non-blank lines count, trimmed, and any further lines are ignored; with
   * fewer than two lines, or a version VersionNo turns into null, there is no update.
   */
  def parse(text: String): Option[(VersionNo, String)] = text.linesIterator.map(_.trim).filter(_.nonEmpty).toList match {
    case v :: file :: _ => Option(VersionNo(v)).map(_ -> file)
    case _ => None
  }

  /**
   * If the running version is unknown, nothing counts as newer, so the start goes straight on.
   */
  def isNewer(v: VersionNo): Boolean = Config.getVersion() != null && v > Config.getVersion()

  def check(tool: UITool)(next: () => Unit): Unit = {
    val base = String.valueOf(Config.getOrElse("versionURL", "")).stripSuffix("/")
    new Thread(() => {
      // Any failure is logged and treated as no update, including the malformed URL that a blank
      // versionURL produces.
      val found = try parse(new String(Web.fileDownload(new URL(base + "/version.txt")), StandardCharsets.UTF_8)) catch {
        case e: Throwable => Log.info("VersionCheck", s"version check skipped: $e"); None
      }
      UI.runOnUI {
        found.filter(f => isNewer(f._1)) match {
          case Some((v, file)) => DialogBox.showQuestion(tool, "バージョンアップ", s"新しいバージョン($v)があります。ダウンロードしますか？") { yes =>
            if (yes) download(tool, new URL(base + "/" + file), file, next) else next()
          }
          case _ => next()
        }
      }
    }, "VersionCheck").start()
  }

  private def download(tool: UITool, url: URL, file: String, next: () => Unit): Unit = {
    val progress = new ProgressDialog
    progress.showWindow("ダウンロード", tool.windowAncestor.asInstanceOf[JFrame])
    Files.createDirectories(FileUtil.verupDir)
    val out = FileUtil.verupDir.resolve(file).toFile
    new Thread(() => {
      val r = try {
        // total and done arrive in bytes and are shown in KB; the maximum is floored at 1, so an
        // installer under 1 KB still gets a nonzero bar.
        Web.downloadFileWithResume(url, out, (total, done) =>
          UI.runOnUI(progress.progress((done / 1024).toInt, (total / 1024).toInt.max(1), s"${done / 1024} / ${total / 1024} KB")))
        s"ダウンロードしました。\n$out\nアプリケーションを終了してインストールしてください。"
      } catch { case e: Throwable => s"ダウンロードに失敗しました。\n$e" }
      UI.runOnUI {
        progress.hideWindow()
        DialogBox.showMessage(tool, "バージョンアップ", r)(next())
      }
    }, "VersionDownload").start()
  }
}
