// Stand-in for the broker's servers (not the broker's code): shared helpers of the stand-in —
// settings, the reference data file (stubs/server/data.json), JSON in the client's own dialect
// (util.Json: every scalar a string, raw UTF-8), JST time formats, and the log.
package stubs.server

import java.time.{ Instant, ZoneId, ZonedDateTime, LocalDate, LocalDateTime }
import java.nio.file.{ Files, Paths }

object Common {
  val JST = ZoneId.of("Asia/Tokyo")

  /** -Dstub.<name>=value, else the default. */
  def setting(name: String, default: String): String = System.getProperty("stub." + name, default)
  def intSetting(name: String, default: Int): Int = setting(name, default.toString).toInt

  def log(s: String): Unit = println(s"[stub ${fmtDT(System.currentTimeMillis)}] $s")

  def loadData(): Map[String, Any] = {
    val path = setting("data", "stubs/server/data.json")
    util.Json.unmarshal(new String(Files.readAllBytes(Paths.get(path)), "UTF-8")).asInstanceOf[Map[String, Any]]
  }

  // --- JSON values -------------------------------------------------------------------------------
  def str(m: collection.Map[String, Any], k: String): String = m.get(k) match {
    case Some(null) | None => ""
    case Some(v)           => v.toString
  }
  def map(m: collection.Map[String, Any], k: String): Map[String, Any] = m.get(k) match {
    case Some(v: Map[_, _]) => v.asInstanceOf[Map[String, Any]]
    case _                  => Map.empty
  }
  def list(m: collection.Map[String, Any], k: String): Seq[Any] = m.get(k) match {
    case Some(v: Seq[_]) => v
    case _               => Nil
  }
  def maps(m: collection.Map[String, Any], k: String): Seq[Map[String, Any]] =
    list(m, k).collect { case v: Map[_, _] => v.asInstanceOf[Map[String, Any]] }
  def toStrMap(m: collection.Map[String, Any]): Map[String, String] = m.map { case (k, v) => k -> (if (v == null) "" else v.toString) }.toMap
  def long(s: String, default: Long = 0L): Long = if (s == null || s.trim.isEmpty) default else BigDecimal(s.trim).toLong

  // --- time (JST) --------------------------------------------------------------------------------
  def now(): Long = System.currentTimeMillis
  def zdt(ms: Long): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(JST)
  def fmtDT(ms: Long): String = if (ms <= 0) "" else { val t = zdt(ms); f"${t.getYear}%04d.${t.getMonthValue}%02d.${t.getDayOfMonth}%02d.${t.getHour}%02d.${t.getMinute}%02d.${t.getSecond}%02d" }
  def fmtMin(ms: Long): String = fmtDT(ms).take(16)
  def fmtD(d: LocalDate): String = f"${d.getYear}%04d.${d.getMonthValue}%02d.${d.getDayOfMonth}%02d"
  /** "y.M.d[.H.m[.s]]" with or without zero padding (what the client sends) to epoch ms; "" gives None. */
  def parseDT(s: String): Option[Long] = {
    val p = s.trim.split("\\.").filter(_.nonEmpty).map(_.toInt)
    if (p.length < 3) None
    else Some(LocalDateTime.of(p(0), p(1), p(2), if (p.length > 3) p(3) else 0, if (p.length > 4) p(4) else 0,
      if (p.length > 5) p(5) else 0).atZone(JST).toInstant.toEpochMilli)
  }

  /** NY close in JST: 06:00 while New York keeps summer time, else 07:00. */
  def isSummer(ms: Long): Boolean = ZoneId.of("America/New_York").getRules.isDaylightSavings(Instant.ofEpochMilli(ms))
  def nyCloseHour(ms: Long): Int = if (isSummer(ms)) 6 else 7
  /** The FX business day: the date (JST) on which the day began at NY close, moved past the weekend
    * (as the client reads it: the day runs from NY close of that date to NY close of the next). */
  def businessDay(ms: Long): LocalDate = {
    val t = zdt(ms)
    var d = if (t.getHour >= nyCloseHour(ms)) t.toLocalDate else t.toLocalDate.minusDays(1)
    while (d.getDayOfWeek.getValue >= 6) d = d.plusDays(1)
    d
  }
  /** Epoch ms of the next NY close after ms. */
  def nextNyClose(ms: Long): Long = {
    val t = zdt(ms)
    val c = t.toLocalDate.atTime(nyCloseHour(ms), 0).atZone(JST)
    (if (c.isAfter(t)) c else c.plusDays(1)).toInstant.toEpochMilli
  }

  def md5(s: String): String = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")).map(b => f"${b & 0xff}%02x").mkString
  def randomToken(): String = java.util.UUID.randomUUID().toString.replace("-", "")
}
