// Stand-in for the broker's pull API server (not the broker's code): POST JSON at
// /condor-server-ws/services/<service>/<operation>, replies {"result":"OK","message":"",...} with every
// value a string. Login (id/password, mail-PIN MFA, passkey), consent, masters, rates, account,
// positions, orders and executions, worked out from the stand-in's state.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import scala.collection.mutable
import Common._
import Server.{ ok, err, Reply }

class Session(val id: String, val account: Account) { val loginTime = now() }

object PullApi {
  val sessions = mutable.Map[String, Session]()
  /** mfaSessionId -> (account, mail PIN) */
  val mfaPending = mutable.Map[String, (Account, String)]()
  /** trusted device id -> (login id, expiry ms) */
  val trustedDevices = mutable.Map[String, (String, Long)]()
  /** trustedDeviceExpireDate: the code of the client's TrustedDeviceValidityDays -> days */
  val trustedDays = Map("1" -> 7, "2" -> 30, "3" -> 180)

  def handle(ex: HttpExchange, req: Map[String, Any]): Reply = {
    val path = ex.getRequestURI.getPath.stripPrefix("/condor-server-ws/services/")
    if (path == "downloadService/download") return document(ex)
    if (path == MoneyReportApi.downloadPath) return MoneyReportApi.download(ex)
    if (path.startsWith("oneTime/")) return AccountApi.oneTimeGet(path)
    path match {
      case "loginService/login" => login(req)
      case "loginService/loginByMfa" => loginByMfa(req)
      case "loginService/passkeyLogin" => passkeyLogin(req)
      case "marketStatusService/getMarketStatus" => ok(Map("seasonType" -> (if (isSummer(now())) "1" else "2")))
      case _ =>
        sessions.get(str(req, "sessionId")) match {
          case None => err("ECDA_INTERCEPTOR_0000", "セッションが無効です。再度ログインしてください。")
          case Some(s) =>
            val r = try withSession(path, s, s.account, req)
            catch { case e: OrderError => Common.log(s"order refused: ${e.getMessage}"); err(e.code, e.getMessage) }
            if (AccessLog.isOrder(path)) AccessLog.write(ex, path, s.id, r)
            r
        }
    }
  }

