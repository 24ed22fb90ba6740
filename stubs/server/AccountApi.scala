// Stand-in for the broker's pull API server (not the broker's code): the account-money side —
// deposit/withdrawal history, withdrawal requests and real-time withdrawals with the withdrawal
// password and mail PIN, transfers to and from the CFD accounts, and the one-time
// URLs for the deposit page, the CFD account page and the order-list CSV, served by GET
// at /condor-server-ws/services/oneTime/<token>.
// The stand-in keeps the cash flows it makes: a request waits (status 受付中; the stand-in pays none
// out) with its amount still in the FX cash, counted as paymentScheduledAmount, until cancelled;
// a real-time withdrawal and a transfer are done at once.
// Withdrawal password (暗証番号): data.json account "withdrawalPassword" ("" not registered), else
// -Dstub.withdrawalPassword (1234); asked when "requireWithdrawalPassword" is "1" (the default);
// locked after 3 wrong tries in a row; registered and reissued (reset, to register anew) by
// securePasswordService. The policy goes out as passwordInfoDto, at login and at each confirm.
package stubs.server

import scala.collection.mutable.{ ArrayBuffer, LinkedHashMap }
import Common._
import Server.{ ok, err, Reply }

object AccountApi {
  /** One cash flow: types/divisions/statuses are the RCashFlowType/Division/Status codes. */
  class Flow(val id: String, val accept: Long, val typ: Int, val div: Int, val found: Long, val book: Long) {
    var value = 0L
    var status = 1
    def dto: Map[String, String] = Map("cashFlowId" -> id, "cashFlowAcceptDateTime" -> fmtDT(accept),
      "valueDate" -> fmtDT(value), "cashFlowType" -> typ.toString, "cashFlowDivision" -> div.toString,
      "cashFlowStatus" -> status.toString, "foundAmount" -> found.toString, "bookDepositAmount" -> book.toString,
      "depositAmount" -> (if (status == 4) book else 0L).toString)
  }
  class Money(a: Account) {
    val flows = ArrayBuffer[Flow]()
    var secCfd = long(str(raw(a), "secCfdAmount"), 500000)
    var comCfd = long(str(raw(a), "comCfdAmount"), 300000)
    var pin = ""
    var securePw = if (raw(a).contains("withdrawalPassword")) str(raw(a), "withdrawalPassword") else setting("withdrawalPassword", "1234")
    var wrongTries = 0
  }
  private val money = LinkedHashMap[String, Money]()
  private val oneTime = LinkedHashMap[String, Reply]()
  private var seq = 5000000L
  private def nextId(): String = { seq += 1; s"8$seq" }

  def raw(a: Account): Map[String, Any] = maps(Server.data, "accounts").find(m => str(m, "loginId") == a.loginId).getOrElse(Map())
  /** "0" no CFD account, "1" securities CFD, "2" securities and commodity CFD (data.json "cfdAccountHoldStatus", else "1"). */
  def cfdStatus(a: Account): String = Option(str(raw(a), "cfdAccountHoldStatus")).filter(_.nonEmpty).getOrElse("1")
  def needsPassword(a: Account): Boolean = Option(str(raw(a), "requireWithdrawalPassword")).filter(_.nonEmpty).getOrElse("1") == "1"
  private val lockAfter = 3
  /** The cash flows of a; the first use records the opening deposit of the account's cash a week ago. */
  def of(a: Account): Money = money.getOrElseUpdate(a.loginId, {
    val m = new Money(a)
    val f = new Flow(nextId(), now() - 7 * 86400000L, 21, 1, a.cash, 0)
    f.value = f.accept; f.status = 4
    m.flows += f
    m
  })
  /** Withdrawals still waiting (status 受付中). */
  def scheduled(a: Account): Long = of(a).flows.filter(f => f.status == 1 && f.book > 0).map(_.book).sum

  def handles(path: String): Boolean = Set(
    "cashFlowHistorySearchService/searchCashFlowHistory", "bondTransferService/getBondTransferInfo",
    "bondTransferService/confirmBondTransfer", "bondTransferService/executeBondTransfer",
    "cancelPaymentRequestService/request", "multiFactorAuthenticationService/mfaPinCodeMailRequest",
    "securePasswordService/registSecurePassword", "securePasswordService/reissueSecurePassword",
    "cfdBondTransferService/cfdGetBondTransferInfo", "cfdBondTransferService/cfdConfirmBondTransfer",
    "cfdBondTransferService/cfdExecuteBondTransfer", "oneTimeService/getOneTimeUrlDeposit",
    "oneTimeService/getOneTimeUrlCfdOpenAccount", "oneTimeService/getOneTimeUrlOrderListCsv")(path)

