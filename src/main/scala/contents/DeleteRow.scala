/*
 * Presents a cancellation order as a non-selectable table row, mapping each column ID to a value
 * read or formatted from the order.
 */
package contents

import ui._

/**
 * 取消行
 */
class DeleteRow(tool:UITool, val src:raptor.Order) extends RowData {
  def id = src.id

  override val isSelectable = false

  /** 指定されたカラムのデータを返します */ 
  def apply(columnID:Symbol):Any = columnID match {
    case Symbol("pos") => src.positionId
    case Symbol("no") => src.orderId
    case Symbol("currency") => src.symbolCode
    case Symbol("side") => src.buySellType
    case Symbol("div") => src.kubunText
    case Symbol("lot") => tool.raptor.fmtForUI.lot(src.orderQty)
    case Symbol("expire") => src.expireText(tool.raptor.fmtForUI)
    case Symbol("exec") => OrderList.execTextForDelete(tool, src)
  }
}
