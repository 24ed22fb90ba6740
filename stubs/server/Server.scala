// Stand-in for the broker's servers (not the broker's code). Main starts, on 127.0.0.1 only:
// the HTTP server (pull API /condor-server-ws/services/..., push control /push-server-ws/control/...,
// IdP /idp/..., version file and installer /verup/..., consent documents), the push WebSocket,
// the rate generator and the NTP responder. Ports and the data file are -Dstub.* settings:
//   stub.httpPort (18080), stub.wsPort (18081), stub.ntpPort (123), stub.tickMs (500), stub.data (stubs/server/data.json)
package stubs.server

import com.sun.net.httpserver.{ HttpExchange, HttpServer }
import java.net.InetSocketAddress
import scala.collection.mutable
import Common._

object Main {
  def main(args: Array[String]): Unit = {
    Server.start()
    Common.log(s"stand-in ready: http://127.0.0.1:${Server.httpPort} ws://127.0.0.1:${PushServer.port} ntp udp ${Ntp.port}")
  }
}

object Server {
  val lock = new Object
  var data: Map[String, Any] = Map.empty
  val httpPort = intSetting("httpPort", 18080)
  def base = s"http://127.0.0.1:$httpPort"
  private var http: HttpServer = null
  private var pool: java.util.concurrent.ExecutorService = null

  def start(): Unit = {
    data = loadData()
    Market.init(data)
    Trading.init(data)
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50)
    pool = java.util.concurrent.Executors.newFixedThreadPool(8)
    http.setExecutor(pool)
    http.createContext("/condor-server-ws/services/", ex => handle(ex)(PullApi.handle))
    http.createContext("/push-server-ws/control/", ex => handle(ex)(PushServer.control))
    http.createContext("/idp/", ex => handle(ex)(Idp.handle))
    http.createContext("/verup/", ex => handle(ex)(Verup.handle))
    http.start()
    PushServer.start()
    Market.start()
    Ntp.start()
  }

  def stop(): Unit = {
    if (http != null) { http.stop(0); pool.shutdownNow() }
    Market.stop()
    PushServer.stop()
    Ntp.stop()
  }

  /** A reply: status, headers, body bytes. */
  case class Reply(status: Int, body: Array[Byte], contentType: String = "application/json; charset=UTF-8",
    headers: Map[String, String] = Map.empty)
  def json(m: Map[String, Any], status: Int = 200, headers: Map[String, String] = Map.empty) =
    Reply(status, util.Json.marshal(m).getBytes("UTF-8"), headers = headers)
  def ok(m: Map[String, Any]) = json(Map("result" -> "OK", "message" -> "") ++ m)
  def err(code: String, msg: String) = json(Map("result" -> code, "message" -> msg))

  /** The response header map as written: Headers.add would send "Set-cookie", while the client (raptor.Web)
    * takes the bcp cookie only from "Set-Cookie" as the broker's server spells it. */
  private def exactHeaders(ex: HttpExchange): java.util.Map[String, java.util.List[String]] = {
    val f = classOf[sun.misc.Unsafe].getDeclaredField("theUnsafe"); f.setAccessible(true)
    val u = f.get(null).asInstanceOf[sun.misc.Unsafe]
    val map = classOf[com.sun.net.httpserver.Headers].getDeclaredField("map")
    u.getObject(ex.getResponseHeaders, u.objectFieldOffset(map)).asInstanceOf[java.util.Map[String, java.util.List[String]]]
  }

  private def handle(ex: HttpExchange)(f: (HttpExchange, Map[String, Any]) => Reply): Unit = {
    try {
      val raw = new String(ex.getRequestBody.readAllBytes(), "UTF-8")
      val body = if (raw.trim.isEmpty) Map.empty[String, Any] else util.Json.unmarshal(raw).asInstanceOf[Map[String, Any]]
      val r = lock.synchronized(f(ex, body))
      r.headers.foreach { case (k, v) => exactHeaders(ex).put(k, java.util.List.of(v)) }
      ex.getResponseHeaders.set("Content-Type", r.contentType)
      ex.sendResponseHeaders(r.status, if (r.body.isEmpty) -1 else r.body.length)
      if (r.body.nonEmpty) ex.getResponseBody.write(r.body)
    } catch {
      case e: Throwable =>
        e.printStackTrace()
        ex.sendResponseHeaders(500, -1)
    } finally ex.close()
  }
}

/** The version file and the installer download (with Range: bytes=N-). */
object Verup {
  def handle(ex: HttpExchange, body: Map[String, Any]): Server.Reply = {
    val v = map(Server.data, "version")
    val name = ex.getRequestURI.getPath.stripPrefix("/verup/")
    if (name == "version.txt") Server.Reply(200, s"${str(v, "version")}\n${str(v, "file")}\n".getBytes("UTF-8"), "text/plain; charset=UTF-8")
    else if (name == str(v, "file")) {
      // the installer stand-in: size bytes of a fixed pattern
      val size = long(str(v, "size")).toInt
      val all = Array.tabulate[Byte](size)(i => (i % 251).toByte)
      Option(ex.getRequestHeaders.getFirst("Range")).map(_.stripPrefix("bytes=").takeWhile(_ != '-').toInt) match {
        case Some(from) if from >= size => Server.Reply(416, Array.emptyByteArray, "application/octet-stream", Map("Content-Range" -> s"bytes */$size"))
        case Some(from) if from > 0 => Server.Reply(206, all.drop(from), "application/octet-stream", Map("Content-Range" -> s"bytes $from-${size - 1}/$size"))
        case _ => Server.Reply(200, all, "application/octet-stream")
      }
    } else Server.Reply(404, Array.emptyByteArray, "text/plain")
  }
}
