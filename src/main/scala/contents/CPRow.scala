/*
 * Non-selectable top-level row for one CP, with a national flag set to that CP, whose expansion
 * depends on a replaceable set of CP codes.
 */
package contents

import scala.collection.mutable.HashSet
import ui.PopupRoot
import raptor.CP
import ui.Table
import app.NationalFlag

class CPRow(_cp: CP, var expandCPSet: HashSet[Int] = HashSet.empty) extends ComRow with PopupRoot {
  val cp = _cp
  val nFlag = new NationalFlag; nFlag.cp = cp
  val midashi = 0
  override val isSelectable = false
  def id: Any = cp

  /**
   * An empty set leaves every CP row EXPAND_OPEN.
   */
  override def expandState: Int = if (expandCPSet.contains(cp.code)) Table.EXPAND_CLOSE else Table.EXPAND_OPEN
  def isSummary = false
}
