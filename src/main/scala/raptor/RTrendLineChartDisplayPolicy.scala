/*
 * Defines three chart display policies coded 1 to 3 with Japanese labels, plus lookup by code and
 * parsing from a string, both returning null when unmatched.
 */
package raptor

/**
  * コンストラクタ
  * @param code コード
  * @param text テキスト
  */
sealed abstract class RTrendLineChartDisplayPolicy(val code:Int,val text:String) extends RValue{
  /**
   * Returning the label lets a policy be shown directly wherever it is converted to a string.
   */
  override def toString(): String = text
}
object RTrendLineChartDisplayPolicy{
  case object ALL extends RTrendLineChartDisplayPolicy(1,"全て")
  case object  TAB_ONLY extends RTrendLineChartDisplayPolicy(2,"描画したタブ")
  case object  CHART_ONLY extends RTrendLineChartDisplayPolicy(3,"描画したチャート")

  val values:Seq[RTrendLineChartDisplayPolicy] = Array(ALL,TAB_ONLY,CHART_ONLY).toSeq
  def getByCode(code:Int):RTrendLineChartDisplayPolicy={
    values.find(_.code == code) match {
      case Some(a) => a
      case None => null
    }
  }
  def parse(v:String):RTrendLineChartDisplayPolicy= v match {
    case _ if(v.isEmpty) =>null
    case _ => getByCode(v.toInt)
  }
}
