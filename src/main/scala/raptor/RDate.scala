/*
 * Represents a calendar date as year, month and day, and orders, hashes and compares dates through
 * one packed number. Conversions go through java.util.Calendar. toCalendar fills a JST calendar
 * set to midnight, and after shifts that calendar by whole days. The companion rebuilds dates from
 * calendars or date-times, parses text in four separator styles, tests for weekends and compares
 * dates with null sorted first.
 */
package raptor

import java.util.Calendar
import java.util.TimeZone
import java.util.Locale

final class RDate(val year: Int, val month: Int, val day: Int) extends RValue with Ordered[RDate] with Equals {
  /**
   * Packs the date as YYYYMMDD digits, so numeric order matches calendar order while month and day
   * stay below 100. equals and hashCode both use it, which keeps them consistent.
   */
  val _longtime : Long = year * 10000L + month * 100L + day
  
  override def compare(that: RDate): Int = _longtime compare that._longtime
  
  override def hashCode() : Int = _longtime.hashCode()

  def canEqual(other: Any): Boolean = other.isInstanceOf[RDate]
  
  override def equals(other : Any) = {
    if (other.isInstanceOf[RDate]){
      compare(other.asInstanceOf[RDate]) == 0
    }else{
      false
    }
  }
  
  /**
   * On a tie this returns the argument, while max returns this.
   */
  def min(that : RDate) : RDate = {
    if (compare(that) >= 0){
      that
    }else{
      this
    }
  }
  
  def max(that : RDate) : RDate = {
    if (compare(that) >= 0){
      this
    }else{
      that
    }
  }

  def asText() = s"$year/$month/$day"

  def toStringYMD() = "%04d/%02d/%02d".format(year, month, day)

  override def toString() = s"RDate(${asText()})"

  def toRaptorFormat(): String = s"${year}.${month}.${day}"

  def toRMonth() : RMonth = {
    RMonth(this)
  }

  /**
   * A calendar that is passed in is changed and returned; with no calendar, a JST one is created.
   * MONTH gets month - 1 because Calendar counts months from zero. The time fields are cleared to
   * midnight.
   */
  def toCalendar(_jstCal: Calendar = null): Calendar = {
    val jstCal = Option(_jstCal).getOrElse {
      val jst = TimeZone.getTimeZone("JST")
      Calendar.getInstance(jst, Locale.JAPAN)
    }
    jstCal.set(Calendar.YEAR, this.year)
    jstCal.set(Calendar.MONTH, this.month - 1)
    jstCal.set(Calendar.DAY_OF_MONTH, this.day)
    jstCal.set(Calendar.HOUR_OF_DAY, 0)
    jstCal.set(Calendar.MINUTE, 0)
    jstCal.set(Calendar.SECOND, 0)
    jstCal.set(Calendar.MILLISECOND, 0)
    jstCal
  }

  /**
   * Calendar.add carries overflow into the month and year, and a negative day moves backwards.
   */
  def after(day: Int, jstCal: Calendar = null): RDate = {
    val cal = toCalendar(jstCal)
    cal.add(Calendar.DATE, day)
    RDateTime(cal).toRDate()
  }
}

object RDate {
  def apply(cal: Calendar): RDate = new RDate(
    cal.get(Calendar.YEAR),
    cal.get(Calendar.MONTH) + 1,
    cal.get(Calendar.DAY_OF_MONTH))

  def apply(dt: RDateTime): RDate = new RDate(dt.year, dt.month, dt.day)

  def apply(dt: RDate): RDate = new RDate(dt.year, dt.month, dt.day)

  val dateRegx1 = """(\d{4})\.(\d{0,2}).(\d{0,2})""".r
  val dateRegx2 = """(\d{4})\-(\d{0,2})-(\d{0,2})""".r
  val dateRegx3 = """(\d{4})\/(\d{0,2})/(\d{0,2})""".r
  val dateRegx4 = """(\d{4})(\d{0,2})(\d{0,2})""".r
  /**
   * Each pattern must match the whole string. The first one that matches wins, and null is
   * returned when none does.
   */
  def parse(str : String) : RDate = {
    str match {
      case dateRegx1(year, month, day) => new RDate(year.toInt, month.toInt, day.toInt)
      case dateRegx2(year, month, day) => new RDate(year.toInt, month.toInt, day.toInt)
      case dateRegx3(year, month, day) => new RDate(year.toInt, month.toInt, day.toInt)
      case dateRegx4(year, month, day) => new RDate(year.toInt, month.toInt, day.toInt)
      case _ => null
    }
  }
  
  /**
   * Uses the default JST calendar from toCalendar to find the day of the week.
   */
  def isWeekEnd(d : RDate) : Boolean = {
    val day= d.toCalendar().get(Calendar.DAY_OF_WEEK)
    if ((day == Calendar.SUNDAY) || (day == Calendar.SATURDAY)){
      true
    }else{
      false
    }
  }
  
  def isWeekday(d : RDate) : Boolean = {
    !isWeekEnd(d)
  }
  
  /**
   * null sorts before any date, and two nulls compare equal.
   */
  def compare(a:RDate, b:RDate):Int = {
    (a, b) match {
      case (null, null) => 0
      case (null, _) => -1
      case (_, null) => 1
      case (a, b) => a.compare(b)
    }
  }
}
