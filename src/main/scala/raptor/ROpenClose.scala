/*
 * Three fixed values with codes 1 to 3, each carrying the label toString returns, found again from
 * a code or its decimal string.
 */
package raptor

sealed abstract class ROpenClose(val code:Int,val text:String) extends RValue {
	override def toString():String = text
}
object ROpenClose {
	case object NEW extends ROpenClose(1,"新規")
	case object SETTLE extends ROpenClose(2,"決済")
	case object FIFO extends ROpenClose(3,"FIFO")
	val values = Array(NEW,SETTLE,FIFO).toSeq
	/**
	 * Linear search over values; returns null rather than an Option when no code matches.
	 */
	def getByCode(code:Int) = values.find(_.code == code).orNull
	def parse(v:String):ROpenClose = v match {
		case s if s.isEmpty => null
		case s => getByCode(s.toInt)
	}
}