  def handle(path: String, s: Session, a: Account, req: Map[String, Any]): Reply = path match {
    case "cashFlowHistorySearchService/searchCashFlowHistory" => ok(history(a, map(req, "cashFlowSearchConditionDto")))
    case "bondTransferService/getBondTransferInfo" => ok(Map("bondTransferDto" -> Map(
      "paymentPossibleAmount" -> possible(a).toString, "instantlyUpperLimitAmount" -> realTimeMax.toString,
      "instantlyLowerLimitAmount" -> realTimeMin.toString)))
    case "bondTransferService/confirmBondTransfer" =>
      val d = map(req, "bondTransferDto")
      check(a, d).orElse(unregistered(a)) match {
        case Some(e) => e
        case None => ok(Map("bondTransferDto" -> Map("paymentPossibleAmount" -> possible(a).toString,
          "transferAmount" -> amount(d).toString, "validRatio" -> ratioAfter(a, amount(d)),
          "registFinancial" -> "テスト銀行 本店 普通 1234567"), "passwordInfoDto" -> passwordInfo(a)))
      }
    case "bondTransferService/executeBondTransfer" =>
      val d = map(req, "bondTransferDto")
      val m = of(a)
      check(a, d).orElse(unregistered(a)).orElse {
        if (needsPassword(a) && m.wrongTries >= lockAfter) Some(err("WSGT_AUTH_0030", "暗証番号がロックされています。"))
        else if (needsPassword(a) && str(req, "securePassword") != m.securePw) {
          m.wrongTries += 1
          Some(if (m.wrongTries < lockAfter) err("WSGT_AUTH_0010", "出金パスワードが正しくありません。")
            else err("WSGT_AUTH_0030", "暗証番号を続けて間違えたため、ロックしました。"))
        } else if (a.mfa && (of(a).pin.isEmpty || str(req, "pinCode") != of(a).pin)) Some(err("WCDA_MFA_0001", "PINコードが正しくありません。"))
        else None
      }.getOrElse {
        val realTime = str(d, "cashFlowType") == "25"
        val f = new Flow(nextId(), now(), if (realTime) 25 else 4, 3, 0, amount(d))
        if (realTime) { f.value = f.accept; f.status = 4 }
        of(a).flows += f
        of(a).pin = ""
        m.wrongTries = 0
        if (realTime) a.cash -= f.book // a request stays in the cash until it is paid out
        accountChanged(a)
        Common.log(s"withdrawal ${f.id} ${a.loginId} ${f.book}${if (realTime) " (real time)" else ""}")
        ok(Map("bondTransferDto" -> Map("cashFlowId" -> f.id)))
      }
    case "cancelPaymentRequestService/request" =>
      of(a).flows.find(f => f.id == str(req, "cashFlowId") && f.status == 1 && f.typ == 4) match {
        case None => err("WCDA_CASHFLOW_0002", "取消できる出金依頼がありません。")
        case Some(f) =>
          f.status = 5; f.value = now()
          accountChanged(a)
          ok(Map())
      }
    case "multiFactorAuthenticationService/mfaPinCodeMailRequest" =>
      of(a).pin = f"${new java.util.Random().nextInt(10000)}%04d"
      Common.log(s"MAIL to ${a.mail} (${a.loginId}): your withdrawal PIN is ${of(a).pin}")
      ok(Map())
    case "securePasswordService/registSecurePassword" =>
      val m = of(a)
      if (m.securePw.nonEmpty) err("WSGT_AUTH_0040", "暗証番号は登録済みです。")
      else if (str(req, "securePassword").isEmpty) err("WSGT_AUTH_0050", "暗証番号を入力してください。")
      else { m.securePw = str(req, "securePassword"); m.wrongTries = 0; Common.log(s"withdrawal password registered ${a.loginId}"); ok(Map()) }
    case "securePasswordService/reissueSecurePassword" =>
      val m = of(a)
      if (m.securePw.isEmpty) err("WSGT_AUTH_0020", "暗証番号が登録されていません。")
      else {
        m.securePw = ""; m.wrongTries = 0
        Common.log(s"MAIL to ${a.mail} (${a.loginId}): your withdrawal password was reset; register a new one at your next withdrawal")
        ok(Map())
      }
    case "cfdBondTransferService/cfdGetBondTransferInfo" =>
      val m = of(a)
      ok(Map("bondTransferDto" -> Map("fxBondWithdrawalPossibleAmount" -> possible(a).toString,
        "cfdBondWithdrawalPossibleAmount" -> m.secCfd.toString,
        "cfdCmdBondWithdrawalPossibleAmount" -> (if (cfdStatus(a) == "2") m.comCfd.toString else ""),
        "fxValidRatio" -> ratioAfter(a, 0), "cfdValidRatio" -> "", "cfdCmdValidRatio" -> "")))
    case "cfdBondTransferService/cfdConfirmBondTransfer" =>
      val d = map(req, "bondTransferDto")
      transferError(a, d).getOrElse(ok(Map("bondTransferDto" -> Map("transferAmount" -> amount(d).toString,
        "validRatio" -> (if (fromFx(d)) ratioAfter(a, amount(d)) else ratioAfter(a, -amount(d)))))))
    case "cfdBondTransferService/cfdExecuteBondTransfer" =>
      val d = map(req, "bondTransferDto")
      transferError(a, d).getOrElse {
        val m = of(a)
        val typ = long(str(d, "cashFlowType")).toInt
        val n = amount(d)
        typ match {
          case 36 => m.secCfd -= n; a.cash += n
          case 37 => m.secCfd += n; a.cash -= n
          case 38 => m.comCfd -= n; a.cash += n
          case 39 => m.comCfd += n; a.cash -= n
        }
        val f = if (fromFx(d)) new Flow(nextId(), now(), typ, 3, 0, n) else new Flow(nextId(), now(), typ, 1, n, 0)
        f.value = f.accept; f.status = 4
        m.flows += f
        accountChanged(a)
        ok(Map("bondTransferDto" -> Map("cashFlowId" -> f.id)))
      }
    case "oneTimeService/getOneTimeUrlDeposit" => oneTimeUrl(page("クイック入金", s"${a.name} 様 — 入金手続きの画面です。"))
    case "oneTimeService/getOneTimeUrlCfdOpenAccount" => oneTimeUrl(page("CFD口座開設", "CFD口座の開設手続きの画面です。"))
    case "oneTimeService/getOneTimeUrlOrderListCsv" => oneTimeUrl(orderCsv(a, req))
  }

