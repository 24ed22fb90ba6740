/*
 * Turns a ClickParam into its key map through ClickParam.toMap.
 */
package orderform

object CalcPanelListener {
  def clickParamToMap(c: ClickParam): Map[String, Any] = c.toMap
}
