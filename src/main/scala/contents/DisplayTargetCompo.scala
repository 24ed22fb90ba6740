/*
 * Builds a form that chooses which RCAshiType values to display: a radio for "all" or "sitei",
 * and, under it, a grid of checkboxes with a bulk toggle. The checkbox area is shown only while
 * "sitei" is selected, and toggling the radio re-lays out the enclosing dialog. Measurement stacks
 * the radio above the area. setValue and getValue convert between this UI state and a (showAll,
 * selected types) pair.
 */
package contents

import assist.{CheckRowValue, MultiRow, RadioRowValue, RowValue}
import raptor.RCAshiType
import ui.{CheckItem, Compo, DialogBox, Layout}

class DisplayTargetCompo extends Compo with Layout.CenterOffsetValue {
  private val vGap = 6

  Layout.setVerticalLayoutTo(this, gap = vGap)

  val ashiRadio: RadioRowValue = RowValue.radio(Seq(
    "all" -> "全て",
    "sitei" -> "下記の足種"))

  private def updateAshiChecksVisible(): Unit = {
    ashiArea.isVisible = ashiRadio.selectedItemId == 'sitei
  }

  // Walk up to the enclosing dialog and re-layout it
  private def revalidateDialog(): Unit = {
    var compo: Compo = DisplayTargetCompo.this
    // If no DialogBox ancestor exists, the loop ends at null and the Option below skips
    // revalidation.
    while (compo != null && !compo.isInstanceOf[DialogBox]) {
      compo = compo parent
    }
    Option(compo).foreach(_.revalidate())
  }

  ashiRadio.on('onToggle) { e =>
    updateAshiChecksVisible()
    revalidateDialog()
  }

  append(ashiRadio)

  /**
   * TICK never gets a checkbox, yet an "all" result from getValue still includes it.
   */
  private val ashiTypes = RCAshiType.values.filter(_ != RCAshiType.TICK)
  private val columnCount = 3

  val bulkCheck: CheckItem = new CheckItem ('bulk, "一括変更") {
    onMeasure = () => (96, 20)
  }

  bulkCheck.isCheck = true
  bulkCheck.onToggle { isCheck =>
    checkItems.foreach{a =>
      a.isCheck = isCheck
      a.repaint()
    }
  }

  /**
   * A def, so it reads ashiChecks when the toggle fires, after that val is initialised.
   */
  private def checkItems: Iterator[CheckItem] = ashiChecks.iterator.collect { case c: CheckItem => c }

  val ashiChecks: RowValue = CheckRowValue.createRowValue()
  ashiChecks.asInstanceOf[MultiRow].itemGap = 8

  // Each checkbox id is the type's code as a string, which setValue and checkedAshi rely on.
  // grouped(3) makes rows, e.g. seven types give rows of 3, 3 and 1.
  ashiTypes.map{ashi =>
    new CheckItem(Symbol(ashi.code.toString), ashi.text) {
      onMeasure = () => (96, 20)
    }
  }.grouped(columnCount).foreach(ashiChecks.asInstanceOf[MultiRow].appendRow(_))

  /**
   * The vertical gap counts only while the area is visible.
   */
  def ashiChecksHeight: Int = if (ashiArea.isVisible) vGap + ashiArea.scroll.h else 0

  private val ashiArea: Compo = new Compo {
    Layout.setVerticalLayoutTo(this, vGap)
  }
  ashiArea.append(bulkCheck)
  ashiArea.append(ashiChecks)

  append(ashiArea)

  onMeasure = () => {
    ashiRadio.doMeasure()
    ashiArea.doMeasure()

    val w = ashiRadio.scroll.w max ashiArea.scroll.w
    // E.g. radio 120x20 with a visible 300x80 area gives w=300 and h=20+6+80=106, before padding.
    val h = ashiRadio.scroll.h + ashiChecksHeight

    (w + padding.left_right, h + padding.top_bottom)
  }

  override def getCenterOffsetY: Int = 8

  def setValue(displayAllAshi: Boolean, displayAshi: Set[RCAshiType]): Unit = {
    ashiRadio.setValue(Some(if (displayAllAshi) "all" else "sitei"))
    ashiChecks.setValue(Option(displayAshi.map(_.code.toString).toSeq))

    updateAshiChecksVisible()
  }

  private def checkedAshi: Set[RCAshiType] = {
    CheckRowValue.getTrueSet(ashiChecks.getValue).map(v => RCAshiType.parse(v))
  }

  def getValue: (Boolean, Set[RCAshiType]) = {
    ashiRadio.getValue() match {
      case Some("all") => (true, RCAshiType.values.toSet)
      case _ => (false, checkedAshi)
    }
  }
}
