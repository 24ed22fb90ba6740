/*
 * Four fixed values with codes 1 to 4 and display labels; parse turns a decimal string into one of
 * them, or into null.
 */
package raptor

sealed abstract class ROrderDiv(val code:Int,val text:String) extends RValue {
	override def toString():String = text
}
object ROrderDiv {
	case object SELLBUY       extends ROrderDiv(1,"売買")
	case object REQUIDATION   extends ROrderDiv(2,"指定決済")
	case object CLOSE         extends ROrderDiv(3,"決済")
	case object SEARCHINGCLOSE extends ROrderDiv(4,"決済（検索用）")
	val values = Array(SELLBUY,REQUIDATION,CLOSE,SEARCHINGCLOSE).toSeq
	def getByCode(code:Int) = values.find(_.code == code).orNull
	/**
	 * For example "3" becomes CLOSE, "" and "9" become null, and "x" throws from toInt.
	 */
	def parse(v:String):ROrderDiv = v match {
		case s if s.isEmpty => null
		case s => getByCode(s.toInt)
	}
}
