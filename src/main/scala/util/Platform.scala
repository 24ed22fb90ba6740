/*
 * Works out which platform the JVM runs on from system properties, and on Windows collects the OS
 * version, architecture and CPU details from shell commands and environment variables.
 * initOSVersion and initSystemInfo write private mutable fields, which osVersion and systemInfo
 * then expose. Until those initializers run, or on a non-Windows host, the fields keep their
 * defaults: "unknown" and SystemInfo(). Each probe logs and swallows its own failure, so a failed
 * command leaves a default or None instead of throwing to the caller.
 */
package util

import java.io.{BufferedReader, InputStreamReader}
import java.util.concurrent.TimeUnit

import scala.collection.mutable.ListBuffer

object Platform {

  val OS_NAME = System.getProperty("os.name")
  /**
   * If this property is unset the value is null, so the 32/64 checks are false and getInfo prints
   * "nullBit".
   */
  val JVM_BITNUM = System.getProperty("sun.arch.data.model")

  def getTrustedDeviceInfo: String = {
    val str = System.getenv("COMPUTERNAME")
    // The result is "Windows" when the variable is unset, empty or has any non-ASCII character,
    // whatever the OS; for example "PC01" gives "Windows PC01".
    if(str == null || str.isEmpty || "[^\\p{ASCII}]".r.findFirstIn(str).nonEmpty){
      "Windows"
    }else {
      s"Windows $str"
    }
  }

  def getInfo() = s"Running on $OS_NAME / ${JVM_BITNUM}Bit JVM"
  private def is32BitJavaVM() = JVM_BITNUM == "32"
  private def is64BitJavaVM() = JVM_BITNUM == "64"
  def isWindows() = OS_NAME.toLowerCase().contains("windows")
  def isMac() = OS_NAME.toLowerCase().contains("mac")
  def isWindows32() = OS_NAME.toLowerCase().contains("windows") && JVM_BITNUM == "32"

  // OSバージョン(コマンドから取得したもの)
  private var _osVersion: String = "unknown"
  def osVersion = _osVersion

