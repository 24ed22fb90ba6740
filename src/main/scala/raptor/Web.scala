/*
 * HTTP client helpers for JSON POST service calls and file downloads. A `Request` posts its
 * marshalled parameter and returns a `Res`. `post` runs that on a new thread per attempt, retries
 * on I/O failure, and hands results to the caller's `Looper`, completing an `MFuture` through a
 * `Completer` with the parsed map or a `PostError`. The object-level `bcpCookie` is shared state:
 * a 200 reply to a `needBCP` request stores the "bcp" cookie, and later `needBCP` requests send it
 * back. The download methods block the calling thread: one saves a PDF under the user's Downloads
 * folder, one returns bytes in memory, and one resumes a partial file with a Range header.
 */
package raptor

import java.net.HttpURLConnection
import java.net.URL
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.InputStream
import java.io.IOException
import util.Config
import util.Json
import util.Log
import util.Looper
import util.Completer
import util.MFuture
import ui.UI
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import util.Platform
import java.net.HttpCookie
import java.nio.channels.FileLock

object Web extends Log {

    /**
     * Timeouts in milliseconds: 10 s to connect; 30 s per read, which `Request` can override.
     */
    private val DEFAULT_CONNECTION_TIMEOUT = 10 * 1000
    private val DEFAULT_READ_TIMEOUT = 30 * 1000

    /*
     *  Response
     */

    class Res(_resCode : Int, _data : String, val headers : Map[String, List[String]]) {
        val resCode = _resCode
        val data = _data

        /**
         * Null means "not parsed yet", so a body that unmarshals to null is parsed again on every
         * call.
         */
        private var bodyAsjsonBuf : Any = null

        /**
         * Parses `data` with `Json.unmarshal` on first use and returns the cached value
         * afterwards; `_post` casts it to a map.
         */
        def bodyAsJson() : Any = {
            if (bodyAsjsonBuf == null) {
                bodyAsjsonBuf = Json.unmarshal(data)
            }
            bodyAsjsonBuf
        }
    }

    /**
     * Scans every header of the reply and returns the first parsed cookie whose name is exactly
     * "bcp". It returns None when no Set-Cookie header carries it.
     */
    def extractBCPCookieFrom(con : HttpURLConnection) : Option[HttpCookie] = {
        import collection.JavaConverters._
        val headers = con.getHeaderFields().asScala.iterator
        // Every value of every "Set-Cookie" entry is parsed. The key match is
        // case-insensitive.
        val cookies : Seq[HttpCookie] = headers.filter { h => h._1 != null && h._1.equalsIgnoreCase("Set-Cookie") }
                        .flatMap { _._2.asScala }
                        .flatMap { a => HttpCookie.parse(a).asScala }
                        .toList
        // The name match is case-sensitive, so a cookie named "BCP" is ignored.
        cookies.find {_.getName() == "bcp" }
    }

    val javaVersion = Option(System.getProperty("java.version")).getOrElse("unknown")
    val appVersion = Option(Config.getVersion()).map(_.toString()).getOrElse("unknown")
    /**
     * Written by `connect` after a 200 reply to a `needBCP` request. It is read by later `needBCP`
     * requests, which may run on other threads.
     */
    var bcpCookie : Option[HttpCookie] = None

