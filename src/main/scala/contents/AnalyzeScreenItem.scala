/*
 * Screen entry identified by channel, name and hash-code item; equality and hashing cover all
 * three, which the model's duplicate check relies on.
 */
package contents

class AnalyzeScreenItem(val channel: String, val name: String, val hashCodeItem: AnalyzeHashCodeItem) extends Equals {

  override def canEqual(other: Any) = {
    other.isInstanceOf[AnalyzeScreenItem]
  }

  override def equals(other: Any) = {
    other match {
      case that: AnalyzeScreenItem => that.channel == channel && that.name == name && that.hashCodeItem == hashCodeItem
      case _ => false
    }
  }

  override def hashCode = {
    (channel, name, hashCodeItem).##
  }
}
