/*
 * Wraps one DailyContract as a table row keyed by its seq; apply returns "" for every column.
 */
package contents

import scala.jdk.CollectionConverters._
import raptor.DailyContract
import ui._

/**
 * 当日約定履歴の行データ
 */
class DailyContractRowData(val rowData: DailyContract) extends RowData {

  val id = rowData.seq

  override def apply(columnID: Symbol): Any = {
    ""
  }
}
