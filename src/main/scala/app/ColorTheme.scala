package app

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Properties
import scala.jdk.CollectionConverters._
import app.design.Designs
import ui.{Border, Style}

/**
 * One colour theme: the raw style table read from /theme/<code>.properties, whose keys are
 * "<styleId>.<key>". Values stay strings (Property parses colours "#RRGGBB", fonts, images,
 * numbers and booleans from them) except 'padding, "left,top,right,bottom" made a ui.Border, and
 * 'bgrender, the name of a Designs painter. A style's "proto" key names the styles it falls back
 * to, comma-separated. An empty value sets the key to null, hiding what a proto gives.
 */
class ColorTheme(val code: String) {
  private val table: Map[String, Map[String, String]] = {
    val p = new Properties
    val in = getClass.getResourceAsStream(s"/theme/$code.properties")
    try p.load(new InputStreamReader(in, StandardCharsets.UTF_8)) finally in.close()
    p.asScala.toSeq.map { case (k, v) =>
      val i = k.indexOf('.')
      (k.substring(0, i), k.substring(i + 1), v.trim)
    }.groupBy(_._1).map { case (id, kvs) => id -> kvs.map(a => a._2 -> a._3).toMap }
  }

  /** Raw key -> value strings of one style; empty for an unknown style. */
  def styleData(styleName: String): Iterable[(String, String)] = table.getOrElse(styleName, Map.empty)

  private val styles: Map[Symbol, Style] = {
    val made = table.map { case (id, kvs) =>
      Symbol(id) -> new Style(Symbol(id), (kvs - "proto").map { case (k, v) => Symbol(k) -> ColorTheme.value(k, v) })
    }
    for ((id, kvs) <- table; ps <- kvs.get("proto"))
      made(Symbol(id)).protos = ps.split(',').toSeq.map(p => made(Symbol(p.trim)))
    made
  }

  def style(id: Symbol): Option[Style] = styles.get(id)
}

/** Registry of the themes listed in /theme/themes.properties; the first listed is active. */
object ColorTheme {
  private def value(k: String, v: String): Any = k match {
    case _ if v.isEmpty => null
    case "padding" =>
      val a = v.split(',').map(_.trim.toInt)
      new Border(a(0), a(1), a(2), a(3))
    case "bgrender" => Designs.byName(v)
    case _ => v
  }

  private lazy val codes: Seq[String] = {
    val p = new Properties
    val in = getClass.getResourceAsStream("/theme/themes.properties")
    try p.load(in) finally in.close()
    p.getProperty("themes").split(',').toSeq.map(_.trim)
  }

  lazy val themeMap: Map[String, ColorTheme] = codes.map(c => c -> new ColorTheme(c)).toMap

  def getActiveThemeCode(): String = codes.head

  def style(id: Symbol): Option[Style] = themeMap(getActiveThemeCode()).style(id)
}
