/*
 * Identifies a sub chart by technical kind and ashi type. Equality and the hash use only the
 * packed id, kind.code * 100 + ashiType.code.
 */
package chart

import raptor.RCAshiType
import chart.technical.TechnicalKind

object RSubChartKey {
  def apply(kind: TechnicalKind, ashiType: RCAshiType) = new RSubChartKey(kind, ashiType)
}

class RSubChartKey(val kind: TechnicalKind, val ashiType: RCAshiType) extends Equals {
  override def hashCode = id.hashCode
  private val id: Long = kind.code * 100 + ashiType.code
  override def canEqual(other: Any) = other.isInstanceOf[RSubChartKey]
  override def equals(other: Any) = {
    if (other.isInstanceOf[RSubChartKey]) {
      val that = other.asInstanceOf[RSubChartKey]
      this.id == that.id

    } else false
  }
  override def toString = "SubChartKey(" + kind + "," + ashiType + ")"
}
