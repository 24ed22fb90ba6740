package chart

/** Resizing happens in a single axis. For orders the axis is given by the parent position. **/
abstract class RollOverTarget
/**
 * Case classes compare by value, so targets with the same ids are equal.
 */
object RollOverTarget {
  /** Position across entire timeline. **/
  case class Position(id: String) extends RollOverTarget
  /** Order matching certain interval. */
  case class Order(id: String, positionId: Option[String] = None) extends RollOverTarget
  /** Option to change agreement associated with position. */
  case class Agreement(positionId: String) extends RollOverTarget
}
