// Stand-in for the broker's push server (not the broker's code): the HTTP control steps
// /push-server-ws/control/{connect,login,filtering} (bcp cookie, MD5 token) and the WebSocket
// /push-server-ws/wsock (Java-WebSocket): ARQ/ARS handshake, BCN heartbeat every 10 s, MKT rates,
// ORD order/position changes, EVE events, HDL news headlines. One JSON object per text frame,
// every value a string.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import Common._
import Server.{ ok, err, Reply }

class PushSession(val id: String, val seed: String, val companyId: String, val apiKey: String, val bcp: String) {
  def token = md5(s"$companyId:$apiKey:$seed:$id")
  var loginId = ""
  var symbols = Set[Int]()
  var vendors = Set[String]()
  var ws: WebSocket = null
}

object PushServer {
  val port = intSetting("wsPort", 18081)
  val sessions = collection.concurrent.TrieMap[String, PushSession]() // onClose changes it without Server.lock
  private var server: WebSocketServer = null
  private var timer: java.util.concurrent.ScheduledExecutorService = null

  // --- HTTP control -----------------------------------------------------------------------------
  def control(ex: HttpExchange, req: Map[String, Any]): Reply = {
    val step = ex.getRequestURI.getPath.stripPrefix("/push-server-ws/control/")
    if (step == "connect") {
      val s = new PushSession(randomToken(), randomToken(), str(req, "companyId"), str(req, "apiKey"), randomToken())
      sessions(s.id) = s
      return ok(Map("sessionId" -> s.id, "authSeed" -> s.seed)).copy(headers = Map("Set-Cookie" -> s"bcp=${s.bcp}"))
    }
    val cookie = Option(ex.getRequestHeaders.getFirst("Cookie")).getOrElse("")
    sessions.get(str(req, "sessionId")) match {
      case Some(s) if s.token == ex.getRequestHeaders.getFirst("Authorization") && cookie.contains(s"bcp=${s.bcp}") => step match {
        case "login" =>
          if (!PullApi.sessions.values.exists(_.account.loginId == str(req, "userId"))) err("EPSH_AUTH_0002", "ログインしていません")
          else { s.loginId = str(req, "userId"); ok(Map()) }
        case "filtering" =>
          s.symbols = list(req, "symbolCodes").map(_.toString.toInt).toSet
          s.vendors = list(req, "vendorIds").map(_.toString).toSet
          ok(Map())
        case _ => Reply(404, Array.emptyByteArray)
      }
      case _ => err("EPSH_AUTH_0001", "認証に失敗しました")
    }
  }

  // --- WebSocket --------------------------------------------------------------------------------
  def start(): Unit = {
    server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
      override def onOpen(conn: WebSocket, hs: ClientHandshake): Unit =
        if (hs.getResourceDescriptor != "/push-server-ws/wsock") conn.close(1008, "unknown path")
      // Without Server.lock: the library calls this holding the socket's monitor, which a logout (under the lock) waits for in close().
      override def onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean): Unit = {
        sessions.values.filter(_.ws eq conn).foreach(s => sessions.remove(s.id))
      }
      override def onMessage(conn: WebSocket, text: String): Unit = Server.lock.synchronized {
        val m = util.Json.unmarshal(text).asInstanceOf[Map[String, Any]]
        str(m, "kind") match {
          case "ARQ" =>
            val good = sessions.get(str(m, "sessionId")).filter(s => s.token == str(m, "authKey") && s.loginId.nonEmpty)
            good.foreach(_.ws = conn)
            send(conn, Map("kind" -> "ARS", "result" -> (if (good.isDefined) "OK" else "NG")))
            if (good.isEmpty) conn.close(1008, "ARQ refused")
          case "BCN" =>
          case k => send(conn, Map("kind" -> "ERR", "message" -> s"unknown kind $k"))
        }
      }
      override def onError(conn: WebSocket, ex: Exception): Unit = ex.printStackTrace()
      override def onStart(): Unit = {}
    }
    server.setReuseAddr(true)
    server.start()
    timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
    val bcn = intSetting("bcnMs", 10000)
    timer.scheduleAtFixedRate(() => Server.lock.synchronized { live.foreach(s => send(s.ws, Map("kind" -> "BCN"))) },
      bcn, bcn, java.util.concurrent.TimeUnit.MILLISECONDS)
    val hdl = intSetting("newsMs", 60000)
    timer.scheduleAtFixedRate(() => Server.lock.synchronized { pushNews() }, hdl, hdl, java.util.concurrent.TimeUnit.MILLISECONDS)
  }

  def stop(): Unit = { if (timer != null) timer.shutdownNow(); if (server != null) server.stop(1000); sessions.clear() }

  def live = sessions.values.filter(s => s.ws != null && s.ws.isOpen).toSeq
  def send(conn: WebSocket, m: Map[String, Any]): Unit = if (conn != null && conn.isOpen) conn.send(util.Json.marshal(m))

  /** MKT: "code,time,ask,bid,seq;..." to each session filtered on those pairs. */
  def broadcastMkt(records: String, codes: Set[Int]): Unit = live.foreach { s =>
    val mine = records.split(";").filter(r => s.symbols(r.takeWhile(_ != ',').toInt))
    if (mine.nonEmpty) send(s.ws, Map("kind" -> "MKT", "r" -> mine.mkString(";")))
  }

  def sendToUser(loginId: String, m: Map[String, Any]): Unit = live.filter(_.loginId == loginId).foreach(s => send(s.ws, m))

  /** The user logged out: the push session ends too. */
  def logout(loginId: String): Unit = sessions.values.filter(_.loginId == loginId).toSeq.foreach { s =>
    sessions.remove(s.id); if (s.ws != null) s.ws.close(1000, "logout")
  }

  private var newsIndex = 0
  /** HDL: the next headline of data.json's news list, to sessions filtered on its vendor. */
  def pushNews(): Unit = {
    val news = maps(Server.data, "news")
    if (news.nonEmpty) {
      val n = news(newsIndex % news.length)
      newsIndex += 1
      live.filter(_.vendors(str(n, "vendorId"))).foreach(s => send(s.ws, Map("kind" -> "HDL", "ud" -> "N",
        "nid" -> s"${str(n, "newsId")}-$newsIndex", "vid" -> str(n, "vendorId"), "ad" -> fmtDT(now()), "hl" -> str(n, "headLine"),
        "def" -> (if (str(n, "newsContent").nonEmpty) "1" else "0"))))
    }
  }
}
