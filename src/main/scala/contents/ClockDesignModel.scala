/*
 * Keeps clock colours separately for each colour theme. init gives every theme in
 * ColorTheme.themeMap a mutable map, filled from that theme's "clock_custom" style data and
 * overlaid with any entry for its code in the given parameters. text and bg read and write the
 * active theme's map. toMap makes an immutable copy for saving, and the companion builds models
 * from defaults, from another model or from a parsed value.
 */
package contents

import app.ColorTheme
import scala.collection.mutable.HashMap

class ClockDesignModel {
  /**
   * Null until init runs, so getValue and setValue need init first.
   */
  private var allData:Map[String,HashMap[String,String]] = _
    
  def text:String = getValue("text_color")
  def text_= (s:String) = setValue("text_color",s)
  
  def bg:String = getValue("bg")
  def bg_= (s:String) = setValue("bg",s)
  
  def getValue(key:String):String = {
    val theme = ColorTheme.getActiveThemeCode
    allData(theme)(key)
  }
  
  def setValue(key:String, v:String) = {
    val theme = ColorTheme.getActiveThemeCode
    allData(theme) += (key -> v)
  }
  
  def init(param:Map[String,Map[String,String]]):Unit = {
    allData = ColorTheme.themeMap.map{case(c,ct) =>
      val data = HashMap.empty[String,String]
      data ++= ct.styleData("clock_custom")
      param.get(ct.code).foreach(p => data ++= p)
      (ct.code -> data)
    }
  }
  
  def toMap:Map[String,Map[String,String]] = {
    allData.map{case (k,v) => k -> v.toMap}
  }
  
}

object ClockDesignModel {
  def apply():ClockDesignModel = {
    val r = new ClockDesignModel
    r.init(Map.empty)
    r
  }
  def apply(src:ClockDesignModel):ClockDesignModel = {
    val r = apply()
    r.init(src.toMap)
    r
  }
  
  def parse(s:Option[Any]):ClockDesignModel = {
    val r = apply()
    s match {
      // None or any non-map value keeps the theme defaults set by apply().
      case Some(map:Map[_,_]) => r.init(map.asInstanceOf[Map[String,Map[String,String]]].toMap)
      case _ => //no action
    }
    r
  }
}
