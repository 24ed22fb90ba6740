/*
 * Wraps a second-precision date-time as immutable year-to-second fields plus an epoch-millisecond
 * value. Every instance comes from a Calendar: the companion sets fields on a calendar obtained
 * from RConverter, and the after methods first rebuild a calendar through toCalendar, apply
 * Calendar.add, then read the result back. Ordering, equality and hashing use only longTime, while
 * the text formatters read the separate fields.
 */
package raptor

import java.util.{Calendar, TimeZone}

object RDateTime{
  /**
   * Calendar.MONTH is zero-based, so one is added. The milliseconds are cut to whole seconds:
   * 1234567 ms becomes 1234000.
   */
  def apply(cal: Calendar): RDateTime = new RDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), (cal.getTimeInMillis()/1000) * 1000 )
  /**
   * All six fields are set and MILLISECOND is cleared, so nothing left over in the calendar leaks
   * into the result.
   */
  def apply(year: Int, month: Int, day: Int, hh: Int=0, mm:Int = 0, ss:Int = 0): RDateTime = {
    val conv = new RConverter();
    val jstCal = conv.jstCal

    jstCal.set(Calendar.YEAR, year)
    jstCal.set(Calendar.MONTH, month - 1)
    jstCal.set(Calendar.DATE, day)
    jstCal.set(Calendar.HOUR_OF_DAY, hh)
    jstCal.set(Calendar.MINUTE, mm)
    jstCal.set(Calendar.SECOND, ss)
    jstCal.set(Calendar.MILLISECOND, 0)

    RDateTime(jstCal)
  }
  
  /**
   * Combines the date part of date with the time part of time on the same kind of calendar as the
   * numeric overload.
   */
  def apply(date:RDate, time:RTime):RDateTime = { 
    val conv = new RConverter();
    val jstCal = conv.jstCal

    jstCal.set(Calendar.YEAR, date.year)
    jstCal.set(Calendar.MONTH, date.month - 1)
    jstCal.set(Calendar.DATE, date.day)
    jstCal.set(Calendar.HOUR_OF_DAY, time.hour)
    jstCal.set(Calendar.MINUTE, time.minute)
    jstCal.set(Calendar.SECOND, time.second)
    jstCal.set(Calendar.MILLISECOND, 0)

    RDateTime(jstCal)
  }


  def parse(s:String):RDateTime = { //TODO: behavior when wrong input comes
    // A Scala extractor must match the whole string. Each part after the year may have zero to two
    // digits, and an empty part makes toInt throw NumberFormatException.
    val datetimeRegx = """(\d{4})/(\d{0,2})/(\d{0,2}) (\d{0,2}):(\d{0,2}):(\d{0,2})""".r

    s match {
      case datetimeRegx(year,month,day,hh,mm,ss) => RDateTime(year.toInt,month.toInt,day.toInt,hh.toInt,mm.toInt,ss.toInt)
      // Text that does not match gives null, not an exception.
      case other => null
    }
  }

}

class RDateTime private(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int, val longTime:Long ) extends RValue with Ordered[RDateTime] with Equals {

  /**
   * Two values with the same instant compare equal even if their field values differ.
   */
  override def compare(that: RDateTime) = this.longTime.compare(that.longTime)
  override def canEqual(other: Any): Boolean = other.isInstanceOf[RDateTime]
  override def equals(other: Any): Boolean = other match {
    case that: RDateTime => this.compare(that) == 0
    case _ => false
  }
  /**
   * Hashes longTime, the same value equals compares, so equal values get equal hashes.
   */
  override def hashCode = longTime.hashCode

  /**
   * Packs year, month and day as decimal digits, so comparing these numbers orders instants by
   * calendar day.
   */
  val _longday = year*10000L + month*100 + day

  def asText() = year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second
  def toStringOfHourMinSec() = "%02d:%02d:%02d".format(hour,minute,second)
  def toRDate() = RDate(this);
  def toRTime() = RTime(this);
  def toRMonth() = RMonth(this);

  def toRaptorFormat(): String = year + "." + month +"." + day +"." + hour +"." + minute +"." + second

  def k2(n: Int): String = if(n < 10) "0" + n else "" + n
  def k3(n: Int): String = "%03d".format(n)

  def toYMDHMS(): String = year + "/" + k2(month) + "/" + k2(day) + " " + k2(hour) + ":" + k2(minute) + ":" + k2(second)
  def toMDHMS(): String = k2(month) + "/" + k2(day) + " " + k2(hour) + ":" + k2(minute) + ":" + k2(second)
  def toMDHMS_MS(): String = k2(hour) + ":" + k2(minute) + ":" + k2(second) + "." + k3((longTime % 1000).toInt)
  def toMDHM(): String = k2(month) + "/" + k2(day) + " " + k2(hour) + ":" + k2(minute)


  //FIXME: refactor toCalendar,getZeroHour,afterXXXs
  def toCalendar(_jstCal:Calendar=null) = {
    // Without a calendar argument a new JST calendar with the Japan locale is made. A calendar
    // that is passed in is changed and returned.
    val jstCal = Option(_jstCal).getOrElse({
                        val jst = TimeZone.getTimeZone("JST")
                        Calendar.getInstance(jst, java.util.Locale.JAPAN)
                      })
    jstCal.set(Calendar.YEAR, year)
    jstCal.set(Calendar.MONTH, month - 1)
    jstCal.set(Calendar.DATE, day)
    jstCal.set(Calendar.HOUR_OF_DAY, hour)
    jstCal.set(Calendar.MINUTE, minute)
    jstCal.set(Calendar.SECOND, second)
    jstCal.set(Calendar.MILLISECOND, 0)

    jstCal
  }

  /**
   * Works on longTime alone: at 10:37:20 it subtracts 38240 seconds to reach midnight of the same
   * day.
   */
  def getZeroHour():RDateTime = {
    val offset = hour * 60 * 60 + minute * 60 + second
    return new RDateTime(year, month, day, 0, 0, 0, (longTime - offset*1000))
  }

  /**
   * Calendar.add carries into larger fields, so for example afterDays(1) on a month's last day
   * moves to the next month.
   */
  def afterYears(years: Int, jstCal: Calendar=null): RDateTime = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.YEAR, years)
    RDateTime(cal)
  }

  def afterMonths(months: Int, jstCal: Calendar=null): RDateTime = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.MONTH, months)
    RDateTime(cal)
  }

  def afterDays(days: Int, jstCal: Calendar=null): RDateTime = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.DATE, days)
    RDateTime(cal)
  }

  def afterMinutes(minutes: Int,  jstCal: Calendar=null): RDateTime = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.MINUTE, minutes)
    RDateTime(cal)
  }

  def afterSeconds(seconds: Int, jstCal: Calendar=null): RDateTime = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.SECOND, seconds)
    RDateTime(cal)
  }
  
  /**
   * Rounds down to a multiple of nmin minutes from midnight. With nmin 15 at 10:37:20, tempmin is
   * 637, minmod is 7 and offset is 440 s, which gives 10:30:00. An nmin of zero throws
   * ArithmeticException.
   */
  def getFloorMin(nmin:Int):RDateTime = {
    val tempmin = hour * 60 + minute 
    val minmod = tempmin % nmin
    val offset = minmod * 60 + second
    // An instant already on the boundary returns itself, with no new object.
    if(offset == 0) {
      return this
    } else {
      var newHour = ((tempmin - minmod ) / 60)
      var newMin  = ((tempmin - minmod ) % 60)
      return new RDateTime(year, month, day, newHour, newMin,0, (longTime - offset*1000))
    }
  }
}
