/*
 * Value key that pairs a screen hash code string with a numeric code; equality and hashing both
 * use the two fields together.
 */
package contents

class AnalyzeHashCodeItem(val scrHashCode: String, val cpCode: Int) extends Equals {

  override def canEqual(other: Any) = {
    other.isInstanceOf[AnalyzeHashCodeItem]
  }

  override def equals(other: Any) = {
    other match {
      case that: AnalyzeHashCodeItem => that.scrHashCode == scrHashCode && that.cpCode == cpCode
      case _ => false
    }
  }

  override def hashCode = {
    (scrHashCode, cpCode).##
  }
}
