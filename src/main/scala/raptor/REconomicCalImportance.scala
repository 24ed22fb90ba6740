/*
 * Defines three importance levels coded 0 to 2. Their display text comes from the "importance"
 * config map keyed by the code as a string, and code lookup and parsing return null when
 * unmatched.
 */
package raptor

import util.Config

/**
  * 経済指標重要度
  */
sealed abstract class REconomicCalImportance(val code:Int) extends RValue{
  def text:String= Config.get("importance").map {
    case a:Map[String,String]=> a.getOrElse(code.toString,"")
  }.getOrElse("")
}
object REconomicCalImportance{
  case object LOW extends REconomicCalImportance(0)
  case object MIDDLE extends REconomicCalImportance(1)
  case object HIGH extends REconomicCalImportance(2)

  val values:Seq[REconomicCalImportance] = Seq(LOW,MIDDLE,HIGH)

  def getByCode(code:Int):REconomicCalImportance={
    values.find(_.code == code) match {
      case Some(a) => a
      case None => null
    }
  }
  /**
   * Non-numeric input throws NumberFormatException from toInt, while an out-of-range number such
   * as "5" gives null.
   */
  def parse(v:String):REconomicCalImportance= v match {
    case _ if(v.isEmpty) => null
    case _ => getByCode(v.toInt)
  }

}
