/*
 * Closed set of decoration kinds a chart can carry; being sealed, matches on it are checked for
 * exhaustiveness.
 */
package chart

sealed abstract class ChartDecoratorType

object ChartDecoratorType {
  case object TrendLine extends ChartDecoratorType
  case object Alert extends ChartDecoratorType
  case object Position extends ChartDecoratorType
  case object Comment extends ChartDecoratorType
  case object Order extends ChartDecoratorType
}
