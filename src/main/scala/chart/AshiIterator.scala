/*
 * Iterates RCPrice4 values by stepping an index from startCo up to, but not including, limit over
 * a buffer; the empty instance never yields.
 */
package chart

import raptor.RCPrice4

trait AshiIterator extends Iterator[RCPrice4] {
  def hasNext: Boolean
  def next(): RCPrice4
}

object AshiIterator {
  val empty = new AshiIterator {
    def hasNext: Boolean = false
    def next() = null
  }

  def fromBuffer(buf: collection.Seq[RCPrice4], startCo: Int, limit: Int): AshiIterator = {
    var co = startCo
    new AshiIterator {
      // Bounded by limit, not by the buffer's length.
      def hasNext: Boolean = co < limit
      // yields null for positions the buffer does not hold
      def next(): RCPrice4 = {
        val r = if (buf.isDefinedAt(co)) buf(co) else null
        co += 1
        r
      }
    }
  }
}
