/*
 * Mirrors the RCPrice4 iterator for CDecimal prices, and adds an adapter that turns each RCPrice4
 * into a CDecimal of its close.
 */
package chart

import technical.CDecimal

trait PriceIterator extends Iterator[CDecimal] {
  def hasNext: Boolean
  def next(): CDecimal
}

object PriceIterator {
  val empty = new PriceIterator {
    def hasNext: Boolean = false
    def next() = null
  }

  def fromBuffer(buf: Seq[CDecimal], startCo: Int, limit: Int): PriceIterator = {
    var co = startCo
    new PriceIterator {
      def hasNext: Boolean = co < limit
      // yields null for positions the buffer does not hold
      def next(): CDecimal = {
        val r = if (buf.isDefinedAt(co)) buf(co) else null
        co += 1
        r
      }
    }
  }

  def fromAshiClose(ashi: AshiIterator): PriceIterator = {
    new PriceIterator {
      def hasNext = ashi.hasNext
      // A null source entry stays null instead of being skipped, so positions remain aligned with
      // the source iterator.
      def next() = Option(ashi.next()).map(_.close).map(CDecimal(_)).getOrElse(null)
    }
  }
}
