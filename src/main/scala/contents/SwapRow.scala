/*
 * A table row wrapping one SwapData, with the pair code as its id.
 */
package contents

import ui.RowData

class SwapRow(val src: SwapData) extends RowData {
  def id: Any = src.cp.code
  def apply(columnID: Symbol): Any = ""
}
