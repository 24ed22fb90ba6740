/*
 * Previews a drag of a position symbol on the chart: the drag distance reported by the MoveFrom
 * becomes either a new horizontal fraction (Left) or a new clamped price (Right). Paint draws the
 * symbol semi-transparently at that spot, with a price label and a guide line.
 */
package chart

import ChartDecoratorView._
import raptor._
import ui.Style._
import ui._
import util.Config

case class MovePositionSymbol(target:PositionSymbol)(val from:MoveFrom) extends ChartDecoratorAction{
  val maxPrice = new RDecimal(Config.rateKetaMax,target.position.symbolCode.decimalEffectiveDigit)
  def moved(view:ChartDecoratorView):Option[Either[Double,RDecimal]] = 
    from.getDistanceEitherTo.map{
      case Left(dx) =>
        // Clamped to 0..priceAreaLeft, then normalised; e.g. x 100, dx -30 gives 130, and 130/400
        // is 0.325.
        val newX =
          (
            math.min(
              math.max(
                getSymbolXWithPos(target,target.pos)(view) - dx,
                0),
              view.priceAreaLeft)
          )
        val newPos = newX.toDouble / view.priceAreaLeft.toDouble
        Left(newPos)
      case Right(dy) =>
        val newPrice =
          // Moves the price in pixel space, then converts back and clamps it to 0..maxPrice.
          view.clientToPrice(view.priceToClientPosY(target.price) - dy).
            max(RDecimal(0)).min(maxPrice)
        Right(newPrice)
    }
  def paint(g:UI.Graph)(view:ChartDecoratorView){
    moved(view).foreach{moved =>
      // The coordinate not being dragged keeps the target's current value.
      val (pos,price) = moved.fold(x => (x,target.price) , y => (target.pos,y)) 
      val rect = getSymbolRect(target,pos,view,price)
      val cx = rect.cx
      val cy = rect.cy
      g.transparent{ g =>
        target.paintOn(cx,cy,g)
      }
      if(price.signum > 0){
        val text = price.formatString
        g.font = view.design.crossLineFont
        g.color = target.bgColor
        val textWidth = g.g2.getFontMetrics.stringWidth(text)
        // place the price label on the side of the symbol that has room for it
        val isPriceOnLeft =
          // Prefers the side with room; if both fit, the label goes left when the drag began right
          // of centre.
          if(rect.x < textWidth){
            false
          }else if(view.priceAreaLeft - textWidth < rect.x2 ){
            true
          }else{
            from.base._1 > view.priceAreaLeft / 2
          }
        if(isPriceOnLeft){
          g.draw(text,0,0,rect.x - 4 , cy - 4 , RIGHT,BOTTOM)
        }else{
          g.draw(text,rect.x2 ,0,textWidth, cy - 4 , LEFT,BOTTOM)
        }
        g.transparent{ g => 
          // Broken around the symbol with a 2px gap each side.
          g.g2.drawLine( 0 , cy , cx - rect.w / 2 - 2 , cy)
          g.g2.drawLine( cx + rect.w / 2 + 2 , cy , view.width , cy)
        }
      }
    }
  }
}
