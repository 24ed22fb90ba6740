/*
 * Performs the HTTP calls to an IDP server for passkey registration (attestation) and login
 * (assertion), and converts between the server's nested JSON maps and flat JSON strings on the JNI
 * side. Each request builds its URL through getUrlString. That method reads the shared mutable
 * overWriteURL, so setting idpServer redirects every later request, but only in DEV builds. Each
 * request completes its MFuture through a response check: either a completion with data or a
 * Web.PostServerError. getErrorMessage turns any resulting Web.PostError into a pair of messages.
 */
package raptor

import java.net.SocketTimeoutException

import scala.collection.mutable

import util._

object IDPServer {

  // Override of the IDP server URL; only honoured in DEV builds
  class OverwriteURL {
    /**
     * null means no override; assigning null through the setter clears an earlier override.
     */
    private var _idpServer: String = null
    def idpServer: String = _idpServer
    def idpServer_=(url: String): Unit = { _idpServer = url }
    
    def isOverwriteIdp: Boolean = _idpServer != null && Raptor.isDEV
    def nonOverwriteIdp: Boolean = !isOverwriteIdp
  }
  val overWriteURL = new OverwriteURL
  /**
   * Joins the base and the service path as they are, adding no separator. For example,
   * "/attestation/options" is appended to Config("idpServerURL") unless a DEV override is active.
   */
  def getUrlString(service: String):String = {
    if(overWriteURL.nonOverwriteIdp){
      s"${Config("idpServerURL")}$service"
    } else {
      overWriteURL.idpServer + service
    }
  }

  object HeaderParam {
    val challenge = "X-CHALLENGE-TOKEN"
    val whitelabel = "X-RAPTOR-WHITELABEL"
    val session = "X-RAPTOR-SESID"
  }

