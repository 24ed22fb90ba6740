package raptor

import java.net.URI
import java.net.http.{HttpClient, WebSocket}
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Test

import contents.TradeSession
import util.Config

/** Two sessions in a row against one stand-in, the first logging out (request and push socket close together)
  * while the stand-in is busy (its lock held, as during a rate tick). The push server must go on accepting
  * sockets meanwhile, and the second session must log in. */
class LogoutTest {
  @Test def aLogoutWhileTheStandInIsBusyDoesNotStallTheNextSession(): Unit = {
    val first = new TradeSession
    first.close()
    stubs.server.Server.lock.synchronized {
      first.handle.dispose()
      Thread.sleep(300)
      HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create(s"${Config("wsServerURL")}/push-server-ws/wsock"), new WebSocket.Listener {})
        .get(5, TimeUnit.SECONDS).abort()
    }
    new TradeSession().close()
  }
}
