/*
 * Extends a calendar row with its calendar type and a normalized announce date and time. The
 * constructor parses announceTime once and moves times of 24 hours or more to the next day. It
 * exposes the result as realAnnounceDate, realAnnounceTime and realAnnounceDateTime.
 */
package raptor

class EconomicCalExtDto(
                     val announceDate: RDate,
                     val announceTime: String,
                     val giCurrencyCode: String,
                     val indicatorName: String,
                     val estimateValue: String,
                     val resultValue: String,
                     val lastValue: String,
                     val importance: String,
                     val importanceName: String,
                     val calType: REconomicCalType) {

  private val atime = RTime.parse(announceTime)
  private var realDate: RDate = _
  private var realTime: RTime = _

  //24時以降の時刻は翌日の時刻として扱う
  if (atime == null) {
    realDate = announceDate
    realTime = new RTime(0, 0, 0)
  }
  else if (atime.hour >= 24) {
    realDate = announceDate.after(1)
    realTime = new RTime(atime.hour - 24, atime.minute, atime.second)
  }
  else {
    realDate = announceDate
    realTime = atime
  }

  val realAnnounceDate : RDate = realDate

  val realAnnounceTime : RTime = realTime

  val realAnnounceDateTime = {
    RDateTime(realDate, realTime)
  }

  /**
   * Uses the raw date and time rather than the normalized ones, so the ID equals the one from the
   * source EconomicCalDto.
   */
  def getIDString = announceDate.asText + "_" + announceTime + "_" + giCurrencyCode + "_" + indicatorName

  def hasTime = atime != null
}

object EconomicCalExtDto {
  def fromEconomicCalDto(dto:EconomicCalDto, calType: REconomicCalType) : EconomicCalExtDto = {
    new EconomicCalExtDto(dto.announceDate, dto.announceTime, dto.giCurrencyCode, dto.indicatorName, dto.estimateValue, dto.resultValue, dto.lastValue, dto.importance, dto.importanceName, calType)
  }

}