  /** GET of a one-time URL (once). */
  def oneTimeGet(path: String): Reply = oneTime.remove(path.stripPrefix("oneTime/")).getOrElse(Reply(404, Array.emptyByteArray, "text/plain"))

  private def oneTimeUrl(r: Reply): Reply = {
    val t = randomToken()
    oneTime(t) = r
    ok(Map("oneTimeURL" -> s"${Server.base}/condor-server-ws/services/oneTime/$t"))
  }
  private def page(title: String, text: String) =
    Reply(200, s"<html><body><h1>$title</h1><p>$text</p></body></html>".getBytes("UTF-8"), "text/html; charset=UTF-8")

  private def realTimeMax = long(setting("realTimeMax", "10000000"))
  private def realTimeMin = long(setting("realTimeMin", "1000"))
  private def amount(d: Map[String, Any]): Long = long(str(d, "transferAmount").replace(",", ""), 0)
  private def possible(a: Account): Long = long(Trading.accountInfo(a)("paymentPossibleAmount"))
  /** The margin maintenance ratio after taking n out of the account (0.00 with no positions). */
  private def ratioAfter(a: Account, n: Long): String = {
    val info = Trading.accountInfo(a)
    val req = long(info("orderRequiredMargin"))
    if (req == 0) "0.00" else (BigDecimal(long(info("receivedMargin")) - n) * 100 / BigDecimal(req)).setScale(2, BigDecimal.RoundingMode.DOWN).toString
  }
  def passwordInfo(a: Account) = Map("withdrawalPasswordRegistStatus" -> (if (of(a).securePw.nonEmpty) "1" else "0"),
    "requireWithdrawalPasswordSetting" -> (if (needsPassword(a)) "1" else "0"), "useWithdrawalMfaFlag" -> (if (a.mfa) "1" else "0"))
  /** A withdrawal asked of an account that must give a password but has none registered. */
  private def unregistered(a: Account) =
    if (needsPassword(a) && of(a).securePw.isEmpty) Some(err("WSGT_AUTH_0020", "暗証番号が登録されていません。")) else None

