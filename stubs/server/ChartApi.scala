// Stand-in for the broker's pull API server (not the broker's code): the economic calendar the chart
// marks on its time axis. data.json "economicCalendar" is a small weekly list: each item names the
// weekday (1 = Monday .. 5 = Friday) it is announced on, and is answered for every requested date
// that falls on that weekday.
package stubs.server

import java.time.LocalDate
import Common._
import Server.{ ok, Reply }

object ChartApi {
  def handles(path: String): Boolean = path == "economicCalendarService/getEconomicCalendar"

  def handle(path: String, s: Session, a: Account, req: Map[String, Any]): Reply = {
    val date = str(map(req, "economicCalendarConditionDto"), "announceDate")
    ok(Map("economicCalendarDtos" -> events(date)))
  }

  /** The events announced on date (yyyy.MM.dd); none for a date that does not parse. */
  def events(date: String): Seq[Map[String, String]] = scala.util.Try {
    val Array(y, m, d) = date.split("\\.").map(_.toInt)
    LocalDate.of(y, m, d)
  }.toOption.toSeq.flatMap { day =>
    maps(Server.data, "economicCalendar").filter(e => str(e, "weekday") == day.getDayOfWeek.getValue.toString)
      .map(e => toStrMap(e) - "weekday" + ("announceDate" -> fmtD(day)))
  }
}
