package app

import util.{Config, FileUtil}

/** Test fixture shared by every test class: the built-in settings once, and the server stand-in
  * (stubs.server) started once per JVM on free ports with the client settings pointing at it.
  * The client's NTP port is fixed (123), so ntpServers is 127.0.0.1 and the NTP ask falls back to local time. */
object StandIn {
  val password = "pass1234"
  private def freePort(): Int = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }

  /** AppConfig and EnvConfig, added once so that a later test can't put the example servers back. */
  lazy val config: Unit = {
    Config.add(app.data.AppConfig.config)
    Config.add(app.data.EnvConfig.config)
    FileUtil.init(java.nio.file.Files.createTempDirectory("standin"))
  }

  /** The stand-in and the settings that point the client at it. */
  lazy val setup: Unit = {
    config
    System.setProperty("stub.httpPort", freePort().toString)
    System.setProperty("stub.wsPort", freePort().toString)
    System.setProperty("stub.ntpPort", freePort().toString)
    System.setProperty("stub.accessLog", java.nio.file.Files.createTempFile("access", ".csv").toString)
    System.setProperty("stub.passkeyFile", java.nio.file.Files.createTempDirectory("device").resolve("passkeys.json").toString)
    stubs.server.Server.start()
    val base = stubs.server.Server.base
    Config.add(Map("pullServerURL" -> base, "pushServerURL" -> base, "wsServerURL" -> s"ws://127.0.0.1:${stubs.server.PushServer.port}",
      "idpServerURL" -> s"$base/idp", "versionURL" -> s"$base/verup", "ntpServers" -> Seq("127.0.0.1")))
  }
}
