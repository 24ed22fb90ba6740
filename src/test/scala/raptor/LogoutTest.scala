package raptor

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import contents.TradeSession

/** ログアウトして終了: the logout request reaches the server and the session ends. */
class LogoutTest {
  @Test def exitLogsOutTheSession(): Unit = {
    val s = new TradeSession
    val r = s.raptor
    val sid = String.valueOf(r.userInfoDto("sessionId"))
    s.dm.onExit = () => s.handle.dispose() // as app.Main, less the JVM's exit
    TradeSession.onUI(s.dm.exit())
    assertFalse(r.isLogined)
    assertNull(s.handle.raptor)
    TradeSession.waitFor("the logout at the server")(!stubs.server.PullApi.sessions.contains(sid))
  }
}
