/*
 * Enumerates a two-case setting, each carrying an integer code and the text that toString returns.
 */
package raptor

sealed abstract class RBgColorDisplay(val code : Int , val text : String) extends RValue{
	override def toString = text
}
object RBgColorDisplay{
	case object ENABLE extends RBgColorDisplay(1 , "有効")
	case object DISABLE extends RBgColorDisplay(2 , "無効")

	val values = Seq(ENABLE ,DISABLE)
	def getByCode(code : Int) : RBgColorDisplay = values.find(_.code == code).orNull
	/**
	 * Empty input gives null, and non-numeric input throws NumberFormatException from toInt.
	 */
	def parse(v:String) = if (v.isEmpty) null else getByCode(v.toInt)
}
