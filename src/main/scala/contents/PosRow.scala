/*
 * Level-2 row for one position, keyed by its position ID, which shows a lock icon when locked and
 * bases expansion on the position's close orders.
 */
package contents

import raptor.Position
import ui.Table
import app.Images
import app.Icon

class PosRow(val src: Position, model: PositionModel) extends ComRow {
  val cp = src.symbolCode
  val posId = src.positionId
  val midashi = 2
  val closeOrderId = ""

  def id: Any = src.positionId

  /**
   * Status 1 is locked and 2 unlocked; any other value is neither.
   */
  def isLocked = src.positionLockStatus == 1
  def isUnlocked = src.positionLockStatus == 2

  /** Specifying mark. Return null if no icon */
  override def mark: Icon = 
    if (isLocked) Images('lock) else null

  /** Specifying expanded type. */
  override def expandState: Int = {
    val option = model._raptor.orderDB.closeOrderBundleMapForUI.get.apply(src.positionId)
    // With close orders, the row is open if model.openPosId holds the position ID, else closed;
    // with none, it cannot expand.
    option match {
      case Some(x) =>
        if (model.openPosId.contains(src.positionId))
           Table.EXPAND_OPEN
        else
           Table.EXPAND_CLOSE
      case None => Table.UNEXPANDABLE
    }
  }
}
