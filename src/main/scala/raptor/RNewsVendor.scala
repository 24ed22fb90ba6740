/*
 * Defines the news vendors as case objects carrying a numeric code, an id and display text, and
 * resolves one by code, id or string code, returning null rather than an Option when nothing
 * matches.
 */
package raptor

import scala.{ None, Some }
import scala.collection.Seq
import scala.Predef._

object RNewsVendor {
    case object KLUG extends RNewsVendor(1, "KLUG", "Klug")
    case object REUTERS extends RNewsVendor(2, "Reuters", "ロイター")
    case object GINEWS extends RNewsVendor(6, "GI", "FXi24")
    case object FXWAVE extends RNewsVendor(7, "FXWAVE", "FXi24")
    case object DAW_JONES extends RNewsVendor(8, "DowJones", "ダウ・ジョーンズ")

    val values = Array(KLUG, REUTERS, GINEWS, FXWAVE, DAW_JONES).toSeq

    def getByCode(code: Int) = values.find(_.code == code) match {
        case Some(a) => a
        case None => null
    }

    def getById(id: String) = values.find(_.id == id) match {
        case Some(a) => a
        case None => null
    }

    def parse(v: String): RNewsVendor = {
        v match {
            // Empty input gives null; non-numeric text throws from toInt, and an unknown number
            // also ends as null through getByCode.
            case x if x.isEmpty => null
            case _ => getByCode(v.toInt)
        }
    }
}

sealed abstract class RNewsVendor(val code: Int, val id: String, val text: String) extends RValue {
    override def toString = text
}
