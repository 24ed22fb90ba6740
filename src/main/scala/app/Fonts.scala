package app

import java.awt.Font
import scala.collection.mutable

/**
 * Font registry. An id is a family letter, the pixel size, then optional B (bold) / I (italic)
 * and "_FS": M = Japanese UI text, A = alphanumerics, N = news detail text (fixed pitch),
 * T = serif. The TTFs of AppConfig's fontData are not shipped, so each family maps to a logical
 * JDK font.
 */
object Fonts {
  private val cache = mutable.HashMap.empty[Symbol, FontInfo]
  private val idPattern = """([A-Z])(\d+)([BI]*)(_FS)?""".r

  val empty: FontInfo = new FontInfo(new Font(Font.DIALOG, Font.PLAIN, 12), true)

  def apply(id: Symbol): FontInfo = synchronized {
    cache.getOrElseUpdate(id, id.name match {
      case idPattern(family, size, flags, _) =>
        val name = family match {
          case "N" => Font.MONOSPACED
          case "T" => Font.SERIF
          case _ => Font.SANS_SERIF
        }
        val style = (if (flags.contains('B')) Font.BOLD else 0) | (if (flags.contains('I')) Font.ITALIC else 0)
        new FontInfo(new Font(name, style, size.toInt), true)
      case _ => empty
    })
  }
}
