/*
 * Parses dot-separated text into RDateTime, RDate and RMonth values, and returns null when the
 * whole string fails its pattern. Date-time parsing writes every field into one shared JST
 * calendar and then wraps it, so that calendar's state carries over between calls.
 */
package raptor

import java.util.{Calendar, Locale, TimeZone}

class RConverter {
	val jst = TimeZone.getTimeZone("JST")
	val jstCal = Calendar.getInstance(jst, Locale.JAPAN)
	/**
	 * Only the first dot is literal; each later separator matches any character, and each later
	 * field may hold zero to two digits.
	 */
	val datetimeRegx = """(\d{4})\.(\d{0,2}).(\d{0,2}).(\d{0,2}).(\d{0,2}).(\d{0,2})""".r
	val datetimeRegxForChart = """(\d{4})\.(\d{0,2}).(\d{0,2}).(\d{0,2}).(\d{0,2})""".r
	val datetimeRegxForChartWithSec = """(\d{4})\.(\d{0,2}).(\d{0,2}).(\d{0,2}).(\d{0,2}).(\d{0,2})""".r
	val dateRegx = """(\d{4})\.(\d{0,2}).(\d{0,2})""".r
	val timeRegx = """(\d{0,2})\.(\d{0,2})""".r
	val monthRegx = """(\d{4})\.(\d{0,2})""".r
	def toRDateTime(str:String):RDateTime = str match {
		case datetimeRegx(year, month, day, hh, mm, ss) => {
			jstCal.set(Calendar.YEAR, year.toInt)
			// Calendar months count from zero, so a month of 3 is stored as 2.
			jstCal.set(Calendar.MONTH, month.toInt - 1)
			jstCal.set(Calendar.DAY_OF_MONTH, day.toInt)
			jstCal.set(Calendar.HOUR_OF_DAY, hh.toInt)
			jstCal.set(Calendar.MINUTE, mm.toInt)
			jstCal.set(Calendar.SECOND, ss.toInt)
			jstCal.set(Calendar.MILLISECOND, 0)
			RDateTime(jstCal)
		}
		case _ => null
	}

	def toRDate(str:String):RDate = str match {
		case dateRegx(year, month, day) => new RDate(year.toInt, month.toInt, day.toInt)
		case _ => null
	}

	def toRMonth(str:String):RMonth = str match {
		case monthRegx(year, month) => new RMonth(year.toInt, month.toInt)
		case _ => null
	}
}
