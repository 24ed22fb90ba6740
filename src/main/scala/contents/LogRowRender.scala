/*
 * Gives cell values for LogRow rows: time formatted by fmtForUI.YMDHMS, other columns read from
 * SendLog; other row types show empty strings.
 */
package contents

import ui._

/**
 * 行描画クラス
 */
class LogRowRender(table:Table) extends SimpleRowRender(table) {

  override def getValue(row:RowData):(Symbol=>Any) = {
    row match {
      case row:LogRow => {
        case 'time => table.tool.raptor.fmtForUI.YMDHMS( row.src.time )
        case 'title => row.src.title
        case 'detail => row.src.detail
        case 'status => row.src.result
      }
      case _ => {_=>""}
    }
  }
}
