/*
 * A combo box row for currency pairs whose value, a pair code, can be set before its list exists:
 * setValue stores the code, and onAttached selects the matching pair once the enabled pairs are
 * loaded.
 */
package assist

import raptor.CP
import ui._

/**
 * 通貨ペアの選択欄(設定行)。値は通貨ペアコード。
 */
class CPPicker extends RowValue with ComboBox[CP] {
  private var pendingCode: Option[Int] = None

  def toText(cp: CP) = cp.text
  def whenEmpty = ""
  def whenNotSelected = ""

  override def onAttached(): Unit = {
    super.onAttached()
    items = tool.raptor.enableCpList
    selected = pendingCode.flatMap(c => items.find(_.code == c))
  }

  def onChange(f: CP => Unit): ListenerHandler = onSelectChanged { e => selected.foreach(f) }

  /**
   * While no pair is selected, the stored code is returned as is.
   */
  def getValue(): Option[Int] = selected.map(_.code).orElse(pendingCode)

  def setValue(v: Option[Any]): Unit = {
    pendingCode = v.map(_.toString.toInt)
    if (items.nonEmpty) selected = pendingCode.flatMap(c => items.find(_.code == c))
    revalidate()
    repaint()
  }
}
