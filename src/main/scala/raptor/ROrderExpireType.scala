/*
 * Fixed order expiry kinds, each pairing a numeric code with a display label, and lookups by code
 * or by numeric string.
 */
package raptor

sealed abstract class ROrderExpireType(
     val code:Int,
     val text:String
  ) extends RValue {

  override def toString():String = text
}

object ROrderExpireType {
  case object  DAY extends ROrderExpireType(1,"当日")
  case object  GTC extends ROrderExpireType(3,"無期限")
  case object  GTD extends ROrderExpireType(6,"時間指定")
  case object  GTDD extends ROrderExpireType(8,"日付指定")

  val values:Seq[ROrderExpireType] = Array(DAY,GTC,GTDD,GTD).toSeq

  def getByCode(code:Int):ROrderExpireType = {
    values.find(_.code == code) match {
      case Some(a) => a
      // Unknown codes, such as 2, yield null rather than throwing.
      case None => null
    }
  }

  /**
   * Empty input yields null, while non-numeric text makes toInt throw NumberFormatException.
   */
  def parse(v:String):ROrderExpireType = if (v.isEmpty) {null} else getByCode(v.toInt)
}