  private def withSession(path: String, s: Session, a: Account, req: Map[String, Any]): Reply = path match {
    case "loginService/logout" => sessions.remove(s.id); PushServer.logout(a.loginId); ok(Map())
    case "agreementService/executeAllAgreement" =>
      if (str(req, "consentDocumentId") == a.consentDocumentId) a.consentDocumentId = ""
      ok(Map())
    case "orderRuleService/getMarketCondition" =>
      ok(Map("marketConditionDtos" -> Market.pairs.map(_.master), "alertRatio" -> (BigDecimal(Trading.alertRatio) / 100).toString,
        "lossCutRatio" -> (BigDecimal(Trading.lossCutRatio) / 100).toString)) // the client takes fractions (1.0 = 100 %)
    case "businessDayService/getBusinessDayList" =>
      val days = Iterator.iterate(businessDay(now()))(_.minusDays(1)).filter(_.getDayOfWeek.getValue < 6).take(30).map(fmtD).toList
      ok(Map("businessDays" -> days))
    case "serverSavedSettingService/getSetting" => ok(Map("serverSavedSettingDto" -> a.savedSetting))
    case "autoSettlementService/getSetting" => ok(Map("autoSettlementSettingSearchDto" -> a.autoSettlement))
    case "mustReadInformationService/searchMustReadInformation" =>
      ok(Map("informationDtos" -> maps(Server.data, "mustRead").filterNot(i => a.readInfo(str(i, "informationId")))
        .map(i => toStrMap(i) - "informationContent")))
    case "mustReadInformationService/getMustReadInformationDetail" =>
      maps(Server.data, "mustRead").find(i => str(i, "informationId") == str(req, "informationId")) match {
        case Some(i) => ok(Map("informationContent" -> str(i, "informationContent")))
        case None => err("WCDA_COMMON_0001", "お知らせが見つかりません")
      }
    case "mustReadInformationService/updateReadStatus" => a.readInfo += str(req, "informationId"); ok(Map())
    case "nowPriceService/getInitPriceListAndSettings" =>
      val codes = list(req, "symbolCode").map(_.toString).toSet
      ok(Map("priceAndQuotationDtos" -> Market.pairs.filter(p => codes.isEmpty || codes(p.code.toString)).map(_.priceDto)))
    case "chartLogService/getTickLog" => ok(Map("tickDtos" -> maps(req, "chartDataDtos").map(tickLog)))
    case "chartLogService/getChartLog" => ok(Map("chartDtos" -> maps(req, "chartDataDtos").map { d =>
      val p = Market.byCode(str(d, "symbolCode").toInt)
      Map("symbolCode" -> p.code.toString, "chartLogDtos" -> Chart.bars(p, str(d, "chartType").toInt, long(str(d, "maxCount"), 300).toInt, None)) }))
    case "chartLogService/getPastChartLog" => ok(Map("chartDtos" -> maps(req, "pastChartDataDtos").map { d =>
      val p = Market.byCode(str(d, "symbolCode").toInt)
      Map("symbolCode" -> p.code.toString, "chartLogDtos" -> Chart.bars(p, str(d, "chartType").toInt, long(str(d, "futureCount"), 300).toInt,
        parseDT(str(d, "baseDate")))) }))
    case "positionSearchService/getPositionInfomationByCondition" =>
      ok(Map("positiontSearchDtos" -> a.positions.values.map(_.dto).toList))
    case "accountReferenceService/getAccountInfo" => ok(Map("accountMarginInfoDto" -> Trading.accountInfo(a)))
    case "contractSearchService/getContractInfomationByCondition" => ok(Trading.contracts(a, req))
    case "orderSearchService/getOrderInfomationByCondition" => ok(Trading.orderSearch(a, req))
    case "orderSearchDetailService/getOrderDetailByCondition" => ok(Trading.orderDetail(a, req))
    case "normalOrderService/executeNormalOrder" => orderReply(Trading.normalOrder(a, req))
    case "compositOrderService/executeCompositOrder" => orderReply(Trading.compositOrder(a, req))
    case "positionExitOrderService/executePositionExitOrder" => orderReply(Trading.exitOrder(a, req))
    case "orderCorrectService/correctOrder" => orderReply(Trading.correct(a, req))
    case "orderDeleteService/executeOrderDelete" => orderReply(Trading.cancel(a, list(req, "orderIds").map(_.toString)))
    case "allSettlementService/executeAllSettlement" => orderReply(Trading.allSettlement(a, req, fok = false))
    case "allSettlementService/executeAllSettlementFOK" => orderReply(Trading.allSettlement(a, req, fok = true))
    case "positionLockService/update" => orderReply(Trading.positionLock(a, req))
    case "swapTransferService/executeSwapTransfer" => orderReply(MoneyReportApi.swapTransfer(a, req))
    case p if AccountApi.handles(p) => AccountApi.handle(p, s, a, req)
    case p if MoneyReportApi.handles(p) => MoneyReportApi.handle(p, s, a, req)
    case p if InfoApi.handles(p) => InfoApi.handle(p, s, a, req)
    case p if ChartApi.handles(p) => ChartApi.handle(p, s, a, req)
    case _ => Common.log(s"unknown service $path"); Reply(404, Array.emptyByteArray)
  }

  def orderReply(ids: Seq[String]) = ok(Map("orderIds" -> ids.toList))

  /** The recent ticks of one pair, oldest first. */
  def tickLog(d: Map[String, Any]): Map[String, Any] = {
    val p = Market.byCode(str(d, "symbolCode").toInt)
    val n = long(str(d, "maxCount"), 300).toInt
    Map("symbolCode" -> p.code.toString, "tickLogDtos" -> p.ticks.takeRight(n).map { case (t, b, a, s) =>
      Map("calcTime" -> fmtDT(t), "bidRate" -> p.fmt(b), "askRate" -> p.fmt(a), "seq" -> s.toString) }.toList)
  }