    /**
     * One POST call: `param` is sent as JSON, and `callback` receives the parsed result when the
     * default handler of `post` sees a success code. `retryTimes` is the total number of attempts,
     * so the default 1 means no retry. `_url`, when given, replaces the service lookup.
     */
    class Request(val service : String, val param : Any, val callback : (Map[String, Any]) => Unit,
            val header : Map[String, String] = null, val clickInfo : String = null, val retryTimes : Int = 1,
            val _url : Option[String] = None, readTimeout : Int = DEFAULT_READ_TIMEOUT, needBCP : Boolean = false) {

        def serviceOrUrl : String = _url.getOrElse(service)

        /**
         * Delay passed to `UI.delay` before each retry in `_post`.
         */
        var retryWait = 3000 // ms
        /**
         * Key "wait" makes `connect` sleep 10 s before reading the reply; key "view" makes `_post`
         * print the raw body.
         */
        var debug : Map[String, String] = null
        /**
         * Marshalled once, at construction; a var, so it can be replaced before `connect` and the
         * new text is what gets sent.
         */
        var _param : String = Json.marshal(param)

        /**
         * A def, so a service URL is looked up through `Raptor.getServiceURL` on every use,
         * including the log line in `connect`.
         */
        def url = _url match {
            case Some(u) => new URL(u)
            case None    => Raptor.getServiceURL(service)
        }

        /**
         * Runs synchronously on the calling thread; `_post` calls it from a worker thread. Headers
         * go in this order: content type, user agent, optional metadata, caller headers, then the
         * cookie. So a caller header named "Cookie" is replaced when `needBCP` sends the stored
         * cookie. The connection is disconnected in `finally`, on every return path.
         */
        def connect() : Res = {
            val con : HttpURLConnection = url.openConnection().asInstanceOf[HttpURLConnection]
            try {
                con.setRequestProperty("Content-Type", "application/json")
                con.setRequestMethod("POST")
                con.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT)
                con.setReadTimeout(readTimeout)
                con.setDoOutput(true)

                // Example shape: "Java/<javaVersion>_<platform user agent> ver<appVersion>".
                val _userAgent = s"Java/${javaVersion}_${Platform.systemInfo.toUserAgent} ver${appVersion}"
                con.setRequestProperty("User-Agent", _userAgent)
                Option(clickInfo).foreach { ci =>
                    con.setRequestProperty("App-MetaData", s"${Config("channel")} ${ci}")
                }
                if (header != null) {
                    header.keys.foreach { key => con.setRequestProperty(key, header(key)) }
                }

                if (needBCP) {
                    bcpCookie foreach { bcp => con.setRequestProperty("Cookie", bcp.toString()) }
                }
                
                // A null or empty body is never written, so the POST is sent without content.
                if (_param != null && !_param.isEmpty()) {
                    val osw = new OutputStreamWriter(con.getOutputStream(), "UTF-8")
                    osw.write(_param)
                    osw.flush()
                    osw.close()
                }

                if (debug != null) {
                    if (debug.contains("wait")) {
                        Thread.sleep(10 * 1000)
                    }
                }

                // The request is actually sent and answered here; every header set above must come
                // before this call.
                val rescode = con.getResponseCode()
                if (rescode != HttpURLConnection.HTTP_OK) {
                    // An error body is read only for requests with an explicit URL; service
                    // requests get null `data`. Non-200 results carry null headers and never
                    // update the cookie.
                    val errorStream = if (_url.isDefined) con.getErrorStream() else null
                    val data = if (errorStream != null) {
                        val errReader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"))
                        val errResult = new StringBuilder()
                        var l = errReader.readLine()
                        while (l != null) {
                            errResult.append(l)
                            l = errReader.readLine()
                        }
                        try {
                            errReader.close()
                        } catch {
                            case e: Throwable => e.printStackTrace()
                        }
                        errResult.toString()
                    } else {
                        null
                    }
                    return new Res(rescode, data, null)
                }

                // The cookie is captured only on 200 replies, and only if one is present; an
                // earlier cookie stays when the reply has none.
                if (needBCP) {
                    extractBCPCookieFrom(con).foreach { a => bcpCookie = Some(a)}
                }
                
                // Lines are joined without their line breaks, which JSON parsing tolerates.
                val result = new StringBuilder()
                val reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))
                var l = reader.readLine()
                while (l != null) {
                    result.append(l)
                    l = reader.readLine()
                }
                try {
                    reader.close()
                } catch {
                    case e: Throwable => e.printStackTrace()
                }

                import scala.collection.JavaConverters._
                // Header names are upper-cased, e.g. "content-type" becomes "CONTENT-TYPE". The
                // status-line entry, whose key is null, is stored under "". Lookups in
                // `Res.headers` must use upper-case names.
                val allHeaders = con.getHeaderFields().asScala.toMap.map { case (k,v) => (if (k==null) "" else k.toUpperCase, v.asScala.toList) }

