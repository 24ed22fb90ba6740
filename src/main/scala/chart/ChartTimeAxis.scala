/*
 * Converts between bar coordinates and bar times for one chart model and bar type. Coordinate 0 is
 * the model's newest bar, and coordinates count toward older bars up to the last raw-data index.
 * Negative coordinates lie in the future, and coordinates past the last index lie before the
 * oldest bar. Inside the loaded range, times are read from the model's bars. Outside it, they are
 * extrapolated from the newest or oldest bar by whole bars of the bar type, and the conversions
 * log an error and return null or 0 when they cannot resolve a value.
 */
package chart

import raptor.{RCNMinAshi, RCNSecAshi, RCAshiType, RDateTime}
import util.Log

class ChartTimeAxis(chartModel:ChartModel, ashiType:RCAshiType) {

  /**
   * getAshi may give null for a coordinate with no bar, so Option turns that into None.
   */
  private def get(coordinate: Int): Option[RDateTime] =
    Option(chartModel.getAshi(coordinate)).map(ashi => ashi.logTime)

  private def first:Option[RDateTime] = {
    Option(chartModel.getAshi(0)).map(ashi => ashi.logTime)
  }

  private def last:Option[RDateTime] = {
    // The bar at the highest index is the oldest one, because index 0 holds the newest.
    Option(chartModel.getAshi(chartModel.mainChartData.rawData1.length - 1)).map(ashi => ashi.logTime)
  }
  private def firstIndex:Int = 0

  private def lastIndex:Int = chartModel.mainChartData.rawData1.length - 1

  /**
   * Tick bars have no fixed length, so only existing bars resolve and an out-of-range coordinate
   * gives null. Other types extrapolate. For example, with lastIndex 99, coordinate 102 steps 3
   * bars back from the oldest bar, and coordinate -2 steps 2 bars ahead of the newest.
   */
  def computeChartTimeBy(ashiCoord:Int):RDateTime = {
    if (ashiType == RCAshiType.TICK) {
      get(ashiCoord).getOrElse(null)
    } else if (this.first.isDefined && this.last.isDefined) {
      if (ashiCoord < firstIndex) {
        offsetDateTimeBy(this.first.get, ashiCoord)
      } else if (ashiCoord > lastIndex) {
        offsetDateTimeBy(this.last.get, ashiCoord - lastIndex)
      } else {
        get(ashiCoord).orNull
      }
    } else {
      Log.err("足座標⇒足時間変換", "first or last Undefined Error!!")
      null
    }
  }

  /**
   * The offset is negated because coordinates grow toward the past. For example, a day chart with
   * offset -3 gives base.afterDays(3), and a week chart with offset 2 gives base.afterDays(-14).
   */
  def offsetDateTimeBy(base:RDateTime, offset:Int):RDateTime = {
    ashiType match {
      case RCAshiType.DAY   => base.afterDays(-offset)
      case RCAshiType.WEEK  => base.afterDays(-offset * 7)
      case RCAshiType.MONTH => base.afterMonths(-offset)
      case ashiType:RCNSecAshi => base.afterSeconds(-offset * ashiType.nsec)
      case ashiType:RCNMinAshi => base.afterMinutes(-offset * ashiType.nmin)
      case _ => Log.err("足座標⇒足時間変換", s"ashiType Error!! ashiType=${ashiType.code}"); null
    }
  }

  /**
   * Returns an anchor time and a bar count relative to it. A time newer than the newest bar gives
   * the newest time and a negative count. A time older than the oldest bar gives the oldest time
   * and a positive count. A time in range gives the matching bar's time and 0.
   */
  def computeTimeAndOffset(time:RDateTime):(RDateTime, Int) = {
    if (this.first.isDefined && this.last.isDefined) {
      // 現在値<表示期間の場合は、現在値の時刻とindexを返す
      if (this.first.get < time) {
        val index:Int = computeAshiCount(this.first.get, time)
        (this.first.get, index * -1) // index⇒座標変換のため、-1をかける
      } else if (time < this.last.get) {
        // 表示期間が現在値<の場合は、表示期間最終のtimeとindexを返す
        val diff = computeAshiCount(time, this.last.get)
        (this.last.get, diff)
      } else {
        // 表示期間内の場合
        val it = chartModel.getPriceAshiIterator(0)
        // The iterator starts at index 0 and walks from newer to older bars, so the first bar
        // starting at or before the time is the bar containing it.
        while (it.hasNext) {
          val price = it.next()
          if (price.logTime <= time) return (price.logTime, 0)
        }
        Log.err("足時間⇒足座標変換", "logTime search Error!!")
        null
      }
    } else  {
      Log.err("足時間⇒足座標変換", "first or last Undefined Error!!")
      null
    }
  }

