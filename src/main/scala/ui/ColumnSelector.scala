/*
 * Shows a picker where the user ticks which table columns to display, with an OK button bar below.
 * The list holds only user-toggleable columns, with the currently visible ones preselected.
 * getVisibleColumnSet turns the final choice back into column ids.
 */
package ui

class ColumnSelector(columnModel: TableModel) extends StyleCompo {

  styleId = 'box
  padding(1, 13, 1, 1)

  val footer = new DialogButtonBar
  footer.divY = 0
  footer.padding(0, 13, 12, 12)
  append(footer)
  footer.addItemC2('ok, "OK")

  // Columns the user may toggle: not forced visible and not hidden by settings
  private val _allData = columnModel.allColumns.filter(c => !c.visibleOnly && !columnModel.hiddenColumnSettings().exists(_ == c.id))
  /**
   * The initial selection is the ids of columns that are visible now, leaving out forced-visible
   * ones.
   */
  private val _selIds = columnModel.allColumns.filter(!_.visibleOnly).collect{ case c if c.isVisible => c.id }
  val model = new ColumnSelectorModel(_allData.toArray)
  val listview = new ListView
  listview.model = model
  listview.selection = Selection.multi(listview, _selIds)
  append(listview)

  /**
   * Forced-visible ids are added back because they never appear in the list.
   */
  def getVisibleColumnSet = {
    val set = new collection.mutable.HashSet[Any]
    set ++= listview.selection.iterator.toSet
    set ++= columnModel.allColumns.filter(_.visibleOnly).collect{ case c => c.id }
    set
  }

  onMeasure = () => {
    (200 + padding.left_right, 250 + padding.top_bottom)
  }

  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // The footer is laid out first so its height is known; the list gets the remaining height, and
    // the footer sits just below it.
    footer.doMeasure()
    footer.doLayoutWith(w, -1)
    listview.doMeasure()
    listview.doLayoutWith(w, h - footer.client.h)
    listview.offset(x, y)
    footer.offset(x, y + listview.client.h)
  }

  class ColumnSelectorModel(srcData:Array[Column]) extends ListModel {
    class Row(val src:Column) extends RowData {
      override def id: Any = src.id
      /**
       * Each cell shows the column title, whatever columnID is asked for.
       */
      override def apply(columnID:Symbol) = src.title
    }
    var rowList:Array[Row] = srcData.map(new Row(_)).toArray
    def count = rowList.size
    def iterator: Iterator[RowData] = rowList.iterator
  }

}
