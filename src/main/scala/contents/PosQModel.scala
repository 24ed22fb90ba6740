/*
 * Summarizes a selection of positions, each paired with a requested quantity. setPosQ replaces the
 * list and recomputes every derived var, and those vars stay stale until it is called again.
 * Subscribers added through onUpdate run only when fireUpdate is called explicitly, and each
 * handler consumes the event.
 */
package contents

import ui._
import scala.collection.immutable.Nil
import raptor.RSide
import raptor.Position
import raptor.CP

class PosQModel extends Eventer {

  private var _posQList: Seq[(Position, Int)] = Seq.empty[(Position, Int)]
  def iterator = _posQList.iterator
  var cpSet = Set.empty[CP]
  /**
   * Gives an arbitrary member when several symbol codes are present, and null when the set is
   * empty.
   */
  def cp = cpSet.headOption match {
    case Some(cp) => cp
    case _        => null
  }
  var sideSet = Set.empty[RSide]
  def posSide = sideSet.headOption match {
    case Some(s) => s
    case _       => null
  }
  def orderSide = sideSet.headOption.map { RSide.opposite } match {
    case Some(s) => s
    case _       => null
  }

  def isSingle = cpSet.size == 1 && sideSet.size == 1
  def isMulti = cpSet.size > 1 || sideSet.size > 1

  var isAvailable = false

  var sumLot = 0L
  var avrExecPrice: Option[BigDecimal] = None

  var posCount = 0L
  var hasLock = false

  def setPosQ(_posQ: Seq[(Position, Int)]) = {
    this._posQList = _posQ

    this.posCount = _posQ.length
    this.hasLock = _posQ.find { _._1.positionLockStatus == 1 }.isDefined

    this.cpSet = _posQ.groupBy { _._1.symbolCode }.map { _._1 }.toSet
    this.sideSet = _posQ.groupBy { _._1.side }.map { _._1 }.toSet

    // Empty input is unavailable; otherwise any requested quantity above its position's
    // exitPossibleQty, such as 5 against 3, makes the whole selection unavailable.
    this.isAvailable = _posQ match {
      case Nil => false
      case seq => {
        val isNotAvailable = seq.find {
          case (p, q) => {
            p.exitPossibleQty.asInt < q
          }
        } isDefined;
        !isNotAvailable
      }
    }

    if (this.isAvailable) {
      this.sumLot = _posQ.map { _._2 }.sum
      // Lot-weighted mean, only for one symbol with a positive total: lots 1 at 100 and 3 at 104
      // give 412/4 = 103, then floored to cp.decimalEffectiveDigit.
      this.avrExecPrice = (cpSet.size, sumLot) match {
        case (1, a) if a > 0 => {
          val sumExec = _posQ.map {
            case (p, lot) => p.execPrice.toBigDecimal * BigDecimal(lot)
          } sum;
          val a = sumExec / sumLot
          Option(a.setScale(cp.decimalEffectiveDigit, BigDecimal.RoundingMode.FLOOR))
        }
        case _ => None
      }
    } else {
      this.sumLot = 0L
      this.avrExecPrice = None
    }
  }

  def fireUpdate() {
    this.fireEvent(new Event('onUpdate, null))
  }

  def onUpdate(f: () => Unit) = {
    this.on('onUpdate) { e: Event =>
      { f(); e.consume }
    }
  }
}
