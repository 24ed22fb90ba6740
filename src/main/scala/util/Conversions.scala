package util

/** Implicit conversions. OpenOrder imports map2RichMap; none of its importers uses a RichMap member at present. */
object Conversions {
  class RichMap(val self: collection.Map[String, Any])
  implicit def map2RichMap(m: collection.Map[String, Any]): RichMap = new RichMap(m)
}
