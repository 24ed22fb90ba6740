/*
 * Closed set of cash-flow categories, each pairing an integer code with a Japanese label that
 * toString returns; the companion resolves categories from codes or numeric strings.
 */
package raptor

sealed abstract class RCashFlowDivision(val code: Int, val text : String) extends RValue {
	override def toString() = text
}
object RCashFlowDivision {
	case object DEPOSIT extends RCashFlowDivision(1, "預入金")
	case object COMMISSION extends RCashFlowDivision(2, "手数料調整金")
	case object TRANSFER extends RCashFlowDivision(3, "出金")
	case object EXCHANGE extends RCashFlowDivision(4, "為替調整金")
	case object SWAP extends RCashFlowDivision(5, "スワップ調整金")
	case object CAMPAIN extends RCashFlowDivision(6, "キャンペーン")
	case object ADJUSTMENT extends RCashFlowDivision(8, "調整額補正")
  
	val values = Array(DEPOSIT, COMMISSION, TRANSFER, EXCHANGE, SWAP, CAMPAIN, ADJUSTMENT).toSeq
	/**
	 * Yields null for unmatched codes, such as 7, which no category uses.
	 */
	def getByCode(code : Int) = values.find(_.code == code) match { case Some(a) => a case None => null }
	def parse(v : String): RCashFlowDivision = if (v.isEmpty) null else getByCode(v.toInt)
}
