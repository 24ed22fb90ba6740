/*
 * Holds the client-side session core for the server's web services. A Raptor instance owns a
 * single-threaded looper, the data stores and the push connection, and it drives login,
 * master-data loading and logout. Requests go through pull or Web.post on raptorLooper, and their
 * response handlers write session fields such as userInfoDto and cpList. Progress and failures go
 * out as Events on eventObserver, while UI listeners use the separate dispatcher behind on. Login
 * runs loginPhase1 (optionally followed by loginMfa) or loginPasskey, then loginPhase2, which
 * loads master data before marking the instance logged in.
 */
package raptor
import java.{ util => ju }
import java.security.MessageDigest
import scala.collection.mutable
import app.LoginMfaVerifyErrForLogin
import app.SecureSettingManager
import javax.swing.JFrame
import ui._
import util._

/**
 * Keeps at most one Raptor alive and registers itself as an observer of each new instance's
 * eventObserver.
 */
class MultiRaptorHandle extends ObserverList {
  private var _raptor: Raptor = null
  def raptor = _raptor
  /**
   * Disposes any current instance first, logging it out if it is logged in, so a second call never
   * leaves two instances running; returns the handle from addObserver.
   */
  def createNewInstance(): ObserverHandle = {
    if (_raptor != null) {
      dispose()
    }
    _raptor = new Raptor()
    _raptor.eventObserver.addObserver(this)
  }
  /**
   * Does nothing when no instance exists; otherwise logs out, tears the instance down and forgets
   * it.
   */
  def dispose() {
    if (_raptor != null) {
      _raptor.logoutAndDispose()
      _raptor = null
    }
  }
  /**
   * Takes the next queued fatal event of the current instance, or None when no instance exists;
   * events reach the queue through Raptor.fatalError.
   */
  def popFatalEvent(): Option[Event] = _raptor match {
    case null => None
    case r    => r.fatalErrorQueue.pop()
  }
}

/**
 * Shared lifecycle state for the data stores: status starts as NotReady, and isReady is true only
 * once an implementation sets it to Active.
 */
trait DB {
  var status: DBStatus = DBStatus.NotReady
  protected[raptor] def isReady = status == DBStatus.Active
  private[raptor] def start(): Unit
  def dispose(): Unit

  /**
   * Because the object is nested in the trait, each store instance has its own DBStatus objects;
   * toString returns the text argument, not the case name.
   */
  object DBStatus {
    case object NotReady extends DBStatus(0, "Status.Init")
    case object Initializing extends DBStatus(1, "Status.Active")
    case object Active extends DBStatus(2, "Status.Pause")
  }

  sealed abstract class DBStatus(val code: Int, text: String) {
    override def toString = text
  }
}

object Raptor {
  type ValueMap = Map[String, String]

  /**
   * True only when the config entry env_text equals DEV exactly; a missing entry reads as noEnv
   * and so counts as non-DEV.
   */
  def isDEV = util.Config.asString('env_text, "noEnv") == "DEV"
  def nonDEV = !isDEV

  /**
   * Holds optional base-URL overrides for the three server kinds; an override applies only while
   * it is non-null and isDEV is true, so outside DEV setting one has no effect.
   */
  class OverwriteURL {
    private var _pullServer: String = null
    private var _pushServer: String = null
    private var _wsockServer: String = null
    def pullServer = _pullServer
    def pullServer_=(url: String) { _pullServer = url }
    def pushServer = _pushServer
    def pushServer_=(url: String) { _pushServer = url }
    def wsockServer = _wsockServer
    def wsockServer_=(url: String) { _wsockServer = url }
    def isOverwritePull = _pullServer != null && Raptor.isDEV
    def nonOverwritePull = !isOverwritePull
    def isOverwritePush = _pushServer != null && Raptor.isDEV
    def nonOverwritePush = !isOverwritePush
    def isOverwriteWSock = _wsockServer != null && Raptor.isDEV
    def nonOverwriteWSock = !isOverwriteWSock
  }
  val overWriteURL = new OverwriteURL()
  /**
   * Picks the base URL by service path: any path containing condor-server-ws goes to the pull
   * server, everything else to the push server. Base and service are joined by plain
   * concatenation, so for pull base B and service /condor-server-ws/services/x the URL is B
   * followed by that path. A malformed result throws MalformedURLException from the URL
   * constructor.
   */
  def getServiceURL(service: String) = {
    if (service.indexOf("condor-server-ws") >= 0) {
      if (overWriteURL.nonOverwritePull) {
        new java.net.URL(s"${Config("pullServerURL")}$service")
      } else {
        new java.net.URL(overWriteURL.pullServer + service)
      }
    } else {
      if (overWriteURL.nonOverwritePush) {
        new java.net.URL(s"${Config("pushServerURL")}$service")
      } else {
        new java.net.URL(overWriteURL.pushServer + service)
      }
    }
  }
  /**
   * Same override rule as getServiceURL, but it returns a String for the websocket server and does
   * not look at the service path.
   */
  def getServiceWSockURL(service: String) = {
    if (overWriteURL.nonOverwriteWSock) {
      s"${Config("wsServerURL")}$service"
    } else {
      overWriteURL.wsockServer + service
    }
  }
  /**
   * Returns the MD5 digest as 32 lowercase hex characters; getBytes uses the platform default
   * charset, so non-ASCII input can digest differently across machines.
   */
  def toMd5(keyStr: String) = {
    val md = MessageDigest.getInstance("MD5")
    val digestData = md.digest(keyStr.getBytes())
    val hexStr = new StringBuilder()
    for (n <- digestData) {
      // Masking to 0..255 lets negative bytes print as two hex digits, and values below 16 get a
      // leading zero: byte -1 gives 255 and ff, byte 10 gives 0a.
      val nn = 0xFF & n.toInt
      if (nn < 16) {
        hexStr.append("0")
      }
      hexStr.append(Integer.toHexString(nn))
    }
    hexStr.toString()
  }
}
/**
 * Construction starts raptorLooper at once and builds every store with this instance.
 * eventObserver carries session events to outside observers, while eventDispatcherForUi serves
 * listeners registered through on.
 */
class Raptor extends Log {
  logTitle = "Raptor"
  val raptorLooper = new Looper("Raptor.Inner")
  raptorLooper.start()
  val eventObserver = new ObserverList()
  val push = new Push(this)
  val rateDB = new RateDB(this)
  val chartDB = new ChartDB(this)
  val positionDB = new PositionDB(this)
  val orderDB = new OrderDB(this)
  val accountDB = new AccountDB(this)
  val contractDB = new ContractDB(this)
  val kaikei = new KaikeiManager(this)
  val newsDB = new NewsDB(this)
  val economicCalDB = new EconomicCalDB(this)
  val sonder = new SOnderDB(this)
  val secureSetting = new SecureSettingManager(this)
  val fmtForUI = new RFormatter()
  /**
   * Moves from beforeLogin to logined at the end of loginPhase2 and to logouted in
   * logoutAndDispose; isLogined checks only for logined.
   */
  private var status: Symbol = 'beforeLogin
  /**
   * Set from the getMarketStatus response in loadMaster; getNYCLTime treats any value other than 1
   * as the second season.
   */
  private var seasonType = 1 // 春夏 : 1 秋冬 : 2
  val fatalErrorQueue = new EventQueue()
  /**
   * Requests to these two services run one at a time, with a 1000 ms pause after each response
   * before the next queued one starts. All other services get a plain TaskSequencer that runs at
   * once. Three quick order searches therefore start at t, then about 1000 ms after each earlier
   * response.
   */
  private val delayedAPI: Map[String, TaskSequencer] = Map(
    "/condor-server-ws/services/orderSearchService/getOrderInfomationByCondition" ->
      new DelayedTaskSequencer("orderInfo", raptorLooper, 1000),
    "/condor-server-ws/services/contractSearchService/getContractInfomationByCondition" ->
      new DelayedTaskSequencer("contract", raptorLooper, 1000))

