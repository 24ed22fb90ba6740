/*
 * Builds a scrollable table from a column header strip, a row header with selection and expander
 * icons, an all-rows selector and a scrolled body. Each row's height comes from the render that
 * rowRenderFactory supplies, and those heights are summed into tableHeight when the model changes.
 * Scrolling, layout and data changes rebuild visibleRows, a fixed pool of reused RowCache slots
 * whose filled entries end at a slot with null data. All painting and hit-testing read only those
 * slots, and the optional rebuild callback receives them afterwards. Selection changes go through
 * Selection, while sorting, expanding and column structure go through the TableModel.
 */
package ui

import java.awt.Color

import javax.swing.SwingUtilities

import scala.collection.mutable.ListBuffer

import app.Icon
import ui.Table._
import _root_.util.Collection
import chart.Strokes._

object Table {

  /**
   * Hiding the row header sends onLayout down its simpler branch, so the all-selector is never
   * laid out and per-row selector and expander clicks become unreachable.
   */
  def prepareSingleSelection(table: Table): Unit = {
    table.selection = Selection single table
    table.rowHeader.isVisible = false
  }

  /**
   * Leaves the row header visible, so the row header and the all-selector stay available for
   * picking rows.
   */
  def prepareMultiSelection(table: Table): Unit = {
    table.selection = Selection multi table
  }

  /**
   * Codes compared against the second value of model.getSort when ColumnHeaderCell chooses a sort
   * arrow.
   */
  val SortNone    = 0
  val SortAscend  = 1
  val SortDescend = 2

  /**
   * Values of RowData.expandState: RowHeaderView draws a closed or open icon for the other two,
   * and ignores expander clicks on UNEXPANDABLE rows.
   */
  val UNEXPANDABLE = 0
  val EXPAND_CLOSE = 1
  val EXPAND_OPEN  = 2

  /**
   * One reusable slot of visibleRows; y and h are in scrolled-content coordinates, rowIndex is the
   * row's position in the model iteration, and null data marks the end of the filled slots.
   */
  class RowCache {
    var y        : Int     = _
    var h        : Int     = _
    var rowIndex : Int     = _
    var data     : RowData = _
  }

}

class Table extends StyleCompo {
  styleId = 'table