  def initOSVersion() = {
    Log.info("OSバージョン取得", "開始")
    if (Platform.isWindows) {
      var reader: BufferedReader = null
      try {
        val runtime = java.lang.Runtime.getRuntime
        val process = runtime.exec("cmd /c ver")
        // 10秒でタイムアウト
        val result = process.waitFor(10, TimeUnit.SECONDS)
        // On timeout the process is killed and the throw goes to the catch below, which only logs,
        // so _osVersion stays "unknown".
        if (!result) {
          process.destroy()
          throw new Exception("タイムアウトしました")
        }
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()))
        var lineStr = ""
        var result1 = ""
        // Each line overwrites the last one, so only the final output line is parsed, and no
        // output leaves it empty.
        while ({ lineStr = reader.readLine(); lineStr != null }) result1 = lineStr

        // For a last line "Microsoft Windows [Version 10.0.1]", removing the brackets and
        // splitting on spaces gives four tokens, and the fourth, "10.0.1", is kept.
        val versionTokens = result1.replace("[", "").replace("]", "").split(' ')
        if (versionTokens.isDefinedAt(3)) {
          _osVersion = versionTokens(3)
        } else {
          _osVersion = result1
        }
      } catch {
        case e: Exception => Log.err("OSバージョン取得", e)
      } finally {
        if (reader != null) {
          reader.close()
        }
      }
    }
    Log.info("OSバージョン取得", s"完了 ${_osVersion}")
  }

  // システム情報
  private var _systemInfo = SystemInfo()
  def systemInfo = _systemInfo

  def systemInfo_=(value: SystemInfo) = {
    _systemInfo = value
  }

  /**
   * Because orElse is by-name, a saved value means systeminfo is never run. Each missing value
   * becomes SystemInfo.UNKNOWN.
   */
  def initSystemInfo(savedOsArch: Option[String]) = {
    if(Platform.isWindows) {
      _systemInfo = SystemInfo(
        savedOsArch.orElse(getOSArc()).getOrElse(SystemInfo.UNKNOWN),
        getOsEnvArchW6432().getOrElse(SystemInfo.UNKNOWN),
        getOsEnvArch().getOrElse(SystemInfo.UNKNOWN),
        getCpuInfo().getOrElse(SystemInfo.UNKNOWN)
      )
    }
  }

  /*
   *  OSアーキテクチャの取得(systeminfo)
   */
  private def getOSArc(): Option[String] = {
    var arcStr: Option[String] = None
    var reader: BufferedReader = null
    try {
      val runtime = java.lang.Runtime.getRuntime
      val process = runtime.exec("cmd /c systeminfo")
      val lines = ListBuffer.empty[String]
      // Output is read on a separate thread while waiting, so the process never blocks on a full pipe.
      // The reader is closed below, after the output has been read or the wait has timed out.
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()))
      val outputThread = new Thread(new Runnable {
        override def run(): Unit = {
          try {
            var lineStr = ""
            while ({ lineStr = reader.readLine(); lineStr != null }) lines += lineStr
          } catch {
            case _: java.io.IOException =>
          }
        }
      })
      // As a daemon, a reader thread still blocked on readLine cannot keep the JVM alive.
      outputThread.setDaemon(true)
      outputThread.start()
      // 10秒でタイムアウト
      val result = process.waitFor(10, TimeUnit.SECONDS)
      if (result) {
        // Joining after the process exits makes sure every line has been collected before
        // searching.
        outputThread.join()

        val targetValue = "-based"
        // A line such as "System Type: x64-based PC" yields the token "x64-based", which becomes
        // "x64", cut to at most 10 characters.
        arcStr = lines.find(_.contains(targetValue)).flatMap(targetLine => {
          targetLine.split(' ').find(_.contains(targetValue)).map(_.replace("-based", "").take(10))
        })
      } else {
        // Set before the throw, so after the catch logs, the method still returns
        // Some(SystemInfo.TIMEOUT) rather than None.
        arcStr = Some(SystemInfo.TIMEOUT)
        process.destroy()
        throw new Exception("タイムアウトしました")
      }
    } catch {
      case e: Throwable => Log.err("OSアーキテクチャの取得", e)
    } finally {
      if (reader != null) {
        reader.close()
      }
    }
    arcStr
  }

  /*
   *  OSアーキテクチャの取得(環境変数PROCESSOR_ARCHITEW6432)
   */
  private def getOsEnvArchW6432(): Option[String] = {
    var envStr: Option[String] = None
    try {
      // Option turns an unset variable's null into None. Values are cut to 10 characters.
      val _envStr = Option(System.getenv("PROCESSOR_ARCHITEW6432"))
      envStr = _envStr.map(_.take(10))
    } catch {
      case e: Throwable => Log.err("OSアーキテクチャ(環境変数PROCESSOR_ARCHITEW6432)の取得", e)
    }
    envStr
  }

  /*
   *  OSアーキテクチャの取得(環境変数PROCESSOR_ARCHITECTURE)
   */
  private def getOsEnvArch(): Option[String] = {
    var envStr: Option[String] = None
    try {
      val _envStr = Option(System.getenv("PROCESSOR_ARCHITECTURE"))
      envStr = _envStr.map(_.take(10))
    } catch {
      case e: Throwable => Log.err("OSアーキテクチャ(環境変数PROCESSOR_ARCHITECTURE)の取得", e)
    }
    envStr
  }

  /*
   *  CPU情報 の取得
   */
  private def getCpuInfo(): Option[String] = {
    var cpuStr: Option[String] = None
    try {
      val _cpuStr = Option(System.getenv("PROCESSOR_IDENTIFIER"))
      // Commas are removed before spaces become underscores, so "A B, C" gives "A_B_C", cut to 50
      // characters.
      cpuStr = _cpuStr.map(_.replace(",", "").replace(" ", "_").take(50))
    } catch {
      case e: Throwable => Log.err("CPU情報の取得", e)
    }
    cpuStr
  }
}