  /**
   * The session fields below stay null until a login or loadMaster response fills them; most
   * requests read sessionId from userInfoDto, so they must run after a successful login.
   */
  var loginIdAndPw: (String, String) = _
  var userInfoDto: Map[String, Any] = _
  var passwordInfoDto: Map[String, Any] = _
  var agreementDto: Map[String, Any] = _
  var cpListAll: List[CP] = _
  var cpMap: Map[Int, CP] = _
  var cpList: List[CP] = _
  var enableCpList: List[CP] = _
  var enableCpMap: Map[Int, CP] = _
  var alertRatio: RDecimal = _
  var lossCutRatio: RDecimal = _
  var businessDayList: List[RDate] = _
  var autoSettlementSettingForUI: AutoSettlementSetting = _
  /**
   * These two start empty rather than null, so readers can use them before loading finishes.
   */
  var serverSavedSetting: Map[String, String] = Map.empty
  var mustReadInfoHeadLines: Seq[MustReadInfoHeadLine] = Seq.empty
  var serverLoginDateTime: RDateTime = _

  def isLogined = status == 'logined
  /**
   * A missing cfdAccountHoldStatus reads as an empty string and so counts as open here, while the
   * commodity check below is true only for the value 2. Both throw NullPointerException while
   * userInfoDto is still null.
   */
  def isOpenSecAccount = userInfoDto.getOrElse("cfdAccountHoldStatus", "") != "0"
  def isOpenCommodityAccount = userInfoDto.getOrElse("cfdAccountHoldStatus", "") == "2"
  /**
   * Returns 6:00 for seasonType 1 and 7:00 for any other value.
   */
  def getNYCLTime() = {
    seasonType match {
      case 1 => new RTime(6, 0, 0) // For Summer Time(DST)
      case _ => new RTime(7, 0, 0) // For Winter Time
    }
  }
  /**
   * Origin 0 means midnight; every other value uses the season-dependent time from getNYCLTime.
   */
  def getAshiOriginTime(timeOrigin: Int) = {
    timeOrigin match {
      case 0 => new RTime(0, 0, 0)
      case _ => getNYCLTime()
    }
  }
  def isSummerTime() = seasonType == 1
  /**
   * Returns the code only if it is a key of enableCpMap, so hidden pairs and pairs outside cpList
   * give None; None input stays None.
   */
  def getEnableCpCode(code: Option[Any]): Option[Int] = code.asInstanceOf[Option[Int]].filter(enableCpMap.contains)

  /**
   * Relies on businessDayList being loaded by loadMaster; an empty list makes head throw.
   */
  def getTodayAsBussinessDay(): RDate = businessDayList.head

  /**
   * Uses the NTP-corrected clock when NtpClient has one and falls back to the local system time
   * otherwise.
   */
  def getTimeOnServerTime() = NtpClient.getCorrectedTime() match {
    case Some(lt) => lt
    case None     => NtpClient.getSystemTime()
  }

  /**
   * Places the server time in milliseconds on a calendar in the JST zone with Japanese locale
   * before building the RDateTime.
   */
  def nowOnServerTime(): RDateTime = {
    val jst = ju.TimeZone.getTimeZone("JST")
    val jstCal = ju.Calendar.getInstance(jst, ju.Locale.JAPAN)
    jstCal.setTimeInMillis(getTimeOnServerTime())
    RDateTime(jstCal)
  }

  /**
   * Queues the event for MultiRaptorHandle.popFatalEvent and also notifies observers at once, so
   * callers that poll and callers that listen both see it.
   */
  def fatalError(event: Event) {
    fatalErrorQueue.push(event)
    eventObserver.dispatch(event)
  }

  /**
   * Fills userInfoDto and agreementDto from fixed JSON without contacting the server; other
   * session fields stay unset.
   */
  def dummyLoginData() {
    val u = """{"customerName":"9990001顧客9990001名",
    "inhouseAuthority":"",
    "inhouseUserId":"",
    "loginDateTime":"2014.12.10.18.49.41",
    "loginId":"9990001",
    "sessionId":"SESSION_ID_PLACEHOLDER"
  }"""
    val ag = """{
    "canAgreementMsg":"契約締結前交付書面の記載事項について、1年ごとにご同意いただく必要がありますので、再交付させていただきます。\n契約締結前交付書面の内容をよくお読みいただき、記載事項をご理解いただきましたうえで、ご同意いただき、自己の責任において取引を行ってください。\n下記の確認期限までは「後で確認」ボタンを選択し、ログインすることができますが確認期限を過ぎた場合、ご同意いただけなければログインすることができなくなりますのでご注意ください。\n確認期限：2015\/04\/08",
    "cantAgreementMsg":"契約締結前交付書面の記載事項について、1年ごとにご同意いただく必要がありますので、パソコンにて契約締結前交付書面の内容をよくお読みいただき、記載事項をご理解いただきましたうえで、ご同意いただき、自己の責任において取引を行ってください。\n下記の確認期限までは「後で確認」ボタンを選択し、ログインすることができますが確認期限を過ぎた場合、ご同意いただけなければログインすることができなくなりますのでご注意ください。\n確認期限：2015\/04\/08","consentDocumentId":"43","deadlineDate":"2015.04.08","deadlineFlag":"2",
    "documentUrl":"https:\/\/stg-docs.example\/condor-server-ws\/services\/downloadService\/download?whiteLabel=101&documentUrl=0043_20131203&documentId=43"
  }"""
    userInfoDto = Json.unmarshal(u).asInstanceOf[Map[String, Any]]
    agreementDto = Json.unmarshal(ag).asInstanceOf[Map[String, Any]]
  }

