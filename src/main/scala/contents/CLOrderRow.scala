package contents

import raptor.OrderBundle
import ui.Table
import raptor.Position

/**
 * Stands for already entered close order in opened position
 */
class CLOrderRow(pos: Position, val order: OrderBundle, model: PositionModel) extends PosRow(pos, model) {
  /**
   * Keyed by order id so it stays distinct from its parent PosRow.
   */
  override def id: Any = order.orderId
  override val closeOrderId = order.orderId
  override val isSelectable = false
  /**
   * Never expandable and no lock icon, even for a locked position.
   */
  override def expandState = Table.UNEXPANDABLE
  override def mark = null
}
