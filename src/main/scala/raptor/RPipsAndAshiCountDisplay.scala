/*
 * Defines a four-case display setting keyed by an integer code, with lookup from a code or from
 * its string form.
 */
package raptor

sealed abstract class RPipsAndAshiCountDisplay(val code : Int , val text : String) extends RValue{
	override def toString = text
}
object RPipsAndAshiCountDisplay{
	case object TOP_OR_BOTTOM extends RPipsAndAshiCountDisplay(1 , "上下に表示")
	case object END extends RPipsAndAshiCountDisplay(2 , "終点に表示")
	case object CENTER extends RPipsAndAshiCountDisplay(3 , "中央に表示")
	case object NOTHING extends RPipsAndAshiCountDisplay(4 , "非表示")

	val values = Array(TOP_OR_BOTTOM ,END, CENTER, NOTHING).toSeq
	/**
	 * Lookup is a linear search over values, so an unknown code such as 5 yields null rather than
	 * an exception.
	 */
	def getByCode(code : Int) : RPipsAndAshiCountDisplay = values.find(_.code == code).orNull
	def parse(v:String) = if (v.isEmpty) null else getByCode(v.toInt)
}
