package app

import raptor.Raptor

/**
 * The withdrawal PIN policy of the account (from passwordInfoDto) and the PIN the user chose to
 * keep on this machine (the secure file, per login id).
 */
class SecureSettingManager(raptor: Raptor) {
  private def info(k: String): String =
    Option(raptor.passwordInfoDto).flatMap(_.get(k)).map(String.valueOf).getOrElse("")

  def isNeedWithdrawalPw: Boolean = info("requireWithdrawalPasswordSetting") == "1"
  def isUseWithdrawalMfa: Boolean = info("useWithdrawalMfaFlag") == "1"

  private def loginId = Option(raptor.userInfoDto).flatMap(_.get("loginId")).map(String.valueOf).getOrElse("")
  private def entry: Map[String, Any] = SecureSettingManager.file.load().get(loginId) match {
    case Some(m: Map[String, Any] @unchecked) => m
    case _ => Map.empty
  }

  def getSaveType: Int = entry.get("saveType").collect { case i: Int => i }.getOrElse(SecureSettingManager.PW_SAVE_NOSAVE)
  def getPassword: String = entry.get("password").map(String.valueOf).getOrElse("")

  /** Keeps the PIN (PW_SAVE_SAVE) or forgets it (PW_SAVE_NOSAVE). */
  def setSave(saveType: Int, password: String): Unit = SecureSettingManager.file.update(loginId,
    if (saveType == SecureSettingManager.PW_SAVE_SAVE) Map("saveType" -> saveType, "password" -> password)
    else Map("saveType" -> saveType))
}

object SecureSettingManager {
  final val PW_SAVE_NOSAVE = 0
  final val PW_SAVE_SAVE = 1
  /** "secure.txt" is left out of the log screen's support export. */
  lazy val file = new SettingFile("secure.txt")
}
