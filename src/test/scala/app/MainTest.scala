/*
 * Checks how Main.configure lays a local properties file over the built-in AppConfig and EnvConfig
 * values, and where it finds that file. It reads the path in the app.settings system property
 * first; otherwise it reads settings.properties in the appHome folder under user.home. Each test
 * points user.home at a fresh temp directory, writes the file there and reads the results back
 * through Config. Since configure changes the global Config and system properties, the fields
 * snapshot both when the instance is built, and restore puts them back after each test.
 */
package app

import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import app.data.{AppConfig, EnvConfig}
import util.Config

/** Main.configure: the local settings file wins over the built-in servers; where that file is looked for. */
class MainTest {
  private val keys = AppConfig.config.keys ++ EnvConfig.config.keys ++ Seq("ntpServers")
  /**
   * Only keys that had a value when the instance was built are saved, so restore re-adds those
   * values and leaves any other key as the test left it.
   */
  private val savedConfig = keys.flatMap(k => Config.get(k).map(k -> _)).toMap
  private val savedProps = Seq("user.home", "app.settings").map(k => k -> System.getProperty(k))

  @AfterEach def restore(): Unit = {
    Config.add(savedConfig)
    // A property that was unset beforehand is cleared rather than set, because System.setProperty
    // refuses a null value.
    savedProps.foreach { case (k, v) => if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
  }

  private def props(f: Path, text: String): Path = { Files.createDirectories(f.getParent); Files.write(f, text.getBytes("UTF-8")) }

  @Test def theNamedFileOverridesTheBuiltInSettings(): Unit = {
    val home = Files.createTempDirectory("maintest")
    val f = props(home.resolve("elsewhere/local.properties"), "versionURL=http://127.0.0.1:9/verup\nntpServers=a.test, b.test\n")
    System.setProperty("user.home", home.toString)
    System.setProperty("app.settings", f.toString)
    Main.configure()
    assertEquals("http://127.0.0.1:9/verup", Config("versionURL"))
    // The file's comma list, with its space after the comma, comes back as a trimmed Seq of two
    // names.
    assertEquals(Seq("a.test", "b.test"), Config("ntpServers"))
    // A key the file doesn't mention keeps its built-in EnvConfig value.
    assertEquals(EnvConfig.config("pullServerURL"), Config("pullServerURL"))
    // configure itself creates the appHome folder under the home directory.
    assertTrue(Files.isDirectory(home.resolve(String.valueOf(Config("appHome")))))
  }

  @Test def withoutTheNamedFileTheAppFoldersFileIsRead(): Unit = {
    val home = Files.createTempDirectory("maintest")
    props(home.resolve(String.valueOf(EnvConfig.config("appHome"))).resolve("settings.properties"),
      "pullServerURL=http://127.0.0.1:9\n")
    System.setProperty("user.home", home.toString)
    System.clearProperty("app.settings")
    Main.configure()
    assertEquals("http://127.0.0.1:9", Config("pullServerURL"))
    assertEquals(Main.defaultNtpServers, Config("ntpServers"))
  }
}
