/*
 * CP row marked as a summary, keeping CPRow's code-set expansion lookup.
 */
package contents

import scala.collection.mutable.HashSet
import raptor.CP

class CPSumRow(_cp: CP,  _expandCPSet: HashSet[Int] = HashSet.empty) extends CPRow(_cp, _expandCPSet) {
  override def isSummary = true
  override val isSelectable = false
}