  /**
   * Flattens registration options into string keys and values for the JNI side. Any missing or
   * differently typed entry is left out rather than failing. The LinkedHashMap keeps keys in
   * insertion order in the marshalled output.
   */
  def convertIDPToJNIRegist(res: Map[String, Any]): String = {
    val jsonMap = mutable.LinkedHashMap[String, String]()
    Log.dev("@@@ convertIDPToJNIRegist: " + Json.marshal(res))
    res.get("rp").collect {
      case map: Map[String@unchecked, String@unchecked] =>
        map.get("id")          .foreach{ r => jsonMap += ("rpId"      -> r)}
        map.get("name")        .foreach{ r => jsonMap += ("rpName"    -> r)}
    }
    res.get("user").collect {
      case map: Map[String@unchecked, String@unchecked] =>
        map.get("id")           .foreach{ r => jsonMap += ("userId"         -> r)}
        map.get("name")         .foreach{ r => jsonMap += ("userName"       -> r)}
        map.get("displayName")  .foreach{ r => jsonMap += ("userDisplayName"-> r)}
    }
    res.get("challenge")        .collect{ case s:String                   => jsonMap += ("challenge"            -> s) }
    // Only an Int timeout is copied, so a timeout parsed as another numeric type is dropped.
    res.get("timeout")          .collect{ case i:Int                      => jsonMap += ("timeout"              -> i.toString()) }
    res.get("attestation")      .collect{ case s:String                   => jsonMap += ("attestation"          -> s) }
                                          // Written before authenticatorSelection is read, so it
                                          // is a default: a server-supplied
                                          // authenticatorAttachment replaces the value and keeps
                                          // this key's position.
                                          jsonMap += ("authenticatorAttachment" -> "platform")
    res.get("authenticatorSelection").collect {
      case map: Map[String@unchecked, String@unchecked] =>
        map.get("residentKey")      .foreach{ r => jsonMap += ("residentKey"            -> r)}
        map.get("userVerification")   .foreach{ r => jsonMap += ("userVerification" -> r)}
        map.get("authenticatorAttachment").foreach{ r => jsonMap += ("authenticatorAttachment" -> r)}
    }
    // Keeps only the alg values, joined by commas. For example, [{alg:-7},{alg:-257}] becomes
    // "-7,-257"; entries without alg are skipped.
    res.get("pubKeyCredParams") .collect{ case l:List[Map[String,Any]@unchecked] => jsonMap += ("pubKeyCredParamsAlgs" -> l.flatMap(_.get("alg").map(_.toString)).mkString(",")) }
    // The list is marshalled into a JSON string and nested as a string value inside the outer
    // JSON.
    res.get("excludeCredentials").collect{ case l:List[Any]                    => jsonMap += ("excludeCredentials"    -> Json.marshal(l)) }
    Json.marshal(jsonMap)
  }
  /**
   * Rebuilds the registration result into the nested body sent to /attestation/result. The single
   * id fills both id and rawId, and a missing id gives "".
   */
  def convertJNIToIDPRegist(res: Map[String, Any]):Any = {
    val id = res.get("id").collect{ case id:String => id}.getOrElse("")
    val transports =
      // A comma list such as "usb,internal" becomes List("usb","internal"); an empty or absent
      // value gives Nil.
      res.get("transports").collect{
        case s:String if s.nonEmpty => s.split(',').toList
      }.getOrElse(Nil)
    val m = mutable.LinkedHashMap[String, Any](
      "publicKey" -> mutable.LinkedHashMap[String, Any](
        "credential" -> mutable.LinkedHashMap[String, Any](
          "id"    -> id,
          "type"  -> "public-key",
          "rawId" -> id,
          "response" -> Map[String,Any](
            "clientDataJSON"  -> res.get("clientDataJSON").collect{case s:String => s}.getOrElse(""),
            "attestationObject" -> res.get("attestation_object").collect{case s:String => s}.getOrElse(""),
            "transports"      -> transports
          ),
          "authenticatorAttachment" -> "platform",
          "clientExtensionResults" -> Map()
        ),
        "label" -> "my-credential"
      )
    )
    Log.dev("@@@ convertJNIToIDPRegist: " + Json.marshal(m))
    m
  }
  /**
   * Builds the assertion credential; every missing or non-string field becomes "" instead of being
   * left out.
   */
  def convertJNIToIDPAuth(res: Map[String, Any]): Any = {
    val id = res.get("id").collect{ case id:String => id}.getOrElse("")
    mutable.LinkedHashMap[String, Any](
      "id"     -> id,
      "type"   -> "public-key",
      "rawId"  -> id,
      "response" -> mutable.LinkedHashMap[String, Any](
        "clientDataJSON"   -> res.get("clientDataJSON")  .collect{case s:String => s}.getOrElse(""),
        "authenticatorData"-> res.get("authenticatorData").collect{case s:String => s}.getOrElse(""),
        "signature"        -> res.get("signature")       .collect{case s:String => s}.getOrElse(""),
        "userHandle"       -> res.get("userHandle")      .collect{case s:String => s}.getOrElse("")
      ),
      "authenticatorAttachment" -> "platform"
    )
  }
  /**
   * Unlike the registration converter, this uses an unordered map, and it copies timeout only when
   * it is a String.
   */
  def convertIDPToJNIAuth(res: Map[String, Any]): String = {
    val jsonMap = mutable.Map[String, String]()
    res.get("rpId")           .collect {case id:String => jsonMap += ("rpId" -> id)}
    res.get("challenge")      .collect {case challenge:String => jsonMap += ("challenge" -> challenge)}
    res.get("timeout")        .collect {case timeout:String => jsonMap += ("timeout" -> timeout)}
    res.get("userVerification").collect {case userVerification:String => jsonMap += ("userVerification" -> userVerification)}
    res.get("allowCredentials").collect {
      case list: List[Map[String,String]@unchecked] =>
        // Collects the credential ids, for example two entries with ids "a" and "b" give "a,b";
        // entries without id are skipped.
        val ids = list.flatMap(_.get("id")).mkString(",")
        jsonMap += ("allowCredentialIds" -> ids)
    }
                                jsonMap += ("authenticatorAttachment" -> "platform")
    Json.marshal(jsonMap)
  }

  /**
   * The session id goes in the session header. Any response containing a "result" key is treated
   * as a server error; otherwise the future completes with (request, body, headers).
   */
  def requestAttestationOptions(looper: Looper, sessionId: String): MFuture =  {
    Web.post(looper)(new Web.Request(
      service = "",
      param = Map(),
      callback = { m => },
      header = Map(HeaderParam.session -> sessionId),
      _url = Some(getUrlString("/attestation/options"))
    ), { (req, r, h, _comp) =>
      if(r.contains("result")){
        _comp.completeError(new Web.PostServerError(req, r))
      } else {
        req.callback(r)
        _comp.complete((req, r, h))
      }
    })
  }

  /**
   * Sends both the session and the challenge headers, with retryTimes set to 3.
   */
  def requestAttestationResult(looper: Looper, sessionId: String, challenge: String, param: Any): MFuture = {
    Web.post(looper)(new Web.Request(
      service = "",
      param = param, callback = { m => },
      header = Map(HeaderParam.session -> sessionId, HeaderParam.challenge->challenge),
      retryTimes = 3,
      _url = Some(getUrlString("/attestation/result"))
    ), { (req, r, h, _comp) =>
      // Succeeds only when "success" equals Boolean true; a missing key or a string "true" counts
      // as failure.
      if (r.getOrElse("success", false) == true) {
        req.callback(r)
        _comp.complete((req, r, h))
      } else {
        _comp.completeError(new Web.PostServerError(req, r))
      }
    })
  }

