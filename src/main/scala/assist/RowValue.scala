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
  /** Pair choice headed by "全て"; the value is the pair code, 0 for all pairs. */
  def cp(): RowValue = new RowValue with ComboBox[Int] {
    private var pending: Option[Any] = None
    def toText(c: Int) = if (c == 0) "全て" else tool.raptor.cpMap.get(c).map(_.text).getOrElse("")
    def whenEmpty = "全て"
    def whenNotSelected = "全て"
    override def onAttached(): Unit = {
      super.onAttached()
      items = 0 +: tool.raptor.enableCpList.map(_.code)
      setValue(pending)
    }
    def getValue(): Option[Any] = Some(selected.getOrElse(0))
    def setValue(v: Option[Any]): Unit = {
      pending = v
      selected = v.map(_.toString.toInt).orElse(Some(0))
      revalidate()
      repaint()
    }
  }

  /** Check boxes of the execution conditions an order filter can pick (ROrderType names). */
  def execCheck: CheckRowValue = {
    import raptor.ROrderType._
    val r = new CheckRowValue
    r.appendRow(Seq(NARI, SASI, CSASI, TRAIL, BACSASI).map(t => new CheckItem(Symbol(t.name), t.text)))
    r.appendRow(Seq(TNARI, TSASI, TCSASI, TRISASI, TRICSASI, TRITRAIL).map(t => new CheckItem(Symbol(t.name), t.text)))
    r
  }

  /** Position number text; the value is the trimmed text. */
  def posID: RowValue = new RowValue {
    val input = TextInput.forPositionID('pid, "", "ポジション番号")
    append(input)
    onMeasure = () => { input.doMeasure(); (input.scroll.w, input.scroll.h) }
    onLayout = () => { input.doLayout(); input.offset(0, 0) }
    def getValue(): Option[Any] = Some(input.text.trim)
    def setValue(v: Option[Any]): Unit = input.text = v.map(_.toString).getOrElse("")
  }
}
