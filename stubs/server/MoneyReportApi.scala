// Stand-in for the broker's servers (not the broker's code): swap points per pair and the daily
// swap that open positions accrue from the pairs' rates in data.json (swapBuy/swapSell, yen per lot
// and day, credited at each NY close; -Dstub.swapRollMs=N credits a day every N ms instead, for short
// runs), swap transfer with its history, monthly and period P/L summed from the
// executions and cash flows, the days with a trade report and the report one-time URLs,
// each a plain GET serving a small PDF built from the account's data.
package stubs.server

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import Common._
import Server.{ ok, err, Reply }

object MoneyReportApi {
  private val paths = Set("securitiesLiquidationLogService/searchSwap", "swapTransferService/searchSwapTransferHistory",
    "profitLossSummarySearchService/getProfitLossMonthlySummary", "profitLossSummarySearchService/getProfitLossPeriodSummary",
    "businessReportService/getBusinessReportDay", "oneTimeService/getOneTimeUrlTradeReport",
    "oneTimeService/getOneTimeUrlPLReport", "oneTimeService/getOneTimeUrlBSReport")
  val downloadPath = "oneTimeService/download"

  def handles(path: String): Boolean = paths(path)

  def handle(path: String, s: Session, a: Account, req: Map[String, Any]): Reply = path match {
    case "securitiesLiquidationLogService/searchSwap" => ok(Map("securListSearchResultDtos" -> swapPoints(str(req, "tradeDate"))))
    case "swapTransferService/searchSwapTransferHistory" => ok(transferHistory(a, map(req, "swapTransferSearchConditionDto")))
    case "profitLossSummarySearchService/getProfitLossMonthlySummary" =>
      val c = map(req, "profitLossSummarySearchConditionDto")
      ok(Map("searchDtos" -> months(str(c, "monthFrom"), str(c, "monthTo")).map { m =>
        Map("month" -> f"${m.getYear}%04d.${m.getMonthValue}%02d") ++ summary(a, inMonth(m), "") }))
    case "profitLossSummarySearchService/getProfitLossPeriodSummary" =>
      val c = map(req, "profitLossSummarySearchConditionDto")
      val (from, to) = (parseDT(str(c, "dateTimeFrom")), parseDT(str(c, "dateTimeTo")))
      ok(Map("searchDto" -> summary(a, t => from.forall(t >= _) && to.forall(t <= _), str(c, "symbolCode"))))
    case "businessReportService/getBusinessReportDay" =>
      val m = str(req, "reportDate").split("\\.").map(_.trim.toInt)
      ok(Map("reportDays" -> a.execs.map(e => businessDay(e._1)).filter(d => d.getYear == m(0) && d.getMonthValue == m(1))
        .distinct.sorted.map(fmtD).toList))
    case "oneTimeService/getOneTimeUrlTradeReport" => oneTimeUrl(tradeReport(a, str(req, "date")))
    case "oneTimeService/getOneTimeUrlPLReport" => oneTimeUrl(plReport(a, str(req, "from"), str(req, "to")))
    case "oneTimeService/getOneTimeUrlBSReport" => oneTimeUrl(bsReport(a, str(req, "month")))
  }

  // --- swap -------------------------------------------------------------------------------------
  /** Days until the value date moves on from a trade date: over the weekend from a Friday. */
  def dayCount(d: LocalDate): Int = if (d.getDayOfWeek.getValue == 5) 3 else 1
  def swapPerLot(p: Pair, side: Int): Long = if (side == 1) p.swapBuy else p.swapSell

  /** The swap of each tradable pair for tradeDate (nothing for a date not yet reached). */
  def swapPoints(tradeDate: String): List[Map[String, String]] = parseDT(tradeDate).map(zdt(_).toLocalDate) match {
    case Some(d) if !d.isAfter(zdt(now()).toLocalDate) && d.getDayOfWeek.getValue < 6 =>
      Market.pairs.filter(_.tradable).map { p =>
        val n = dayCount(d)
        Map("symbolCode" -> p.code.toString, "dayCount" -> n.toString, "swapSell" -> (p.swapSell * n).toString,
          "swapBuy" -> (p.swapBuy * n).toString, "liquidationPrice" -> p.fmt((p.bid + p.ask) / 2))
      }.toList
    case _ => Nil
  }

