/*
 * Wraps a CommentData as a RowData row keyed by its key, mapping column symbols to its fields.
 */
package contents

import ui._
import app._

class CommentRow(val src: CommentData) extends RowData {

  def id: Any = src.key

  /**
   * Returns a deferred function, so the field is read only when invoked; unknown columns yield
   * Unit.
   */
  def apply(columnID: Symbol): Any = () => {
    columnID match {
      case 'currency   => this.src.cp.code
      case 'rate       => this.src.rate
      case 'insertDate => this.src.insertDateForList
      case 'display    => this.src.display
      case 'comment    => this.src.comment
      case 'displayAshi => this.src.displayAshi
      case _           => ()
    }
  }
}
