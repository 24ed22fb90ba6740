/*
 * Scrollable list component that stacks model rows vertically, taking each row's height from a row
 * render and separating rows by lineGap. A model data change sums the total table height and
 * rebuilds visibleRows, the cache of rows that intersect the scrolled viewport; scrolling and
 * layout also rebuild it. The inner content area paints only the cached rows. It maps mouse
 * presses to row ids to toggle or range-select in selection, and places an optional row menu over
 * the hovered row. Cache entries are read in order up to the first entry whose data is null.
 */
package ui

import util.Collection.rangeForeach

import scala.collection.mutable.ListBuffer

class ListView extends Compo {

  private var _model:ListModel = _
  private var modelListeners:Seq[ListenerHandler] = _
  def model = _model
  /**
   * Listeners on the previous model are removed first so it no longer triggers refreshes; m must
   * be non-null because onDataChange is called on it.
   */
  def model_=(m:ListModel):Unit = {
    if(_model != null){
      // 前のモデルを解除
      modelListeners.foreach{ _.remove() }
      modelListeners = null
      _model = null
    }

    _model = m

    modelListeners = List(
      _model.onDataChange { e =>
        onDataChanged()
      }
    )
  }
  var selection:Selection = _

  final def onSelect(f:Event=>Unit) = on('select){ e => f(e) }

  var lineGap = 1
  var columnGap = 1
  private var tableHeight = 0
  private var tableWidth = 0

  /**
   * The default factory returns one shared render with its data replaced, so a result is only
   * valid until the next getRowRender call.
   */
  var rowRenderFacory:RowRenderFactory = new RowRenderFactory {

    private var rowrender = new SimpleListRowRender

    override def getRowRender(row: RowData): RowRender = {
      // ひとつのインスタンスを使い回す
      rowrender.data = row
      rowrender
    }

    // Style values are read when a SimpleListRowRender is constructed, so a fresh instance picks
    // up the changed style.
    override def onChangeStyle(): Unit = {
      rowrender = new SimpleListRowRender
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  val scroller = new Scroller()
  val tableView = new ListViewContent
  append( scroller )

  scroller.setViewport(tableView)
  scroller.on('onScroll) { e =>
    rebuildVisibleRowCache()
  }

  /**
   * Example: three rows of height 26 with lineGap 1 sum to 81, and removing the trailing gap gives
   * 80.
   */
  def onDataChanged(): Unit = {
    this.tableHeight = 0
    model.iterator
      .map(rowRenderFacory.getRowRender(_))
      .foreach{ r =>
        tableHeight += r.height + lineGap
      }
    tableHeight -= lineGap

    rebuildVisibleRowCache()

    this.tableWidth = 100 // TODO 計算する
    tableView.revalidate()
    revalidate()
    repaint()

  }

  /**
   * A model set before attachment gets its sizes computed here.
   */
  override def onAttached(): Unit = {
    super.onAttached()

    if(model != null){
      onDataChanged()
    }

  }

  class RowCache {
    /**
     * Row top in content (scrolled) coordinates; an entry with null data ends the visible list.
     */
    var y:Int = _
    var h:Int = _
    var data:RowData = _
  }

  /**
    * 描画対象の行キャッシュ
    */
  val visibleRows = Array.fill(100){new RowCache} // TODO 100は適当。また、領域外のものはnullにしないといけない

  onMeasure = { () =>
    // Width follows the content's scroll width plus 10; height is fixed at 100.
    val w = tableView.scroll.w + 10
    val h = 100
    (
      w + padding.left_right,
      h + padding.top_bottom
    )
  }

  onLayout = { () =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    scroller.doMeasure()
    scroller.doLayoutWith(w, h)
    scroller.offset(x, y)
    // Layout may change the viewport height, so the visible rows are recomputed.
    rebuildVisibleRowCache()
  }

  /**
   * Example: with scrollTop 30 and client height 50, scrollBottom is 80. Rows of height 26 with
   * gap 1 start at 0, 27, 54 and 81. Row 0 ends at 26, not past 30, so it is skipped. Rows at 27
   * and 54 are cached. Row 81 is not below 80, so a terminator is pushed and iteration stops.
   */
  def rebuildVisibleRowCache(): Unit = {
    var i = 0

    // Overwrites the preallocated entries in order and advances i.
    def push(y:Int,h:Int,r:RowData): Unit = {
      val c = visibleRows(i)
      c.y = y
      c.h = h
      c.data = r
      i += 1
    }

    val scrollBottom = tableView.scrollTop + tableView.client.h

    var rowY = 0
    model.iterator
      .map(rowRenderFacory.getRowRender(_))
      .takeWhile{ render =>

        val rowh = render.height
        val inTop = tableView.scrollTop < rowY + rowh
        val inBottom = rowY < scrollBottom

        if(inTop && inBottom){
          // 範囲内
          push(rowY,rowh,render.data)
        } else if(!inBottom){
          // 下側の範囲外に到達
          push(-1,-1,null)
        }

        rowY += rowh + lineGap

        // The predicate does all the work; the empty foreach only drives the lazy iterator.
        inBottom // takeWhile下の範囲内ならtrue
      }.foreach{ r => }
    // 終端をマーク
    if (i == 0 || visibleRows(i - 1).data != null) push(-1,-1,null)
  }

  class ListViewContent extends Area51 with Paintable{
    /**
     * Row under the pointer, set by onMouseMoved and read by onLayout to place the row menu.
     */
    private var onRowCache:Option[RowCache] = None

    /**
      * 描画処理
      */
    override def paint(g: UI.Graph): Unit = {
      super.paint(g)

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // 可視範囲の行のみ描画
      visibleRows.iterator
        .takeWhile( _.data != null )
        .foreach { c =>
          val render = rowRenderFacory.getRowRender(c.data)
          // The render is shared, so isSelected is reset for every row; selection must be assigned
          // before painting.
          render.isSelected = selection.isSelected(render.data.id)
          render.paint(g, x, c.y, w, c.h)
        }
    }

    // Content size covers the whole table so the scroller can reach every row.
    onMeasure = {()=>
      (
        tableWidth  + padding.left_right,
        tableHeight + padding.top_bottom
      )
    }

    onLayout = { () =>
      onRowCache.foreach{ rowCache =>

        _rowMenuOpt.foreach{ rowMenu =>
          rowMenu.doMeasure()
          rowMenu.doLayoutWith(-1,rowCache.h)

          // Right-aligns the menu to the visible right edge: scrollLeft + client.w minus the menu
          // width.
          val x = scrollLeft+client.w - rowMenu.client.w

          rowMenu.offset(x,rowCache.y)

        }
      }
    }

    override def onMousePress(e: MouseEvent): Unit = {
      super.onMousePress(e)

      val (mx,my) = e.posOnLocal(this)
      // Converts the pointer to content coordinates, comparable with RowCache.y.
      val ly = scrollTop + my

      val rowCacheOpt = visibleRows.iterator
        .takeWhile(_.data != null)
        .withFilter(_.data.isSelectable)
        .find{ c =>
          c.y <= ly && ly < c.y + c.h
        }

      rowCacheOpt match {

        // Collects the selectable ids that rangeForeach yields between the rows matching the first
        // selected id and the clicked id, then passes them to multiset; without a first selection,
        // nothing changes.
        case Some(sel) if e.src.isShiftDown => // 複数選択

          selection.firstSelection.foreach { start =>
            val to = sel.data.id

            val set = ListBuffer.empty[Any]
            rangeForeach(model.iterator, {(n:RowData) => n.id == start || n.id == to}) { r =>
              if(r.isSelectable) {
                set += r.id
              }
            }
            selection.multiset(set.toSeq)
          }
          tableView.repaint()

        case Some(sel) =>
          selection.toggle(sel.data.id)
          tableView.repaint()

        // Clicks outside any selectable cached row only repaint.
        case _ =>
          // 範囲外
          tableView.repaint()
      }

    }

    override def onMouseMoved(e: MouseEvent): Unit = {
      super.onMouseMoved(e)
      _rowMenuOpt.foreach { rowMenu =>
        val (mx,my) = e.posOnLocal(this)
        val ly = scrollTop + my

        onRowCache = visibleRows.iterator
          .takeWhile(_.data != null)
          .find{ c =>
            c.y <= ly && ly < c.y + c.h
          }

        onRowCache match {
          case Some(sel) =>
            // カーソルのある行にRowMenuを表示する
            rowMenu.targetId = Some(sel.data.id)
            rowMenu.isVisible = true

            // Revalidation reruns onLayout, which moves the menu onto the new row.
            tableView.revalidate()
            tableView.repaint()

          case _ =>
            rowMenu.targetId = None
            rowMenu.isVisible = false
        }
      }
    }

    onAreaExited{ e =>
      _rowMenuOpt.foreach{ rowMenu =>
        rowMenu.isVisible = false
      }
    }
  }

  private var _rowMenuOpt:Option[RowMenu] = None
  /**
   * Returns null when no menu is set.
   */
  def rowMenu:RowMenu = if(_rowMenuOpt.isDefined){_rowMenuOpt.get}else{null}
  def rowMenu_=(rowMenu:RowMenu):Unit ={
    // 前の RowMenu を削除
    _rowMenuOpt.foreach{ _.removeMe() }

    // Null only clears; otherwise the menu is added to the content area so it lays out with the
    // rows.
    _rowMenuOpt = rowMenu match {
      case null =>
        //クリアのみ
        None

      case row =>
        // 新しい RowMenu をセット
        tableView.append(rowMenu)
        Some(row)
    }

    tableView.revalidate()
  }

}
