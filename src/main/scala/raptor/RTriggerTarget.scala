/*
 * Two trigger targets, BID coded 1 and ASK coded 2, looked up by code or numeric string.
 */
package raptor

sealed abstract class RTriggerTarget(val code: Int, val text : String) extends RValue {
  override def toString() = text
}
object RTriggerTarget {

    case object BID extends RTriggerTarget(1, "BID")
    case object ASK extends RTriggerTarget(2, "ASK")
	  
    val values = Array(BID, ASK).toSeq
    def getByCode(code : Int) = values.find(_.code == code) match { case Some(a) => a case None => null }
    /**
     * Empty input gives null; non-numeric input makes toInt throw.
     */
    def parse(v : String): RTriggerTarget = if (v.isEmpty) null else getByCode(v.toInt)
}
