// Stand-in for the broker's access log of the order requests (not the broker's code): each order
// request the stand-in takes is appended as one row to the CSV file named by -Dstub.accessLog
// (default target/stub-order-access.csv), in the form the client's click-log analyzer
// (クリックログ分析, contents.AnalyzeMousePosModel.loadLogFile) opens: Shift_JIS, a header line, then
// 12 quoted fields joined by commas: access time (JST, yyyy/MM/dd HH:mm:ss.SSS), host, request
// type, session id, result, order ids, User-Agent (the client's User-Agent followed by its
// App-MetaData header: the channel and the click info), method, protocol, remote address,
// remote port, X-Forwarded-For.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.{ File, FileOutputStream, OutputStreamWriter }
import Common._

object AccessLog {
  val file = new File(setting("accessLog", "target/stub-order-access.csv"))

  private val orderServices = Set("normalOrderService", "compositOrderService", "positionExitOrderService",
    "orderCorrectService", "orderDeleteService", "allSettlementService", "positionLockService")
  def isOrder(path: String): Boolean = orderServices(path.takeWhile(_ != '/'))

  private val header = Seq("アクセス日時", "受信ホスト名", "リクエスト種類", "セッションID", "発注結果", "共通注文番号",
    "User-Agent", "Method", "Protocol", "RemoteAddr", "RemotePort", "X-Forwarded-For")

  /** Appends the row of one order request and the reply it got. */
  def write(ex: HttpExchange, path: String, sessionId: String, reply: Server.Reply): Unit = {
    val res = util.Json.unmarshal(new String(reply.body, "UTF-8")).asInstanceOf[Map[String, Any]]
    val h = ex.getRequestHeaders
    def hd(k: String) = Option(h.getFirst(k)).getOrElse("")
    val t = zdt(now())
    val row = Seq(f"${t.getYear}%04d/${t.getMonthValue}%02d/${t.getDayOfMonth}%02d ${t.getHour}%02d:${t.getMinute}%02d:${t.getSecond}%02d.${t.getNano / 1000000}%03d",
      ex.getLocalAddress.getHostString, path, sessionId, str(res, "result"), list(res, "orderIds").mkString(" "),
      (hd("User-Agent") + " " + hd("App-MetaData")).trim, ex.getRequestMethod, ex.getProtocol,
      ex.getRemoteAddress.getAddress.getHostAddress, ex.getRemoteAddress.getPort.toString, hd("X-Forwarded-For"))
    Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    val isNew = !file.exists || file.length == 0
    val w = new OutputStreamWriter(new FileOutputStream(file, true), "Shift_JIS")
    try {
      if (isNew) w.write(line(header))
      w.write(line(row))
    } finally w.close()
  }

  private def line(fields: Seq[String]): String = fields.map(_.replace("\"", "")).mkString("\"", "\",\"", "\"\r\n")
}