                info(s"""post : ${serviceOrUrl}""")
                dev(s"""Post 200 : url=${url} param=${_param}""")

                new Res(rescode, result.toString(), allHeaders)
            } finally {
                if (con != null) {
                    con.disconnect()
                }
            }
        }
    }

    /**
     * Value passed to `Completer.completeError` by `_post` and the default handler of `post`.
     */
    trait PostError

    class PostExceptionError(val exception: Throwable, val service : String = null) extends PostError {
        // exceptionには、Javaの例外を格納する
        def infoText() : String = {
            val buf = collection.mutable.ListBuffer.empty[String]
            if (service != null) {
                buf.append(service)
            }
            exception match {
                case null => // nothing to do
                case e: Not200Exception => {
                    buf.append(s"サーバーからのレスポンス : ${e.code}")
                }
                case e: SocketTimeoutException => {
                    buf.append(s"時間内に通信が完了しませんでした : ${exception.getMessage()}")
                }
                case _ => {
                    buf.append(s"(${exception.getClass().getName()} : ${exception.getMessage()})")
                }
            }
            buf.mkString("\n")
        }
    }

    /**
     * Wraps a parsed reply whose "result" code was not accepted as success; the predicates below
     * compare that code to fixed values.
     */
    class PostServerError(request : Request = null, response : Map[String, Any]) extends PostError {
        /**
         * True for null? No: null gives false. The three listed codes give true, and so does any
         * other String starting with "E" or "F" (e.g. "E123"). A "W…" code not listed (e.g.
         * "WSGT_AUTH_0010") gives false.
         */
        def isNeedLogout() : Boolean = {
            response("result") match {
                case null => false
                case e if ("ECDA_INTERCEPTOR_0000" == e) => true
                case e if ("WCDA_COMMON_0003" == e) => true
                case e if ("WRMA_SORRY_0001" == e) => true
                case e: String if e.startsWith("E") || e.startsWith("F") => {
                    true
                }
                case _ => false
            }
        }

        def isUnderMente() : Boolean = response("result") == "WRMA_SORRY_0001"

        def isWrongSecurePw() : Boolean = response("result") == "WSGT_AUTH_0010"
        def isSecurePwStatusNone() : Boolean = response("result") == "WSGT_AUTH_0020"
        def isSecurePwLocked() : Boolean = response("result") == "WSGT_AUTH_0030"

        def isSearchResultOverLimit() : Boolean = response("result") == "WCDA_COMMON_0026"
        
        /**
         * Read once, at construction, from the "message" entry.
         */
        val message : String = response("message").asInstanceOf[String]
    }

    /**
     * Curried: the first list fixes the `Looper` on which handlers run. The default handler treats
     * "OK" and "ICDA_LOGIN_0001" as success: it invokes the callback, then completes with the
     * request. Any other result becomes a `PostServerError`. A custom handler must complete `comp`
     * itself, or the future never finishes.
     */
    def post(looper: Looper)(
        req: Request,
        resultHandler : (Request, Map[String, Any], Map[String, Any], Completer) => Unit =
        (req, r, h, comp) => {
            r("result") match {
                case "OK" | "ICDA_LOGIN_0001" => { // Login Error も正常処理する
                    req.callback(r)
                    comp.complete(req)
                }
                case _ => comp.completeError(new PostServerError(req, r))
            }
        }): MFuture =
        // Starts with the full attempt count from the request.
        _post(looper, req.retryTimes)(req, resultHandler)

    /**
     * One attempt: `connect` runs on a fresh thread, and everything after it — parsing, the
     * handler, completion — is passed to `looper.run`. `retryRemain` counts attempts left
     * including this one; with 3, an I/O failure retries with 2, then 1, and the third failure
     * completes with an error.
     */
    private def _post(looper: Looper, retryRemain: Int)(req: Request,
        resultHandler : (Request, Map[String, Any], Map[String, Any], Completer) => Unit): MFuture = {
        val comp = new Completer()
        val thread = new Thread(new Runnable() {
            def run() = {
                try {
                    val res = req.connect()
                    if (res.resCode != HttpURLConnection.HTTP_OK) {
                        throw new Not200Exception(s"${res.resCode}", Option(res.data))
                    }
                    // `data` is non-null here, since a 200 reply always goes through the
                    // body-reading path.
                    looper.run { () =>
                        try {
                            if (req.debug != null) {
                                if (req.debug.contains("view")) {
                                    println(res.data)
                                }
                            }

                            // A body that is not a JSON object fails this cast and lands in the
                            // catch below. That error names `req.service`, not the URL.
                            val r = res.bodyAsJson.asInstanceOf[Map[String, Any]]
                            resultHandler(req, r, res.headers, comp)
                        } catch {
                            case e: Exception =>
                                comp.completeError(new PostExceptionError(e, req.service))
                        }
                    }
                } catch {
                    // Matched before the `IOException` case, so non-200 replies are never retried
                    // even though `Not200Exception` is an `IOException`.
                    case e : Not200Exception => looper.run { () =>
                        info(s"""Post Error : err=${e.code} url=${req.serviceOrUrl}""")
                        comp.completeError(new PostExceptionError(e, req.serviceOrUrl))
                    }
                    // Covers connect and read timeouts as well as `ResumeDownloadException`, since
                    // all are `IOException`s.
                    case e : IOException => looper.run { () =>
                        if (retryRemain > 1) {
                            info(s"""Post Retry (remain=${retryRemain - 1}) : wait=${req.retryWait} err=${e.getMessage} service=${req.serviceOrUrl}""")
                            // The retry's future is chained to this `comp`, so the caller's
                            // original future settles with the final attempt's outcome.
                            UI.delay(req.retryWait) {
                                _post(looper, retryRemain - 1)(req, resultHandler).
                                    `then` { p => comp.complete(p) }.
                                    error(ex => comp.completeError(ex))
                            }
                        } else {
                            info(s"""Post Error : err=${e.getMessage} service=${req.serviceOrUrl}""")
                            comp.completeError(new PostExceptionError(e, req.serviceOrUrl))
                        }
                    }
                    case e : Exception => looper.run { () =>
                        info(s"""Post Error : err=${e.getMessage} service=${req.serviceOrUrl}""")
                        comp.completeError(new PostExceptionError(e, req.serviceOrUrl))
                    }
                }
            }
        })
        // The future is returned at once; it settles later through `looper.run`.
        thread.start()
        comp.future
    }

    /**
     * Blocking; failures surface as `RuntimeException`s carrying user-facing text. The PDF is
     * saved under the UserProfile environment variable's Downloads folder, which is created if
     * absent.
     */
    def pdfDownload(url: URL, reportName: String): File =
        {
            var inStream: InputStream = null
            var outStream: FileOutputStream = null
            var urlConn: HttpURLConnection = null
            try {
                urlConn = url.openConnection().asInstanceOf[HttpURLConnection]
                urlConn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT)
                urlConn.setReadTimeout(DEFAULT_READ_TIMEOUT)
                val resCode = urlConn.getResponseCode()
                resCode match {
                    case HttpURLConnection.HTTP_OK => // 処理続行
                    case _ => {
                        info(s"""PDF Download Error : err=${resCode} url=${url}""")
                        throw new Not200Exception(s"${resCode}")
                    }
                }
                val contentType = urlConn.getHeaderField("Content-Type")
                // Exact string comparison, so a header with parameters, such as "application/pdf;
                // charset=…", is rejected. That rejection throws a `RuntimeException` the catch
                // below does not handle.
                if (contentType == "application/pdf") {
                    val pathBase = System.getenv("UserProfile")
                    val dir = new File(pathBase, "Downloads")
                    if (!dir.exists()) {
                        dir.mkdir()
                    }
                    val fileName = dir.getAbsolutePath() + File.separator + reportName

                    // Picks the first free name: "report.pdf", then "report(1).pdf",
                    // "report(2).pdf", and so on.
                    var seq = 0
                    var checkName = fileName + ".pdf"
                    while (new File(checkName).exists()) {
                        seq = seq + 1
                        checkName = s"""${fileName}(${seq}).pdf"""
                    }
                    val outFileName = new File(checkName)
                    inStream = urlConn.getInputStream()
                    outStream = new FileOutputStream(outFileName, false)
                    val buff = new Array[Byte](1024)
                    var readLen = inStream.read(buff)
                    while (readLen != -1) {
                        outStream.write(buff, 0, readLen)
                        readLen = inStream.read(buff)
                    }
                    info(s"""PDF Download : url=${url} > ${outFileName}""")
                    outFileName
                } else {
                    info(s"""PDF Download Error : Content-Type=${contentType} url=${url}""")
                    throw new RuntimeException("対象のデータが存在しません")
                }
            } catch {
                // The HTTP status code is kept in the message shown to the user.
                case e: Not200Exception => {
                    throw new RuntimeException("PDFのダウンロードに失敗しました。(" + e.code + ")\n" +
                        "しばらくしてから再度操作を行ってください。\n" +
                        "それでも解決しない場合は、ネットワーク機器・設定をご確認ください。")
                }
                // Must stay before the `IOException` case, because `SocketTimeoutException` is a
                // subclass and would otherwise get the generic message.
                case _: SocketTimeoutException => {
                    info(s"""PDF Download Error : Time out url=${url}""")
                    throw new RuntimeException("PDFのダウンロードに失敗しました。（通信タイムアウト）\n" +
                        "しばらくしてから再度操作を行ってください。\n" +
                        "それでも解決しない場合は、ネットワーク機器・設定をご確認ください。")
                }
                case e: IOException => {
                    e.printStackTrace()
                    info(s"""PDF Download Error : IOException=${e.getMessage} url=${url}""")
                    throw new RuntimeException("PDFのダウンロード・保存に失敗しました。\n" +
                        "しばらくしてから再度操作を行ってください。\n" +
                        "それでも解決しない場合は、ネットワーク機器・設定をご確認ください。")
                }
            } finally {
                if (inStream != null) {
                    try inStream.close() catch { case _: Throwable => }
                    inStream = null
                }
                if (outStream != null) {
                    try outStream.close() catch { case _: Throwable => }
                    outStream = null
                }
                if (urlConn != null) {
                    urlConn.disconnect()
                    urlConn = null
                }
            }
        }

    /**
     * Blocking download of the whole body into memory. A non-200 status throws `Not200Exception`;
     * other failures propagate unchanged.
     */
    def fileDownload(url: URL): Array[Byte] =
        {
            var inStream: InputStream = null
            var urlConn: HttpURLConnection = null
            try {
                urlConn = url.openConnection().asInstanceOf[HttpURLConnection]
                urlConn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT)
                urlConn.setReadTimeout(DEFAULT_READ_TIMEOUT)
                val resCode = urlConn.getResponseCode()
                resCode match {
                    case HttpURLConnection.HTTP_OK => // 処理続行
                    case _ => {
                        throw new Not200Exception(s"${resCode}")
                    }
                }
                val out = new ByteArrayOutputStream()
                inStream = urlConn.getInputStream()
                val buff = new Array[Byte](1024)
                var readLen = inStream.read(buff)
                while (readLen != -1) {
                    out.write(buff, 0, readLen)
                    readLen = inStream.read(buff)
                }
                out.toByteArray()
            } finally {
                if (inStream != null) {
                    try inStream.close() catch { case _: Throwable => }
                    inStream = null
                }
                if (urlConn != null) {
                    urlConn.disconnect()
                    urlConn = null
                }
            }
        }

    /**
     * Resumes into `output` from its current length. `progress(total, done)` is called once before
     * the loop and then at most once per read. `isCanceled` is checked before every read; a
     * cancelled run leaves a partial file that the next call resumes from.
     */
    def downloadFileWithResume(url: URL, output: File, progress: (Long, Long) => Unit, isCanceled: () => Boolean = () => false) {
        var inStream: InputStream = null
        var outStream: FileOutputStream = null
        var urlConn: HttpURLConnection = null
        var lock: FileLock = null
        try {
            // A missing file is created empty, so the request asks for "bytes=0-".
            val outputLength = if (output.exists()) {
                output.length
            } else {
                output.createNewFile()
                0L
            }

            urlConn = url.openConnection().asInstanceOf[HttpURLConnection]
            urlConn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT)
            urlConn.setReadTimeout(DEFAULT_READ_TIMEOUT)

            urlConn.setRequestProperty("Range", s"bytes=${outputLength}-")   // ((Range:) (bytes=) $head_pos (-) $tail_pos )
            val resCode = urlConn.getResponseCode
            info(s"File Download With Resume : resCode=${resCode} url=${url}")
            resCode match {
                case HttpURLConnection.HTTP_OK | HttpURLConnection.HTTP_PARTIAL => // 処理続行
                // A 416 reply (range not satisfiable) ends the call without touching the file or
                // calling `progress`.
                case 416 => return // 既に受信済み？
                case _ => throw new ResumeDownloadException(s"${resCode}")
            }
            val contentLength = urlConn.getContentLengthLong // Content-Range 指定時＝残りのサイズか…
            info(s"File Download With Resume : Content-Length(残りのサイズ)=${contentLength}")
            // A 200 reply sends the whole file, so the bytes on disk are written over.
            val isResumed = resCode == HttpURLConnection.HTTP_PARTIAL
            val kept = if (isResumed) outputLength else 0L
            // Example: 4000 bytes on disk and a 206 with Content-Length 6000 gives progress(10000,
            // 4000). A 200 with 10000 gives progress(10000, 0), and the file is rewritten.
            progress(contentLength + kept, kept)
            val contentRange = urlConn.getHeaderField("Content-Range")
            info(s"File Download With Resume : Content-Range=${contentRange}")

            inStream = urlConn.getInputStream()
            // Append mode only for a 206 reply, so received bytes follow the ones already on disk.
            outStream = new FileOutputStream(output, isResumed)
            val ch = outStream.getChannel
            // `tryLock` returns null when another process holds the lock, which aborts the
            // download before anything is written.
            lock = ch.tryLock
            if (lock == null) {
                throw new ResumeDownloadException("ファイルロックに失敗しました。")
            }

            val start = System.currentTimeMillis
            var readed = 0
            val buff = new Array[Byte](1024 * 1024)
            var readLen = 0
            var progressed100K = 0; // 100Kbyteで 画面更新
            // The cancel check comes first, so a cancelled run stops without starting another
            // read.
            while (!isCanceled() && {readLen = inStream.read(buff); readLen != -1}) {
                outStream.write(buff, 0, readLen)
                readed = readed + readLen
                // Counts whole 100 KiB (102400-byte) blocks received. A single 1 MiB read can
                // cross several blocks, but still triggers only one `progress` call.
                val readed100K = readed / (1024 * 100)
                if (readed100K > progressed100K) {
                    progress(contentLength + kept,  kept + readed)
                    progressed100K = readed100K
                }
            }
            val end = System.currentTimeMillis - start
            info(s"download finished : path=${output.getAbsolutePath()} readSize=${readed} time=${end / 1000}(s)")
        } finally {
            // The lock is released before the stream closes, because it belongs to the channel of
            // `outStream`.
            if (lock != null) {
                lock.release()
                lock = null
            }
            if (inStream != null) {
                try inStream.close() catch { case _: Throwable => }
                inStream = null
            }
            if (outStream != null) {
                try outStream.close() catch { case _: Throwable => }
                outStream = null
            }
            if (urlConn != null) {
                urlConn.disconnect()
                urlConn = null
            }
        }
    }
}

/**
 * An `IOException`, so `catch` clauses for `IOException` also catch it unless it is matched first.
 * `code` is the HTTP status as text; `json` carries any error body `connect` read.
 */
class Not200Exception(val code: String, val json : Option[String] = None) extends IOException(code)

/**
 * An `IOException` used by `downloadFileWithResume` both for unexpected status codes and for a
 * failed file lock.
 */
class ResumeDownloadException(val code: String) extends IOException(code)
