/*
 * Typed reads over one untyped lookup: an implementer supplies apply, and each asX helper calls it
 * with the key and fallback, then converts the result by its runtime type, parsing strings into
 * numbers, symbols, colors or URIs.
 */
package util

import java.awt.{Color}
import java.net.URI

trait Property {
  def apply(k:Symbol = null, whenNull: =>Any):Any

  /**
   * A key counts as present only when the lookup with a null fallback yields a non-null value.
   */
  def contains(k:Symbol) = apply(k, null) != null

  import app.{Fonts,FontInfo, Images, Icon}
  import ui.Border
  /**
   * Strings are parsed with toInt, so "12" gives 12 and non-numeric text throws
   * NumberFormatException.
   */
  def asInt    (k:Symbol, whenNull: =>Int):Int = apply(k, whenNull) match {case i:Int => i; case x:String => x.toInt; case null => whenNull}
  def asString (k:Symbol, whenNull: =>String):String = apply(k, whenNull) match {case s:String => s; case null => null; case x => x.toString}
  def asSymbol (k:Symbol, whenNull: =>Symbol):Symbol = apply(k, whenNull) match {case s:Symbol => s; case s:String => Symbol(s); case null => null; case x => Symbol(x.toString)}
  def asColor  (k:Symbol):Color = asColor(k, null)
  def asColor  (k:Symbol, whenNull: =>Color):Color = apply(k, whenNull) match {case c:Color => c; case s:String => ColorUtil.parse(s); case _ => null}
  /**
   * A missing key gives Fonts.empty instead of null.
   */
  def asFont   (k:Symbol):FontInfo = {val s = asSymbol(k, null); if (s != null) Fonts( s ) else Fonts.empty}
  def asImage  (k:Symbol):Icon = {val s = asSymbol(k, null); if (s != null) Images(s) else null}
  def asBoolean(k:Symbol, whenNull: =>Boolean):Boolean = apply(k, whenNull) match {case b:Boolean => b; case s:String => s.toBoolean; case _ => whenNull}
  def asLong   (k:Symbol, whenNull: =>Long):Long = apply(k, whenNull) match {case b:Long => b; case s:String => s.toLong; case b:Int => b.toLong; case b:Float => b.toLong; case b:Double => b.toLong; case _ => whenNull}

  def asURI(k:Symbol):Option[URI] = {
    apply(k, null) match {
      case uri:URI => Some(uri)
      case uri:String => Some(new URI(uri))
      case _ => None
    }
  }
  def asBorder (k:Symbol):Option[Border] = apply(k, null) match {case b:Border => Some(b); case _ => None}

}