  /**
    * 指定した時間の座標を返す
    * 経済指標データの場合、x座標が未来になる可能性があるため
    */
  def computeAshiCoodByForEconomicData(time:RDateTime):Int = {

    /**
      * 時刻の差分から足数を計算する。
      * 差分をブロックサイズで除算して求める。
      * 日足・分足の場合は、toの時刻をブロック単位で切り捨ててから計算する。
      *
      * @param from  始点の時刻
      * @param to    終点の時刻
      * @return      足数
      */
    def computeAshiCountFloor(from:RDateTime, to:RDateTime):Int = {
      // 86,400,000 ms still fits in an Int. Dividing a Long time by it gives whole days since the
      // epoch.
      val dayMilliSec = 1000 * 3600 * 24
      ashiType match {
        case RCAshiType.DAY =>
          val _to = to.getZeroHour().longTime / dayMilliSec
          val _from = from.longTime / dayMilliSec
          (_to - _from).asInstanceOf[Int]
        case RCAshiType.WEEK =>
          val _to = to.longTime / dayMilliSec
          val _from = from.longTime / dayMilliSec
          (_to - _from).asInstanceOf[Int] / 7
        case RCAshiType.MONTH =>
          from.toRMonth().diff(to.toRMonth())
        case ashiType:RCNSecAshi =>
          val _to = to.longTime / (1000 * ashiType.nsec)
          val _from = from.longTime / (1000 * ashiType.nsec)
          (_to - _from).asInstanceOf[Int]
        case _ =>
          val minAshi = ashiType.asInstanceOf[RCNMinAshi]
          // Only the target time is floored to the bar grid, so a time partway through a bar
          // counts as that bar's start.
          val _to = (to.getFloorMin(minAshi.nmin)).longTime / (60000 * minAshi.nmin)
          val _from = from.longTime / (60000 * minAshi.nmin)
          (_to - _from).asInstanceOf[Int]
      }
    }

    if (this.first.isDefined && this.last.isDefined) {
      // 現在値<表示期間の場合は、現在値の時刻とindexを返す
      if (this.first.get < time) {
        val latestStartTime = computeChartTimeBy(0)
        val futureStartTime = computeChartTimeBy(-1)
        // These values are null when offsetDateTimeBy logs an unsupported bar type.
        if (latestStartTime == null || futureStartTime == null) {
          Log.err("computeAshiCoodByForEconomicData", "latestStartTime, futureStartTime = null")
          return 0
        }
        // A time inside the newest bar's span maps to coordinate 0 before any flooring is done.
        if (time >= latestStartTime && time < futureStartTime) {
          0
        } else {
          // For example, with 10-second bars, first at 1,000,000 ms and time at 1,035,000 ms, the
          // block numbers 100 and 103 give 3, so the coordinate is -3.
          val index: Int = computeAshiCountFloor(this.first.get, time)
          index * -1 // index⇒座標変換のため、-1をかける
        }
      } else if (time < this.last.get) {
        // 表示期間が現在値<の場合は、表示期間最終のtimeとindexを返す
        val diff = computeAshiCount(time, this.last.get)
        // Unlike computeTimeAndOffset, this adds lastIndex so the result is an absolute
        // coordinate.
        diff + lastIndex
      } else {
        // 表示期間内の場合
        val it = chartModel.getPriceAshiIterator(0)
        var i: Int = 0
        while (it.hasNext) {
          val price = it.next()
          // i is the index of the bar just returned, so it is that bar's coordinate.
          if (price.logTime <= time) return i
          i += 1
        }
        Log.err("足時間⇒足座標変換", "logTime search Error!!")
        0
      }
    } else  {
      Log.err("足時間⇒足座標変換", "first or last Undefined Error!!")
      0
    }
  }

  /**
    * 時刻の差分から足数を計算する。
    * 差分をブロックサイズで除算して求める。
    *
    * @param from  始点の時刻
    * @param to    終点の時刻
    * @return      足数
    */
  private def computeAshiCount(from:RDateTime, to:RDateTime):Int = {
    ashiType match {
      case RCAshiType.DAY =>
        // Both times are cut to midnight and counted in hours, and the difference in hours is
        // divided by 24 to give days.
        val _to = to.getZeroHour().longTime / (3600L * 1000)
        val _from = from.getZeroHour().longTime / (3600L * 1000)
        (_to - _from).asInstanceOf[Int] / 24
      case RCAshiType.WEEK =>
        blocksFromNewest(from, to, 3600L * 1000 * 168)
      case RCAshiType.MONTH =>
        from.toRMonth().diff(to.toRMonth())
      case ashiType:RCNSecAshi =>
        val _to = to.longTime / (1000 * ashiType.nsec)
        val _from = from.longTime / (1000 * ashiType.nsec)
        (_to - _from).asInstanceOf[Int]
      case _ =>
        val minAshi = ashiType.asInstanceOf[RCNMinAshi]
        // Bars of 60 minutes or more may start off the hour grid of midnight (from the NY close),
        // so both times are floored to bar blocks counted from the newest bar.
        if (minAshi.nmin >= 60) {
          blocksFromNewest(from, to, 60000L * minAshi.nmin)
        } else {
          val _to = to.longTime / (60000 * minAshi.nmin)
          val _from = from.longTime / (60000 * minAshi.nmin)
          (_to - _from).asInstanceOf[Int]
        }
    }
  }

  /** Bars between from and to, both floored to blocks of len ms counted from the newest bar's start. */
  private def blocksFromNewest(from:RDateTime, to:RDateTime, len:Long):Int = {
    // floorDiv rounds toward negative infinity, so times before the newest bar still land in the
    // right block. For example, with 1-hour blocks, a time 1.5 hours before base gives
    // floorDiv(-5,400,000, 3,600,000) = -2, while plain division would give -1.
    val base = this.first.get.longTime
    (Math.floorDiv(to.longTime - base, len) - Math.floorDiv(from.longTime - base, len)).toInt
  }

}
