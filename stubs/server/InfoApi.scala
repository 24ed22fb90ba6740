// Stand-in for the broker's pull API server (not the broker's code): the information side — news
// headlines by vendor/date with paging and the news detail, the notices for all members
// and the personal ones, and the login history.
// News comes from data.json "news" (an item without "announceDate" is dated at the stand-in's start,
// one hour apart); a headline pushed by HDL ("<newsId>-<n>") shows the detail of <newsId>.
// Notices come from data.json "notices" (an item with "loginId" is personal to that account).
// The login history is every session the stand-in has opened for the account, newest first.
package stubs.server

import scala.collection.mutable.{ ArrayBuffer, LinkedHashMap }
import Common._
import Server.{ ok, err, Reply }

object InfoApi {
  private val paths = Set("newsSearchService/searchNewsRequiredVendorId", "newsDetailService/getNewsDetail",
    "informationSearchService/searchInformation", "customerInformationSearchService/searchInformation",
    "informationDetailService/getInformationDetail", "customerInformationDetailService/getInformationDetail",
    "loginHistorySearchService/searchLoginHistory")
  def handles(path: String): Boolean = paths(path)

  private lazy val started = now()
  /** The news of data.json with their announce dates, newest first. */
  def news: Seq[Map[String, String]] = maps(Server.data, "news").zipWithIndex.map { case (n, i) =>
    val m = toStrMap(n)
    if (m.getOrElse("announceDate", "").nonEmpty) m else m + ("announceDate" -> fmtDT(started - i * 3600000L))
  }.sortBy(n => parseDT(n("announceDate")).getOrElse(0L)).reverse

  /** login id -> (session id, login time) of every session opened, in order. */
  private val logins = LinkedHashMap[String, ArrayBuffer[(String, Long)]]()
  private def noteSessions(): Unit = PullApi.sessions.values.foreach { s =>
    val l = logins.getOrElseUpdate(s.account.loginId, ArrayBuffer())
    if (!l.exists(_._1 == s.id)) l += (s.id -> s.loginTime)
  }

  def handle(path: String, s: Session, a: Account, req: Map[String, Any]): Reply = { noteSessions(); path match {
    case "newsSearchService/searchNewsRequiredVendorId" => ok(searchNews(req))
    case "newsDetailService/getNewsDetail" =>
      val id = str(req, "newsId").takeWhile(_ != '-')
      news.find(n => n("newsId") == id && n("vendorId") == str(req, "vendorId")) match {
        case Some(n) => ok(Map("announceDate" -> n("announceDate"), "headLine" -> n("headLine"), "newsContent" -> n("newsContent")))
        case None => err("WCDA_COMMON_0001", "ニュースが見つかりません")
      }
    case "informationSearchService/searchInformation" => ok(Map("informationDtos" -> notices(None).map(headline)))
    case "customerInformationSearchService/searchInformation" => ok(Map("informationDtos" -> notices(Some(a)).map(headline)))
    case "informationDetailService/getInformationDetail" => detail(notices(None), req)
    case "customerInformationDetailService/getInformationDetail" => detail(notices(Some(a)), req)
    case "loginHistorySearchService/searchLoginHistory" =>
      val ip = java.net.InetAddress.getLoopbackAddress.getHostAddress
      ok(Map("loginHistoryDtos" -> logins.getOrElse(a.loginId, ArrayBuffer()).reverse.map { case (_, t) =>
        Map("loginDateTime" -> fmtDT(t), "channel" -> "34", "channelName" -> "PCインストール版", "ipAddress" -> ip) }.toList))
  } }

  /** Headlines of the chosen vendors announced in [from, to] (both optional), one page of pageRowSize. */
  def searchNews(req: Map[String, Any]): Map[String, Any] = {
    val c = map(req, "headLineSearchConditionDto")
    val vendors = list(c, "vendorIds").map(_.toString).toSet
    val from = parseDT(str(c, "deliveryDateFrom")).getOrElse(Long.MinValue)
    val to = parseDT(str(c, "deliveryDateTo")).getOrElse(Long.MaxValue)
    val hit = news.filter { n => val t = parseDT(n("announceDate")).getOrElse(0L)
      vendors(n("vendorId")) && t >= from && t <= to }
    val page = map(c, "tableResultConditionDto")
    val size = long(str(page, "pageRowSize"), 100).toInt max 1
    val pages = ((hit.size + size - 1) / size) max 1
    val index = long(str(page, "pageIndex"), 1).toInt max 1 min pages
    val rows = hit.slice((index - 1) * size, index * size)
    val first = (index - 1) * size + 1
    Map("headLineDtos" -> rows.map(n => Map("vendorId" -> n("vendorId"), "newsId" -> n("newsId"), "announceDate" -> n("announceDate"),
        "headLine" -> n("headLine"), "detailExistFlg" -> (if (n.getOrElse("newsContent", "").nonEmpty) "1" else "0"))).toList,
      "pagingResultDto" -> Map("count" -> rows.size.toString, "totalCount" -> hit.size.toString, "pageIndex" -> index.toString,
        "pageRowSize" -> size.toString, "totalPageCount" -> pages.toString,
        "currentRowFrom" -> (if (rows.isEmpty) 0 else first).toString, "currentRowTo" -> (first + rows.size - 1).max(0).toString))
  }

  /** The notices for all members (None) or the personal ones of the account, newest first. */
  def notices(a: Option[Account]): Seq[Map[String, String]] = maps(Server.data, "notices").map(toStrMap)
    .filter(n => n.getOrElse("loginId", "") == a.map(_.loginId).getOrElse(""))
    .sortBy(_("displayStartDateTime")).reverse

  private def headline(n: Map[String, String]) = n - "informationContent" - "loginId"

  private def detail(ns: Seq[Map[String, String]], req: Map[String, Any]): Reply =
    ns.find(_("informationId") == str(req, "informationId")) match {
      case Some(n) => ok(Map("informationContent" -> n("informationContent")))
      case None => err("WCDA_COMMON_0001", "お知らせが見つかりません")
    }
}
