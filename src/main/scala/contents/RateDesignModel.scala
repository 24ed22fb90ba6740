/*
 * Holds the rate display's color settings for each theme. init builds one mutable map per theme
 * code from the theme's "rate_custom" style data, then overlays the entries given for that code.
 * The four accessors read and write the map of whichever theme is active at call time. toMap
 * exports every theme as immutable maps, which the copying apply and parse feed back into init.
 */
package contents

import app.ColorTheme
import scala.collection.mutable

class RateDesignModel {
  private var allData: Map[String, mutable.HashMap[String, String]] = _
  def textCP = getValue("cp_color")
  def textCP_=(s: String) = setValue("cp_color", s)
  def textBID = getValue("bid_color")
  def textBID_=(s: String) = setValue("bid_color", s)
  def textASK = getValue("ask_color")
  def textASK_=(s: String) = setValue("ask_color", s)
  def bg = getValue("bg")
  def bg_=(s: String) = setValue("bg", s)

  /**
   * Throws NoSuchElementException if the active theme code or the key is absent, because both
   * lookups use Map apply.
   */
  private def getValue(key: String): String = {
    val theme = ColorTheme.getActiveThemeCode()
    allData(theme)(key)
  }

  private def setValue(key: String, v: String) = {
    val theme = ColorTheme.getActiveThemeCode()
    allData(theme) += key -> v
  }

  def init(param: Map[String, Map[String, String]]) {
    allData = ColorTheme.themeMap.map{ case (name, ct) =>
      val data = new mutable.HashMap[String, String]
      data ++= ct.styleData("rate_custom")
      param.get(ct.code).foreach{ p => 
        data ++= p
      }
      ct.code -> data
    }
  }

  def toMap = {
    allData.map{ case (k, v) => k -> v.toMap }
  }
}

object RateDesignModel {

  /**
   * None gives a model that holds only each theme's style defaults.
   */
  def parse(s: Option[Any]): RateDesignModel = {
    s.map{ case s:Map[String, Map[String, String]] =>
      val r = RateDesignModel()
      r.init(s)
      r
    }.getOrElse(RateDesignModel())
  }

  /**
   * Copies through toMap and init, so later edits to either model never reach the other.
   */
  def apply(src: RateDesignModel): RateDesignModel = {
    val r = apply()  
    r.init(src.toMap)
    r
  }

  def apply(): RateDesignModel = {
    val r = new RateDesignModel
    r.init(Map.empty)
    r
  }
  
}
