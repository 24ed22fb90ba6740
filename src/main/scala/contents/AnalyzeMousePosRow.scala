/*
 * Table row wrapping one parsed record; its id is the record's id, and apply always returns empty
 * text.
 */
package contents

import ui.RowData

class AnalyzeMousePosRow(val src: AnalyzeMousePosData) extends RowData {

  override def id: Any = src.id

  override def apply(columnID: Symbol): Any = {
    ""
  }
}
