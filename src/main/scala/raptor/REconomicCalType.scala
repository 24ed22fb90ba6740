/*
 * Defines the economic calendar sources, each with a numeric code and display text, resolves one
 * from an int or string code, and lists the currency codes that apply to it.
 */
package raptor

import util.Config

import scala.collection.Seq
import scala.Predef._

object REconomicCalType {

    case object DZH extends REconomicCalType(1, "FXi24")

    case object REUTERS extends REconomicCalType(2, "ロイター")

    val values = Array(DZH, REUTERS).toSeq

    def getByCode(code: Int): Option[REconomicCalType] = values.find(_.code == code)

    def parse(v: String) = {
        v match {
            case x if x.isEmpty => None
            // Non-numeric text throws from toInt, while an unknown number gives None.
            case _ => getByCode(v.toInt)
        }
    }
}

sealed abstract class REconomicCalType(val code: Int, val text: String) extends RValue {
    override def toString = text

    // 通貨コードの一覧を取得
    def getCurCodes(): Seq[REconomicCalCurCode] =
        if (Config.isFxMini)
            REconomicCalCurCode.values.filter(v => (v.target == null || v.target == this) && v.showMini)
        else
            REconomicCalCurCode.values.filter(v => v.target == null || v.target == this)
}
