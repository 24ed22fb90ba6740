package assist

import ui._

/**
 * The value editor of one setting row. The setting screen moves each param value in and out
 * through getValue and setValue.
 */
trait RowValue extends Compo {
  def getValue(): Option[Any]
  def setValue(v: Option[Any]): Unit
}

object RowValue {
  /**
   * Radio buttons one under another, from (value, text) pairs. The value is the selected item's
   * value, None while none is selected.
   */
  def radioVer(items: Seq[(String, String)]): RowValue = new RowValue with RadioGroup {
    private val radios = items.map { case (v, text) =>
      val r = new RadioItem(Symbol(v), text)
      r.isCheck = false
      append(r)
      r
    }
    Layout.setVerticalLayoutTo(this, 4)

    def getValue(): Option[Any] = radios.find(_.isCheck).map(_.id.name)
    def setValue(v: Option[Any]): Unit = {
      radios.foreach(r => r.isCheck = v.exists(_.toString == r.id.name))
      repaint()
    }
  }

  /** Radio buttons in one line from (value, text) pairs; the value is the selected item's value. */
  def radio(items: Seq[(String, String)]): RadioRowValue = {
    val r = new RadioRowValue
    r.appendRow(items.map { case (v, text) => new RadioItem(Symbol(v), text) })
    r
  }

  /** Check boxes in one line from (id, text) pairs; the value is a Map of id -> checked. */
  def check(items: Seq[(String, String)]): CheckRowValue = {
    val r = new CheckRowValue
    r.appendRow(items.map { case (v, text) => new CheckItem(Symbol(v), text) })
    r
  }
}
