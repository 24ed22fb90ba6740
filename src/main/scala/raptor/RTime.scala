/*
 * Represents a time of day as hour, minute and second, ordered and hashed by one packed number. It
 * formats with or without zero padding and parses HH:MM:SS or HH:MM text. The companion also
 * compares times while tolerating null.
 */
package raptor

final class RTime(val hour : Int, val minute : Int, val second : Int) extends RValue with Ordered[RTime] with Equals {
                            /**
                             * Packs the time as HHMMSS digits, so 9:05:30 becomes 90530. Numeric
                             * order matches time order while minute and second stay below 100.
                             */
                            val _longtime = hour * 10000L + minute * 100L + second
							
                            override def compare(that: RTime): Int = _longtime compare that._longtime

                            override def hashCode() : Int = _longtime.hashCode()

                            def canEqual(other: Any): Boolean = other.isInstanceOf[RTime]

  override def equals(other : Any) = {
    if (other.isInstanceOf[RTime]){
      compare(other.asInstanceOf[RTime]) == 0
    }else{
      false
    }
  }

  
                              // Unpadded, so 9:05:30 prints as 9:5:30. toFormatString pads each
                              // field to two digits.
                              def asText() = s"${hour}:${minute}:${second}"
                              
                              override def toString() = s"RTime(${asText()})"
                              
                              def toFormatString() : String ={
                                "%02d:%02d:%02d".format(hour, minute, second)
                              }
                              
                              def toFormatStringHHMM() : String ={
                                f"${hour}%02d:${minute}%02d"
                              }
                              
                              def toFormatStringMMSS() : String ={
                                f"${minute}%02d:${second}%02d"
                              }
                            }

object RTime {
def apply(h : Int, m : Int, s : Int) : RTime = new RTime(h, m, s)
def apply(dt : RDateTime) : RTime = {
  new RTime(dt.hour, dt.minute, dt.second)
}
  
val reg_hhmmss = """(\d\d):(\d\d):(\d\d)""".r
val reg_hhmm = """(\d\d):(\d\d)""".r
/**
 * Both patterns need exactly two digits per field and must match the whole string. A missing
 * seconds field becomes 0, and any other text returns null.
 */
def parse(s : String) : RTime = {
  s match {
    case reg_hhmmss(h, m, s) => new RTime(h.toInt, m.toInt, s.toInt)
    case reg_hhmm(h, m) => new RTime(h.toInt, m.toInt, 0)
    case _ => null
  }
}

/**
 * null sorts before any time, and two nulls compare equal.
 */
def compare(a:RTime, b:RTime):Int = {
    (a, b) match {
      case (null, null) => 0
      case (null, _) => -1
      case (_, null) => 1
      case (a, b) => a.compare(b)
    }
  }
}
