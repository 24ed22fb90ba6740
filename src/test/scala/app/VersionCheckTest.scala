package app

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import util.{Config, VersionNo}

/** The version file decides the update: only a newer version than this build is offered. */
class VersionCheckTest {
  // Runs for each test instance, so getVersion can read this build's version from the built-in
  // settings.
  Config.add(app.data.AppConfig.config)

  @Test def onlyANewerVersionIsOffered(): Unit = {
    val (v, file) = VersionCheck.parse("2.15.2_202612010000\nsetup-2.15.2.bin\n").get
    assertEquals("setup-2.15.2.bin", file)
    assertTrue(VersionCheck.isNewer(v))
    assertFalse(VersionCheck.isNewer(Config.getVersion()))
    // The same release with a later stamp after the underscore still counts as newer.
    assertTrue(VersionCheck.isNewer(VersionNo(Config.getVersion().toString.takeWhile(_ != '_') + "_999999999999")))
    assertFalse(VersionCheck.isNewer(VersionNo("2.9.9")))
  }

  @Test def aNewerVersionIsDownloadedOnceTheUserAgrees(): Unit = {
    import contents.TradeSession.{dialog, find, onUI, waitFor}
    StandIn.setup
    val dm = desktop.DesktopManagerTest.manager()
    var next = false
    // The continuation only sets next; the assert after the second dialog shows it has run by
    // then.
    onUI { dm.showTradeWindow(); VersionCheck.check(dm.rootTool)(() => next = true) }
    val ask = dialog("バージョンアップ")
    onUI(ask.tool.doClick(find(ask, 'yes)))
    val file = util.FileUtil.verupDir.resolve("setup-2.15.2.bin")
    waitFor("the installer")(java.nio.file.Files.isRegularFile(file) && java.nio.file.Files.size(file) == 300000)
    val done = dialog("バージョンアップ")
    onUI(done.tool.doClick(find(done, 'ok)))
    assertTrue(next)
    onUI(dm.tradeWindow.window.dispose())
  }

  @Test def anUnreadableVersionFileOffersNothing(): Unit = {
    // A file without the installer line, or with an unparsable version, gives None.
    assertEquals(None, VersionCheck.parse("2.15.2_202612010000\n"))
    assertEquals(None, VersionCheck.parse("not a version\nsetup.bin\n"))
  }
}
