/*
 * Stand-in for the vendor's WebSocket client library (not available from any registry).
 * It offers only the members raptor/Push.scala calls and hands the work on to the JDK's
 * java.net.http.WebSocket client: text frames are queued and handed out by a blocking readText,
 * which throws once the connection is closed or fails.
 */
package jp.co.hirose_fx.websocket

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.util.concurrent.{CompletionException, CompletionStage, LinkedBlockingQueue}

object WebSocket {
  /** The peer sent a close frame (or the socket was closed locally). */
  class CloseFrameException(val reason: String) extends IOException(reason)
  /** The connection failed with an error. */
  class ErrorFrameException(val code: Int, message: String) extends IOException(message)
}

class WebSocket(url: String) {
  import WebSocket._

  // Each entry is a whole text message, or the exception that ends reading.
  private val queue = new LinkedBlockingQueue[Either[IOException, String]]
  @volatile private var failure: IOException = null
  @volatile private var ws: java.net.http.WebSocket = null

  private val listener = new java.net.http.WebSocket.Listener {
    private val buf = new StringBuilder
    override def onText(w: java.net.http.WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
      buf.append(data)
      if (last) {
        queue.put(Right(buf.toString))
        buf.setLength(0)
      }
      w.request(1)
      null
    }
    override def onClose(w: java.net.http.WebSocket, code: Int, reason: String): CompletionStage[_] = {
      queue.put(Left(new CloseFrameException(reason)))
      null
    }
    override def onError(w: java.net.http.WebSocket, e: Throwable): Unit = {
      queue.put(Left(new ErrorFrameException(-1, String.valueOf(e.getMessage))))
    }
  }

  /** Connects; any failure is reported as an IOException. */
  def open() {
    try {
      ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), listener).join()
    } catch {
      case e: Exception => throw new IOException(s"WebSocket open failed: $url", e)
    }
  }

  def send(text: String) {
    try {
      ws.sendText(text, true).join()
    } catch {
      case e: CompletionException => throw new IOException(e.getCause)
    }
  }

  /** Blocks until the next text message; throws once the connection has ended. */
  def readText(): String = {
    if (failure != null) throw failure
    queue.take() match {
      case Right(s) => s
      case Left(e) =>
        failure = e
        throw e
    }
  }

  /** Ends the connection at once and releases a blocked readText. */
  def doneClosingHandshake() {
    if (ws != null) ws.abort()
    queue.put(Left(new CloseFrameException("closed")))
  }

  /** Sends a close frame (code 0 is not a valid close code, so 1000 is sent) and ends the connection. */
  def close(code: Short, reason: String) {
    if (ws != null) {
      try {
        ws.sendClose(if (code <= 0) java.net.http.WebSocket.NORMAL_CLOSURE else code.toInt, Option(reason).getOrElse("")).join()
      } catch {
        case e: Exception =>
      }
    }
    doneClosingHandshake()
  }
}
