/*
 * Previews a drag of an order symbol. moved turns the drag distance into either a new horizontal
 * position fraction or a new price, and paint draws the symbol translucently at that spot with a
 * price label and a guide line. Non-changeable bundles can only move horizontally.
 */
package chart

import ui.UI.Graph
import ui.Style
import raptor.RDecimal

import ChartDecoratorView.OrderBundleSymbol
import ChartDecoratorView.OrderSymbol
import ChartDecoratorView.getSymbolRect
import ChartDecoratorView.getSymbolXWithPos

case class MoveOrderSymbol(target: OrderSymbol, bundleSymbol: OrderBundleSymbol)(override val from: MoveFrom)
  extends ChartDecoratorAction {

  /**
   * Left: new pos, Right: new price
   */
  def moved(view: ChartDecoratorView): Option[Either[Double, RDecimal]] = {
    // When the bundle is not changeable, only the x part of the distance is kept, wrapped as Left.
    val dir = if (bundleSymbol.bundle.isChangeable) from.getDistanceEitherTo else from.getDistanceTo map (d => Left(d._1))
    dir map {
      case Left(dx) =>
        // Clamped to 0..priceAreaLeft; e.g. symbol x 300 dragged by dx 50 gives 250, stored as 250
        // / priceAreaLeft.
        val newX = ((getSymbolXWithPos(target, target.pos)(view) - dx) max 0) min view.priceAreaLeft
        val newPos = (newX.toDouble / view.priceAreaLeft)
        Left(newPos)
      case Right(dy) =>
        val newPrice = view.clientToPrice(view.priceToClientPosY(target.price) - dy) max RDecimal(0)
        Right(newPrice)
    }
  }

  def paint(g: Graph)(view: ChartDecoratorView): Unit = {
    for (result <- moved(view)) {
      import Style._

      // The coordinate not being dragged keeps the target's current value.
      val (pos, price) = result.fold(d => (d, target.price), p => (target.pos, p))

      val rect = getSymbolRect(target, pos, view, price)
      val cx = rect.cx
      val cy = rect.cy

      g.transparent { g =>
        target.paintOn(cx, cy, g)
      }
      if (price.signum > 0) {
        val text = price.formatString
        g.font = view.design.crossLineFont

        g.color = target.bgColor
        val textWidth = g.g2.getFontMetrics.stringWidth(text)
        // Label goes right if it won't fit left, left if it won't fit right, otherwise to the side
        // matching where the drag began.
        val isLeft = if (rect.x < textWidth) false
        else if (view.priceAreaLeft - textWidth < rect.x2) true
        else from.base._1 > view.priceAreaLeft / 2
        if (isLeft) {
          g.draw(text, 0, 0, rect.x - 4, cy - 4, RIGHT, BOTTOM)
        } else {
          g.draw(text, rect.x2, 0, textWidth, cy - 4, LEFT, BOTTOM)
        }
        g.transparent { g =>
          // Line spans the width, leaving a 2-pixel gap on each side of the symbol.
          g.g2.drawLine(0, cy, cx - rect.w / 2 - 2, cy)
          g.g2.drawLine(cx + rect.w / 2 + 2, cy, view.width, cy)
        }
      }
    }
  }

}