  /** Amount checks of a withdrawal (request 4 / real time 25). */
  private def check(a: Account, d: Map[String, Any]): Option[Reply] = {
    val n = amount(d)
    if (n <= 0) Some(err("WCDA_CASHFLOW_0001", "出金額を入力してください。"))
    else if (n > possible(a)) Some(err("WCDA_CASHFLOW_0003", "出金可能額を超えています。"))
    else if (str(d, "cashFlowType") == "25" && (n > realTimeMax || n < realTimeMin))
      Some(err("WCDA_CASHFLOW_0004", s"リアルタイム出金は${realTimeMin}円以上${realTimeMax}円以下で指定してください。"))
    else None
  }
  private def fromFx(d: Map[String, Any]) = Set("37", "39")(str(d, "cashFlowType"))
  private def transferError(a: Account, d: Map[String, Any]): Option[Reply] = {
    val n = amount(d)
    val m = of(a)
    val limit = str(d, "cashFlowType") match {
      case "36" => m.secCfd
      case "37" | "39" => possible(a)
      case "38" if cfdStatus(a) == "2" => m.comCfd
      case _ => return Some(err("WCDA_CFDTRANSFER_0001", "振替区分が正しくありません。"))
    }
    if (cfdStatus(a) == "0") Some(err("WCDA_CFDTRANSFER_0002", "CFD口座が開設されていません。"))
    else if (n <= 0) Some(err("WCDA_CFDTRANSFER_0003", "振替金額を入力してください。"))
    else if (n > limit) Some(err("WCDA_CFDTRANSFER_0004", "振替可能額を超えています。"))
    else None
  }

  private def accountChanged(a: Account): Unit = PushServer.sendToUser(a.loginId, Map("kind" -> "EVE", "type" -> "2"))

  /** Status "1" lists the waiting withdrawals; otherwise period, type and division. */
  def history(a: Account, c: Map[String, Any]): Map[String, Any] = {
    def codes(k: String) = str(c, k).split(",").map(_.trim).filter(_.nonEmpty).toSet
    val rows = of(a).flows.toSeq.filter { f =>
      if (str(c, "cashFlowStatus").nonEmpty) codes("cashFlowStatus")(f.status.toString)
      else parseDT(str(c, "cashFlowAcceptDateFrom")).forall(f.accept >= _) && parseDT(str(c, "cashFlowAcceptDateTo")).forall(f.accept <= _) &&
        (codes("cashFlowType").isEmpty || codes("cashFlowType")(f.typ.toString)) &&
        (codes("cashFlowDivision").isEmpty || codes("cashFlowDivision")(f.div.toString))
    }.map(_.dto)
    val t = map(c, "tableResultConditionDto")
    val sorted = {
      val k = Map("cashFlowCompletionDateTime" -> "valueDate").getOrElse(str(t, "sortname"), str(t, "sortname"))
      val s = if (k.isEmpty || !rows.headOption.exists(_.contains(k))) rows.sortBy(_("cashFlowId"))
        else rows.sortBy(d => (if (k.endsWith("Amount")) f"${d(k).toLong}%015d" else d(k), d("cashFlowId")))
      if (str(t, "sortorder") == "ASC") s else s.reverse
    }
    val (from, to, pg) = Trading.paging(c, sorted.length)
    def sum(k: String) = rows.map(r => r(k).toLong).sum
    Map("cashFlowHistoryDtos" -> sorted.slice(from, to).toList, "pagingResultDto" -> pg, "operationNumber" -> nextId(),
      "cashFlowHistoryDtosCnt" -> rows.length.toString, "totalFoundAmount" -> sum("foundAmount").toString,
      "totalDepositAmount" -> sum("depositAmount").toString,
      "totalNetAmount" -> (sum("foundAmount") - sum("depositAmount")).toString)
  }

  /** The order search of the CSV request as Shift-JIS CSV with CRLF, a header line then one line a leg. */
  def orderCsv(a: Account, req: Map[String, Any]): Reply = {
    val cols = Seq("orderReceivedDate", "orderId", "symbolCode", "orderSubId", "buySellType", "orderDiv", "straddle",
      "closeSeq", "closeOption", "orderQty", "execQty", "orderType", "orderPrice", "pipSpread", "adjPrice", "activatePrice",
      "execPrice", "orderCancelDateTime", "orderStatus", "activateDateTime", "orderExpireType", "orderExpireDate",
      "slippage", "acceptSpread", "activateSymbolCode", "activateTargetRate", "repeatEndDate")
    val cond = req -- Seq("sessionId", "sortname", "sortorder", "totalCount", "characterCode", "lineFeedCode")
    val res = Trading.orderSearch(a, Map("orderSearchConditionDto" -> (cond + ("tableResultConditionDto" -> Map(
      "pageRowSize" -> str(req, "totalCount"), "pageIndex" -> "1", "sortname" -> str(req, "sortname"), "sortorder" -> str(req, "sortorder"))))))
    val lines = cols.mkString(",") +: res("orderSearchDtos").asInstanceOf[Seq[Map[String, String]]].map { d =>
      cols.map(k => d.getOrElse(k, "").replace(",", "")).mkString(",")
    }
    Reply(200, lines.mkString("", "\r\n", "\r\n").getBytes("Shift_JIS"), "text/csv; charset=Shift_JIS")
  }
}
