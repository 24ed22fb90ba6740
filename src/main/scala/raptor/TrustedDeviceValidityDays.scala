/*
 * Fixed trusted-device validity periods, each pairing an integer code with display text, looked up
 * by code or numeric string.
 */
package raptor

/**
 * 信頼済みデバイスの有効期限種別
 */
sealed abstract class TrustedDeviceValidityDays(val code:Int, val text:String) extends RValue {
  override def toString = text
}

object TrustedDeviceValidityDays {
  case object WEEK     extends TrustedDeviceValidityDays(1, "7日間")
  case object MONTH    extends TrustedDeviceValidityDays(2, "30日間")
  case object HALFYEAR extends TrustedDeviceValidityDays(3, "180日間")

  val values = Array(WEEK, MONTH, HALFYEAR).toSeq

  /**
   * Unknown codes, e.g. 4, yield null rather than an Option.
   */
  def getByCode(code:Int):TrustedDeviceValidityDays =
    values.find(_.code == code) match {
      case Some(a) => a
      case None => null
    }

  /**
   * Empty input gives null and "3" gives HALFYEAR, but non-numeric text makes toInt throw.
   */
  def parse(v:String) =
    if(v.isEmpty) null
    else getByCode(v.toInt)
}