  // --- login ------------------------------------------------------------------------------------
  def loginReply(a: Account, result: String = "OK", mfaSessionId: String = "", deviceAuthId: String = ""): Reply = {
    val sid = if (result == "OK") { val s = new Session(randomToken(), a); sessions(s.id) = s; s.id } else ""
    val doc = maps(Server.data, "documents").find(d => str(d, "consentDocumentId") == a.consentDocumentId && a.consentDocumentId.nonEmpty)
    val agreement = doc match {
      case Some(d) => toStrMap(d - "text") + ("documentUrl" ->
        s"${Server.base}/condor-server-ws/services/downloadService/download?documentId=${a.consentDocumentId}")
      case None => Map("consentDocumentId" -> "", "deadlineFlag" -> "", "deadlineDate" -> "", "canAgreementMsg" -> "",
        "cantAgreementMsg" -> "", "documentUrl" -> "")
    }
    Common.log(s"login ${a.loginId}: $result")
    Server.json(Map("result" -> result, "message" -> (if (result == "OK") "" else "認証コードを入力してください。"),
      "userInfoDto" -> Map("sessionId" -> sid, "loginId" -> a.loginId, "customerName" -> a.name, "cfdAccountHoldStatus" -> AccountApi.cfdStatus(a),
        "mfaSessionId" -> mfaSessionId, "authenticationCodeType" -> (if (mfaSessionId.nonEmpty) "1" else ""),
        "loginDateTime" -> fmtDT(now()), "inhouseUserId" -> "", "inhouseAuthority" -> "", "deviceAuthId" -> deviceAuthId),
      "passwordInfoDto" -> AccountApi.passwordInfo(a),
      "agreementDto" -> agreement,
      "serverDateTime" -> fmtDT(now())))
  }

  def login(req: Map[String, Any]): Reply = {
    val li = map(req, "loginInfoDto")
    Trading.accounts.get(str(li, "userId")).filter(_.password == str(li, "password")) match {
      case None => err("WCDA_LOGIN_0001", "ログインIDまたはパスワードが正しくありません。")
      case Some(a) if a.mfa && !trustedDevices.get(str(req, "deviceAuthId")).exists { case (id, until) => id == a.loginId && now() < until } =>
        val mid = randomToken()
        val pin = f"${new java.util.Random().nextInt(1000000)}%06d"
        mfaPending(mid) = (a, pin)
        // In this stub the PIN is only written to the log and no mail is sent, unlike a real
        // mail-PIN login, so loginByMfa can only be completed with the code taken from that log
        // line.
        Common.log(s"MAIL to ${a.mail} (${a.loginId}): your login code is $pin")
        loginReply(a, "ICDA_LOGIN_0001", mid)
      case Some(a) => loginReply(a)
    }
  }

  def loginByMfa(req: Map[String, Any]): Reply = mfaPending.get(str(req, "mfaSessionId")) match {
    case Some((a, pin)) if pin == str(req, "authenticationCode") =>
      mfaPending.remove(str(req, "mfaSessionId"))
      val dev = map(req, "deviceAuthInfoDto")
      val deviceId = if (str(dev, "trustedDeviceRegisterFlg") == "1") {
        val d = randomToken()
        trustedDevices(d) = (a.loginId, now() + trustedDays.getOrElse(str(dev, "trustedDeviceExpireDate"), 7) * 86400000L)
        d
      } else ""
      loginReply(a, deviceAuthId = deviceId)
    case Some(_) => err("WCDA_LOGIN_0005", "認証コードが正しくありません。")
    case None => err("WCDA_LOGIN_0006", "認証の有効期限が切れました。再度ログインしてください。")
  }

  def passkeyLogin(req: Map[String, Any]): Reply = Idp.authorizations.remove(str(req, "authorizationCode")) match {
    case Some((loginId, token)) if token == str(req, "challengeToken") => loginReply(Trading.accounts(loginId))
    case _ => err("WCDA_LOGIN_0007", "パスキー認証に失敗しました。")
  }

  /** The consent document (the documentUrl of agreementDto), as a page. */
  def document(ex: HttpExchange): Reply = {
    val id = Option(ex.getRequestURI.getQuery).getOrElse("").split("&").find(_.startsWith("documentId=")).map(_.drop(11)).getOrElse("")
    maps(Server.data, "documents").find(d => str(d, "consentDocumentId") == id) match {
      case Some(d) => Reply(200, s"<html><body><h1>${str(d, "title")}</h1><p>${str(d, "text")}</p></body></html>".getBytes("UTF-8"),
        "text/html; charset=UTF-8")
      case None => Reply(404, Array.emptyByteArray, "text/plain")
    }
  }
}