  /**
   * Runs on raptorLooper, so the choice of sequencer and any queueing stay on one thread. The
   * returned future completes with the response or the error.
   */
  def pull(req: Web.Request): MFuture = {
    val comp = new Completer()
    raptorLooper.run { () =>
      // Unlisted services get a fresh TaskSequencer per call, which runs the task immediately.
      val h = delayedAPI.getOrElse(req.service, new TaskSequencer())
      h.push { () =>
        Web.post(raptorLooper)(req).
          `then` { res =>
            // free runs on both outcomes; for a DelayedTaskSequencer this is what releases the
            // next queued request after its delay.
            h.free()
            comp.complete(res)
          }.
          error { ex =>
            h.free()
            ex match {
              // A server error flagged as needing logout is also reported as a fatal event, and
              // the error is still passed to the caller.
              case e: Web.PostServerError if e.isNeedLogout => fatalError(new Event('onRequestLogoutOfPull, null, e))
              case _ =>
            }
            comp.completeError(ex)
          }
      }
    }
    comp.future
  }

  /**
   * If logged in, it records a log entry and sends the logout request without waiting for its
   * result. It then tears down push, listeners, looper, observers and stores, and this teardown
   * runs whether or not the user was logged in.
   */
  def logoutAndDispose() {
    if (isLogined) {
      val log = sonder.addLogForUI("ログアウト", "", "ログアウト中...")
      log.ok("完了")
      Web.post(raptorLooper)(new Web.Request("/condor-server-ws/services/loginService/logout",
        Map("sessionId" -> userInfoDto("sessionId")), (res) => { }))
    }
    push.dispose()
    if (status != 'logouted) status = 'logouted
    eventDispatcherForUi.clear()
    raptorLooper.dispose()
    eventObserver.removeAll()
    kaikei.dispose()
    contractDB.dispose()
    accountDB.dispose()
    positionDB.dispose()
    orderDB.dispose()
    rateDB.dispose()
    chartDB.dispose()
    newsDB.dispose()
    economicCalDB.dispose()
    info("Raptor is disposed")
  }

  /**
   * Agrees to the consent document named in agreementDto, so it needs a prior login response; the
   * result is handed back on the UI thread, and success completes with null.
   */
  def excecuteAllAgreement(): MFuture = {
    val comp = new Completer()
    pull(new Web.Request("/condor-server-ws/services/agreementService/executeAllAgreement",
      Map("sessionId" -> userInfoDto("sessionId"),
        "consentDocumentId" -> agreementDto("consentDocumentId")), (res) => {}))
      .`then` { res =>
        UI.runOnUI {
          comp.complete(null)
        }
      }.error { e =>
        UI.runOnUI {
          comp.completeError(e)
        }
      }
    comp.future
  }

  /**
   * Builds checkAppliVer/osName osVersion/Java version, for example V/Linux 5.4/Java11 when
   * checkAppliVer is V; a missing system property becomes unknown.
   */
  def createAppliVer() = {
    val checkAppliVer = Config.getCheckAppliVer()
    val osName = Option(System.getProperty("os.name")).getOrElse("unknown")
    val osVersion = Platform.osVersion
    val javaVersion = Option(System.getProperty("java.version")).getOrElse("unknown")
    s"$checkAppliVer/$osName $osVersion/Java$javaVersion"
  }

  /**
   * First login step. Config.isDaikou chooses the request, and its response handler stores the
   * session DTOs and the server login time. The future completes with the raw response kept in
   * temp, so callers can inspect it before loginMfa or loginPhase2.
   */
  def loginPhase1(tool: UITool, id: String, pw: String, deviceAuthId: Option[String]): MFuture = {
    val comp = new Completer()
    // Written by the response handler; comp is completed with it once the post succeeds.
    var temp: Map[String, Any] = null

    val req = if (!Config.isDaikou) {
      // Normal login sends the user id and password, and sends an empty deviceAuthId when none is
      // given.
      new Web.Request("/condor-server-ws/services/loginService/login",
        Map("loginInfoDto" -> Map("userId" -> id, "password" -> pw),
          "companyId" -> Config("companyId"),
          "channel" -> Config("channel"),
          "checkAppliVer" -> Config.getCheckAppliVer(),
          "appliVer" -> createAppliVer(),
          "apiKey" -> Config("apiKey"),
          "locale" -> "1",
          "reLoginFlag" -> "0",
          "deviceAuthId" -> deviceAuthId.getOrElse("")),
        (res) => {
          temp = res
          loginIdAndPw = (id, pw)
          userInfoDto = res("userInfoDto").asInstanceOf[Map[String, Any]]
          passwordInfoDto = res("passwordInfoDto").asInstanceOf[Map[String, Any]]
          agreementDto = res("agreementDto").asInstanceOf[Map[String, Any]]
          serverLoginDateTime = new RConverter().toRDateTime(res("serverDateTime").asInstanceOf[String])
        })
    } else {
      // In-house login sends id as sessionId and an MD5 of id:pw as authKey instead of the
      // password; loginIdAndPw is then kept as an empty pair.
      new Web.Request("/condor-server-ws/services/loginService/loginForInhouseUser",
        Map("sessionId" -> id,
          "authKey" -> Raptor.toMd5(id + ":" + pw),
          "companyId" -> Config("companyId"),
          "channel" -> Config("channel"),
          "checkAppliVer" -> Config.getCheckAppliVer(),
          "appliVer" -> createAppliVer(),
          "apiKey" -> Config("apiKey"),
          "locale" -> "1"),
        (res) => {
          temp = res
          loginIdAndPw = ("", "")
          userInfoDto = res("userInfoDto").asInstanceOf[Map[String, Any]]
          passwordInfoDto = res("passwordInfoDto").asInstanceOf[Map[String, Any]]
          agreementDto = res("agreementDto").asInstanceOf[Map[String, Any]]
          serverLoginDateTime = new RConverter().toRDateTime(res("serverDateTime").asInstanceOf[String])
        })
    }
    Web.post(raptorLooper)(req)
      .`then` { res =>
        comp.complete(temp)
      }.error { e =>
        // On failure it writes a UI log entry and logs the message, taken from tool for web errors
        // and from toString otherwise. It then notifies observers with onLoginFailed and fails the
        // future.
        val log = sonder.addLogForUI("ログイン", "", "ログイン中...")
        log.err("失敗")
        val m = e match {
          case e: Web.PostError => tool.getErrorMessage(e)
          case e                => e.toString()
        }
        err(s"Login Phase1 Error! ${m}")
        eventObserver.dispatch(new Event('onLoginFailed, null, e.asInstanceOf[Web.PostError]))
        comp.completeError(e)
      }
    comp.future
  }

  /**
   * Second factor after loginPhase1: mfaSessionId and authenticationCodeType come from the
   * userInfoDto that loginPhase1 stored, and success replaces all session DTOs with the full login
   * result.
   */
  def loginMfa(tool: UITool, window: JFrame, id: String, pw: String, authenticationCode: String,
               trustedDeviceRegisterFlg: Boolean, trustedDeviceExpireDate: Option[String], operatingSystem: String): MFuture = {
    val comp = new Completer()
    // Registering the device sends flag 1, the expiry date (1 when none is given) and the OS name;
    // otherwise only flag 0 is sent.
    val deviceAuthInfoDto = if (trustedDeviceRegisterFlg) {
      Map("trustedDeviceRegisterFlg" -> 1, "trustedDeviceExpireDate" -> trustedDeviceExpireDate.getOrElse("1"), "operatingSystem" -> operatingSystem)
    } else {
      Map("trustedDeviceRegisterFlg" -> 0)
    }

    val req = new Web.Request("/condor-server-ws/services/loginService/loginByMfa",
      Map("mfaSessionId" -> userInfoDto("mfaSessionId"),
        "authenticationCodeType" -> userInfoDto("authenticationCodeType"),
        "authenticationCode" -> authenticationCode,
        "companyId" -> Config("companyId"),
        "deviceAuthInfoDto" -> deviceAuthInfoDto),
      (res) => {
        loginIdAndPw = (id, pw)
        userInfoDto = res("userInfoDto").asInstanceOf[Map[String, Any]]
        passwordInfoDto = res("passwordInfoDto").asInstanceOf[Map[String, Any]]
        agreementDto = res("agreementDto").asInstanceOf[Map[String, Any]]
        serverLoginDateTime = new RConverter().toRDateTime(res("serverDateTime").asInstanceOf[String])
      })

    Web.post(raptorLooper)(req)
      .`then` { res =>
        comp.complete(())
      }.error { e =>
        val log = sonder.addLogForUI("ログイン", "", "ログイン中...")
        log.err("失敗")
        val m = e match {
          case e: Web.PostError => tool.getErrorMessage(e)
          case e                => e.toString()
        }
        err(s"Login Mfa Error! ${m}")
        // The failure event carries no payload; the error dialog is built on the UI thread, and
        // the future fails only after showDialog returns.
        eventObserver.dispatch(new Event('onLoginMfaFailed, null, null))
        UI.runOnUI {
          val mfaErrDlg = new LoginMfaVerifyErrForLogin(window, m)
          mfaErrDlg.showDialog()
          comp.completeError(e)
        }
      }
    comp.future
  }

  /**
   * Logs in with an authorization code and challenge token instead of a password. It stores the
   * same DTOs as the other logins and leaves loginIdAndPw empty. On failure the
   * onLoginPasskeyFailed event carries the message text.
   */
  def loginPasskey(tool: UITool, authCode: String, challengeToken: String): MFuture = {

    def createPasskeyLoginReq()={
      Map("authorizationCode" -> authCode,
          "challengeToken" -> challengeToken,
          "companyId" -> Config("companyId"),
          "channel" -> Config("channel"),
          "locale" -> "1",
          "checkAppliVer" -> Config.getCheckAppliVer(),
          "appliVer" -> createAppliVer(),
          "apiKey" -> Config("apiKey"),
          "reLoginFlag" -> "0"
          )
    }

    val comp = new Completer()

      Web.post(raptorLooper)(new Web.Request("/condor-server-ws/services/loginService/passkeyLogin",
        createPasskeyLoginReq(),
        (res) => {
          loginIdAndPw = ("", "")
          userInfoDto = res("userInfoDto").asInstanceOf[Map[String, Any]]
          passwordInfoDto = res("passwordInfoDto").asInstanceOf[Map[String, Any]]
          agreementDto = res("agreementDto").asInstanceOf[Map[String, Any]]
          serverLoginDateTime = new RConverter().toRDateTime(res("serverDateTime").asInstanceOf[String])
        })).`then` { res =>
          comp.complete(())
      }.error { e =>
        val log = sonder.addLogForUI("ログイン", "", "ログイン中...")
        log.err("失敗")
        val m = e match {
          case e: Web.PostError => tool.getErrorMessage(e)
          case e                => e.toString()
        }
        err(s"Login passkey Error! ${m}")
        eventObserver.dispatch(new Event('onLoginPasskeyFailed, null, m))
        comp.completeError(e)
      }
    comp.future
  }

  /**
   * Runs the post-login steps as one chain: NTP time, master data, push connection, rate store and
   * optional data, each preceded by its own event. Only then does it mark the session logged in.
   * Because status becomes logined only at the end, a logout during this chain skips the server
   * logout request. An error reaching the chain's handler fails the future with onLoginFailed.
   */
  def loginPhase2(tool: UITool): MFuture = {
    val comp = new Completer()
    getNtpTime()
      .`then` { _ =>
        eventObserver.dispatch(new Event('onLogined, null, userInfoDto))
        loadMaster()
      }.`then` { _ =>
        eventObserver.dispatch(new Event('onMasterLoaded, null, null))
        push.connect()
      }.`then` { _ =>
        eventObserver.dispatch(new Event('onStartRateDB, null, null))
        rateDB.start()
      }.`then` { _ =>
        eventObserver.dispatch(new Event('onOptionalData, null, null))
        loadOptionalData(tool)
      }.`then` { _ =>
        status = 'logined
        // Resets the formatter's today from server time once NTP time and master data are in
        // place.
        fmtForUI.resetToday(nowOnServerTime().toRDate)
        val log = sonder.addLogForUI("ログイン", "", "ログイン中...")
        log.ok("成功")
        eventObserver.dispatch(new Event('onLoginCompleted, null, null))
        comp.complete(())
      }.error { e =>
        val log = sonder.addLogForUI("ログイン", "", "ログイン中...")
        log.err("失敗")
        val m = e match {
          case e: Web.PostError => tool.getErrorMessage(e)
          case e                => e.toString()
        }
        err(s"Login Phase2 Error! ${m}")
        eventObserver.dispatch(new Event('onLoginFailed, null, e.asInstanceOf[Web.PostError]))
        comp.completeError(e)
      }
    comp.future
  }

  /**
   * Tries each NtpClient server in order, moving to the next on error. When all fail it logs and
   * completes with null, so the future never fails. An empty server list makes the first it.next
   * throw.
   */
  def getNtpTime(): MFuture = {
    val comp = new Completer()
    val it = NtpClient.ntpServers.iterator
    def fetchTime(ntpServer: String) {
      NtpClient.getTime(ntpServer)
        .`then` { r =>
          comp.complete(r)
        }.error { e =>
          if (it.hasNext) {
            fetchTime(it.next)
          } else {
            Log.info("Raptor", "NTPサーバーからの時刻取得に失敗しました。ローカル時刻を使用します。")
            comp.complete(null)
          }
        }
    }
    fetchTime(it.next)
    comp.future
  }

  /**
   * Starts the listed stores in this order; rateDB is started separately in loginPhase2.
   */
  def startToInitializeDB() {
    positionDB.start()
    orderDB.start()
    accountDB.start()
    contractDB.start()
    chartDB.start()
    newsDB.start()
    economicCalDB.start()
  }

  /**
   * Posts the five master requests at once and completes after all succeed. Each success
   * dispatches onMasterLoadProgress with (service, total, count so far), for example total 5 and
   * count 3 after the third. The first error marks the load canceled and fails the future, and
   * later successes and errors are ignored.
   */
  private def loadMaster(): MFuture = {
    val comp = new Completer()
    val list = List(
      new Web.Request("/condor-server-ws/services/marketStatusService/getMarketStatus",
        Map("companyId" -> Config("companyId"), "channel" -> Config("channel"), "locale" -> "1"),
        res => seasonType = res("seasonType").asInstanceOf[String].toInt),

      new Web.Request("/condor-server-ws/services/orderRuleService/getMarketCondition",
        Map("sessionId" -> userInfoDto("sessionId")), { res =>
          // Builds CPs from every row, sorted by seqnum. cpMap holds all pairs by code, cpList
          // keeps only flag value 2, and the enable lists also drop hidden pairs. With duplicate
          // codes, the later pair in sort order wins in the maps.
          val cps = res("marketConditionDtos").asInstanceOf[List[Raptor.ValueMap]]
          val builder = new RValueBuilder(this)
          cpListAll = cps.map { d =>
            builder.src = d
            CP.create(builder)
          }.sortBy(_.seqnum)
          // 円換算用表示の判定をforYenConversionOnlyFlagで判定する
          cpList = cpListAll.filter { cp => cp.forYenConversionOnlyFlag == 2 }
          val m = mutable.HashMap[Int, CP]()
          cpListAll foreach { c => m.put(c.code, c) }
          cpMap = m.toMap
          // 非表示の通貨
          enableCpList = cpList.filter(c => !c.hiddenSymbolFlag)
          val m2 = mutable.HashMap[Int, CP]()
          enableCpList foreach { c => m2.put(c.code, c) }
          enableCpMap = m2.toMap

          // The ratios come from the top level of the same response, not from the per-pair rows.
          val b = new RValueBuilder(this, res.asInstanceOf[Raptor.ValueMap])
          alertRatio = b.getAsDecimal("alertRatio")
          lossCutRatio = b.getAsDecimal("lossCutRatio")
        }),

      new Web.Request("/condor-server-ws/services/businessDayService/getBusinessDayList",
        Map("sessionId" -> userInfoDto("sessionId")), { res =>
          val rb = new RConverter()
          // Dates keep the server's order; getTodayAsBussinessDay treats the first one as today.
          businessDayList = res("businessDays").asInstanceOf[List[String]].map { x => rb.toRDate(x) }.toList
        }),

      new Web.Request("/condor-server-ws/services/serverSavedSettingService/getSetting",
        Map("sessionId" -> userInfoDto("sessionId")), { res =>
          serverSavedSetting = res("serverSavedSettingDto").asInstanceOf[Map[String, String]]
        }),

      new Web.Request("/condor-server-ws/services/autoSettlementService/getSetting",
        Map("sessionId" -> userInfoDto("sessionId")), { res =>
          val row = res("autoSettlementSettingSearchDto").asInstanceOf[Map[String, String]]
          autoSettlementSettingForUI = AutoSettlementSetting.byPull(this, row)
        }))

    // All five callbacks share canceld and count; count reaching list.length is the only success
    // signal.
    var canceld = false
    var count = 0
    val check = { p: Web.Request =>
      if (!canceld) {
        count += 1
        eventObserver.dispatch(new Event('onMasterLoadProgress, null, (p.service, list.length, count)))
        if (count == list.length) {
          comp.complete(null)
        }
      }
    }
    val err = { e: Web.PostError =>
      if (!canceld) {
        canceld = true
        comp.completeError(e)
      }
    }
    // Each post future resolves with the request itself, which is how check learns the service
    // name for the progress event.
    for (req <- list) {
      Web.post(raptorLooper)(req)
        .`then`(pp => check(pp.asInstanceOf[Web.Request]))
        .error(e => err(e.asInstanceOf[Web.PostError]))
    }
    comp.future
  }

  /**
   * Always completes with true, even when loadMustReadInfo fails, so optional data never blocks
   * login.
   */
  def loadOptionalData(tool: UITool): MFuture = {
    val comp = new Completer()
    loadMustReadInfo(tool).
      `then`(_ => comp.complete(true)).
      error(_ => comp.complete(true))
    comp.future
  }

  /**
   * Fills mustReadInfoHeadLines from the information DTOs. A failure is logged and shown to the
   * user with the web error detail, empty for other errors, and the future still completes with
   * true.
   */
  def loadMustReadInfo(tool: UITool): MFuture = {
    val comp = new Completer()
    Web.post(raptorLooper)(new Web.Request("/condor-server-ws/services/mustReadInformationService/searchMustReadInformation",
      Map("sessionId" -> userInfoDto("sessionId")), { res =>
        val tmp = res("informationDtos").asInstanceOf[Seq[Raptor.ValueMap]]
        val builder = new RValueBuilder(this)
        // One builder is reused, with src switched to each row before its fields are read.
        mustReadInfoHeadLines = tmp.map { src =>
          builder.src = src
          MustReadInfoHeadLine(
            builder.getAsString("informationId"),
            builder.getAsDateTime("displayStartDateTime"),
            builder.getAsString("headLine"),
            builder.getAsInt("channel"),
            builder.getAsDate("confirmationDeadline"))
        }
      })).
      `then`(_ => comp.complete(true)).
      error { e =>
        Log.err("Failed to load must read information", e)
        val detail = e match {
          case e: Web.PostError => tool.getErrorMessage(e)
          case _                => ""
        }
        tool.showServerErrorMessage(s"重要なお知らせのリストの取得に失敗しました。\n $detail")
        comp.complete(true)
      }
    comp.future
  }

  /**
   * Only logs when the garbage collector finalizes the instance.
   */
  override def finalize() {
    super.finalize()
    dev("Raptor instance has finalized")
  }

  /**
   * Runs on the UI thread, so UI listeners see the field update and the
   * onChangeAutoSettlementSetting notification together.
   */
  private[raptor] def updateAutoSettlement(d: AutoSettlementSetting) {
    UI.runOnUI {
      autoSettlementSettingForUI = d
      eventDispatcherForUi.dispatch(new Event('onChangeAutoSettlementSetting, null, null))
    }
  }
  /**
   * Initialized here during construction, so constructor code above this line must not use it;
   * methods may, since they run after construction.
   */
  private val eventDispatcherForUi = new EventDispatcher()
  /**
   * Registers f for one event name and returns the dispatcher's handler; logoutAndDispose clears
   * all such registrations.
   */
  final def on(eventName: Symbol)(f: Event => Unit): ListenerHandler = eventDispatcherForUi.on(eventName)(f)

  /**
   * A partial application of on, so callers pass only the listener function.
   */
  def onChangeAutoSettlementSetting = on('onChangeAutoSettlementSetting) _
}

/**
 * Maps currency codes to a pair of Japanese names, short then long; curJpLargeText supplies
 * large-lot names and is used only for the left currency.
 */
object CP {
  val curJpText = Map(
    "JPY" -> ("円", "円"),
    "USD" -> ("米ドル", "米ドル"),
    "GBP" -> ("ポンド", "英ポンド"),
    "EUR" -> ("ユーロ", "ユーロ"),
    "AUD" -> ("豪ドル", "豪ドル"),
    "CHF" -> ("スイス", "スイスフラン"),
    "CAD" -> ("カナダ", "カナダドル"),
    "NZD" -> ("NZドル", "ニュージーランドドル"),
    "ZAR" -> ("ランド", "南アフリカランド"),
    "HKD" -> ("香港ドル", "香港ドル"),
    "NOK" -> ("ノルウェ", "ノルウェークローネ"),
    "PLN" -> ("ポーラ", "ポーランドズウォティ"),
    "SEK" -> ("スウェ", "スウェーデンクローナ"),
    "SGD" -> ("シンガ", "シンガポールドル"),
    "TRY" -> ("トルコ", "トルコリラ"),
    "HUF" -> ("ハンガ", "ハンガリーフォリント"),
    "MXN" -> ("メキシコ", "メキシコペソ"),
    "RUB" -> ("ルーブル", "ロシアルーブル"),
    "CNH" -> ("人民元", "中国人民元"),
    "CZK" -> ("コルナ", "チェココルナ"),
    "THB" -> ("バーツ", "タイバーツ"),
    "ILS" -> ("シェケル", "イスラエルシェケル"))
  val curJpLargeText = Map(
    "USD" -> ("大口米ドル", "大口米ドル"),
    "EUR" -> ("大口ユーロ", "大口ユーロ"),
    "GBP" -> ("大口ポンド", "大口英ポンド"),
    "AUD" -> ("大口豪ドル", "大口豪ドル"))

  /**
   * Builds a CP from one market-condition row. Japanese names need at least two parts in
   * currencyPairText, while currencyPairTexts and symbolTexts need exactly two; otherwise each
   * becomes a pair of empty strings. Codes missing from the maps fall back to the code itself, so
   * XXX/JPY keeps XXX as the left name.
   */
  def create(builder: RValueBuilder) = {
    val currencyPairText = builder.getAsString("currencyPairText")
    val curCodes = currencyPairText.split("/")
    // A missing largeDiscernment is treated as NORMAL.
    val largeDiscernment: RLargeDiscernment = builder.getAsLargeDiscernment("largeDiscernment") match {
      case null => RLargeDiscernment.NORMAL
      case r    => r
    }
    val (jpTextsS, jpTextsL) = if (1 < curCodes.length) {
      if (RLargeDiscernment.LARGE == largeDiscernment) { // 大口取引
        val jpLeft = curJpLargeText.getOrElse(curCodes(0), (curCodes(0), curCodes(0)))
        val jpRight = curJpText.getOrElse(curCodes(1), (curCodes(1), curCodes(1)))
        ((jpLeft._1, jpRight._1), (jpLeft._2, jpRight._2))
      } else { // 通常取引
        val jpLeft = curJpText.getOrElse(curCodes(0), (curCodes(0), curCodes(0)))
        val jpRight = curJpText.getOrElse(curCodes(1), (curCodes(1), curCodes(1)))
        ((jpLeft._1, jpRight._1), (jpLeft._2, jpRight._2))
      }
    } else {
      (("", ""), ("", ""))
    }
    // Flag symbols use lowercase codes: USD/JPY gives flag_usd and flag_jpy.
    val nFlag = if (1 < curCodes.length) {
      (Symbol("flag_" + curCodes(0).toLowerCase), Symbol("flag_" + curCodes(1).toLowerCase))
    } else {
      (Symbol(""), Symbol(""))
    }

    val symbolText = builder.getAsString("symbolText")
    val symbolTexts = symbolText.split("/")
    // Optional numeric fields that read as null become 0, and hiddenSymbolFlag is true only for
    // the value 1. symbolCode, lotAmount and the digit fields have no null fallback.
    // isMultiLineText is true when the two long names together exceed 10 characters.
    new CP(
      code = builder.getAsInt("symbolCode").asInt(),
      lotAmount = builder.getAsInt("lotAmount").asLong(),
      orderMaxLot = Option(builder.getAsInt("orderMaxLot")).map(_.asLong()).getOrElse(0L),
      exitOrderMaxLot = Option(builder.getAsInt("exitOrderMaxLot")).map(_.asLong()).getOrElse(0L),
      positionMaxLot = Option(builder.getAsInt("positionMaxLot")).map(_.asLong()).getOrElse(0L),
      newOrderMinimumLimit = Option(builder.getAsInt("newOrderMinimumLimit")).map(_.asLong()).getOrElse(0L),
      sellMargin = Option(builder.getAsInt("sellMargin")).map(_.asLong()).getOrElse(0L),
      buyMargin = Option(builder.getAsInt("buyMargin")).map(_.asLong()).getOrElse(0L),
      marginRate = builder.getAsDecimal("marginRate"),
      decimalEffectiveDigit = builder.getAsInt("decimalEffectiveDigit").asInt(),
      decimalEffectiveDigitBasisPips = builder.getAsInt("decimalEffectiveDigitBasisPips").asInt(),
      priceQuotation = builder.getAsDecimal("priceQuotation"),
      yenEvaluationSymbolCode = builder.getAsInt("yenEvaluationSymbolCode"),
      symbolText = symbolText,
      symbolTexts = if (symbolTexts.length == 2) (symbolTexts(0), symbolTexts(1)) else ("", ""),
      jpTexts = jpTextsS,
      jpLongTexts = jpTextsL,
      isMultiLineText = (jpTextsL._1 + jpTextsL._2).length > 10,
      currencyPairCode = Option(builder.getAsInt("currencyPairCode")).map(_.asInt()).getOrElse(0),
      currencyPairText = builder.getAsString("currencyPairText"),
      currencyPairTexts = if (curCodes.length == 2) (curCodes(0), curCodes(1)) else ("", ""),
      largeDiscernment = largeDiscernment,
      nationalFlag = nFlag,
      seqnum = builder.getAsInt("symbolSequence").asLong(),
      forYenConversionOnlyFlag = builder.getAsInt("forYenConversionOnlyFlag").asInt(),
      hiddenSymbolFlag = Option(builder.getAsInt("hiddenSymbolFlag")).exists(_.asInt() == 1),
      effectiveLimitRange = Option(builder.getAsInt("effectiveLimitRange")).map(_.asLong()).getOrElse(0L),
      effectiveCloseLimitRange = Option(builder.getAsInt("effectiveCloseLimitRange")).map(_.asLong()).getOrElse(0L))
  }

  type Code = Int
  /**
   * Global display choice read by every CP's text and texts: 1 gives the symbol text, 2 the short
   * Japanese names, 3 the long ones. Any other value makes both throw MatchError.
   */
  var textType: Int = 1
}
/**
 * Immutable currency-pair record. Equality, hashing and the first check of compare use code alone,
 * so two rows with the same code count as the same pair.
 */
class CP(val code: Int,
         val lotAmount: Long,
         val orderMaxLot: Long,
         val exitOrderMaxLot: Long,
         val positionMaxLot: Long,
         val newOrderMinimumLimit: Long,
         val sellMargin: Long,
         val buyMargin: Long,
         val marginRate: RDecimal,
         val decimalEffectiveDigit: Int,
         val decimalEffectiveDigitBasisPips: Int,
         val priceQuotation: RDecimal,
         val yenEvaluationSymbolCode: RInt,
         val symbolText: String,
         val symbolTexts: (String, String),
         val jpTexts: (String, String),
         val jpLongTexts: (String, String),
         val isMultiLineText: Boolean,
         val currencyPairCode: Int,
         val currencyPairText: String,
         val currencyPairTexts: (String, String),
         val largeDiscernment: RLargeDiscernment,
         val nationalFlag: (Symbol, Symbol),
         val seqnum: Long,
         val forYenConversionOnlyFlag: Int,
         val hiddenSymbolFlag: Boolean,
         val effectiveLimitRange: Long,
         val effectiveCloseLimitRange: Long) extends Equals with Ordered[CP] {
  /**
   * Short and long names are joined with a slash once at construction and do not change with
   * textType.
   */
  val jpText = jpTexts._1 + "/" + jpTexts._2
  val jpLongText = jpLongTexts._1 + "/" + jpLongTexts._2
  def text = CP.textType match {
    case 1 => symbolText
    case 2 => jpText
    case 3 => jpLongText
  }
  def texts = CP.textType match {
    case 1 => ("", "")
    case 2 => jpTexts
    case 3 => jpLongTexts
  }

  // Pipsの表示桁数は最小通貨単位 decimal_effective_digit と pips基準となる小数点以下の桁数 decimal_effective_digit_basis_pips の差分
  val spFlen = decimalEffectiveDigit - decimalEffectiveDigitBasisPips + 1
  /**
   * pipsFlen is the difference between the two digit counts and spFlen is one more: digits 3 and
   * pips basis 2 give pipsFlen 1 and spFlen 2.
   */
  val pipsFlen = decimalEffectiveDigit - decimalEffectiveDigitBasisPips

  override def hashCode() = code.hashCode()
  def canEqual(other: Any) = {
    other.isInstanceOf[CP]
  }
  /**
   * Orders by seqnum, then by code when seqnums tie, and the same code always compares equal, in
   * line with equals. Example: seqnums 5 and 3 give 1.
   */
  def compare(that: CP): Int = if (this.code == that.code) {
    0
  } else {
    val l = (this.seqnum - that.seqnum)
    if (0 == l) {
      // 万が一、ソート順の値が無い場合、コード順にする
      (this.code - that.code).signum
    } else {
      l.signum
    }
  }
  override def equals(other: Any) = {
    other match {
      case that: CP => code == that.code
      case _        => false
    }
  }
  override def toString = s"CP:${code}(${text})"
}

/**
 * Builds settings from a pull row; date and time fields that read as null become None.
 */
object AutoSettlementSetting {
  def byPull(raptor: Raptor, row: Map[String, String]) = {
    val builder = new RValueBuilder(raptor, row)
    val upperBaseAmount = builder.getAsDecimal("upperBaseAmount")
    val lowerBaseAmount = builder.getAsDecimal("lowerBaseAmount")
    val autoSettlementFlg = builder.getAsInt("autoSettlementFlg")
    val timeOrderDeleteFlg = builder.getAsInt("timeOrderDeleteFlg") // : RInt
    val orderDeleteFlg = builder.getAsInt("orderDeleteFlg") // : RInt
    val autoSettlementCriterion = builder.getAsInt("autoSettlementCriterion") // : RInt
    val timeAutoSettlementFlg = builder.getAsInt("timeAutoSettlementFlg") // : RInt
    val specifiedSettlementDate = Option(builder.getAsDate("specifiedSettlementDate")) // : Option[RDate]
    val specifiedSettlementTime = Option(builder.getAsTime("specifiedSettlementTime")) // : Option[RTime]
    val includeLockPositionFlg = builder.getAsInt("includeLockPositionFlg") // : RInt
    val timeOrderRepeatInterval = builder.getAsInt("timeOrderRepeatInterval") // : RInt
    val timeOrderRepeatEndDate = Option(builder.getAsDate("timeOrderRepeatEndDate")) // : Option[RDate]
    new AutoSettlementSetting(upperBaseAmount, lowerBaseAmount, autoSettlementFlg,
      timeOrderDeleteFlg, orderDeleteFlg, specifiedSettlementDate, specifiedSettlementTime, autoSettlementCriterion,
      timeAutoSettlementFlg, includeLockPositionFlg, timeOrderRepeatInterval, timeOrderRepeatEndDate)
  }

  val datetime = """(\d+\.\d+\.\d+)\.(\d+\.\d+)""".r
  /**
   * Translates a push row to pull keys and reuses byPull, so both paths share the parsing. status
   * is read directly, while the other keys take the head of a non-empty Seq and become an empty
   * string for anything else.
   */
  def byPush(raptor: Raptor, row: Map[String, Any]) = {
    def value(key: String) = row(key) match {
      case Nil       => ""
      case s: Seq[_] => s.head
      case _         => ""
    }

    val data = mutable.HashMap.empty[String, String]

    data += "autoSettlementFlg" -> row("status").toString()
    data += "upperBaseAmount" -> value("target").toString()
    data += "lowerBaseAmount" -> value("targetSub").toString()
    data += "autoSettlementCriterion" -> value("targetSub2").toString()
    data += "orderDeleteFlg" -> value("targetSub3").toString()
    data += "timeAutoSettlementFlg" -> value("targetSub4").toString()

    data += "timeOrderDeleteFlg" -> value("targetSub6").toString()
    data += "includeLockPositionFlg" -> value("targetSub7").toString()
    data += "timeOrderRepeatInterval" -> value("targetSub8").toString()
    data += "timeOrderRepeatEndDate" -> value("targetSub9").toString()

    // targetSub5 must match the whole pattern: 1.2.3.4.5 splits into date 1.2.3 and time 4.5, and
    // anything else leaves both empty.
    value("targetSub5").toString() match {
      case datetime(a, b) =>
        data += "specifiedSettlementDate" -> a
        data += "specifiedSettlementTime" -> b
      case _ =>
        data += "specifiedSettlementDate" -> ""
        data += "specifiedSettlementTime" -> ""
    }
    byPull(raptor, data.toMap)
  }
}

class AutoSettlementSetting(
  val upperBaseAmount: RDecimal,
  val lowerBaseAmount: RDecimal,
  val autoSettlementFlg: RInt,
  val timeOrderDeleteFlg: RInt,
  val orderDeleteFlg: RInt,
  val specifiedSettlementDate: Option[RDate],
  val specifiedSettlementTime: Option[RTime],
  val autoSettlementCriterion: RInt,
  val timeAutoSettlementFlg: RInt,
  val includeLockPositionFlg: RInt,
  val timeOrderRepeatInterval: RInt,
  val timeOrderRepeatEndDate: Option[RDate]) {
  /**
   * Prints key=value pairs joined by commas, showing null values as null.
   */
  override def toString = {
    val body = Seq(
      "upperBaseAmount" -> upperBaseAmount,
      "lowerBaseAmount" -> lowerBaseAmount,
      "autoSettlementFlg" -> autoSettlementFlg,
      "timeOrderDeleteFlg" -> timeOrderDeleteFlg,
      "orderDeleteFlg" -> orderDeleteFlg,
      "specifiedSettlementDate" -> specifiedSettlementDate,
      "specifiedSettlementTime" -> specifiedSettlementTime,
      "autoSettlementCriterion" -> autoSettlementCriterion,
      "timeAutoSettlementFlg" -> timeAutoSettlementFlg,
      "includeLockPositionFlg" -> includeLockPositionFlg,
      "timeOrderRepeatInterval" -> timeOrderRepeatInterval,
      "timeOrderRepeatEndDate" -> timeOrderRepeatEndDate) map {
        case (k, v) => if (v != null) s"${k}=${v.toString()}"
        else s"${k}=null"
      } mkString (",")
    s"AutoSettlementSetting(${body})"
  }
}
/**
 * One must-read notice headline built by loadMustReadInfo.
 */
case class MustReadInfoHeadLine(informationId: String, displayStartDateTime: RDateTime, headLine: String, channel: RInt, confirmationDeadline: RDate)

/**
 * Default sequencer for pull: runs each task immediately and ignores free.
 */
class TaskSequencer {
  def push(task: () => Unit) { task() }
  def free() {}
}
/**
 * Lets one task run at a time, and tasks pushed while one is running wait in FIFO order. Through
 * pull, push runs on the looper and free resets state there too.
 */
class DelayedTaskSequencer(name: String, looper: Looper, delay: Int) extends TaskSequencer {
  private val ST_FREE = 0
  private val ST_INVOKING = 1
  private var state = ST_FREE
  private val taskQue = mutable.ListBuffer[() => Unit]()
  override def push(task: () => Unit) {
    if (ST_FREE == state) {
      invoke(task)
    } else {
      Log.dev("DelayTask", s"${name} : push task")
      taskQue += task
    }
  }
  /**
   * Waits delay ms via UI.delay, then marks the sequencer free on the looper and starts the next
   * queued task, which sets it back to invoking; with an empty queue it stays free.
   */
  override def free() {
    UI.delay(delay) {
      looper.run { () =>
        state = ST_FREE
        if (taskQue.nonEmpty) {
          invoke(taskQue.remove(0))
        }
      }
    }
  }
  private def invoke(task: () => Unit) {
    state = ST_INVOKING
    task()
  }
}
