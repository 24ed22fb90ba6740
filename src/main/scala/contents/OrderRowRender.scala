/*
 * Draws one order row that spans several lines, one per sub-order o1 to o3 of its source. height
 * sizes the row from the line count, and paint splits that height back into equal lines and asks
 * getValue for each visible cell. getValue caches built strings on the OrderRow, so later repaints
 * reuse them.
 */
package contents

import app.ColorTheme
import java.awt.Color
import raptor.ROrderType
import ui._
import ui.UI._

class OrderRowRender(table:Table) extends RowRender {

  /**
   * Colours come from the 'table_row theme style, with the second argument as each default.
   */
  protected var style       = ColorTheme.style('table_row).get
  protected var color       = style.asColor('color, Color.WHITE)
  protected var oddbg       = style.asColor('oddbg,  Color.WHITE)
  protected var selectedColor = style.asColor('selected_color, Color.BLACK)
  protected var selectedBg    = style.asColor('selected_bg,    Color.WHITE)

  var isEditing = false 

  def height:Int = {
    val src = data.asInstanceOf[OrderRow].src
    // One regular line height per sub-order; e.g. count 2 at 16 px gives 32, plus twice the
    // padding for a repeat-time order.
    var h = src.count * table.tableFont.regularLineHeight
    if(src.o1.isRepeatTimeOrder){
      h += OrderList.repeatTimeOrderPaddingTop * 2 // 繰り返し時間注文は上下に余白追加
    }
    h
  }

  def paint(g:Graph, _x:Int, _y:Int, w:Int, h:Int):Unit = {
    // Filled over the scrolled visible band rather than from _x, so the on-screen part of the row
    // is covered.
    val areaL = table.tableView.scrollLeft
    val areaR = table.tableView.scrollLeft + w
    // Selection wins over odd-row striping; unselected even rows stay unfilled.
    val bg = if(isSelected){
               selectedBg
             } else if((rowIndex & 1)!=0) {
               oddbg 
             } else {
               null
             }
    if(bg!=null){
      g.color = bg
      g.g2.fillRect(areaL, _y, w, h) //背景の塗り潰し
    }

    val order = data.asInstanceOf[OrderRow]
    val lineCount = order.src.count
    // Removes the padding that height added before dividing; e.g. h 52, padding 10 and 2 lines
    // give 16 px per line.
    val lineH = if(order.src.o1.isRepeatTimeOrder){
                  (h - OrderList.repeatTimeOrderPaddingTop*2) / lineCount 
                } else {
                  h / lineCount 
                } //１行の高さ
    var y = _y
    if(order.src.o1.isRepeatTimeOrder){
      y += OrderList.repeatTimeOrderPaddingTop 
    }
    for(i <- 1 to lineCount) {
      // Fixes row and line i, leaving a lookup by column ID.
      val valBox = getValue(order)(i)_  //表示文字列の作成
      var colL = _x
      for{ col <- table.model.visibleColumns } {
        val colR = colL + col.width
        // Cells outside the visible band are skipped, but colL still advances past them so later
        // columns stay in place.
        if(areaL < colR && colL < areaR){
          //可視範囲内にあるセルのみ描画
          val value = valBox(col.id)
          // Text is inset 10 px on each side, with the width clamped at 0 for narrow columns.
          val x = colL + 10
          val w = (col.width-20) max 0
          g.color = if(isSelected){
                      selectedColor
                    } else {
                      color
                    }
          // The sub-context made here is undone by restore before the next cell.
          g.create(x, y, w, lineH)
          col.paint(table, this, value, g, w, lineH) //テキスト描画
          g.restore()
        }
        colL = colL + (col.width + table.columnGap)
      }
      y = y + lineH
    }
  }

  /**
   * 表示文字列を作成します
   */
  def getValue(row:OrderRow)(n:Int)(columnID:Symbol):Any = {
    val src = row.src
    val format = table.tool.raptor.fmtForUI

    /**
     * 決済順序の表示文字列を返します。
     * 結果はキャッシュされます。
     */
    def closeSoText(row:OrderRow, o:raptor.Order):String = {
      // An empty string is stored when both settings are null, so later calls stop here; e.g.
      // closeSeq 2 with closeOption 2 yields "LIFO 後回し".
      if(row.closeSoText!=null) {
        row.closeSoText
      } else if(o.closeSeq!=null || o.closeOption!=null){
        row.closeSoText = {
          val context = if(o.closeSeq==null) "" else o.closeSeq.asInt match {
            case 1 => "FIFO"
            case 2 => "LIFO"
            case 3 => "損益少ない順"
            case 4 => "損益多い順"
            case 5 => "pip損益少ない順"
            case 6 => "pip損益多い順"
            case _ => ""
          }
          if(o.closeOption==null) context else o.closeOption.asInt match {
            case 2 => s"$context 後回し"
            case _ => context
          }
        }
        row.closeSoText
      } else {
        row.closeSoText = ""
        row.closeSoText
      }
    }

    n match {
      case 1 => {
        val o = src.o1
        columnID match {
          case Symbol("no") => o.orderId
          case Symbol("lot") if(!isEditing) => format.lot(o.orderQty)
          case Symbol("bs") => o.buySellType
          case Symbol("date") => format.YMDHMS(o.orderReceivedDate)
          case Symbol("straddle") => o.straddle.asInt match {
              case 1 => "両建あり"
              case 2 => "両建なし"
            }
          case Symbol("div") => o.kubunText
          case Symbol("exec") if(!isEditing || o.orderType == ROrderType.TNARI) => { //成行の場合指値を編集できないようにする 
            if(row.execText1==null) row.execText1 = OrderList.execText(tool, o)
            row.execText1
          }
          case Symbol("expire") => {
            if(row.expireText1==null) row.expireText1 = o.expireText(format)
            row.expireText1
          }
          case Symbol("order") => closeSoText(row, o) //決済順序
          // Non-trigger orders return "" uncached; a trigger order without an activation time
          // shows the waiting label with its price.
          case Symbol("trig") => {
            if(row.trigText!=null) {
              row.trigText
            } else if(!o.orderType.isTrigSeries){
              ""
            } else if(o.activateDateTime==null){
              row.trigText = s"トリガ待機中 ${format(o.activatePrice)}"
              row.trigText
            } else {
              row.trigText = s"${format(o.activatePrice)} ${format.YMDHMS(o.activateDateTime)}"
              row.trigText
            }
          }
          case _ => ""
        }
      }
      case 2 => {
        val o = src.o2
        columnID match {
          case Symbol("bs") => o.buySellType
          case Symbol("div") => o.kubunText
          case Symbol("exec") if(!isEditing || o.orderType == ROrderType.TNARI) => { //成行の場合指値を編集できないようにする 
            if(row.execText2==null) row.execText2 = OrderList.execText(tool, o)
            row.execText2
          }
          case Symbol("expire") => {
            if(row.expireText2==null) row.expireText2 = o.expireText(format)
            row.expireText2
          }
          case _ => ""
        }
      }
      case 3 => {
        val o = src.o3
        columnID match {
          case Symbol("bs") => o.buySellType
          case Symbol("div") => o.kubunText
          case Symbol("exec") if(!isEditing) => { //編集中指値を編集できないようにする 
            if(row.execText3==null) row.execText3 = OrderList.execText(tool, o)
            row.execText3
          }
          case _ => ""
        }
      }
    }
  }

  /**
   * 行ヘッダの描画
   */
  override def paintRowHeader(g:Graph, x:Int, y:Int, w:Int, h:Int):Unit = {
    val bg = if(isSelected){
               selectedBg
             } else if((rowIndex & 1)!=0){
               oddbg
             } else {
               null
             }
    if(bg!=null){
      g.color = bg
      g.g2.fillRect(x, y, w, h) //背景の塗り潰し
    }
  }
}
