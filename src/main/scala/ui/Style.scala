/*
 * Style maps symbol keys to arbitrary values and, for keys not in its own map, searches an
 * optional prototype list before returning a lazily evaluated default. refreshTree walks the
 * panel's component tree, reassigns each StyleCompo's style from ColorTheme by styleId, and then
 * calls onChangeStyle.
 */
package ui

import app.ColorTheme
import app.design.Designs.{BGRender, BGRenderEx, FrameRender}
import util.{Log, Property}

object Style extends Log {
  logTitle = "Attr"

  val LEFT = 0
  val RIGHT = 1
  val CENTER = 2
  
  val TOP = 0
  val BOTTOM = 1
  val BASELINE = 3

  /** resolve styles by style id across the component tree */
  def refreshTree(swing: SwingPanel): Unit =
    for (c <- swing.rootCompo.iterator if c.isInstanceOf[StyleCompo];
         c1 = c.asInstanceOf[StyleCompo]) {
      // Components whose styleId is null keep their current style but still receive onChangeStyle.
      if (c1.styleId != null) // may manually set
        c1.style = ColorTheme.style(c1.styleId) match {
          case Some(a) => a
          case None =>
            info(s"not found style id=${c1.styleId}")
            null
        }
      c1.onChangeStyle()
    }

  val empty = new Style(null, Map.empty)
}

class Style(val id: Symbol, val map: Map[Symbol, Any]) extends Property {
  var protos :Seq[Style] = null

  def apply(k: Symbol = null, whenNull: => Any): Any = if (protos == null) {
    map.get(k) match {
      case Some(a) => a
      case None => whenNull
    }
  } else
    map.get(k) match {
      case Some(a) => a
      case None =>
        // fall back to the prototypes in order, first non-null value wins
        var v: Any = null
        val it = protos.iterator
        while (it.hasNext && v == null) {
          // A prototype that has no value for the key returns null, so the search moves on to the
          // next prototype.
          v = it.next().apply(k, null)
        }
        if (v == null) whenNull else v
    }
  /**
   * A missing or null value gives None.
   */
  def asRender(k: Symbol) = Option(apply(k, null)).map(_.asInstanceOf[BGRender])
  def asRenderEx(k: Symbol) = Option(apply(k, null)).map(_.asInstanceOf[BGRenderEx])
  def asFrameRender(k: Symbol) = Option(apply(k, null)).map(_.asInstanceOf[FrameRender])
}
