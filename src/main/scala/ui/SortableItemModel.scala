package ui

/** One entry of an orderable column list with an on/off switch. */
trait SortableItemModel {
  def id: Any
  def isOn(): Boolean
}
