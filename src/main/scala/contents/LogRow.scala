/*
 * Table row that wraps a SendLog and takes its id; every column value is empty.
 */
package contents

import raptor._
import ui._

/**
 * 行オブジェクト
 */
class LogRow(val src:SendLog) extends RowData {
  def id:Any = src.id
  def apply(columnID:Symbol):Any = ""
}
