/*
 * Records a start position and an optional later one, and gives their offset as base minus point,
 * either as a pair or as the larger axis only.
 */
package chart

case class MoveFrom(val base: ChartDecoratorView.ClientPos) {
  private[this] var _moveTo: Option[ChartDecoratorView.ClientPos] = None

  def moveTo: Option[ChartDecoratorView.ClientPos] = this._moveTo

  def moveTo_=(value: ChartDecoratorView.ClientPos): Unit = {
    this._moveTo = Some(value)
  }

  def getDistance(p: ChartDecoratorView.ClientPos) = {
    (this.base._1 - p._1, this.base._2 - p._2)
  }

  def getDistanceTo = this.moveTo.map(this.getDistance)

  def getDistanceEither(p: ChartDecoratorView.ClientPos): Either[Int, Int] = {
    val (dx, dy) = this.getDistance(p)
    // Ties favour the vertical axis: base (0,0) and p (3,-3) give dx -3 and dy 3, so the result is
    // Right(3).
    if (dx.abs > dy.abs)
      Left(dx)
    else
      Right(dy)
  }

  def getDistanceEitherTo = this.moveTo map this.getDistanceEither

}
