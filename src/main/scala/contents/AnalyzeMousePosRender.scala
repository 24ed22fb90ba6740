/*
 * Turns an AnalyzeMousePosRow into per-column display values keyed by the model's column symbols.
 * Plain log fields come straight from the record. Click-related columns read the parsed click
 * information and translate its codes into Japanese labels, showing "-" where a column does not
 * apply to that kind of click.
 */
package contents

import orderform.OrderClickInfoForQuickOrder
import orderform.OrderClickInfoForRatePanel
import orderform.OrderClickInfoForPositionList
import ui.RowData
import ui.SimpleRowRender
import ui.Table

class AnalyzeMousePosRender(table: Table) extends SimpleRowRender(table) {

  import AnalyzeMousePos._

  override def getValue(row: RowData): (Symbol) => Any = {
    row match {
      case r: AnalyzeMousePosRow =>
        (columnID: Symbol) => columnID match {
          case 'accessTime => r.src.accessTime
          case 'intervalDateTime => r.src.intervalDateTime
          case 'intervalMilliSec => r.src.intervalMilliSec
          case 'hostName => r.src.hostName
          case 'requestType => r.src.requestType
          case 'sessionId => r.src.sessionId
          case 'orderResult => r.src.orderResult
          case 'orderId => r.src.orderId
          case 'userAgent => r.src.userAgent

          case 'channel => r.src.orderClickInfo.channel
          case 'scrHashCode => r.src.orderClickInfo.scrHashCode.toString
          case 'scrName => r.src.orderClickInfo.scrName

          case 'isConfirm => getIsConfirmText(r.src.orderClickInfo)

          // Layout exists only for quick-order and rate-panel clicks, and unknown layout codes
          // fall back to パネル.
          case 'layout => r.src.orderClickInfo match {
            case oci: OrderClickInfoForQuickOrder => oci.layoutType match {
              case QuickOrder.LAYOUT_VERTICAL => "縦"
              case QuickOrder.LAYOUT_HORIZONTAL => "横"
              case QuickOrder.LAYOUT_PANEL => "パネル"
              case _ => "パネル"
            }

            case oci: OrderClickInfoForRatePanel => oci.layoutType match {
              case 0 => "パネル"
              case 1 => "一覧"
              case 2 => "伸縮パネル"
              case _ => "パネル"
            }

            case _ => "-"
          }

          // Resolved through cpMap; a code with no entry yields null.
          case 'cp => table.tool.raptor.cpMap.getOrElse(r.src.orderClickInfo.cpCode, null)

          case 'side => r.src.orderClickInfo.clickParam.side

          case 'btnType => getBtnTypeText(r.src.orderClickInfo)

          // The cell-size pair is shown as first-second, so (3, 2) becomes 3-2; other click kinds
          // show "-".
          case 'cellSize => r.src.orderClickInfo match {
            case oci: OrderClickInfoForRatePanel =>
              val cellSize = oci.cellSize
              s"${cellSize._1}-${cellSize._2}"

            case _ => "-"
          }

          // Ids missing from the name map show an empty string rather than "-".
          case 'rowMenuName => r.src.orderClickInfo match {
            case oci: OrderClickInfoForPositionList => {
              val rowMenuId = oci.rowMenuId
              s"${OrderClickInfoForPositionList.rowMenuNameMap.getOrElse(rowMenuId, "")}"
            }
            case _ => "-"
          }

          case 'rowMenuType => r.src.orderClickInfo match {
            case oci: OrderClickInfoForPositionList => {
              val rowMenuType = oci.rowMenuType
              s"${OrderClickInfoForPositionList.rowMenuTypeMap.getOrElse(rowMenuType, "")}"
            }
            case _ => "-"
          }

          // Formatted like cell size, so (120, 45) becomes 120-45.
          case 'mousePos => {
            val mousePos = r.src.orderClickInfo.clickParam.mousePos
            s"${mousePos._1}-${mousePos._2}"
          }

          case 'method => r.src.method
          case 'protocol => r.src.protocol
          case 'remoteAddr => r.src.remoteAddr
          case 'remotePort => r.src.remotePort
          case 'xForwadedFor => r.src.xForwadedFor
        }

      // Any other row type renders empty text in every column.
      case _ => (columnID: Symbol) => ""
    }
  }
}
