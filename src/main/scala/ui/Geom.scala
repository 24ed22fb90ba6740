package ui

import java.awt.geom.Line2D
import util.Vector2

object Geom {
  def distance(p0:Position, p1:Position):Double = {
    val dx = p0.x - p1.x
    val dy = p0.y - p1.y
    Math.sqrt(dx*dx+dy*dy)
  }

  class Line(val p0:Position, val p1:Position) {
    val vector = Vector2.create(p0, p1)
    val length = distance(p0, p1)
    val nvector = vector.normalize

    /**
     * Signed distance of p from the line, provided nvector has unit length; the sign tells the
     * side.
     */
    def crossDistance(p:Position):Double = {
      val va = Vector2.create(p0, p)
      crossProduct(nvector, va)
    }
  }
  def dotProduct(v0:Vector2, v1:Vector2):Double = {
    v0.x * v1.x + v0.y * v1.y
  }
  def crossProduct(a:Vector2, b:Vector2):Double = {
    a.x * b.y - a.y * b.x
  }

  // Clips the line to the rectangle (0, 0)-(width, height); None if it lies completely outside.
  def clipLineByRect(line:Line2D, width:Double, height:Double):Option[Line2D] = {
    val _maxX = width
    val _maxY = height
    var p0 = PointD(line.getP1().getX(), line.getP1().getY())
    var p1 = PointD(line.getP2().getX(), line.getP2().getY())

    // An endpoint exactly on an edge is kept. Each check cuts only when
    // the segment crosses that edge, so DivideX never divides by a zero X span.
    if(p0.X > _maxX && p1.X <= _maxX) {
      // on the right
      p0 = LineD.DivideX(p0, p1, _maxX)
    }
    if(p1.X > _maxX && p0.X <= _maxX) {
      // on the right
      p1 = LineD.DivideX(p1, p0, _maxX)
    }
    if(p0.X < 0 && p1.X >= 0) {
      // on the left
      p0 = LineD.DivideX(p0, p1, 0)
    }
    if(p1.X < 0 && p0.X >= 0) {
      // on the left
      p1 = LineD.DivideX(p1, p0, 0)
    }
    
    // Y clipping works on points already clipped in X.
    if(p0.Y > _maxY && p1.Y <= _maxY) {
      // beyond height
      p0 = LineD.DivideY(p0, p1, _maxY)
    }
    if(p1.Y > _maxY && p0.Y <= _maxY) {
      // beyond height
      p1 = LineD.DivideY(p1, p0, _maxY)
    }
    if(p0.Y < 0 && p1.Y >= 0) {
      // below zero
      p0 = LineD.DivideY(p0, p1, 0)
    }
    if(p1.Y < 0 && p0.Y >= 0) {
      // below zero
      p1 = LineD.DivideY(p1, p0, 0)
    }

    // Judge the position again.
    val isOutOfRange = (p0.X > width && p1.X > width) || (p0.X < 0 && p1.X < 0) || (p0.Y > height && p1.Y > height) || (p0.Y < 0 && p1.Y < 0)
    if (isOutOfRange) { //The line is completely outside of the rect.
      None
    } else {
      Option(new Line2D.Double(p0.X, p0.Y, p1.X, p1.Y))
    }
  }

  class PointD(val X:Double, val Y:Double) {
    override def toString():String = {
      s"(${X},${Y})"
    }
  }
  object PointD {
    def apply(X:Double, Y:Double) = new PointD(X, Y)
  }
  class LineD(val p0:PointD, val p1:PointD) {
    def atRatio(ratio:Double):PointD = {
      // Linear interpolation between p0 and p1
      val x = p0.X + (p1.X - p0.X) * ratio
      val y = p0.Y + (p1.Y - p0.Y) * ratio
      new PointD(x, y)
    }
  }

  object LineD {
    def apply(p0:PointD, p1:PointD):LineD = {
      new LineD(p0, p1)
    }

    // Point on the line through p0 and p1 whose X equals x.
    def DivideX(p0:PointD, p1:PointD, x:Double): PointD = {
      val v0 = new PointD(p1.X - p0.X, p1.Y - p0.Y)  // AB
      val v1 = new PointD(p1.X - p0.X, 0)
      val vAD = new PointD(x - p0.X, 0)

      val ratio = ScalarVector(vAD) / ScalarVector(v1)
      val svA = ratio * ScalarVector(v0)
      val vA = MulVector(Unit(v0), svA)
      new PointD(
        p0.X + vA.X,
        p0.Y + vA.Y)
    }

    // Point on the line through p0 and p1 whose Y equals y.
    def DivideY(p0:PointD, p1:PointD, y:Double): PointD = {
      val v0 = new PointD(p1.X - p0.X, p1.Y - p0.Y)  // AB
      val v1 = new PointD(0, p1.Y - p0.Y)
      val vAD = new PointD(0, y - p0.Y)

      val ratio = ScalarVector(vAD) / ScalarVector(v1)
      val svA = ratio * ScalarVector(v0)
      val vA = MulVector(Unit(v0), svA)
      new PointD(
        p0.X + vA.X,
        p0.Y + vA.Y)
    }

    def MulVector(v:PointD, a:Double):PointD = {
      new PointD(
        v.X * a,
        v.Y * a
      )
    }
    def Unit(v:PointD):PointD = {
      val length = ScalarVector(v)
      new PointD(
        v.X / length,
        v.Y / length
      )
    }
    /**
     * The length is rounded to Float, so clipped points carry single precision error.
     */
    def ScalarVector(v:PointD):Float = {
      val dx = v.X
      val dy = v.Y
      Math.sqrt(dx*dx+dy*dy).toFloat
    }
  }
}
