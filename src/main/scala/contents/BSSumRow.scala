/*
 * Non-selectable level-1 row for one CP and side pair, whose expansion depends on whether its
 * combined key is in a shared set.
 */
package contents

import scala.collection.mutable.HashSet
import ui.PopupRoot
import ui.Table
import raptor.CP
import raptor.RSide

class BSSumRow(_cp: CP, _side: RSide, expandCPSideSet: HashSet[Int], sumOnly: Boolean = false) extends ComRow with PopupRoot {
  val cp = _cp
  val side = _side
  val midashi = 1
  override val isSelectable = false

  /**
   * Combined key cp.code * 100 + side.code; codes 3 and 1 give 301, the same key myExpandState
   * looks up.
   */
  def id: Any = cp.code * 100 + _side.code

  /** Specifying expanded type. */
  def myExpandState: Int = 
    // With sumOnly set, the set is never consulted.
    if (sumOnly) Table.UNEXPANDABLE
    else if (expandCPSideSet.contains(cp.code * 100 + _side.code)) Table.EXPAND_CLOSE else Table.EXPAND_OPEN
  def isSummary = false
}
