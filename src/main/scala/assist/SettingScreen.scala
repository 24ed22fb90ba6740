package assist

import ui._
import desktop.WindowCon

/** One titled row of a settings screen; its id is the param key the value belongs to. */
class SettingRow(key: String, title: String, value: Compo) extends Layout.Row(key, title, value)

/**
 * Rows keyed by param names. setParam hands each row its value, getParam collects the rows that
 * have one.
 */
class SettingRowList extends StyleCompo with Layout.RowList {
  styleId = 'panel
  padding(12, 12, 12, 12)
  def titleminw: Int = titleWidth

  override def addRow(key: String, title: String, value: Compo): Compo =
    append(new SettingRow(key, if (title.isEmpty) title else title + "：", value))

  def rows: Seq[SettingRow] = children.collect { case r: SettingRow => r }.toSeq

  def setParam(m: collection.Map[String, Any]): Unit = rows.foreach { r =>
    r.value match {
      case v: RowValue => v.setValue(m.get(r.idStr))
      case _ =>
    }
  }

  def getParam(): Map[String, Any] = rows.flatMap { r =>
    r.value match {
      case v: RowValue => v.getValue().map(r.idStr -> _)
      case _ => None
    }
  }.toMap
}

/** The gear (or filter) screen: rows plus a footer button bar. */
class SettingScreen extends SettingRowList {
  val footer = new DialogButtonBar
  append(footer, "bottom")

  /** A row holding a link; a click fires the event `id` on this screen. */
  def addLinkedText(key: String, text: String, id: Symbol): Compo = {
    val link = LinkLabel(text, 'link_label)
    link.onClick { _ => fireEvent(new Event(id, this)) }
    addRow(key, "", link)
  }
}

/** Children are lines laid out top to bottom; each line lays its items out left to right. */
trait MultiRow extends Compo {
  var itemGap = 12
  var rowGap = 6

  class Line extends Compo {
    onMeasure = () => {
      val cs = children.filter(_.isVisible).toSeq
      cs.foreach(_.doMeasure())
      if (cs.isEmpty) (0, 0) else (cs.map(_.scroll.w).sum + itemGap * (cs.size - 1), cs.map(_.scroll.h).max)
    }
    onLayout = () => {
      var x = 0
      for (c <- children if c.isVisible) {
        c.doLayout()
        c.offset(x, (client.h - c.client.h) / 2)
        x += c.client.w + itemGap
      }
    }
  }

  /** Called when an item is added to line l. */
  protected def onLineChanged(l: Compo): Unit = {}

  def newLine(): Compo = {
    val l = new Line
    l.onChildrenChanged = () => onLineChanged(l)
    append(l)
  }
  def appendRow(items: Seq[Compo]): Compo = {
    val l = newLine()
    items.foreach(l.append(_))
    l
  }

  onMeasure = () => {
    val cs = children.filter(_.isVisible).toSeq
    cs.foreach(_.doMeasure())
    if (cs.isEmpty) (padding.left_right, padding.top_bottom)
    else (cs.map(_.scroll.w).max + padding.left_right, cs.map(_.scroll.h).sum + rowGap * (cs.size - 1) + padding.top_bottom)
  }
  onLayout = () => {
    var y = padding.top
    for (c <- children if c.isVisible) {
      c.doLayout()
      c.offset(padding.left, y)
      y += c.client.h + rowGap
    }
  }

  /** Middle of the first line, where the row title is centred. */
  protected def firstLineCenter: Int = children.find(_.isVisible).map(c => padding.top + c.scroll.h / 2).getOrElse(8)
}

/** One-of-N choice; the value is the id name of the checked item. */
class RadioRowValue extends RowValue with RadioGroup with MultiRow with Layout.CenterOffsetValue {
  private def items = iterator.collect { case r: RadioToggler => r }
  // New items come checked; a group starts with none checked.
  override protected def onLineChanged(l: Compo): Unit = l.children.foreach {
    case r: RadioToggler => r.isCheck = false
    case _ =>
  }
  def selectedItemId: Symbol = items.find(_.isCheck).map(_.id).orNull
  def selectedItemId_=(s: Symbol): Unit = {
    items.foreach(r => r.isCheck = r.id == s)
    repaint()
  }
  def getValue(): Option[Any] = Option(selectedItemId).map(_.name)
  def setValue(v: Option[Any]): Unit = v.foreach(a => selectedItemId = Symbol(String.valueOf(a)))
  def getCenterOffsetY: Int = firstLineCenter
}

/** N check boxes; the value is a Map of item id -> checked (a Seq of checked ids is accepted too). */
class CheckRowValue extends RowValue with MultiRow with Layout.CenterOffsetValue {
  private def items = iterator.collect { case c: CheckItem => c }
  // New boxes start unchecked.
  override protected def onLineChanged(l: Compo): Unit = l.children.foreach {
    case c: CheckItem => c.isCheck = false
    case _ =>
  }
  def getValue(): Option[Any] = Some(items.map(c => c.id.name -> c.isCheck).toMap)
  def setValue(v: Option[Any]): Unit = {
    v match {
      case Some(m: collection.Map[String, Any] @unchecked) => items.foreach(c => c.isCheck = m.get(c.id.name).contains(true))
      case Some(s: Seq[Any]) => items.foreach(c => c.isCheck = s.contains(c.id.name))
      case _ =>
    }
    repaint()
  }
  def getCenterOffsetY: Int = firstLineCenter
}

object CheckRowValue {
  def createRowValue(): RowValue = new CheckRowValue
  /** Ids of the checked items of a CheckRowValue value. */
  def getTrueSet(v: Option[Any]): Set[String] = v match {
    case Some(m: collection.Map[String, Any] @unchecked) => m.collect { case (k, true) => k }.toSet
    case Some(s: Seq[Any]) => s.map(String.valueOf).toSet
    case _ => Set.empty
  }
}

/**
 * The window's display scale (param "windowScale" = Map("t" -> "0" common | "1" own, "s" -> percent)).
 */
class IndividualWindowScaleRow(wc: WindowCon) extends RowValue with MultiRow with Layout.CenterOffsetValue {
  val mode = new RadioRowValue
  mode.appendRow(Seq(new RadioItem(Symbol("0"), "共通設定に従う"), new RadioItem(Symbol("1"), "個別に設定する")))
  val scale = new RadioRowValue
  scale.appendRow(IndividualWindowScaleRow.scales.map(s => new RadioItem(Symbol(s.toString), s"$s%")))
  append(mode)
  append(scale)
  mode.on('onToggle) { _ => scale.isEnabled = mode.selectedItemId == Symbol("1"); scale.repaint() }

  def getValue(): Option[Any] = Some(Map(
    "t" -> mode.getValue().getOrElse("0"),
    "s" -> scale.getValue().map(s => String.valueOf(s).toInt).getOrElse(100)))
  def setValue(v: Option[Any]): Unit = v match {
    case Some(m: collection.Map[String, Any] @unchecked) =>
      mode.setValue(Some(m.getOrElse("t", "0")))
      scale.setValue(Some(m.getOrElse("s", 100)))
      scale.isEnabled = mode.selectedItemId == Symbol("1")
    case _ =>
  }
  def getCenterOffsetY: Int = firstLineCenter
}

object IndividualWindowScaleRow {
  val scales = Seq(80, 90, 100, 110, 125, 150)
}
