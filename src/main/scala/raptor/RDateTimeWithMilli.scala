package raptor

import java.util.TimeZone
import java.util.Calendar
import java.util.Locale

/**
 * 時刻をミリ秒単位で表すモデルクラスです。
 *
 * 以下のように時刻を生成します
 * {{{
 * val r1 = RDateTimeWithMilli(2013,10,31)
 * val r2 = RDateTimeWithMilli(2013,10,31, 23,59, 59, 999)
 * val r3 = RDateTimeWithMilli.parse("2013/09/30 10:59:59.123")
 * }}}
 */
class RDateTimeWithMilli(val year: Int, val month: Int, val day: Int,
  val hour: Int, val minute: Int, val second: Int, val milliSecond: Int,
  val longTime: Long) extends RValue with Ordered[RDateTimeWithMilli] with Equals {

  /**
   * Ordering uses only longTime, not the separate fields. Two values with equal fields but built
   * from calendars in different time zones therefore compare unequal.
   */
  def compare(that: RDateTimeWithMilli): Int = longTime.compare(that.longTime)

  /**
   * Hashes longTime so that values equal under equals share a hash code.
   */
  override def hashCode: Int = longTime.hashCode

  def canEqual(other: Any): Boolean = { other.isInstanceOf[RDateTimeWithMilli] }

  override def equals(other: Any): Boolean = other match {
    case that: RDateTimeWithMilli => compare(that) == 0
    case _ => false
  }

  /**
   * No zero padding here, so 7 milliseconds prints as ".7". toYMDHMSMS gives the fixed-width form.
   */
  def asText = s"${year}/${month}/${day} ${hour}:${minute}:${second}.${milliSecond}"

  /**
   * 2桁にゼロ埋めした文字列に変換します
   */
  def k2(n: Int): String = if (n < 10) { s"0${n}" } else { n.toString }

  /**
   * 3桁にゼロ埋めした文字列に変換します
   */
  def k3(n: Int): String = if (n < 10) { s"00${n}" } else if (n < 100) { s"0${n}" } else { n.toString }

  /**
   * yyyy/MM/dd hh:mm:ss.SSS 形式の文字列に変換します
   */
  def toYMDHMSMS: String = {
    val _year = year
    val _month = k2(month)
    val _day = k2(day)
    val _hour = k2(hour)
    val _minute = k2(minute)
    val _second = k2(second)
    val _milli = k3(milliSecond)

    s"${_year}/${_month}/${_day} ${_hour}:${_minute}:${_second}.${_milli}"
  }

  /**
   * Calendar に変換します。
   *
   * @param _jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def toCalendar(_jstCal: Calendar = null): Calendar = {
    // A passed calendar is modified in place and returned, so its time zone decides the resulting
    // millisecond time.
    val c = Option(_jstCal).getOrElse {
      val jst = TimeZone.getTimeZone("JST");
      Calendar.getInstance(jst, Locale.JAPAN);
    }
    c.set(Calendar.YEAR, year)
    // Calendar months count from 0, so month 10 is stored as 9 (October).
    c.set(Calendar.MONTH, month - 1)
    c.set(Calendar.DATE, day)
    c.set(Calendar.HOUR_OF_DAY, hour)
    c.set(Calendar.MINUTE, minute)
    c.set(Calendar.SECOND, second)
    c.set(Calendar.MILLISECOND, milliSecond)
    c
  }

  /**
   * years 年後の日時を取得します
   *
   * @param years 何年後か
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def afterYears(years: Int, jstCal: Calendar = null): RDateTimeWithMilli = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.YEAR, years)
    RDateTimeWithMilli(cal)
  }

  /**
   * months か月後の日時を取得します
   *
   * @param months 何か月後か
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def afterMonths(months: Int, jstCal: Calendar = null): RDateTimeWithMilli = {
    val cal = toCalendar(jstCal)
    // Calendar.add clamps the day to the new month's length, so 2013/1/31 plus one month gives
    // 2013/2/28.
    cal.add(Calendar.MONTH, months)
    RDateTimeWithMilli(cal)
  }

  /**
   * days 日後の日時を取得します
   *
   * @param days 何日後か
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def afterDays(days: Int, jstCal: Calendar = null): RDateTimeWithMilli = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.DATE, days)
    RDateTimeWithMilli(cal)
  }

  /**
   * minutes 分後の日時を取得します
   *
   * @param minutes 何分後か
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def afterMinutes(minutes: Int, jstCal: Calendar = null): RDateTimeWithMilli = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.MINUTE, minutes)
    RDateTimeWithMilli(cal)
  }

  /**
   * seconds 秒後の日時を取得します
   *
   * @param seconds 何秒後か
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def afterSeconds(seconds: Int, jstCal: Calendar = null): RDateTimeWithMilli = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.SECOND, seconds)
    RDateTimeWithMilli(cal)
  }

  /**
   * milliSeconds ミリ秒後の日時を取得します
   *
   * @param milliSeconds 何ミリ秒後か
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def afterMilliSeconds(milliSeconds: Int, jstCal: Calendar = null): RDateTimeWithMilli = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.MILLISECOND, milliSeconds)
    RDateTimeWithMilli(cal)
  }
}

/**
 * companion object
 *
 */
object RDateTimeWithMilli {

  /**
   * create RDateTimeWithMilli Object from Calendar
   */
  def apply(cal: Calendar): RDateTimeWithMilli = new RDateTimeWithMilli(
    cal.get(Calendar.YEAR),
    cal.get(Calendar.MONTH) + 1,
    cal.get(Calendar.DATE),
    cal.get(Calendar.HOUR_OF_DAY),
    cal.get(Calendar.MINUTE),
    cal.get(Calendar.SECOND),
    cal.get(Calendar.MILLISECOND),
    cal.getTimeInMillis())

  /**
   * @param year Int 年
   * @param month Int 月
   * @param day Int 日
   * @param hh Int 時
   * @param mm Int 分
   * @param ss Int 秒
   * @param ms Int ミリ秒
   */
  def apply(year: Int, month: Int, day: Int, hh: Int = 0, mm: Int = 0,
    ss: Int = 0, ms: Int = 0): RDateTimeWithMilli = {
    val conv = new RConverter
    val jstCal = conv.jstCal
    jstCal.set(Calendar.YEAR, year)
    jstCal.set(Calendar.MONTH, month - 1)
    jstCal.set(Calendar.DATE, day)
    jstCal.set(Calendar.HOUR_OF_DAY, hh)
    jstCal.set(Calendar.MINUTE, mm)
    jstCal.set(Calendar.SECOND, ss)
    jstCal.set(Calendar.MILLISECOND, ms)
    RDateTimeWithMilli(jstCal)
  }

  /**
   * create RDateTimeWithMilli Object by parsing date format string
   * @param s string of the date format. such as  "2013/12/31 10:59:59.999".
   * @return return the RDateTimeWithMilli object, if can't parse returns null
   */
  def parse(s: String): RDateTimeWithMilli = {
    // The extractor must match the whole string. The "." is unescaped, so any character may sit
    // before the milliseconds. Empty digit groups also match, and then toInt throws
    // NumberFormatException instead of returning null.
    val datetimeRegx = """(\d{4})/(\d{0,2})/(\d{0,2}) (\d{0,2}):(\d{0,2}):(\d{0,2}).(\d{0,3})""".r;

    s match {
      case datetimeRegx(year, month, day, hh, mm, ss, sss) => {
        RDateTimeWithMilli(year.toInt, month.toInt, day.toInt, hh.toInt, mm.toInt, ss.toInt, sss.toInt)
      }
      // Null comes back only for strings of a different shape, and callers must check for it.
      case _ => null
    }
  }

}
