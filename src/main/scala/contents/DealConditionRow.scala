/*
 * Wraps one CP as a row whose id is that CP, so the model matches rows by CP.
 */
package contents

class DealConditionRow(val src:raptor.CP) extends ui.RowData {
  override def id:Any = src
  override def apply(columnID:Symbol):Any = ""
}
