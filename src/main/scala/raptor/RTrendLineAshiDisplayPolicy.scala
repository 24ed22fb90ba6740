/*
 * Defines a three-case policy keyed by an integer code, where parse turns a stored string such as
 * "3" into CURRENT_AND_UNDER.
 */
package raptor

sealed abstract class RTrendLineAshiDisplayPolicy(val code : Int , val text : String) extends RValue{
	override def toString = text
}
object RTrendLineAshiDisplayPolicy{
	case object ALL extends RTrendLineAshiDisplayPolicy(1 , "全て")
	case object CURREN_ONLY extends RTrendLineAshiDisplayPolicy(2 , "描画した足種のみ")
	case object CURRENT_AND_UNDER extends RTrendLineAshiDisplayPolicy(3 , "描画した足種以下全て")

	/**
	 * The order here sets the iteration order of values, but lookups match on code, not position.
	 */
	val values = Array(ALL ,CURREN_ONLY, CURRENT_AND_UNDER).toSeq
	def getByCode(code : Int) : RTrendLineAshiDisplayPolicy = values.find(_.code == code).orNull
	def parse(v:String) = if (v.isEmpty) null else getByCode(v.toInt)
}
