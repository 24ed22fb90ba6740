/*
 * Keeps a chart's technical settings per kind plus the ordered list of kinds on display. toMap
 * stores the active codes and each configured kind's rows, and parse rebuilds a list from that
 * map.
 */
package chart.technical

import collection.mutable

/**
 * 1つのチャートのテクニカル。kind ごとの設定と、表示中の kind（追加順）を持つ。
 */
class TechnicalList(defaultCpCode: Int) {
  private val infos = mutable.HashMap.empty[TechnicalKind, TechnicalInfo]
  private val active = mutable.ListBuffer.empty[TechnicalKind]

  /** 設定が無ければ既定値で作る */
  def getTechnicalInfo(kind: TechnicalKind): TechnicalInfo =
    // Lazy creation also stores the defaults, so later edits to the returned rows persist.
    infos.getOrElseUpdate(kind, kind.createInfo(defaultCpCode))

  def replace(info: TechnicalInfo): Unit = infos(info.kind) = info

  /**
   * Adding an active kind twice keeps one entry at its first position.
   */
  def add(kind: TechnicalKind): Unit = if (!active.contains(kind)) active += kind
  def remove(kind: TechnicalKind): Unit = active -= kind
  def contains(kind: TechnicalKind) = active.contains(kind)
  /** 表示中のテクニカル（追加順） */
  def kinds: Seq[TechnicalKind] = active.toList

  def toMap: Map[String, Any] = Map(
    "active" -> active.map(_.code).toList,
    "params" -> infos.map { case (k, v) => k.code.toString -> v.toMap }.toMap)
}

object TechnicalList {
  /** toMap で保存したものから作る。知らないコードは捨てる */
  def parse(src: Option[Any], defaultCpCode: Int): TechnicalList = {
    val r = new TechnicalList(defaultCpCode)
    src.collect { case m: Map[String, Any] @unchecked =>
      m.get("params").collect { case ps: Map[String, Any] @unchecked =>
        ps.foreach { case (code, v) =>
          // Unknown codes and non-map entries are skipped. Rows are matched by id, so rows missing
          // from the saved map keep their defaults.
          for (k <- TechnicalKind.getByCode(code.toInt); pm <- Option(v).collect { case x: Map[String, Any] @unchecked => x }) {
            val info = r.getTechnicalInfo(k)
            info.params.foreach(p => pm.get(p.id).collect { case x: Map[String, Any] @unchecked => p.load(x) })
          }
        }
      }
      m.get("active").collect { case s: Seq[Any] @unchecked =>
        // Non-integer and unknown codes are dropped, and duplicates collapse through add.
        s.collect { case i: Int => i }.flatMap(TechnicalKind.getByCode).foreach(r.add)
      }
    }
    r
  }
}
