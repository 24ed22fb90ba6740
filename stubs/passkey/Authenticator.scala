// Stand-in for the device's passkey authenticator that the client calls natively (the JNI
// component; not the vendor's code). Same JSON-string-in / JSON-string-out shape as the client's
// IDPServer.convertIDPToJNI* / convertJNIToIDP* helpers:
//   register(json)     - input from convertIDPToJNIRegist, output read by convertJNIToIDPRegist
//                        (id, clientDataJSON, attestation_object, transports)
//   authenticate(json) - input from convertIDPToJNIAuth, output read by convertJNIToIDPAuth
//                        (id, clientDataJSON, authenticatorData, signature, userHandle)
// A credential is a shared secret (the stand-in IdP checks an HMAC-SHA256 signature). The device
// starts with the "passkeys" of the stand-in's data file (-Dstub.data, default stubs/server/data.json)
// and keeps what it registers in -Dstub.passkeyFile (default target/stub-passkeys.json), read at each use.
// With no allowCredentials it signs with the credential registered last for the site.
package stubs.passkey

import java.util.Base64
import scala.collection.mutable

object Authenticator {
  /** credential id -> (rpId, user handle, secret), in the order the device got them */
  private val store = mutable.LinkedHashMap[String, (String, String, Array[Byte])]()
  private def file = java.nio.file.Paths.get(System.getProperty("stub.passkeyFile", "target/stub-passkeys.json"))
  /** The device's own registrations, as kept in the file. */
  private def saved: Seq[Map[String, Any]] = if (!java.nio.file.Files.exists(file)) Nil
    else parse(new String(java.nio.file.Files.readAllBytes(file), "UTF-8")).getOrElse("passkeys", Nil).asInstanceOf[Seq[Map[String, Any]]]

  private def b64(b: Array[Byte]) = Base64.getUrlEncoder.withoutPadding.encodeToString(b)
  private def unb64(s: String) = Base64.getUrlDecoder.decode(s)
  private def sha256(b: Array[Byte]) = java.security.MessageDigest.getInstance("SHA-256").digest(b)
  private def str(m: Map[String, Any], k: String) = m.get(k).map(v => if (v == null) "" else v.toString).getOrElse("")
  private def parse(json: String) = util.Json.unmarshal(json).asInstanceOf[Map[String, Any]]

  private def load(): Unit = synchronized {
    store.clear()
    val f = java.nio.file.Paths.get(System.getProperty("stub.data", "stubs/server/data.json"))
    if (java.nio.file.Files.exists(f)) {
      val data = parse(new String(java.nio.file.Files.readAllBytes(f), "UTF-8"))
      data.getOrElse("passkeys", Nil).asInstanceOf[Seq[Map[String, Any]]].foreach { p =>
        store(str(p, "credentialId")) = (str(p, "rpId"), b64(str(p, "loginId").getBytes("UTF-8")), unb64(str(p, "secret")))
      }
    }
    saved.foreach(p => store(str(p, "credentialId")) = (str(p, "rpId"), str(p, "userHandle"), unb64(str(p, "secret"))))
  }

  private def clientData(kind: String, challenge: String, rpId: String) =
    util.Json.marshal(Map("type" -> kind, "challenge" -> challenge, "origin" -> s"https://$rpId")).getBytes("UTF-8")

  def register(json: String): String = synchronized {
    load()
    val req = parse(json)
    val id = b64(java.util.UUID.randomUUID().toString.getBytes("UTF-8"))
    val secret = new Array[Byte](32)
    new java.security.SecureRandom().nextBytes(secret)
    val kept = Map("credentialId" -> id, "rpId" -> str(req, "rpId"), "userHandle" -> str(req, "userId"), "secret" -> b64(secret))
    Option(file.getParent).foreach(java.nio.file.Files.createDirectories(_))
    java.nio.file.Files.write(file, util.Json.marshal(Map("passkeys" -> (saved :+ kept))).getBytes("UTF-8"))
    val att = util.Json.marshal(Map("fmt" -> "none", "rpId" -> str(req, "rpId"), "key" -> b64(secret))).getBytes("UTF-8")
    util.Json.marshal(Map("id" -> id, "clientDataJSON" -> b64(clientData("webauthn.create", str(req, "challenge"), str(req, "rpId"))),
      "attestation_object" -> b64(att), "transports" -> "internal"))
  }

  /** Throws when the device holds no passkey for the relying party. */
  def authenticate(json: String): String = synchronized {
    load()
    val req = parse(json)
    val rpId = str(req, "rpId")
    val allowed = str(req, "allowCredentialIds").split(",").filter(_.nonEmpty).toSet
    val (id, (_, user, secret)) = store.toSeq.reverse.find { case (id, c) => c._1 == rpId && (allowed.isEmpty || allowed(id)) }
      .getOrElse(throw new IllegalStateException(s"no passkey for $rpId"))
    val cd = clientData("webauthn.get", str(req, "challenge"), rpId)
    // rpIdHash, flags (user present + verified), sign count 0
    val authData = sha256(rpId.getBytes("UTF-8")) ++ Array[Byte](0x05, 0, 0, 0, 0)
    val mac = javax.crypto.Mac.getInstance("HmacSHA256")
    mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"))
    util.Json.marshal(Map("id" -> id, "clientDataJSON" -> b64(cd), "authenticatorData" -> b64(authData),
      "signature" -> b64(mac.doFinal(authData ++ sha256(cd))), "userHandle" -> user))
  }
}
