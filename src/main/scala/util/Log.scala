/*
 * Writes timestamped debug, info and error lines to standard output, each stamped with local time
 * and, when a logged-in Raptor session has been registered, server time. Classes mixing in the
 * trait log under their own title. startLoggingToFile redirects Java and Scala output streams into
 * a dated file and queues its closing. dispose then runs the queued closers and resets the status.
 * cleanLogFile prunes older log files.
 */
package util

import java.io.{FileOutputStream, PrintStream}
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.{Calendar, Date, Locale, TimeZone}

import raptor.{RDateTime, MultiRaptorHandle, Raptor}

import scala.collection.mutable.ListBuffer

/**
 * 簡易ログ機能
 */
trait Log {

  var logTitle = ""

  /**
   * The message is passed on by name, so it is only built when allowDevOut is true.
   */
  def dev(f: => Any): Unit = Log.dev(logTitle, f)

  def info(f: => Any): Unit = Log.info(logTitle, f)

  def err(f: => String, cause: Any = null): Unit = Log.err(logTitle, f, cause)

}

object LogStatus extends Enumeration {
  val Initial, Start, Stop = Value
}

object Log {

  var logFilePrefix = "log_"

  var allowDevOut = true

  private var _status: LogStatus.Value = LogStatus.Initial

  def status: LogStatus.Value = _status

  private var _currentLogFileName: String = ""

  def currentLogFileName: String = _currentLogFileName

  private var raptorHandleOpt: Option[MultiRaptorHandle] = None

  def setRaptorHandle(raptorHandle: MultiRaptorHandle): Unit = {
    raptorHandleOpt = Option(raptorHandle)
  }

  /**
   * A registered handle whose raptor is null still gives None here.
   */
  private def raptorOpt: Option[Raptor] = raptorHandleOpt.flatMap(h => Option(h.raptor))

  /**
   * ログに表示する現在日時を取得
   */
  private def now(): String = {
    val jst = TimeZone.getTimeZone("JST")
    val jstCal = Calendar.getInstance(jst, Locale.JAPAN)
    jstCal.setTime(new Date)
    RDateTime(jstCal).toYMDHMS
  }

  private def serverNow(): String =
    raptorOpt match {
      // Server time needs a logged-in session; otherwise a fixed placeholder text is printed
      // instead.
      case Some(raptor) if raptor.isLogined =>
        val serverTime = raptor.nowOnServerTime
        serverTime.toYMDHMS
      case _ => "not logged in"
    }

  /**
   * Maps a null message to the text "null" instead of throwing on toString.
   */
  private def toS(f: Any):String =
    if(f == null){
      "null"
    }else{
      f.toString
    }

  def dev(logTitle: String, f: => Any): Unit = {
    if (allowDevOut) {
      println(s"[$now][$serverNow](D) $logTitle: ${toS(f)}")
    }
  }

  def dev(f: => Any): Unit = {
    if (allowDevOut) {
      println(s"[$now][$serverNow](D) ${toS(f)}")
    }
  }

  def info(logTitle: String, f: => Any): Unit = {
    println(s"[$now][$serverNow](I) $logTitle: ${toS(f)}")
  }

  def info(f: => Any): Unit = {
    println(s"[$now][$serverNow](I) ${toS(f)}")
  }

  /**
   * for Java user
   */
  def infoJ(s: String): Unit = info(s)

  /**
   * Only an Exception or a PostExceptionError cause produces a stack trace, the latter printing
   * its wrapped exception. Any other cause, including null, is ignored.
   */
  def err(logTitle: String, f: => String, cause: Any): Unit = {
    println(s"[$now][$serverNow](E) $logTitle $f")
    //原因もあれば表示
    cause match {
      case e: Exception => e.printStackTrace()
      case pe: raptor.Web.PostExceptionError => pe.exception.printStackTrace()
      case _ =>
    }
  }

  def err(f: => String, cause: Any = null): Unit = {
    println(s"[$now][$serverNow](E) $f")
    //原因もあれば表示
    cause match {
      case e: Exception => e.printStackTrace()
      case pe: raptor.Web.PostExceptionError => pe.exception.printStackTrace()
      case _ =>
    }
  }

  private val deferList = ListBuffer.empty[() => Unit]

  /**
   * 今日の日付のファイル名でログ記録を開始する。
   * @param dir ファイルを保存するフォルダ
   */
  def startLoggingToFile(dir: Path): Unit = {

    // 今日の日付でファイル名を生成し、ファイルを開く
    val todayText = new SimpleDateFormat("yyyyMMdd").format(new Date())
    val f = dir.resolve(logFilePrefix + todayText + ".txt").toFile
    if (!f.getParentFile.exists) f.getParentFile.mkdirs // 出力先のディレクトリを自動生成

    // ファイルを開いたFileOutputStreamをSystem.out.printlnの出力先に設定する
    val fos = new FileOutputStream(f, true) // trueで追記モード
    // Log text is written in Shift-JIS, not the platform default.
    val ps = new PrintStream(fos, false, "shift-jis")
    System.setOut(ps)
    System.setErr(ps)
    // Scala's println writes to Console's own stream rather than System.out, so Console is
    // repointed by reflection as well.
    Console.getClass.getMethod("setOutDirect", classOf[PrintStream]).invoke(Console, ps)
    Console.getClass.getMethod("setErrDirect", classOf[PrintStream]).invoke(Console, ps)

    // クローズ処理を登録
    deferList += { () =>
      ps.close()
      fos.close()
    }

    // Holds only the yyyyMMdd text, not the full path.
    _currentLogFileName = todayText
    _status = LogStatus.Start
  }

  /**
    * 指定フォルダ内のログファイルのうち、新しいほうからn件を残して他を削除します。
    * @param dir ログファイルのフォルダ
    * @param n 残すログファイル数
    */
  def cleanLogFile(dir:Path, n:Int): Unit = {

    val reg = "^log_.+\\.txt$".r
    var list = dir.toFile.listFiles.filter{ f =>
      f.isFile && reg.findFirstIn(f.getName).nonEmpty
    }
    // Names end in yyyyMMdd, so name order is date order. With five files and n = 2, the three
    // oldest are deleted. If n is at least the file count, nothing is deleted.
    list = list.sortWith{ (a,b)=> a.getName < b.getName }.dropRight(n)

    list.foreach{ f=>
      try{
        Log.info("Log", s"delete log file:${f}")
        // A false return from delete is not reported.
        f.delete()
      }catch{
        case e:Throwable => e.printStackTrace()
      }
    }

  }

  /**
   * 後始末
   */
  def dispose(): Unit = {
    deferList.foreach(_())
    // Clearing prevents a later dispose from closing the same streams twice.
    deferList.clear()
    _status = LogStatus.Stop
    _currentLogFileName = ""
  }

  def printStacktrace(): Unit = {
    val a = Thread.currentThread().getStackTrace.mkString("\n")
    println(a)
  }
}