  /**
   * Sends no session header. On success it completes with (challengeToken, JNI JSON string) rather
   * than (request, body, headers), so callers must read this different tuple shape.
   */
  def requestAssertionOptions(looper: Looper): MFuture = {
    Web.post(looper)(new Web.Request(
      service = "",
      param = Map(),
      callback = {m => },
      _url = Some(getUrlString("/assertion/options"))
    ), { (req, r, h, _comp) =>
      if(r.contains("result")){
        _comp.completeError(new Web.PostServerError(req, r))
      } else {
        req.callback(r)
        // Header values arrive as a List; the first String is taken, and an absent header or an
        // empty list yields "".
        val challengeToken = h.get(HeaderParam.challenge).collect{
          case l:List[ _] => l.collectFirst{case s:String => s}.getOrElse("")
        }.getOrElse("")
        val resJson = convertIDPToJNIAuth(r)
        _comp.complete((challengeToken, resJson))
      }
    })
  }

  /**
   * Sends the whitelabel header in place of a session id; success requires "authenticated" to be
   * Boolean true.
   */
  def requestAssertionResult(looper: Looper, challenge: String, param: Any): MFuture = {
    Web.post(looper)(new Web.Request(
      service = "",
      param = param,
      callback = {m => },
      header = Map(HeaderParam.whitelabel -> Config.whiteLabel, HeaderParam.challenge -> challenge),
      _url = Some(getUrlString("/assertion/result"))
    ), { (req, r, h, _comp) =>
      if(r.getOrElse("authenticated", false) == true){
        req.callback(r)
        _comp.complete((req, r, h))
      } else {
        _comp.completeError(new Web.PostServerError(req, r))
      }
    })
  }

  /**
   * Returns (message, detail). For server errors both parts are e.message; for non-200 responses
   * with a JSON body the second adds the status code, result and message.
   */
  def getErrorMessage(err:Web.PostError): (String, String) = {
    err match {
      case e:Web.PostServerError =>
        (e.message, e.message)
      case e:Web.PostExceptionError =>
        val r = e.exception match {
          case null =>
            val msg = "予期しないエラーが発生しました(ex==null)"; (msg, msg)
          // A body that parses as a JSON map selects a fixed message for each listed result code;
          // other codes get generic text with the server's message appended.
          case ex: Not200Exception =>
            ex.json.flatMap { jsonStr =>
              Json.safeUnmarshal[Map[String, Any]](jsonStr).map { jsonMap =>
                val msg: String = jsonMap.getOrElse("result", "") match {
                  case "WIDP_ATTESTATION_0004" => "オプション情報キャッシュの取得に失敗しました。"
                  case "WIDP_ATTESTATION_0005" => "指定されたパスキーは既に登録済みです。"
                  case "WIDP_ASSERTION_0004" => "オプション情報キャッシュの取得に失敗しました。"
                  case "WIDP_ASSERTION_0006" => "指定されたパスキーは登録されていません。"
                  case "WIDP_ASSERTION_0008" => "ログインIDの取得に失敗しました。"
                  case _ => s"通信エラーが発生しました。${jsonMap.getOrElse("message", "")}" +
                    "\nしばらくしてから再度操作を行ってください。それでも解決しない場合は、ネットワーク機器・設定をご確認ください。"
                }
                (msg, s"通信エラーが発生しました。res=${ex.code}, result=${jsonMap.getOrElse("result", "")}, message=${jsonMap.getOrElse("message", "")}")
              }
            }.getOrElse{
              // Reached when there is no body or the body does not parse as a map, so only the
              // status code is reported.
              val msg = s"通信エラーが発生しました。res=${ex.code}"
              (msg,msg)
            }
          case ex:SocketTimeoutException =>
            val msg = "通信がタイムアウトしました。\nしばらくしてから再度操作を行ってください。\nそれでも解決しない場合は、ネットワーク機器・設定をご確認ください。"
            (msg, msg)
          case _ =>
            val msg = s"通信エラーが発生しました。${e.exception.getClass.getName}\nしばらくしてから再度操作を行ってください。\nそれでも解決しない場合は、ネットワーク機器・設定をご確認ください。"
            (msg, msg)
        }
        r
      // Catches any other PostError subtype and reports only its class name.
      case err =>
        val msg = s"予期しないエラーが発生しました(err=${err.getClass.getName})"
        (msg, msg)
    }
  }
}
