/*
 * Wraps a Position as a table row keyed by its position id, with a lock mark when its lock status
 * is 1.
 */
package contents

import ui._
import raptor._
import raptor.Position

class SwapTransferRow(val src:Position, val _amount:RInt) extends RowData {
  override def id:Any = src.positionId
  override def apply(columnID:Symbol):Any = ""
  
  var amount = _amount

  def isLocked = src.positionLockStatus == 1
  def isUnlocked = src.positionLockStatus == 2
  override def mark = if(isLocked) app.Images('lock) else null
}
