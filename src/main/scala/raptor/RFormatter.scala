/*
 * Turns domain values into display strings. Typed values become their text, numbers get digit
 * grouping, dates and times get slash and colon forms with two-digit padding, and lot counts go
 * through RLotConverter. Most methods return "" for null input. isToday and isThisYear compare
 * against the date given to resetToday, which must run first because _today starts out null. Text
 * for RInt and RDecimal is cached on the value's bakText.
 */
package raptor

import java.text.DecimalFormat

/**
 * RLotのフォーマットは対応しsない。
 */
class RFormatter {
  /**
   * DecimalFormat for the default locale, grouping digits by three: 1234567 becomes 1,234,567
   * where the locale's separator is a comma.
   */
  val yen = new DecimalFormat
  yen.setGroupingSize(3)
  yen.setGroupingUsed(true)

  private var _dayLong = 0L
  private var _today:RDate = _

  def baseDate:RDate = _today

  def resetToday(today:RDate) {
    _today = today
  }

  /**
   * Compares _longtime with that of the date set by resetToday; _today is null before that call,
   * so this dereference fails.
   */
  def isToday(d:RDate):Boolean = d._longtime == _today._longtime

  /**
   * Compares the date-time's _longday against today's _longtime.
   */
  def isToday(d:RDateTime):Boolean = d._longday == _today._longtime

  def isThisYear(d:RDateTime):Boolean = d.year == _today.year

  def apply(cp:CP):String           = if (cp == null) "" else cp.text
  def apply(a:RSettleType):String   = if (a == null) "" else a.text
  def apply(a:RStraddle):String     = if (a == null) "" else a.text
  def apply(a:RCashFlowStatus):String = if (a == null) "" else a.text
  def apply(a:ROrderDiv):String     = if (a == null) "" else a.text
  def apply(a:ROrderStatus):String  = if (a == null) "" else a.text
  def apply(a:RCloseSeq):String     = if (a == null) "" else a.text
  def apply(a:RTriggerTarget):String = if (a == null) "" else a.text

  def apply(a:Int):String = yen.format(a)
  def apply(a:Long):String = yen.format(a)

  /**
   * The text is computed on the first call and stored in n.bakText, and later calls return it as
   * is. A change to n's value after that shows only if bakText is cleared.
   */
  def apply(n:RInt) = {
    if (n == null) {
      ""
    } else {
      if (n.bakText == null) {
        n.bakText = yen.format(n.asLong)
      }
      n.bakText
    }
  }

  /**
   * Uses the same bakText cache, but the text comes from the value's own formatString rather than
   * from the yen grouping.
   */
  def apply(n:RDecimal) = {
    if (n == null) {
      ""
    } else {
      if (n.bakText == null) {
        n.bakText = n.formatString
      }
      n.bakText
    }
  }

  /**
   * Pads to two digits, so 7 gives "07" and 12 gives "12".
   */
  def k2(n:Int):String = if (n < 10) "0" + n else "" + n

  def YMDHMS(d:RDateTime):String = {
    if (d == null) {
      ""
    } else {
      (d.year + "/" + k2(d.month) + "/" + k2(d.day) + " "
       + k2(d.hour) + ":" + k2(d.minute) + ":" + k2(d.second))
    }
  }

  def YMDHM(d:RDateTime):String = {
    if (d == null) {
      ""
    } else {
      (d.year + "/" + k2(d.month) + "/" + k2(d.day) + " "
       + k2(d.hour) + ":" + k2(d.minute))
    }
  }

  /**
   * Gives the year followed by zero-padded month, day, hour and minute with no separators: twelve
   * characters for a four-digit year.
   */
  def YMDHMForCSV(d:RDateTime):String = {
    if (d == null) {
      ""
    } else {
      d.year.toString + k2(d.month) + k2(d.day) + k2(d.hour) + k2(d.minute)
    }
  }

  def YMD(d:RDateTime):String = {
    if (d == null) {
      ""
    } else {
      (d.year + "/" + k2(d.month) + "/" + k2(d.day))
    }
  }

  def YMD(d:RDate):String = {
    if (d == null) {
      ""
    } else {
      (d.year + "/" + k2(d.month) + "/" + k2(d.day))
    }
  }

  def MD(d:RDate):String = {
    if (d == null) {
      ""
    } else {
      (k2(d.month) + "/" + k2(d.day))
    }
  }

  /**
   * Returns "" if either the date or the time is null.
   */
  def YMDHMS(d:RDate, t:RTime):String = {
    if (d == null || t == null) {
      ""
    } else {
      (d.year + "/" + k2(d.month) + "/" + k2(d.day) + " "
       + k2(t.hour) + ":" + k2(t.minute) + ":" + k2(t.second))
    }
  }

  def YMDHM(d:RDate, t:RTime):String = {
    if (d == null || t == null) {
      ""
    } else {
      (d.year + "/" + k2(d.month) + "/" + k2(d.day) + " "
         + k2(t.hour) + ":" + k2(t.minute))
    }
  }

  def HMS(t:RTime):String = {
    if (t == null) {
      ""
    } else {
      k2(t.hour) + ":" + k2(t.minute) + ":" + k2(t.second)
    }
  }

  def HM(t:RTime):String = {
    if (t == null) {
      ""
    } else {
      k2(t.hour) + ":" + k2(t.minute)
    }
  }

  /**
   * Wraps the count in a new RDecimal with Config.lotFlen and formats that, so each call computes
   * the text afresh on a new object.
   */
  def lot(l:Int):String = {
    apply(RLotConverter.toRDecimal(l))
  }

  def lot(ll:Long):String = {
    apply(RLotConverter.toRDecimal(ll))
  }

  /**
   * A null RInt converts to a null RDecimal, which apply turns into "".
   */
  def lot(lr:RInt):String = {
    apply(RLotConverter.toRDecimal(lr))
  }

  /**
   * 会計Pips。bdを10のpipsFlen乗倍した値をPips桁で表示する
   */
  def pipsForKaikei(bd:BigDecimal, cp:CP):String = {
    // Multiplies bd by ten to the power pipsFlen and truncates it with toLong: with pipsFlen 2,
    // 1.2345 becomes 123, which is then passed to RDecimal with pipsFlen.
    val v = bd * scala.math.BigDecimal(10).pow(cp.pipsFlen)
    apply(new RDecimal(v.toLong, cp.pipsFlen))
  }

  /**
   * Long 型のdiffを現在のPips型でフォーマットする
   * @param l Pips
   */
  def diffToPips(l:Long, cp:CP):String = {
    apply(new RDecimal(l, cp.pipsFlen))
  }

}
