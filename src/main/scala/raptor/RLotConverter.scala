/*
 * Converts lot counts to RDecimal with Config.lotFlen and back to Int, applying Config.lotRatioOpt
 * when it is set.
 */
package raptor

import util.Config

object RLotConverter {
  def toRDecimal(rlot:RInt):RDecimal = {
    if (rlot == null) {
      null
    } else {
      toRDecimal(rlot.asInt)
    }
  }

  def toRDecimal(lLot:Long):RDecimal = {
    new RDecimal(lLot, Config.lotFlen)
  }

  def toRDecimal(lot:Int):RDecimal = {
    new RDecimal(lot, Config.lotFlen)
  }

  def toInt(rLot:RDecimal):Int = {
    Config.lotRatioOpt match {
      // When a ratio is set, the value is multiplied by it before the Int conversion.
      case Some(lotRatio) => (rLot * lotRatio).toInt
      case None => rLot.toInt
    }
  }

}
