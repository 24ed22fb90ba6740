/*
 * Reads fields from a string map by key and turns them into raptor values, reusing the patterns
 * and the JST calendar inherited from RConverter. Getters that call src(key) throw when the key is
 * absent, while those using src.get return null or a default instead. Because src_= swaps the map,
 * one builder can read many records.
 */
package raptor

import java.text.SimpleDateFormat
import java.util.Calendar

class RValueBuilder(val raptor:Raptor, private var _src:Raptor.ValueMap = null) extends RConverter {
	def src:Raptor.ValueMap = _src
	/**
	 * Casts any string-keyed map to ValueMap without checking its values.
	 */
	def src_=(m:Map[String, Any]):Unit = _src = m.asInstanceOf[Raptor.ValueMap]
	def getAsInt(key:String):RInt = {
		src.get(key) match {
			// An empty or missing value gives null, while non-numeric text throws from toLong.
			case Some(a:String) if a != null && a.length > 0 => new RInt(a.toLong)
			case _ => null
		}
	}
	def getAsNLong(key:String, whenNull:Long):Long = {
		src.get(key) match {
			case None => whenNull
			case Some(a) if a.length == 0 => whenNull
			case Some(a) => a.toLong
		}
	}
	def getAsString(key:String):String = {
		src(key)
	}
	def getAsCP(key:String):CP = {
		src.get(key).map(_ match {
			case a:String if a.isEmpty() => null
			case a:String => raptor.cpMap(a.toInt)
		}).getOrElse(null)
	}
	def getAsDateTime(key:String):RDateTime = {
		src.get(key).map(toRDateTime(_)).getOrElse(null)
	}
	def getAsDateTimeForChart(key:String):RDateTime = {
		val a:String = src(key)
		// A value of 16 characters is the minute form, such as yyyy.MM.dd.HH.mm; any other length
		// is parsed as the form with seconds.
		if(a.length==16) {
			a match {
				case datetimeRegxForChart(year, month, day, hh, mm) => {
					jstCal.set(Calendar.YEAR, year.toInt)
					jstCal.set(Calendar.MONTH, month.toInt - 1)
					jstCal.set(Calendar.DAY_OF_MONTH, day.toInt)
					jstCal.set(Calendar.HOUR_OF_DAY, hh.toInt)
					jstCal.set(Calendar.MINUTE, mm.toInt)
					// The minute form has no seconds, so they are set to zero.
					jstCal.set(Calendar.SECOND, 0)
					jstCal.set(Calendar.MILLISECOND, 0)
					RDateTime(jstCal)
				}
				case _ => null
			}
		} else {
			a match {
				case datetimeRegxForChartWithSec(year, month, day, hh, mm, ss) => {
					jstCal.set(Calendar.YEAR, year.toInt)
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
		}
	}
	def getAsDate(key:String):RDate = {
		toRDate(src(key))
	}
	def getAsTime(key:String):RTime = {
		src(key) match {
			// Only hours and minutes are read, and seconds are fixed at 0.
			case timeRegx(hh, mm) => new RTime(hh.toInt, mm.toInt, 0)
			case _ => null
		}
	}
	def getAsMonth(key:String):RMonth = {
		toRMonth(src(key))
	}
	def getAsLargeDiscernment(key:String):RLargeDiscernment = {
		RLargeDiscernment.parse(src(key))
	}
	def getAsSide(key:String):RSide = {
		RSide.parse(src(key))
	}
	def getAsDecimal(key:String):RDecimal = {
		src.get(key).map(_ match {
			case a:String if a.isEmpty() => null
			case a:String => RDecimal(a)
		}).getOrElse(null)
	}
	def getAsRate(key:String, cp:CP):RDecimal = {
		// Without a CP there is no digit count to apply, so the result is null.
		if(cp == null) return null
		src.get(key).map(_ match {
			case a:String if a.isEmpty() => null
			case a:String => RDecimal(a).float(cp.decimalEffectiveDigit)
		}).getOrElse(null)
	}
	def getAsExpireType(key:String):ROrderExpireType = {
		ROrderExpireType.parse(src(key))
	}
	def getAsOrderStatus(key:String):ROrderStatus = {
		ROrderStatus.parse(src(key))
	}
	def getAsOrderType(key:String):ROrderType = {
		ROrderType.parse(src(key))
	}
	def getAsDecimalForPips(key:String, flen:Int = util.Config.pipsFlen):RDecimal = {
		// Option turns the null from getAsDecimal into None, so missing or empty input stays null
		// instead of reaching float.
		Option(getAsDecimal(key)).map(_.float(flen)).orNull
	}
	val sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
}
