package contents

import raptor.CP
import ui.RowData

abstract class ComRow extends RowData {
  val cp: CP
  /**
   * Set to 0 in CPRow, 1 in BSSumRow, 2 in PosRow and subclasses.
   */
  val midashi: Int
  /** dummy value for every column */
  def apply(columnID: Symbol): Any = ""
}
