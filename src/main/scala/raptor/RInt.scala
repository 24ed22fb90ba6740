/*
 * Wraps a Long as an ordered RValue whose equality also accepts plain Int and Long numbers, and
 * supplies a CanEqual instance so RInt == Int compiles under strict equality.
 */
package raptor

 object RInt {
  def apply(value: Long) = new RInt(value)
  implicit val eqInt: CanEqual[RInt, Int] = CanEqual.derived
}
final class RInt(val value: Long) extends RValue with Ordered[RInt] with Equals {
  def signum: Int = value.signum
  /**
   * On a tie, both max and min return this.
   */
  def max(that: RInt): RInt = {
    val c = this compare that
    if (c < 0) that else this
  }
  def min(that: RInt): RInt = {
    val c = this compare that
    if (c > 0) that else this
  }
  def asInt() = this.value.toInt
  def asLong() = this.value
  def asString() = this.value.toString
  /**
   * Orders by the sign of the difference, so 5 against 3 gives 1 and equal values give 0.
   */
  def compare(that: RInt): Int = (this.value - that.value).signum
  override def hashCode() = value.hashCode()
  def canEqual(other: Any): Boolean = other.isInstanceOf[RInt] || other.isInstanceOf[Int] || other.isInstanceOf[Long]
  override def equals(other: Any) = other match {
    case that: RInt => this.value == that.value
    //Consider numerical equality between Int and Long
    case that: Int => this.value == that.toLong
    case that: Long => this.value == that
    case _ => false
  }
  override def toString() = this.value.toString
}
