/*
 * Two mutable counters keyed by CP: CPCounter keeps one count per key and CPSideCounter a (BUY,
 * SELL) pair, each dropping a key once its counts run out, so toSet and exists see only keys still
 * counted.
 */
package raptor

import RSide._
import scala.collection.mutable.HashMap

class CPCounter {
  private val map: HashMap[CP, Int] = HashMap()
  def toSet() = map.keySet
  /**
   * Removing an absent key does nothing, and a count of 1 or less deletes the entry rather than
   * storing 0.
   */
  def remove(cp: CP): Unit = map.get(cp) match {
    case None =>
    case Some(i) if i <= 1 => map.remove(cp)
    case Some(i) => map.put(cp, i - 1)
  }
  def add(cp: CP) = map.get(cp) match {
    case None => map.put(cp, 1)
    case Some(a) => map.put(cp, a + 1)
  }
  def exists(cp: CP) = map.contains(cp)
  def clear() = map.clear()
  override def toString() = map.map { case (k, v) => s"${k}:${v}" }.mkString(",")
}

class CPSideCounter {
  private val map: HashMap[CP, (Int, Int)] = new HashMap()

  def toSet() = map.keySet

  def remove(cp: CP, side: RSide) = map.get(cp).foreach { a =>
    val v = side match {
      case BUY => (a._1 - 1, a._2)
      case SELL => (a._1, a._2 - 1)
    }
    // Deletes only when both sides are at or below zero: (1,0) minus BUY deletes, while (1,1)
    // minus SELL keeps (1,0).
    if (v._1 <= 0 && v._2 <= 0) map -= cp else map(cp) = v
  }

  def add(cp: CP, side: RSide) = map.get(cp) match {
    case None => map += cp -> (side match { case BUY => (1, 0); case SELL => (0, 1) })
    case Some(a) => map(cp) = side match {
      case BUY => (a._1 + 1, a._2)
      case SELL => (a._1, a._2 + 1)
    }
  }

  def exists(cp: CP) = map.contains(cp)

  def exists(cp: CP, side: RSide) = map.get(cp) match {
    case Some(a) => (side match { case BUY => a._1; case SELL => a._2 }) > 0
    case None => false
  }

  def count(cp: CP, side: RSide) = map.get(cp) match {
    case Some(a) => side match { case BUY => a._1; case SELL => a._2 }
    case None => 0
  }
}