  /** Swap days already credited to each position. */
  private val credited = mutable.Map[String, Long]()
  /** Swap days a position has been held: NY closes passed since it opened (Friday's counts 3). */
  def daysHeld(p: Position, t: Long): Long = intSetting("swapRollMs", 0) match {
    case 0 => ChronoUnit.DAYS.between(businessDay(p.time), businessDay(t))
    case ms => (t - p.time) / ms
  }

  /** Credits every open position the swap of the days it has newly been held, and pushes the rows. */
  def accrue(): Unit = Server.lock.synchronized {
    val t = now()
    for (a <- Trading.accounts.values) {
      val c = new Changes(a)
      a.positions.values.foreach { p =>
        val days = daysHeld(p, t) - credited.getOrElse(p.id, 0L)
        if (days > 0) {
          p.swap += days * swapPerLot(p.pair, p.side) * p.qty
          p.version += 1
          credited(p.id) = credited.getOrElse(p.id, 0L) + days
          c.pos += p.pushRow
        }
      }
      Trading.flush(c)
    }
  }
  private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r =>
    val th = new Thread(r, "stub-swap"); th.setDaemon(true); th }
  timer.scheduleAtFixedRate(() => try accrue() catch { case e: Throwable => e.printStackTrace() },
    1, 5, java.util.concurrent.TimeUnit.SECONDS)

  /** Swap transfers done: per account, newest last. */
  val transfers = mutable.Map[String, ArrayBuffer[Map[String, String]]]()
  private var transferSeq = 0L

  /** Trading moves the swap into cash (refusing a bad amount); the transfers are kept for their history. */
  def swapTransfer(a: Account, req: Map[String, Any]): Seq[String] = {
    val rows = maps(req, "swapTransferPositionDtos").map(d => (a.positions.get(str(d, "positionId")), str(d, "swapTransferAmount")))
    val r = Trading.swapTransfer(a, req)
    val t = now()
    rows.foreach { case (p, amount) =>
      transferSeq += 1
      transfers.getOrElseUpdate(a.loginId, ArrayBuffer()) += Map("swapTransferId" -> s"7$transferSeq",
        "positionId" -> p.get.id, "symbolCode" -> p.get.pair.code.toString, "swapTransferDateTime" -> fmtDT(t),
        "swapTransferAmount" -> amount)
    }
    r
  }

  /** The transfers in the period, sorted and paged as asked. */
  def transferHistory(a: Account, c: Map[String, Any]): Map[String, Any] = {
    val (from, to) = (parseDT(str(c, "swapTransferDateTimeFrom")), parseDT(str(c, "swapTransferDateTimeTo")))
    val rows = transfers.getOrElse(a.loginId, ArrayBuffer()).filter { h =>
      val t = parseDT(h("swapTransferDateTime")).get
      from.forall(t >= _) && to.forall(t <= _)
    }.toSeq
    val t = map(c, "tableResultConditionDto")
    val k = if (rows.headOption.exists(_.contains(str(t, "sortname")))) str(t, "sortname") else "swapTransferDateTime"
    val sorted = rows.sortBy(h => if (k == "swapTransferAmount" || k == "symbolCode") f"${long(h(k))}%020d" else h(k))
    val ordered = if (str(t, "sortorder") == "ASC") sorted else sorted.reverse
    val (i, j, pg) = Trading.paging(c, ordered.length)
    Map("swapTransferHistoryDtos" -> ordered.slice(i, j).toList, "pagingResultDto" -> pg,
      "totalSwapTransferAmount" -> rows.map(h => long(h("swapTransferAmount"))).sum.toString, "operationNumber" -> "")
  }

  // --- profit and loss --------------------------------------------------------------------------
  /** Months from..to ("y.M"), at most 120. */
  def months(from: String, to: String): List[LocalDate] = {
    def m(s: String) = { val p = s.split("\\.").map(_.trim.toInt); LocalDate.of(p(0), p(1), 1) }
    if (from.isEmpty || to.isEmpty) Nil
    else Iterator.iterate(m(from))(_.plusMonths(1)).takeWhile(!_.isAfter(m(to))).take(120).toList
  }
  def inMonth(m: LocalDate): Long => Boolean = { t => val d = zdt(t).toLocalDate; d.getYear == m.getYear && d.getMonthValue == m.getMonthValue }

  /** Sums of the executions at times that pass the test (of one pair when cp is given), and of the cash flows
    * accepted then (of the whole account: none for one pair), cancelled ones left out. */
  def summary(a: Account, at: Long => Boolean, cp: String): Map[String, String] = {
    val rows = a.execs.filter { case (t, d) => at(t) && (cp.isEmpty || d("symbolCode") == cp) }.map(_._2)
    val settled = rows.filter(_("settleType") == "2")
    def sum(k: String) = settled.map(r => long(r(k))).sum
    val flows = if (cp.nonEmpty) Nil else AccountApi.of(a).flows.filter(f => at(f.accept) && f.status != 5)
    val (in, out) = (flows.filter(_.div == 1).map(_.found).sum, flows.filter(_.div == 3).map(_.book).sum)
    Map("entryExecQty" -> rows.filter(_("settleType") == "1").map(r => long(r("execQty"))).sum.toString,
      "exitExecQty" -> settled.map(r => long(r("execQty"))).sum.toString,
      "transactionProfitLoss" -> sum("settleProfitLoss").toString, "swapProfitLoss" -> sum("swapProfitLoss").toString,
      "totalSettledProfitLoss" -> sum("totalProfitLoss").toString,
      "pipProfitLoss" -> settled.map(r => BigDecimal(if (r("pipProfitLoss").isEmpty) "0" else r("pipProfitLoss"))).sum.toString,
      "depositAmount" -> in.toString, "withdrawalAmount" -> out.toString, "netAmount" -> (in - out).toString)
  }

  /** Each change of the account's cash (time, yen): cash flows done (a request moves none while it waits), swap transfers, settled P/L. */
  def cashMoves(a: Account): Seq[(Long, Long)] = AccountApi.of(a).flows.toSeq.filter(_.status == 4).map { f =>
    (f.value, if (f.div == 1) f.found else -f.book)
  } ++ transfers.getOrElse(a.loginId, ArrayBuffer()).map(h => (parseDT(h("swapTransferDateTime")).get, long(h("swapTransferAmount")))) ++
    a.execs.filter(_._2("settleType") == "2").map { case (t, d) => (t, long(d("totalProfitLoss"))) }
  /** The cash after the changes at times that pass upTo: today's cash less the changes since. */
  def cashAt(a: Account, upTo: Long => Boolean): Long = a.cash - cashMoves(a).filterNot(m => upTo(m._1)).map(_._2).sum

  // --- reports ----------------------------------------------------------------------------------
  private val oneTime = mutable.Map[String, Array[Byte]]()
  def oneTimeUrl(pdf: Array[Byte]): Reply = {
    val token = randomToken()
    oneTime(token) = pdf
    ok(Map("oneTimeURL" -> s"${Server.base}/condor-server-ws/services/$downloadPath?token=$token"))
  }
  /** The GET of a one-time URL: the PDF once, then 404. */
  def download(ex: com.sun.net.httpserver.HttpExchange): Reply = {
    val token = Option(ex.getRequestURI.getQuery).getOrElse("").stripPrefix("token=")
    oneTime.remove(token) match {
      case Some(pdf) => Reply(200, pdf, "application/pdf")
      case None => Reply(404, Array.emptyByteArray, "text/plain")
    }
  }

  private def side(d: Map[String, String]) = if (d("side") == "1") "BUY" else "SELL"
  private def pairText(code: String) = Market.byCode.get(code.toInt).map(_.text).getOrElse(code)

  /** Trade report of one business day ("yyyy.MM.dd"): its executions and the cash at its end. */
  def tradeReport(a: Account, date: String): Array[Byte] = {
    val rows = a.execs.filter(e => fmtD(businessDay(e._1)) == date).map { case (t, d) =>
      f"${fmtDT(t)}%-20s ${pairText(d("symbolCode"))}%-8s ${side(d)}%-5s ${if (d("settleType") == "2") "CLOSE" else "NEW"}%-6s" +
        f"${d("execQty")}%6s ${if (d("settleType") == "2") d("settleExecRate") else d("newExecRate")}%10s ${d("totalProfitLoss")}%10s"
    }
    Pdf(Seq(s"Trade Report  $date", s"Account ${a.loginId}", "",
      f"${"Time"}%-20s ${"Pair"}%-8s ${"Side"}%-5s ${"Type"}%-6s${"Lot"}%6s ${"Rate"}%10s ${"P/L(JPY)"}%10s") ++ rows ++
      Seq("", s"Executions ${rows.length}", s"Cash ${cashAt(a, t => fmtD(businessDay(t)) <= date)} JPY"))
  }

  /** P/L report over the months from..to ("yyyy.MM"). */
  def plReport(a: Account, from: String, to: String): Array[Byte] = {
    val ms = months(from, to)
    val rows = ms.map { m =>
      val s = summary(a, inMonth(m), "")
      f"${m.getYear}%04d.${m.getMonthValue}%02d  ${s("transactionProfitLoss")}%12s ${s("swapProfitLoss")}%12s ${s("totalSettledProfitLoss")}%12s"
    }
    val all = summary(a, t => ms.exists(m => inMonth(m)(t)), "")
    Pdf(Seq(s"Profit and Loss Report  $from - $to", s"Account ${a.loginId}", "",
      f"${"Month"}%-9s ${"Trade"}%12s ${"Swap"}%12s ${"Total"}%12s") ++ rows ++
      Seq("", f"${"Total"}%-9s ${all("transactionProfitLoss")}%12s ${all("swapProfitLoss")}%12s ${all("totalSettledProfitLoss")}%12s"))
  }

  /** Balance report of a month ("yyyy.MM"): the cash at its end and the positions then open (from the executions);
    * the month not yet over shows the positions as they stand, with their valuation. */
  def bsReport(a: Account, month: String): Array[Byte] = {
    val end = months(month, month).headOption.map(_.plusMonths(1)).filter(!_.isAfter(zdt(now()).toLocalDate))
    val upTo: Long => Boolean = t => end.forall(zdt(t).toLocalDate.isBefore(_))
    val head = Seq(s"Balance Report  $month", s"Account ${a.loginId}", "", s"Cash ${cashAt(a, upTo)} JPY")
    if (end.isEmpty) {
      val rows = a.positions.values.map { p =>
        f"${p.id}%-10s ${p.pair.text}%-8s ${if (p.side == 1) "BUY" else "SELL"}%-5s ${p.qty}%6s ${p.pair.fmt(p.price)}%10s ${Trading.unrealized(p)}%10s ${p.swap}%8s"
      }.toSeq
      val info = Trading.accountInfo(a)
      Pdf(head ++ Seq(s"Valuation P/L ${info("positionProfitLoss")} JPY  Swap ${info("openSwapProfitLoss")} JPY", s"Margin ${info("receivedMargin")} JPY", "",
        f"${"Position"}%-10s ${"Pair"}%-8s ${"Side"}%-5s ${"Lot"}%6s ${"Price"}%10s ${"P/L"}%10s ${"Swap"}%8s") ++ rows)
    } else {
      val execs = a.execs.filter(e => upTo(e._1)).map(_._2)
      val rows = execs.filter(_("settleType") == "1").map(d => d -> (long(d("execQty")) -
        execs.filter(s => s("settleType") == "2" && s("positionId") == d("positionId")).map(s => long(s("execQty"))).sum)).filter(_._2 > 0).map {
        case (d, q) => f"${d("positionId")}%-10s ${pairText(d("symbolCode"))}%-8s ${side(d)}%-5s $q%6s ${d("newExecRate")}%10s"
      }.toSeq
      Pdf(head ++ Seq("", f"${"Position"}%-10s ${"Pair"}%-8s ${"Side"}%-5s ${"Lot"}%6s ${"Price"}%10s") ++ rows)
    }
  }
}

/** A one-page PDF of text lines (Courier, ASCII; lines past the page are left out). */
object Pdf {
  def apply(lines: Seq[String]): Array[Byte] = {
    def esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val text = lines.take(56).zipWithIndex.map { case (l, i) => s"BT /F1 9 Tf 36 ${800 - i * 13} Td (${esc(l)}) Tj ET" }.mkString("\n")
    val objs = Seq("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>",
      s"<< /Length ${text.length} >>\nstream\n$text\nendstream")
    val sb = new StringBuilder("%PDF-1.4\n")
    val offsets = objs.zipWithIndex.map { case (o, i) => val at = sb.length; sb ++= s"${i + 1} 0 obj\n$o\nendobj\n"; at }
    val xref = sb.length
    sb ++= s"xref\n0 ${objs.length + 1}\n0000000000 65535 f \n" + offsets.map(o => f"$o%010d 00000 n \n").mkString
    sb ++= s"trailer\n<< /Size ${objs.length + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n"
    sb.toString.getBytes("ISO-8859-1")
  }
}