  var rowDivider: Color = _
  /**
   * Shown centred in the body only when no row is visible; null or an empty string shows nothing.
   */
  var emptyText: String = null
  private var emptyTextStyle = new StyleHelper('table_emptytext)

  // control

  private var _model: TableModel = _

  private var modelListeners: Seq[ListenerHandler] = _

  def model: TableModel = _model

  /**
   * Listeners of the previous model are removed before the new model is wired, so an old model can
   * no longer repaint this table; heights are not recomputed here but on the next data change or
   * onAttached.
   */
  def model_=(m: TableModel): Unit = {
    if (_model != null) {
      modelListeners foreach (_.remove())
      modelListeners = null
      _model = null
    }
    _model = m
    modelListeners = List(
      _model.onDataChange(e => onDataChanged()),
      _model.onDataUpdate(e => tableView.repaint())
    )
  }

  /**
   * Assigned by prepareSingleSelection or prepareMultiSelection; painting, layout and mouse
   * handling dereference it without a null check, checkSelection excepted.
   */
  var selection: Selection = _

  // Each select event recomputes the all-selector's none, part or all state so its icon follows
  // the selection.
  onSelect(e => {
    allSelector.updateStatus()
    allSelector.repaint()
  })

  final def onSelect(f: (Event) => Unit): ListenerHandler = this.on('select)(f)

  var contextFactory: ContextFactory = _

  // property

  var lineGap  : Int = 1
  var columnGap: Int = 1

  /**
   * Sum of row heights with lineGap between rows, e.g. three rows of 20 with lineGap 1 give 3 × 21
   * − 1 = 62; an empty model leaves −lineGap. TableView measures its height from it.
   */
  private var tableHeight: Int = 0

  // ui

  val tableFont = new TableFont

  /**
   * Runs on model data changes: recomputes tableHeight, refills the visible slots, hides the row
   * menu and prunes selected ids the model no longer holds before requesting layout.
   */
  def onDataChanged(): Unit = {
    tableHeight = 0
    model.iterator.map(rowRenderFactory.getRowRender) foreach (r => {
      tableHeight += (r.height + lineGap)
    })
    tableHeight -= lineGap
    rebuildVisibleRowCache() // a paint before the layout must not draw rows that are gone

    clearRowMenu()
    checkSelection()
    revalidate()
    repaint()
  }

  /**
   * Same height pass as onDataChanged, but it rebuilds the column header cells instead of the
   * visible slots; the slots are refilled by the layout that revalidate triggers.
   */
  def onStructureChanged(): Unit = {
    tableHeight = 0
    model.iterator.map(rowRenderFactory.getRowRender) foreach (r => {
      tableHeight += (r.height + lineGap)
    })
    tableHeight -= lineGap
    columnHeader.rebuildDivider()

    clearRowMenu()
    checkSelection()
    revalidate()
    repaint()
  }

  /**
   * Drops every selected id not produced by the model, e.g. selection {3, 7} with model ids {1, 3}
   * removes 7.
   */
  def checkSelection(): Unit = {
    if (selection != null) {
      val a = selection.iterator.toSeq diff model.iterator.map(_.id).toSeq
      selection off a
    }
  }

  /**
   * A model set before attachment gets its heights and header columns built here.
   */
  override def onAttached(): Unit = {
    super.onAttached()
    if (model != null)
      onStructureChanged()
  }

  /**
   * The default factory hands out one shared SimpleRowRender and only swaps its data, so a render
   * must be fully configured and used before getRowRender is called again.
   */
  var rowRenderFactory: RowRenderFactory = new RowRenderFactory {

    private var rowrender = new SimpleRowRender(Table.this)

    def getRowRender(row: RowData): RowRender = {
      rowrender.data = row
      rowrender
    }

    override def onChangeStyle(): Unit = {
      rowrender = new SimpleRowRender(Table.this)
    }
  }

  /**
   * Reloads the divider colour and empty-text style, then lets the render factory and every column
   * rebuild their style-dependent state.
   */
  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    rowDivider = style.asColor('divider, null)
    emptyTextStyle.reload()

    if (rowRenderFactory != null)
      rowRenderFactory.onChangeStyle()

    if (model != null)
      model.allColumns foreach (_.onChangeStyle())
  }

  /**
   * A negative coordinate leaves that axis alone; the headers are kept in step with the body
   * before the visible slots and row components are rebuilt.
   */
  def setScroll(x: Int, y: Int): Unit = {
    if (x >= 0) {
      tableView.scrollLeft = x
      columnHeader.scrollLeft = x
      columnHeader.repaint()
    }
    if (y >= 0) {
      tableView.scrollTop = y
      rowHeader.scrollTop = y
      rowHeader.repaint()
    }
    rebuildVisibleRowCache()
    columnHeader.recalcClientPosition()
    callRebuildRowCompoFunc()
  }

  def adjustScrollToSelectionHead(): Unit = {
    if (!isSelectionInVisible) {
      selection.headOpt foreach adjustScroll
    }
  }

  // 调整滚动条位置，使指定的行可见
  def adjustScroll(id: Any): Unit = {
    // Scrolls the least needed: with rowY 100, row height 20, scrollTop 0 and a view 80 high,
    // viewBottom 80 < 120 gives dy 40 and scrollTop 40; a row above the view is scrolled to
    // exactly rowY. An unknown id sums all rows and uses height 0.
    val rowY = getRowY(id)
    val rowH = model.getByID(id).map(rowRenderFactory.getRowRender(_).height).getOrElse(0)
    val viewTop = tableView.scrollTop
    val viewBottom = tableView.scrollTop + tableView.client.h

    if (rowY < viewTop) {
      val dy = viewTop - rowY
      setScroll(-1, viewTop - dy)
    } else if (viewBottom < rowY + rowH) {
      val dy = rowY + rowH - viewBottom
      setScroll(-1, viewTop + dy)
    }
  }

  /**
   * True when some filled slot holds a selected row whose top y lies strictly inside the viewport;
   * a selected row starting exactly at scrollTop or partly above it does not count.
   */
  def isSelectionInVisible: Boolean = {
    val viewTop = tableView.scrollTop
    val viewBottom = tableView.scrollTop + tableView.client.h
    visibleRows
      .takeWhile(r => r != null && r.data != null)
      .filter(r => selection isSelected r.data.id)
      .filter(r => viewTop < r.y && r.y < viewBottom)
      .find(_ => true)
      .isDefined
  }

  /**
   * Walks rows accumulating y; rows overlapping the viewport fill slots. Heights 20, lineGap 1,
   * scrollTop 30 and view height 40 (bottom 70): row 0 ends at 20 and is skipped, rows at y 21, 42
   * and 63 are pushed, and the row at 84 writes the end slot and stops the walk.
   */
  def rebuildVisibleRowCache(): Unit = {
    var i = 0
    val scrollBottom = tableView.scrollTop + tableView.client.h
    var rowY = 0

    def push(y: Int, h: Int, ri: Int, r: RowData) = {
      val c = visibleRows(i)
      c.y = y
      c.h = h
      c.rowIndex = ri
      c.data = r
      i += 1
    }

    // takeWhile is lazy, so the trailing foreach forces the walk; the first row past the bottom is
    // still evaluated, which is what writes the end slot.
    model.iterator.map(rowRenderFactory.getRowRender).zipWithIndex takeWhile {
      case (render, index) =>
        val rowh = render.height
        val inTop = tableView.scrollTop < rowY + rowh
        val inBottom = rowY < scrollBottom
        if (inTop && inBottom) {
          push(rowY, rowh, index, render.data)
        } else if (!inBottom) {
          push(-1, -1, -1, null)
        }
        rowY += (rowh + lineGap)
        inBottom
    } foreach (_ => ())
    // When the model ran out before the bottom, or is empty, no end slot was written yet, so one
    // is appended here to keep the null-data terminator.
    if (i == 0 || visibleRows(i - 1).data != null) push(-1, -1, -1, null)
  }

  // tableview内容刷新时调用
  private def callRebuildRowCompoFunc(): Unit = {
    // The iterator reads the shared slots directly, so the callback must consume it before the
    // next rebuild overwrites them.
    rebuildRowCompoOpt.foreach(f => f(visibleRows.iterator takeWhile (_.data != null)))
  }

  /**
   * Option(f) turns a null argument into None, which stops later notifications.
   */
  def setRebuildRowCompoFunc(f: Iterator[RowCache] => Unit): Unit = {
    rebuildRowCompoOpt = Option(f)
  }

  /**
   * Heights of the first index rows plus one lineGap after each: heights 20 and 30 with gap 1 give
   * 20 + 1 + 30 + 1 = 52 for index 2, matching the y that rebuildVisibleRowCache assigns; index 0
   * gives 0.
   */
  def getRowYByIndex(index: Int): Int = {
    val hlist = model.iterator.take(index) map rowRenderFactory.getRowRender map(_.height)
    import Numeric.Implicits._
    if (hlist.nonEmpty) hlist.reduce(_ + lineGap + _) + lineGap else 0
  }

  /**
   * Same sum over the rows preceding the first row with this id; an id not in the model yields the
   * offset just past the last row.
   */
  def getRowY(id: Any): Int = {
    val hlist = model.iterator takeWhile (_.id != id) map rowRenderFactory.getRowRender map (_.height)
    import Numeric.Implicits._
    if (hlist.nonEmpty) hlist.reduce(_ + lineGap + _) + lineGap else 0
  }

  // views

  val allSelector: AllSelector = new AllSelector {
    // Visibility is asked of the selection each time, so selection must be assigned before layout
    // or paint reach this component.
    override def isVisible: Boolean = selection.needAllSelector
  }
  append(allSelector)

  val columnHeader = new ColumnHeaderView
  append(columnHeader)

  val rowHeader = new RowHeaderView
  append(rowHeader)

  val scroller = new Scroller
  val tableView = new TableView
  append(scroller)
  scroller setViewport tableView

  /**
   * Fixed pool of slots refilled in place; every reader stops at the first slot with null data.
   */
  val visibleRows: Array[RowCache] = Array.fill(100)(new RowCache)

  // Mirrors setScroll for scrollbar-driven scrolling, and additionally hides the row menu because
  // the hovered row has moved.
  scroller.on('onScroll)(ev => {
    columnHeader.scrollLeft = tableView.scrollLeft
    columnHeader.repaint()
    rowHeader.scrollTop = tableView.scrollTop
    rowHeader.repaint()
    rebuildVisibleRowCache()
    columnHeader.recalcClientPosition()
    callRebuildRowCompoFunc()
    clearRowMenu()
  })

  private var rebuildRowCompoOpt: Option[Iterator[RowCache] => Unit] = None

  onMeasure = () => (50, 50)

  // With a row header, the column header starts right of it, the row header and scroller sit one
  // pixel below the column header, and the all-selector fills the top-left corner; the one-pixel
  // gaps hold the lines drawn by paint.
  onLayout = () => {
    var x = padding.left
    var y = padding.top
    var w = client.w - padding.left_right
    var h = client.h - padding.top_bottom
    allSelector.doMeasure()
    columnHeader.doMeasure()
    rowHeader.doMeasure()
    if (rowHeader.isVisible) {
      // The column header width excludes the row header width, so its cells line up with the
      // scrolled body.
      columnHeader.doLayoutWith(w - rowHeader.scroll.w, -1)
      columnHeader.offset(x + rowHeader.scroll.w, y)
      y += columnHeader.client.h + 1
      h -= columnHeader.client.h + 1
      rowHeader.doLayoutWith(-1, (h - 1) max 0)
      rowHeader.offset(x, y)
      x += rowHeader.client.w
      w -= rowHeader.client.w
      scroller.doMeasure()
      scroller.doLayoutWith(w max 0, (h - 1) max 0)
      scroller.offset(x, y)
      allSelector.doLayoutWith(rowHeader.client.w, columnHeader.client.h)
      allSelector.offset(padding.left, padding.top)
    } else {
      columnHeader.doLayoutWith(w, -1)
      columnHeader.offset(x, y)
      y += columnHeader.client.h + 1
      h -= columnHeader.client.h + 1
      scroller.doMeasure()
      scroller.doLayoutWith(w max 0, (h - 1) max 0)
      scroller.offset(x, y)
    }
    rowHeader.scrollTop = tableView.scrollTop
    rebuildVisibleRowCache()
    callRebuildRowCompoFunc()
  }

  /**
   * Draws the lines into the one-pixel gaps that onLayout leaves just above and just below the
   * scroller.
   */
  override def paint(g: UI.Graph): Unit = {
    super.paint(g)
    g.color = rowDivider
    g.g2.fillRect(padding.left, scroller.offset.y - 1, client.w - padding.left_right, 1)
    g.g2.fillRect(padding.left, scroller.offset.y + scroller.client.h, client.w - padding.left_right, 1)
  }

  class AllSelector extends StyleCompo {
    styleId = 'table

    val SelectNone = 0
    val SelectPart = 1
    val SelectAll  = 2

    var selectionStatus: Int = SelectNone

    /**
     * All when the selected count equals the number of selectable rows, e.g. 5 of 5 selectable
     * gives SelectAll and 3 of 5 gives SelectPart; an empty selection gives SelectNone.
     */
    def updateStatus(): Unit = {
      selectionStatus =
        selection.headOpt match {
          case None => SelectNone
          case _ =>
            val cnt = model.iterator.count(_.isSelectable)
            if (selection.count == cnt) SelectAll else SelectPart
        }
    }

    private var iconOn: Icon = _
    private var iconOff: Icon = _

    override def onChangeStyle(): Unit = {
      super.onChangeStyle()

      iconOn = style asImage 'icon_on
      iconOff = style asImage 'icon_off
    }

    override def paint(g: UI.Graph): Unit = {
      super.paint(g)

      val img =
        selectionStatus match {
          // A partial selection shows the same checked icon as a full one.
          case SelectAll | SelectPart => iconOn
          case SelectNone => iconOff
        }
      g.draw(img, 12, 0, client.w, client.h, Style.LEFT, Style.CENTER)
    }

    /**
     * Only presses in the leftmost 30 pixels act: any selection is cleared, otherwise every
     * selectable row is selected, and nothing is selected when no row is selectable.
     */
    override def onMousePress(e: MouseEvent): Unit = {
      super.onMousePress(e)
      e posOnLocal this match {
        case (x, _) if x < 30 =>
          selectionStatus match {
            case SelectAll | SelectPart =>
              selection.clear()
            case SelectNone =>
              val ids = (model.iterator withFilter (_.isSelectable)).map(_.id).toList
              if (!ids.isEmpty)
                selection multiset ids
          }
          tableView.repaint()
          rowHeader.repaint()
          allSelector.repaint()
        case _ =>
      }
    }
  }

  class ColumnHeaderView extends FontStyle with Popupper {
    styleId = 'table_columnheader

    var extraCompo: Option[Compo] = None

    /**
     * Rebuilds children from the model's visible columns: a divider and a cell per column plus the
     * optional extra component, then recomputes column x positions.
     */
    def rebuildDivider(): Unit = {
      children.toList foreach (_.removeMe())
      model.visibleColumns map (c => new ColumnHeaderDivider(c)) foreach (append(_))
      model.visibleColumns map (c => new ColumnHeaderCell(c)) foreach (append(_))
      extraCompo foreach (append(_))
      recalcColumnX()
    }

    /**
     * Cumulative left edges: widths 100 and 50 with columnGap 1 give x 0 and 101.
     */
    def recalcColumnX(): Unit = {
      var colL = 0

      for (col <- model.visibleColumns) {
        col.x = colL
        colL += (col.width + columnGap)
      }
    }

    // Width is the sum of every visible column width plus one gap each; height stays 20, also when
    // no model is set.
    onMeasure = () =>
      if (model == null) (0, 20)
      else (model.visibleColumns.foldLeft(0)((sum, col) => sum + col.width + columnGap), 20)

    onLayout = () => {
      children foreach {
        case c: ColumnHeaderCell =>
          c.doLayoutWith(c.col.width, client.h)
          c.offset(c.col.x, 0)
        case d: ColumnHeaderDivider =>
          d.doLayoutWith(-1, client.h)
          // Centres each divider on its column's right edge, which the width formula in the
          // divider's drag exit inverts.
          d.offset(d.col.x + d.col.width - d.client.w / 2, 0)
        case _ =>
      }
    }

    override def paint(g: UI.Graph): Unit = {
      super.paint(g)
      val y = padding.top
      val h = client.h - padding.top_bottom

      g.color = style asColor 'div_color
      g.g2.setStroke(getBasicStroke(SOLID_STROKE))
      children collect { case a: ColumnHeaderCell => a } foreach (c => {
        val x = c.col.x + c.col.width
        g.g2.drawLine(x, y, x, y + h)
      })
    }

    onPress(e => repaint())
  }

  /**
   * A header cell for one column; isFloating switches it to a plain boxed look without hover or
   * press effects or sorting.
   */
  class ColumnHeaderCell(val col: Column) extends FullStyle with RightClickable {
    styleId = 'table_columnheader

    var isFloating: Boolean = false


    onMeasure = () => (col.width, 20)

    onContext(e => repaint())

    override def onMouseRelease(e: MouseEvent): Unit = {
      // Sorting rotates only for sortable columns, not while floating, and only on a left-button
      // release.
      if (col.sortable == Column.Sortable && !isFloating && e.isLeftBtn)
        model rotateSort col.id
      super.onMouseRelease(e)
    }

    var iconUp: Icon = _
    var iconDown: Icon = _

    override def onChangeStyle(): Unit = {
      super.onChangeStyle()

      iconUp = style asImage 'icon_up
      iconDown = style asImage 'icon_down
    }

    override def paint(g: UI.Graph): Unit = {
      val (x, y, w, h) = (0, 0, client.w, client.h)
      if (isFloating) {
        g.color = background
        g.g2.fillRect(x, y, w, h)
        g.color = pressBorder
        g.g2.drawRect(x, y, w - 1, h - 1)
      }
      else {
        if (isRollover && col.sortable == Column.Sortable) {
          g.color = strong
          g.g2.fillRect(x, y, w, h)
        }

        if (isPress && col.sortable == Column.Sortable) {
          g.color = press
          g.g2.fillRect(x, y, w, h)
        }
      }

      val (sortColumnId, sortType) = model.getSort
      g.font = tableFont.columnHeaderFont()
      if (isFloating)
        g.color = color
      else if (isPress && col.sortable == Column.Sortable)
        g.color = pressColor
      else
        g.color = color

      val isSortColumn: Boolean = col.id == sortColumnId
      // The sort column keeps 16 pixels on the right free of title text for the arrow drawn 13
      // pixels from the column's right edge.
      val (tx, tw) = (x + 3, w - (if (isSortColumn) 16 else 3))
      g.drawS(col.title, tx, y, tw, h, Style.LEFT, Style.CENTER)

      if (isSortColumn) {
        val icon =
          sortType match {
            case SortNone => null
            case SortAscend => iconUp
            case SortDescend => iconDown
          }
        if (icon != null) {
          g.color = color
          g.draw(icon(this), col.width - 13, y, 10, h, Style.CENTER, Style.CENTER)
        }
      }
    }
  }

  /**
   * Drag handle on a column's right edge; its offset follows the mouse and the column width is set
   * on release.
   */
  class ColumnHeaderDivider(val col: Column) extends StyleCompo with Rolloverable {
    styleId = 'table_columndivider

    onMeasure = () => (10, 10)

    override def paint(g: UI.Graph): Unit = {
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom
      val w = client.w - padding.left_right
      if (isRollover || isPress || dragTracer != null) {
        g.color = background
        g.g2.fillRect(x, y, w / 2, h)
      }
    }

    override def onMouseMoved(e: MouseEvent): Unit = {
      super.onMouseMoved(e)
      tool.setCursor(Cursor.ResizeE)
    }

    /**
     * px records the offset at press time, so drags are applied relative to where the drag began.
     */
    override def onMousePress(e: MouseEvent): Unit = {
      super.onMousePress(e)
      val px = offset.x
      dragTracer = new DragTracer {
        def onStart(): Unit = {
        }

        def onDrag(dx: Int, dy: Int): Unit = {
          // Keeps the divider at least 20 pixels right of the column's left edge, so a column
          // cannot be dragged narrower than 20 plus half the divider width.
          offset.x = (px + dx) max (col.x + 20)

          columnHeader.repaint()
          columnHeader.recalcClientPosition()
        }

        def onExit(): Unit = {
          // Turns the divider centre back into a width: col.x 0, divider width 10 and offset 145
          // give 150, after which columns are re-positioned and the body relaid.
          col.width = offset.x - col.x + client.w / 2
          columnHeader.recalcColumnX()
          scroller.revalidate()
          scroller.repaint()
          columnHeader.revalidate()
          callRebuildRowCompoFunc()
        }
      }
    }
  }

  /**
   * Left strip that draws per-row mark, selector and expander icons and routes wheel events to the
   * scroller so it scrolls with the body.
   */
  class RowHeaderView extends StyleCompo with Wheeler {
    styleId = 'table

    onMeasure = () => (42, 20)

    override def onWheel(me: MouseEvent, amount: Int): Unit = {

      scroller.onWheel(me, amount)
    }

    // ************************************
    private var iconOn       : Icon = _
    private var iconOff      : Icon = _
    private var iconClose    : Icon = _
    private var iconOpen     : Icon = _
    private var iconCloseSelect: Icon = _
    private var iconOpenSelect: Icon = _

    override def onChangeStyle(): Unit = {
      super.onChangeStyle()

      iconOn = style asImage 'icon_on
      iconOff = style asImage 'icon_off
      iconClose = style asImage 'icon_close
      iconOpen = style asImage 'icon_open
      iconCloseSelect = style asImage 'icon_close_select
      iconOpenSelect = style asImage 'icon_open_select
    }

    override def paint(g: UI.Graph): Unit = {
      super.paint(g)

      val x = padding.left
      val w = client.w

      visibleRows.iterator takeWhile (_.data != null) foreach (c => {
        val render = rowRenderFactory getRowRender c.data
        render.rowIndex = c.rowIndex
        render.isSelected = selection isSelected render.data.id
        render.paintRowHeader(g, x, c.y, w, c.h)

        // ** 行标记图标 **
        Option(c.data.mark) foreach (mark => {
          // mark(1) is drawn for selected rows and mark(0) otherwise, in the leftmost 13 pixels.
          val img =
            render.isSelected match {
              case true => mark(1)
              case false => mark(0)
            }
          g.draw(img, 0, c.y, 13, c.h, Style.CENTER, Style.CENTER)
        })

        // ** 选择器图标 **
        if (c.data.isSelectable) {
          val isSel = selection isSelected c.data.id
          val img =
            if (isSel) iconOn else iconOff
          g.draw(img, 12, c.y, img.getIconWidth, c.h, Style.LEFT, Style.CENTER)
        }

        // ** 展开器图标 **
        (c.data.expandState, selection isSelected c.data.id) match {
          case (EXPAND_CLOSE, false) => g.draw(iconClose, 30, c.y, 20, c.h, Style.LEFT, Style.CENTER)
          case (EXPAND_CLOSE, true) => g.draw(iconCloseSelect, 30, c.y, 20, c.h, Style.LEFT, Style.CENTER)
          case (EXPAND_OPEN, false) => g.draw(iconOpen, 30, c.y, 20, c.h, Style.LEFT, Style.CENTER)
          case (EXPAND_OPEN, true) => g.draw(iconOpenSelect, 30, c.y, 20, c.h, Style.LEFT, Style.CENTER)
          case _ => // do nothing
        }

        g.color = rowDivider
        g.g2.fillRect(scrollLeft + x, c.y + c.h, w, 1)
      })

    }

    /**
     * Presses left of x 30 toggle a selectable row; presses further right ask the model to expand
     * or collapse rows whose state is not UNEXPANDABLE.
     */
    override def onMousePress(e: MouseEvent): Unit = {
      super.onMousePress(e)
      val (mx, my) = e posOnLocal this
      // Adds scrollTop so the press is compared in the same content coordinates as RowCache.y.
      val ly = scrollTop + my

      visibleRows.iterator takeWhile (_.data != null) find (c => {
        c.y <= ly && ly < c.y + c.h
      }) match {
        case Some(sel) =>
          if (mx < 30) {
            if (sel.data.isSelectable)
              selection toggle sel.data.id
          }
          else if (sel.data.expandState != UNEXPANDABLE) {
            model onExpandRow sel.data.id
          }
        case _ =>
      }
      tableView.repaint()
      rowHeader.repaint()
      allSelector.repaint()
    }
  }

  class TableView extends Area51 with StyleCompo with RightClickable with PopupRoot {
    // Width follows the column header's content width and height follows tableHeight, which drives
    // the scroller's extents.
    onMeasure = () => (columnHeader.scroll.w + padding.left_right, tableHeight + padding.top_bottom)

    // The row menu sits at the right end of the row under the mouse (as in ListView).
    onLayout = () => {
      children.filter(_.layoutAttr == "rowcompo").foreach { e => e.doMeasure(); e.doLayout() } // row editors at the size their table set
      // The row menu takes the hovered row's height and sits against the right edge of the visible
      // area, at scrollLeft plus client width.
      rowMenuOpt foreach (m => onRowCache foreach (c => {
      m.doMeasure(); m.doLayoutWith(-1, c.h); m.offset(scrollLeft + client.w - m.client.w, c.y) }))
    }

    var onRowCache: Option[RowCache] = None
    /**
     * Starts as null rather than None, so the first mouse move always counts as entering a new
     * row.
     */
    var onRowId   : Option[Any]      = _
    var onRollX   : Int              = _

    onAreaExited(e => {
      onRowCache = None
      onRowId = None
      rowMenuOpt foreach (_.isVisible = false)
      repaint()
    })

    onAreaEntered(e => {
      repaint()
    })

    override def paint(g: UI.Graph): Unit = {
      super.paint(g)
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // isEmpty only peeks at the iterator, so a non-empty one still yields its first slot to the
      // foreach below.
      visibleRows.iterator takeWhile (_.data != null) match {
        case it if it.isEmpty =>
          if (emptyText != null && emptyText.nonEmpty) {
            g.font = emptyTextStyle.font
            g.color = emptyTextStyle.color
            g.draw(emptyText, x, y, w, h, Style.CENTER, Style.CENTER)
          }
        case it => it foreach (c => {
          // ** 渲染行内容 **
          val render = rowRenderFactory getRowRender c.data
          render.rowIndex = c.rowIndex
          render.isSelected = selection isSelected render.data.id
          // Hover is matched by reference against the cached slot, not by row id.
          render.isRollover = c eq onRowCache.getOrElse(null)
          render.mouse_x = onRollX
          render.tool = tool
          render.paint(g, x, c.y, w, c.h)

          // ** 渲染行分隔线 **
          g.color = rowDivider
          // The divider fills the lineGap pixels below each row, matching the spacing used in the
          // height sums.
          g.g2.fillRect(scrollLeft + x, c.y + c.h, w, lineGap)
        })
      }
    }

    override def onMousePress(e: MouseEvent): Unit = {
      super.onMousePress(e)

      val (mx, my) = e posOnLocal this
      val ly = scrollTop + my

      // Gives the shared render this row's index, y and selection state before passing it the
      // press in content coordinates.
      def callRenderPress(sel: RowCache): Unit = {
        val render = rowRenderFactory getRowRender sel.data
        render.rowIndex = sel.rowIndex
        render.row_y = sel.y
        render.isSelected = selection isSelected sel.data.id
        render.onPress(e, mx + scrollLeft, ly)
      }

      val clickRowOpt =
        visibleRows.iterator takeWhile (_.data != null) find (c => {
          c.y <= ly && ly < c.y + c.h
        })

      // A single click updates the selection and a double click fires onDoubleClick with the row
      // data; either way the render also receives the press.
      if (SwingUtilities isLeftMouseButton e.src) {
        clickRowOpt foreach (sel => {
          e.src.getClickCount match {
            case 1 => onRowPressed(e, mx + scrollLeft, ly, sel.data)
            case 2 =>
              clickRowOpt.foreach(c => fireEvent(new Event('onDoubleClick, this, c.data)))
            case _ =>
          }
          callRenderPress(sel)
        })
      }
      else if (SwingUtilities isRightMouseButton e.src) {
        // A right click on an unselected row first selects it as a left click would, while a right
        // click inside the current selection keeps it for the context menu.
        clickRowOpt foreach (sel => {
          if (!selection.isSelected(sel.data.id)) {
            onRowPressed(e, mx + scrollLeft, ly, sel.data)
            callRenderPress(sel)
          }
        })

        if (contextFactory != null) {
          clickRowOpt foreach (sel => {
            val menu = contextFactory.createContext(sel.data)
            if (menu != null)
              showAsContext(tool, new Popup(menu))
          })
        }
      }
    }

    override def onMouseMoved(e: MouseEvent): Unit = {
      super.onMouseMoved(e)
      val (mx, my) = e posOnLocal this
      val ly = scrollTop + my

      // ** 检测鼠标位置与数据行匹配 **
      val oldOnRowCache = onRowCache
      // The same hit test as presses, recomputed on each move to find the hovered slot.
      val newOnRowCache =
        visibleRows.iterator takeWhile (_.data != null) find (c => {
          c.y <= ly && ly < c.y + c.h
        })

      val oldRollX = onRollX
      onRollX = mx + scrollLeft

      val newId = newOnRowCache map(_.data.id)

      // On a change of hovered row the row menu is retargeted and shown or hidden; staying on the
      // same row only forwards the old and new x to its render.
      if (onRowId != newId) {
        // ** 找到新悬停行 **

        rowMenuOpt foreach (rowMenu => {
          newOnRowCache match {
            case Some(sel) =>
              rowMenu.targetId = Some(sel.data.id)
              rowMenu.isVisible = true
              tableView.revalidate()
            case _ =>
              rowMenu.targetId = None
              rowMenu.isVisible = false
          }
        })

        onRowCache = newOnRowCache
        onRowId = newId
        tableView.repaint()

      } else {
        // ** 还在当前悬停行 **
        onRowCache foreach (c => {
          // The render gets the previous x from before onRollX was updated, so it can compare both
          // positions.
          val render = rowRenderFactory getRowRender c.data
          render.mouseMove(oldRollX, mx + scrollLeft, ly)
        })
      }
    }
  }

  // row header menu

  private var _rowMenuOpt: Option[RowMenu] = None

  def rowMenuOpt: Option[RowMenu] = _rowMenuOpt

  /**
   * Detaches any previous menu before adding the new one hidden and untargeted; passing null
   * leaves no row menu.
   */
  def setRowMenu(rowMenu: RowMenu): Unit = {
    _rowMenuOpt foreach (_.removeMe())
    _rowMenuOpt =
      if (rowMenu == null)
        None
      else {
        tableView append rowMenu
        rowMenu.targetId = None
        rowMenu.isVisible = false
        Some(rowMenu)
      }
    tableView.revalidate()
  }

  /**
   * Hover state is reset only when a row menu exists; otherwise the hover fields are left as they
   * are.
   */
  private def clearRowMenu(): Unit = {
    rowMenuOpt foreach (a => {
      a.targetId = None
      a.isVisible = false
      tableView.onRowCache = None
      tableView.onRowId = None
    })
  }

  /**
   * Non-selectable rows never change the selection. Shift replaces the selection with the
   * selectable ids that Collection.rangeForeach yields for rows matching the anchor or the clicked
   * id, and does nothing without an anchor.
   */
  def onRowPressed(e: MouseEvent, x: Int, y: Int, selData: RowData): Unit = {

    // ** change selection **
    if (selData.isSelectable) {
      if (e.src.isShiftDown) {
        selection.firstSelection foreach (start => {
          val to = selData.id
          // ** range between **
          val set = ListBuffer.empty[Any]
          Collection.rangeForeach(
            model.iterator, (n: RowData) => n.id == start || n.id == to)(
            (data: RowData) => if (data.isSelectable) set += data.id)
          selection multiset set.toSeq
        })
        tableView.repaint()
        rowHeader.repaint()
      }
      else if (e.src.isControlDown) {
        selection toggle selData.id
        tableView.repaint()
        rowHeader.repaint()
      }
      else if (selection nonSelected selData.id) {
        selection set selData.id
        tableView.repaint()
        rowHeader.repaint()
      }
    }
  }

}
