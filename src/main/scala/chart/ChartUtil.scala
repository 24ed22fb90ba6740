/*
 * Stateless chart helpers that turn colours into hex strings, bid/ask bars into mid prices, bars
 * and timestamps into display text chosen by bar type, and two lines into their crossing point.
 * The rate-info builders pass prices through calcMidPrice and intraday timestamps through the
 * one-argument date formatter. No member keeps state, so they can be called in any order.
 */
package chart

import java.awt._
import raptor._

object ChartUtil {
  val dateTimeFormatForTick = "%02d:%02d:%02d"
  val dateTimeFormatForUnderN60 = "%02d/%02d %02d:%02d"
  val dateTimeFormatForOverN120 = "%04d/%02d/%02d %02d:%02d"
  val dateTimeFormatForDAYWEEK = "%04d/%02d/%02d"
  val dateTimeFormatForMONTH = "%04d/%02d"

  /**
   * Produces "#RRGGBBAA" in uppercase hex, each channel padded to two digits, e.g. Color(255, 0,
   * 16, 128) gives "#FF001080".
   */
  def color2String(color:Color):String = {
    def to16String(value:Int):String = {
      val value16 = Integer.toHexString(value).toUpperCase

      if (value16.length < 2) {"0" + value16} else value16
    }
    val r = to16String(color.getRed)
    val g = to16String(color.getGreen)
    val b = to16String(color.getBlue)
    val a = to16String(color.getAlpha)
    val rgba = "#" + r + g + b + a
    rgba
  }

  /**
   * Keeps the RGB channels and fixes alpha at 128, about half opacity.
   */
  def trans(cl:Color):Color = new Color(cl.getRed, cl.getGreen, cl.getBlue, 128)

  /**
   * Averages without dropping the half: the sum is multiplied by ten and flen is raised by one,
   * e.g. values 12345 and 12346 at flen 3 give 123455 at flen 4. The result takes lhv's flen, so
   * both operands are treated as having the same flen.
   */
  def calcMidPrice(lhv:RDecimal, rhv:RDecimal):RDecimal = {
    new RDecimal((lhv.value + rhv.value) * 10L / 2L, lhv.flen + 1)
  }

  def createRateInfoStringForMidPrice(ashiType:RCAshiType, bidAshi:RCPrice4, askAshi:RCPrice4):String = {
    ashiType match {
      // Daily and longer bars show only the date, taken from the bid bar; every other type gets
      // the full timestamp with seconds.
      case RCAshiType.DAY | RCAshiType.WEEK | RCAshiType.MONTH =>
        "%s  始値:%s  高値:%s  安値:%s  終値:%s".
          format(
          bidAshi.logTime.toRDate.toStringYMD,
          calcMidPrice(bidAshi.open, askAshi.open),
          calcMidPrice(bidAshi.high, askAshi.high),
          calcMidPrice(bidAshi.low, askAshi.low),
          calcMidPrice(bidAshi.close, askAshi.close)
        )
      case _ =>
        "%s  始値:%s  高値:%s  安値:%s  終値:%s".
          format(
          formatRDateTimeToChartDateFormat(bidAshi.logTime),
          calcMidPrice(bidAshi.open, askAshi.open),
          calcMidPrice(bidAshi.high, askAshi.high),
          calcMidPrice(bidAshi.low, askAshi.low),
          calcMidPrice(bidAshi.close, askAshi.close)
        )
    }
  }

  def createRateInfoString(ashiType:RCAshiType, ashi:RCPrice4):String = {
    ashiType match {
      case RCAshiType.DAY | RCAshiType.WEEK | RCAshiType.MONTH =>
        "%s  始値:%s  高値:%s  安値:%s  終値:%s".
          format(ashi.logTime.toRDate.toStringYMD, ashi.open, ashi.high, ashi.low, ashi.close)
      case _ =>
        "%s  始値:%s  高値:%s  安値:%s  終値:%s".
          format(formatRDateTimeToChartDateFormat(ashi.logTime), ashi.open, ashi.high, ashi.low, ashi.close)
    }
  }

  def formatRDateTimeToChartDateFormat(dateTime:RDateTime, ashiType:RCAshiType):String = {
    ashiType match {
      // Only the listed bar types match, and any other value throws MatchError. Longer bar types
      // drop finer fields, e.g. an N5 bar at month 1, day 3, 09:05 gives "01/03 09:05".
      case RCAshiType.TICK | RCAshiType.SEC10 =>
        dateTimeFormatForTick.format(dateTime.hour, dateTime.minute, dateTime.second)
      case RCAshiType.N1 | RCAshiType.N5 | RCAshiType.N10 | RCAshiType.N15 | RCAshiType.N30 | RCAshiType.N60 =>
        dateTimeFormatForUnderN60.format(dateTime.month, dateTime.day, dateTime.hour, dateTime.minute)
      case RCAshiType.N120 | RCAshiType.N240 | RCAshiType.N480 | RCAshiType.N720 =>
        dateTimeFormatForOverN120.format(dateTime.year, dateTime.month, dateTime.day, dateTime.hour, dateTime.minute)
      case RCAshiType.DAY | RCAshiType.WEEK =>
        dateTimeFormatForDAYWEEK.format(dateTime.year, dateTime.month, dateTime.day)
      case RCAshiType.MONTH =>
        dateTimeFormatForMONTH.format(dateTime.year, dateTime.month)
    }
  }

  def formatRDateTimeToChartDateFormat(dateTime:RDateTime):String = {
    "%04d/%02d/%02d %02d:%02d:%02d".format(dateTime.year, dateTime.month, dateTime.day, dateTime.hour, dateTime.minute, dateTime.second)
  }

  // Intersection of the infinite lines through both segments; None if they are parallel
  def getInterSection(l1:Line, l2:Line):Option[Point] = {
    val (f1, g1) = ((l1.p2x - l1.p1x).toDouble, (l1.p2y - l1.p1y).toDouble)
    val (f2, g2) = ((l2.p2x - l2.p1x).toDouble, (l2.p2y - l2.p1y).toDouble)
    // Cross product of the two direction vectors: zero means the lines are parallel or collinear,
    // or a segment has zero length.
    val det = f2 * g1 - f1 * g2
    if (det != 0) {
      val (dx, dy) = ((l2.p1x - l1.p1x).toDouble, (l2.p1y - l1.p1y).toDouble)
      // t1 is the position along l1, solved by Cramer's rule, e.g. (0,0)-(10,10) against
      // (0,10)-(10,0) gives det 200, t1 0.5 and the point (5,5). toInt truncates the coordinates
      // toward zero.
      val t1 = (f2 * dy - g2 * dx) / det
      Option(new Point((l1.p1x + f1 * t1).toInt, (l1.p1y + g1 * t1).toInt))
    } else {
      None
    }
  }

}
