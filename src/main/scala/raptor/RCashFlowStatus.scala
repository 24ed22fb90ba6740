/*
 * Closed set of cash-flow statuses, each pairing a numeric code with the label toString returns;
 * the codes 1, 4, 5 and 8 are not contiguous.
 */
package raptor

sealed abstract class RCashFlowStatus(val code:Int,val text:String) extends RValue {
	override def toString():String = text
}

object RCashFlowStatus {
	case object BEGIN       extends RCashFlowStatus(1,"受付中")
	case object ESTABLISHED extends RCashFlowStatus(4,"成立")
	case object CANCEL      extends RCashFlowStatus(5,"取消")
	case object CORRECT     extends RCashFlowStatus(8,"訂正")

	val values = Array(BEGIN,ESTABLISHED,CANCEL,CORRECT).toSeq
	def getByCode(code:Int) = values.find(_.code == code).orNull
	/**
	 * An empty string yields null, an unmatched code yields null through orNull, and non-numeric
	 * text throws NumberFormatException from toInt.
	 */
	def parse(v:String):RCashFlowStatus = v match {
		case s if s.isEmpty => null
		case s => getByCode(s.toInt)
	}
}
