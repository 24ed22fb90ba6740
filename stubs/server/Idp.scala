// Stand-in for the broker's IdP (passkey identity provider; not the broker's code), under
// <idpServerURL> = http://127.0.0.1:<httpPort>/idp: /attestation/options|result register a passkey
// for a logged-in session, /assertion/options|result check a passkey assertion and hand out the
// authorizationCode that loginService/passkeyLogin takes. The stand-in's credential is a shared
// secret: signature = HMAC-SHA256(secret, authenticatorData || SHA-256(clientDataJSON)), matching
// stubs.passkey.Authenticator (the stand-in for the device authenticator). Errors are HTTP 400 with
// {result, message}.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import scala.collection.mutable
import Common._
import Server.Reply

object Idp {
  val rpId = "127.0.0.1"
  /** credential id -> (login id, secret) */
  val credentials = mutable.Map[String, (String, Array[Byte])]()
  /** challenge token -> (challenge, login id or "" for assertions) */
  val challenges = mutable.Map[String, (String, String)]()
  /** authorizationCode -> (login id, challenge token) */
  val authorizations = mutable.Map[String, (String, String)]()
  private var seeded = false

  def b64(b: Array[Byte]) = Base64.getUrlEncoder.withoutPadding.encodeToString(b)
  def unb64(s: String) = Base64.getUrlDecoder.decode(s)
  def sha256(b: Array[Byte]) = java.security.MessageDigest.getInstance("SHA-256").digest(b)
  def hmac(key: Array[Byte], b: Array[Byte]) = {
    val m = javax.crypto.Mac.getInstance("HmacSHA256"); m.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256")); m.doFinal(b)
  }
  def fail(code: String, msg: String) = Server.json(Map("result" -> code, "message" -> msg), 400)

  def handle(ex: HttpExchange, req: Map[String, Any]): Reply = {
    if (!seeded) { seeded = true; maps(Server.data, "passkeys").foreach(p => credentials(str(p, "credentialId")) = (str(p, "loginId"), unb64(str(p, "secret")))) }
    val h = ex.getRequestHeaders
    def header(k: String) = Option(h.getFirst(k)).getOrElse("")
    ex.getRequestURI.getPath.stripPrefix("/idp") match {
      case "/attestation/options" =>
        PullApi.sessions.get(header("X-RAPTOR-SESID")) match {
          case None => fail("WIDP_ATTESTATION_0001", "セッションが無効です")
          case Some(s) =>
            val (token, challenge) = (randomToken(), b64(randomToken().getBytes))
            challenges(token) = (challenge, s.account.loginId)
            Server.json(Map("rp" -> Map("id" -> rpId, "name" -> "stand-in"),
              "user" -> Map("id" -> b64(s.account.loginId.getBytes("UTF-8")), "name" -> s.account.loginId, "displayName" -> s.account.name),
              "challenge" -> challenge, "timeout" -> 60000, "attestation" -> "none",
              "authenticatorSelection" -> Map("residentKey" -> "required", "userVerification" -> "required", "authenticatorAttachment" -> "platform"),
              "pubKeyCredParams" -> List(Map("type" -> "public-key", "alg" -> -7)),
              "excludeCredentials" -> credentials.filter(_._2._1 == s.account.loginId).keys.map(id => Map("id" -> id, "type" -> "public-key")).toList),
              headers = Map("X-CHALLENGE-TOKEN" -> token))
        }
      case "/attestation/result" =>
        val cred = map(map(req, "publicKey"), "credential")
        val resp = map(cred, "response")
        challenges.remove(header("X-CHALLENGE-TOKEN")) match {
          case None => fail("WIDP_ATTESTATION_0004", "challenge unknown")
          case Some(_) if credentials.contains(str(cred, "id")) => fail("WIDP_ATTESTATION_0005", "already registered")
          case Some((challenge, loginId)) =>
            val client = util.Json.unmarshal(new String(unb64(str(resp, "clientDataJSON")), "UTF-8")).asInstanceOf[Map[String, Any]]
            // The attestation object is read here as base64url-encoded JSON carrying rpId and the
            // raw secret under "key", whereas a WebAuthn attestation object is CBOR holding
            // authenticator data with a public key.
            val att = util.Json.unmarshal(new String(unb64(str(resp, "attestationObject")), "UTF-8")).asInstanceOf[Map[String, Any]]
            if (str(client, "challenge") != challenge || str(client, "type") != "webauthn.create" || str(att, "rpId") != rpId)
              fail("WIDP_ATTESTATION_0006", "attestation does not match")
            else {
              credentials(str(cred, "id")) = (loginId, unb64(str(att, "key")))
              Common.log(s"passkey registered for $loginId: ${str(cred, "id")}")
              Server.json(Map("success" -> true))
            }
        }
      case "/assertion/options" =>
        val (token, challenge) = (randomToken(), b64(randomToken().getBytes))
        challenges(token) = (challenge, "")
        Server.json(Map("rpId" -> rpId, "challenge" -> challenge, "timeout" -> "60000", "userVerification" -> "required",
          "allowCredentials" -> List()), headers = Map("X-CHALLENGE-TOKEN" -> token))
      case "/assertion/result" =>
        val resp = map(req, "response")
        val token = header("X-CHALLENGE-TOKEN")
        (challenges.remove(token), credentials.get(str(req, "id"))) match {
          case (None, _) => fail("WIDP_ASSERTION_0004", "challenge unknown")
          case (_, None) => fail("WIDP_ASSERTION_0006", "passkey not registered")
          case (Some((challenge, _)), Some((loginId, secret))) =>
            val clientBytes = unb64(str(resp, "clientDataJSON"))
            val client = util.Json.unmarshal(new String(clientBytes, "UTF-8")).asInstanceOf[Map[String, Any]]
            val authData = unb64(str(resp, "authenticatorData"))
            // Only the challenge, the type, the rpId hash in the first 32 bytes of
            // authenticatorData and the signature are checked here; the clientData origin, the
            // user-presence and user-verification flags and the signature counter, which a
            // WebAuthn relying party also checks, are ignored.
            val good = str(client, "challenge") == challenge && str(client, "type") == "webauthn.get" &&
              java.util.Arrays.equals(authData.take(32), sha256(rpId.getBytes("UTF-8"))) &&
              java.util.Arrays.equals(unb64(str(resp, "signature")), hmac(secret, authData ++ sha256(clientBytes)))
            if (!good) fail("WIDP_ASSERTION_0005", "assertion does not verify")
            else if (!Trading.accounts.contains(loginId)) fail("WIDP_ASSERTION_0008", "login id unknown")
            else {
              val code = randomToken()
              authorizations(code) = (loginId, token)
              Server.json(Map("authenticated" -> true, "authorizationCode" -> code))
            }
        }
      case _ => Reply(404, Array.emptyByteArray)
    }
  }
}
