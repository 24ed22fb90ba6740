/*
 * Shows a panel of account and margin figures, such as deposit, margin, profit and loss, and
 * margin maintenance ratio, as a grid of equal-sized cells that wrap into rows and can be dragged
 * to reorder. The panel holds the selected column ids and a layout type taken from its JSON
 * parameters, after old profit-related keys are converted into paired Zero/Nycl keys.
 * MarginStatusListView rebuilds its cells from that selection and then fills them from three
 * sources: kaikei results, account data and contract results. While the window is active, those
 * sources are followed through listeners kept in handlerStack, and onPause removes them all. The
 * extension buttons let the user pick the displayed items, and a drag that ends rewrites the item
 * order, which onSaveParam stores back into the parameters.
 */
package contents

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer
import java.awt.Color
import app.AccountBarColumnId
import app.FontInfo
import assist.SettingScreen
import assist.IndividualWindowScaleRow
import assist.RowValue
import desktop.Content
import desktop.ExtendButton
import desktop.ScalableWindowContent
import raptor.ContractDB
import ui.Compo
import ui.DragTracer
import ui.Event
import ui.FullStyle
import ui.Geom
import ui.Layout
import ui.ListenerHandler
import ui.MouseEvent
import ui.Popup
import ui.PopupRoot
import ui.Position
import ui.Scroller
import ui.Size
import ui.Style
import ui.StyleCompo
import ui.Toast
import ui.UI
import ui.UI.Graph
import util.Config
import util.Json
import util.Log

class MarginStatus(paramJson: String) extends Content with StyleCompo with PopupRoot with ScalableWindowContent {
  import MarginStatus._

  styleId = 'contents
  id = 'marginStatus

  /**
   * Ordered column id names to display. The item popup, the drag reorder and onSaveParam all read
   * or replace it, and each call to buildItems recreates the cells from it, skipping names that
   * AccountBarColumnId does not know.
   */
  var allCells: Seq[String] = Seq()
  /**
   * Selects the cell render and the cell height. 1 gives the big render and a height of 56, 2
   * gives the compact render and 45, 3 gives the minimum render and 34. Any other value keeps
   * height 34 and installs no render.
   */
  private var layoutType = 0

  /**
   * イベントリスナーを保持します
   */
  private var handlerStack = ListBuffer.empty[ListenerHandler]

  /**
   * Must run before setParamAsJson, because the constructor runs from top to bottom and the
   * converted JSON is what gets applied.
   */
  val newParamJson = convertParam()

  // The defaults give sizetype "3" under JFX and "2" otherwise, plus a window scale entry. They
  // are used only where the JSON lacks these keys.
  setParamAsJson(newParamJson,
    // default
    Map("sizetype" -> (if (Config.isJFX) "3" else "2"),
      "windowScale" -> Map("t" -> "0", "s" -> 100)))
  changeTitle("証拠金状況")
  val itemListView = new MarginStatusListView

  /**
   * The list's measured height depends on its width, and a scrollbar that appears or disappears
   * changes that width. The layout therefore runs once, measures the list at the resulting width,
   * and runs again. If the width then changed, it measures a third time, and it lays out once more
   * only when the list's height moved as well.
   */
  val scroller = new Scroller {
    // 表示項目アイテムの整形をする
    val oldLayout = onLayout
    onLayout = () => {
      oldLayout()
      itemListView.preferredWidth = itemListView.client.w
      itemListView.doMeasure()
      val oldClientW = itemListView.client.w
      oldLayout()
      if (oldClientW != itemListView.client.w) {
        val oldH = itemListView.scroll.h
        itemListView.preferredWidth = itemListView.client.w
        itemListView.doMeasure()
        if (oldH != itemListView.scroll.h)
          oldLayout()
      }
      itemListView.onLayout()
    }
  }

  append(scroller)
  scroller.setViewport(itemListView)

  // Fixed preferred size for the window, independent of the number of cells.
  onMeasure = () => {
    (400, 200)
  }

  onLayout = () => {
    scroller.viewport.doLayout()

    // Lays the scroller out 2 pixels narrower than the client width, then shifts it by the
    // padding.
    scroller.doLayoutWith(client.w - 2, client.h)
    scroller.offset(padding.left, padding.top)
  }

  /**
   * Older parameters used a single key per profit figure. Each such key is replaced by two
   * adjacent ids, the Zero and the Nycl variant, while all other keys keep their place. For
   * example, Seq("deposit", "pipPL") becomes "deposit" followed by the pipPLZero and pipPLNycl
   * ids. When the JSON has no "items", the default columns contain none of the old keys, so the
   * JSON is returned unchanged.
   */
  private def convertParam(): String = {
    val oldParam = Json.unmarshal(paramJson).asInstanceOf[Map[String, Any]]
    val oldItems = oldParam.getOrElse("items", defaultColumns).asInstanceOf[Seq[String]]
    // key名が変更されているかチェック
    val targetItems = Seq("newContract", "settlement", "pipPL", "swapPL", "tradingPL", "settlementPL")
    val hasTargetItems = oldItems.exists(targetItems.contains(_))
    if (hasTargetItems) {
      // Mapping with flatMap keeps the original order, and each old key expands in place into its
      // pair.
      val newItems: Seq[String] = oldItems.flatMap { x =>
        x match {
          case "newContract"  => Seq(AccountBarColumnId.newContractZero.toString(), AccountBarColumnId.newContractNycl.toString())
          case "settlement"   => Seq(AccountBarColumnId.settlementZero.toString(), AccountBarColumnId.settlementNycl.toString())
          case "pipPL"        => Seq(AccountBarColumnId.pipPLZero.toString(), AccountBarColumnId.pipPLNycl.toString())
          case "swapPL"       => Seq(AccountBarColumnId.swapPLZero.toString(), AccountBarColumnId.swapPLNycl.toString())
          case "tradingPL"    => Seq(AccountBarColumnId.tradingPLZero.toString(), AccountBarColumnId.tradingPLNycl.toString())
          case "settlementPL" => Seq(AccountBarColumnId.settlementPLZero.toString(), AccountBarColumnId.settlementPLNycl.toString())
          case _              => Seq(x)
        }
      }
      val newParam = oldParam + ("items" -> newItems)
      val _newParamJson = Json.marshal(newParam)
      Log.info("MarginStatus profit setting converted.")
      _newParamJson
    } else {
      paramJson
    }
  }
  override def kind = "marginstatus"
  override def sendCapturePrefix = "証拠金状況"
  override def onAttached(): Unit = {
    super.onAttached()
  }
  override def onInit(): Unit = {
    // ウィンドウ生成時に呼ばれる
    onParamApplied(Content.PA_INIT)
  }
  /**
   * Each listener is pushed onto handlerStack so that onPause can remove it. Kaikei data is
   * refreshed right away. Account data is refreshed right away only if its DB is ready, and
   * otherwise the change event delivers it. Contract data is shown at once if ready, or else on
   * its first UI init, and every later update refreshes it too.
   */
  override def onResume(): Unit = {
    // ウィンドウがアクティブになったときに呼ばれる
    handlerStack += tool.raptor.accountDB.on('onChangeAccount) { e =>
      updateAccountData()
    }
    if (tool.raptor.accountDB.isReadyForUI) {
      updateAccountData()
    }

    handlerStack += tool.raptor.kaikei.onKaikei { e =>
      updateKaikeiData()
    }
    updateKaikeiData()
    if (tool.raptor.contractDB.isReadyForUI) {
      updateContract()
    } else {
      handlerStack += tool.raptor.contractDB.onInitForUI { () => updateContract() }
    }
    handlerStack += tool.raptor.contractDB.onUpdateForUI { _ => updateContract() }

    applyWindowScale()
  }
  /**
   * Removes every listener registered in onResume and empties the stack, so the next onResume
   * starts without duplicate listeners.
   */
  override def onPause(): Unit = {
    // ウィンドウが非アクティブになったときに呼ばれる
    handlerStack.foreach { _.remove() }
    handlerStack.clear()
  }
  override def onDispose(): Unit = {
    // ウィンドウが閉じられたときに呼ばれる
  }
  /**
   * Reads sizetype as a string (default "2") and items (default defaultColumns), then rebuilds all
   * cells. The cast fails if sizetype is stored as something other than a string.
   */
  override def onParamApplied(paStatus: Int): Unit = {
    layoutType = param.getOrElse("sizetype", "2").asInstanceOf[String].toInt
    allCells = param.getOrElse("items", defaultColumns).asInstanceOf[Seq[String]]

    buildItems()
    applyWindowScale()
  }
  /**
   * Writes back the current layout type and the current item order, including any change made by
   * dragging or by the item popup.
   */
  override def onSaveParam(): Unit = {
    // Contentの情報をパラメータに保存する
    param("sizetype") = layoutType.toString
    param("items") = allCells
  }

  /**
   * The row ids "sizetype" and "windowScale" match the keys read in onParamApplied and in the
   * default parameters. The capture button is left out in DEMO mode.
   */
  override def getSettingScreen(): SettingScreen = {
    val ss = Content.createBaseSetting()
    ss.addRow("sizetype", "表示サイズ", RowValue.radio(Seq("1" -> "ビッグ", "2" -> "コンパクト", "3" -> "ミニマム")))
    ss.addRow("windowScale", "表示倍率", new IndividualWindowScaleRow(tool.getWindowControler(this)))
    // footer buttons
    if (!Config.isDEMO) { ss.footer.addItemSC2('sendCapture, "キャプチャ送信") }
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    ss.footer.onClick(e => e.target.id)
    ss
  }

  /**
   * The external-link button is added only when all four lookups succeed. The config key must
   * resolve to a URI, "exurl_services_1" must be a sequence of maps, one entry's "id" must equal
   * the key name "exurl_losscuttool", and that entry must have a "text". If any lookup fails, the
   * comprehension yields nothing and only the item button is shown.
   */
  override def getExtendButton(): Compo = {
    var btns = ArrayBuffer[Compo]()

    val configKey = 'exurl_losscuttool
    for {
      url <- Config.asURI(configKey)
      exurl_services_1 <- Config("exurl_services_1") match { case a: Seq[Map[String, String] @unchecked] => Some(a) case _ => None }
      btnMap <- exurl_services_1.find { x => (x.getOrElse("id", "") == configKey.name) }
      btnText <- btnMap.get("text")
    } yield {

      btns +=
        new ExtendButton('swap, btnText, 'rp_addpanel) {
          onClick(e => UI.openBrowser(url))
        }

    }

    btns += new ExtendButton('displaybtn, "表示項目", 'rp_addpanel) {

      onClick { e =>
        // The popup starts from the current allCells. On ok it closes first. A non-empty selection
        // replaces allCells and rebuilds the cells. An empty selection leaves allCells unchanged
        // and shows an error toast.
        val selectView = new MarginStatusItemSelectPopup(allCells)
        selectView.on('ok) { e =>
          hidePopup()
          val sel = selectView.selectedItems
          if (sel.nonEmpty) {
            allCells = sel
            tool.toast(Toast.forMessage(s"表示項目を設定しました。"))
            // list updated.
            buildItems()
          } else {
            // all cleared.
            tool.toast(Toast.forError(s"対象を1つ以上選択してください"))
          }
        }
        selectView.on('onCancel) { e =>
          hidePopup()
        }
        showAsPulldown(this, new Popup(selectView))
        e.consume
      }
    }

    val r = Layout.createHorizontal(0)
    btns.foreach(r.append(_))
    r
  }

  /**
   * Recreates the cells, then fills them from all three sources, because new cells start with no
   * value. It then asks for a new layout and a repaint.
   */
  def buildItems(): Unit = {

    itemListView.buildItems()

    updateKaikeiData()
    updateAccountData()
    updateContract()

    scroller.revalidate()
    scroller.repaint()
    this.repaint()
  }
  def updateKaikeiData(): Unit = {
    itemListView.updateKaikeiData()
  }

  def updateAccountData(): Unit = {
    itemListView.updateAccountData()
  }

  def updateContract(): Unit = {
    itemListView.updateContract()
  }

  /**
   * Lays out the cells as a flowing grid in which every cell takes the size of the first cell. A
   * press on a cell starts a drag that shows a translucent copy of the cell and a 5-pixel
   * insertion marker. When the drag ends, the cells are reordered and allCells is rewritten to
   * match.
   */
  class MarginStatusListView extends StyleCompo {
    id = 'marginlistview
    styleId = 'header_account
    /**
     * The width the list should wrap at. The scroller sets it from its client width before each
     * measure.
     */
    var preferredWidth: Int = _

    var colorH3: Color = _
    var colorValue: Color = _
    var colorBorderLine: Color = _

    /**
     * A thin bar drawn only while a drag is active. Its z of 999 keeps it above the cells and
     * below the dragged copy, which uses 1000.
     */
    private val insertionMarker = new StyleCompo {
      styleId = 'rp_color
      override def isVisible: Boolean = isDragging
      override def paint(g: Graph): Unit = {
        val dividerColor = style.asColor('divide)
        g.color = dividerColor
        g.sg.fillRect(0, 0, client.w, client.h)
      }
    }
    insertionMarker.z = 999
    append(insertionMarker)
    private val dragger = new DraggingSymbolMargin()
    dragger.isVisible = false
    dragger.z = 1000
    append(dragger)

    // Only presses whose target is a Cell start drag tracking, so presses on the marker or the
    // dragged copy do nothing.
    onPress { event =>
      event.target match {
        case c: Cell => setDragTracerPanel(event)
        case _       =>
      }
    }
    setPanelLayoutFixed()

    override def onChangeStyle(): Unit = {
      super.onChangeStyle()
      colorH3 = style.asColor('colorH3, null)
      colorValue = style.asColor('colorValue, null)
      colorBorderLine = style.asColor('colorVerticalLine, new Color(217, 217, 217))
    }
    private def isDragging: Boolean = dragger.isVisible

    /**
     * Every call installs a fresh DragTracer on the pressed cell. The tracer captures the cell's
     * starting offset and the pointer position in content coordinates, meaning local position plus
     * scroll offset.
     */
    private def setDragTracerPanel(e: Event): Unit = {
      // Returns the Cell just before the given one in child order, or null for the first cell or a
      // cell that is not found.
      def getPrevCell(cell: Compo) = {
        var prevCell: Compo = null
        val index = children.collect { case c: Cell => c }.indexOf(cell)
        if (index > 0) {
          prevCell = children.collect { case c: Cell => c }.toList(index - 1)
        }
        prevCell
      }

      // Returns a triple: the cell after which the dragged cell will go (null means the front),
      // the cell that the marker sits on, and whether the marker sits on that cell's right edge.
      def getInsertionRowByDraggingPanel(mouseX: Int, mouseY: Int): (Compo, Compo, Boolean) = {
        var insCell: Compo = null
        var markerCell: Compo = null
        var isMarkerRight = false

        // A cell counts as in the pointer's row within gap/2 = 7 pixels above or below it. For
        // example, a cell at y=50 with height 45 matches for 43 <= mouseY < 102.
        val gap = 14

        // その行のセルを取得
        val rowCells = children.collect { case c: Cell => c }.filter { c =>
          mouseY >= c.offset.y - gap / 2 && mouseY < c.offset.y + c.client.h + gap / 2
        }

        // collect yields an iterator here, so hasNext tests for emptiness. If no row is under the
        // pointer, the result is all null and false.
        if (!rowCells.hasNext) {
          (insCell, markerCell, isMarkerRight)
        } else {
          // 一番近いセルを得る
          val targetCell = rowCells.minBy { c =>
            Geom.distance(Position(mouseX, mouseY), Position(c.offset.x, c.offset.y))
          }

          // 右に別のセルが存在するかしないか
          val rightCells = children.collect { case c: Cell => c }.filter { c =>
            c.offset.y == targetCell.offset.y && c.offset.x > targetCell.offset.x
          }
          // When the nearest cell has another cell to its right, the drop goes before it. When it
          // is the last cell in its row, the pointer's horizontal half decides whether the drop
          // goes before or after it.
          if (rightCells.hasNext) {
            // 左右に挟まれてる気配
            insCell = getPrevCell(targetCell)
            markerCell = targetCell
            isMarkerRight = false
          } else {
            // 右に誰もいない
            // さらに右のカーソルがセルの半分より左に来てるか来てないか
            if (mouseX < targetCell.offset.x + targetCell.client.w / 2) {
              // 半分より左半分にある
              insCell = getPrevCell(targetCell)
              markerCell = targetCell
              isMarkerRight = false
            } else {
              // 半分より右半分にある
              insCell = targetCell
              markerCell = targetCell
              isMarkerRight = true
            }
          }

          (insCell, markerCell, isMarkerRight)
        }

      }

      val targetCell = e.target.asInstanceOf[Cell]
      val lastX = targetCell.offset.x
      val lastY = targetCell.offset.y
      // The pointer position plus the scroll offset gives content coordinates, matching the cell
      // offsets used in the hit tests.
      val (lastMouseX, lastMouseY) = {
        val e2 = e.detail.asInstanceOf[MouseEvent]
        val (x, y) = e2.posOnLocal(this)
        (x + this.scrollLeft, y + this.scrollTop)
      }
      var insertionCell: Compo = null

      e.target.dragTracer = new DragTracer {
        override def onStart(): Unit = {
          val rowW = targetCell.client.w
          val rowH = targetCell.client.h

          dragger.isVisible = true
          // The dragged copy is sized to match the pressed cell.
          dragger.onMeasure = () => (rowW, rowH)

          revalidate()
        }
        // The dx and dy deltas are added both to the cell's starting offset, which moves the copy,
        // and to the starting pointer, which drives the hit test. With no marker cell, the marker
        // is parked at (0, 0).
        override def onDrag(dx: Int, dy: Int): Unit = {
          dragger.offset(lastX + dx, lastY + dy)
          dragger.recalcClientPosition()

          val (i, m, r) = getInsertionRowByDraggingPanel(lastMouseX + dx, lastMouseY + dy)
          insertionCell = i
          val (x, y) =
            if (m eq null) {
              (0, 0)
            } else {
              if (r)
                (m.offset.x + m.client.w - 5, m.offset.y)
              else
                (m.offset.x, m.offset.y)
            }
          insertionMarker.offset(x, y)
          insertionMarker.recalcClientPosition()

          MarginStatusListView.this.repaint()

        }
        // Numbers the cells 10, 20, 30 and so on in their current order, then gives the dragged
        // cell a z one above the insertion cell, or 0 to put it in front. For example, with A=10,
        // B=20, C=30 and D=40, dropping D after A sets D to 11, giving the order A, D, B, C. If
        // the pointer was outside every row on the last drag step, insertionCell is null and the
        // cell moves to the front.
        override def onExit(): Unit = {
          children.collect { case c: Cell => c }.zipWithIndex.foreach { case (r, i) => { r.z = (i + 1) * 10 } }
          insertionCell match {
            case null =>
              targetCell.z = 0
            case i =>
              targetCell.z = i.z + 1
          }
          insertionCell = null
          dragger.isVisible = false

          // The z values are negated only for sortChildren and then reset to 0, so the numbering
          // steers only the sort.
          children.collect { case c: Cell => c }.foreach { r => r.z = r.z * -1 }
          sortChildren()
          children.collect { case c: Cell => c }.foreach { r => r.z = 0 }

          revalidate()

          // table updated.
          allCells = children.collect { case c: Cell => c }.map { c => c.id.name }.toSeq
        }
      }
    }

    /**
     * Measure and layout share cellSize. The measure pass stores the first cell's size, and the
     * layout pass forces that size on every cell. A row wraps once the running x leaves less than
     * one cell's width. For example, with preferredWidth 400, cell width 120 and gap 4, x grows to
     * 124, 248 and 372, and 372 >= 280 wraps after 3 cells.
     */
    def setPanelLayoutFixed(): Unit = {
      val gap = 4
      val cellSize = Size(0, 0)
      onMeasure = () => {
        val list = children.collect { case c: Cell => c }.toList
        // An empty list still reports a small 10 by 10 size.
        if (list.isEmpty) {
          (10, 10)
        } else {
          list.foreach(_.doMeasure())
          cellSize.set(list.head.scroll)
          var x = 0
          var y = 0
          var lastY = 0
          list.foreach { cell =>
            x += cellSize.w
            x += gap
            lastY = y
            // 改行が必要かの判定は、次の要素が通ると仮定してやる
            // これにより最終的なYが確定し、全体の高さにも矛盾がない
            if (x >= preferredWidth - cellSize.w) {
              x = 0
              y += cellSize.h
              y += gap
            }
          }
          (preferredWidth.max(cellSize.w), lastY + cellSize.h + padding.top_bottom)
        }
      }
      // Wraps against the actual client width rather than preferredWidth, with the same rule the
      // measure pass uses.
      onLayout = () => {
        var x = 0
        var y = 0
        children.collect { case c: Cell => c }.foreach { cell =>
          cell.doLayoutWith(cellSize.w, cellSize.h)
          cell.offset(x, y)
          x += cell.client.w
          x += gap
          // 改行が必要かの判定は、次の要素が通ると仮定してやる
          // これにより最終的なYが確定し、全体の高さにも矛盾がない
          if (x >= client.w - (cell.client.w)) {
            x = 0
            y += cell.client.h
            y += gap
          }
        }
        dragger.doMeasure()
        dragger.doLayout()

        // The marker is 5 pixels wide and as tall as the first cell. With no cells, it is not laid
        // out again.
        val firstCellH = children.collect { case c: Cell => c }.take(1).toList.headOption.map { _.client.h }
        insertionMarker.doMeasure()
        firstCellH.foreach { h =>
          insertionMarker.doLayoutWith(5, h)
        }
      }
    }

    /**
     * Removes every existing cell, then appends a cell for each known id in allCells order. Profit
     * cells take their value color from the app setting according to the sign. The renders follow
     * layoutType.
     */
    def buildItems(): Unit = {
      itemListView.children.collect { case c: Cell => c }.foreach(_.removeMe())
      allCells.foreach { s =>
        AccountBarColumnId.withNameOpt(s).foreach { v =>
          val c =
            if (AccountBarColumnId.isProfit(v)) {
              new Cell(v) {
                override def getValueColor: Color = {
                  tool.appSetting.getKGProfitColor(signum)
                }
              }
            } else {
              new Cell(v)
            }
          itemListView.append(c)
        }
      }
      updateLayoutType()
    }

    /**
     * Does nothing until kaikei results exist. Each field is written only if its cell is present.
     * The flag collects whether any text length changed, which calls for a new layout rather than
     * just a repaint.
     */
    def updateKaikeiData(): Unit = {
      val info = tool.raptor.kaikei.resultForUi
      if (info != null) {
        val formatter = tool.raptor.fmtForUI
        var relayout = false
        // effectiveMargin, required and order are also written by updateAccountData, so whichever
        // update runs last sets the displayed text.
        relayout |= setCellValue("effectiveMargin", formatter(info.receivedMargin))
        relayout |= setCellValue("required", formatter(info.orderRequiredMargin))
        relayout |= setCellValue("order", formatter(info.onOrderRequirdMargin))
        relayout |= setCellValue("valuationPL", formatter(info.profitLoss), Some(info.profitLoss.signum))
        relayout |= setCellValue("plExceptLock", formatter(info.profitLossNoLock), Some(info.profitLossNoLock.signum))
        relayout |= setCellValue("plLock", formatter(info.profitLossLock), Some(info.profitLossLock.signum))
        // With no position summary, the ratio shows blank on the normal background. Otherwise the
        // loss-cut test runs first. For example, with lossCutRatio 0.5 and alertRatio 1.0, a ratio
        // of 80 fails 80 < 50 and passes 80 < 100, so it gets the alert background.
        if (info.sitionSummary.isEmpty) {
          relayout |= setCellValue("effectiveRatio", "")
          getCell("effectiveRatio").foreach { c =>
            c.signum = 0
            c.bgMode = Cell.BGMODE_NORMAL
          }
        } else {
          relayout |= setCellValue("effectiveRatio", formatter(info.marginMaintenanceRatio) + "%")
          getCell("effectiveRatio").foreach { c =>
            c.signum = info.marginMaintenanceRatio.signum
            c.bgMode = {
              if (info.marginMaintenanceRatio < tool.raptor.lossCutRatio * 100)
                Cell.BGMODE_LOSSCUT
              else if (info.marginMaintenanceRatio < tool.raptor.alertRatio * 100)
                Cell.BGMODE_ALERT
              else
                Cell.BGMODE_NORMAL
            }
          }
        }
        relayout |= setCellValue("orderable", formatter(info.orderCapacity), Some(info.orderCapacity.signum))
        relayout |= setCellValue("withdrawable", formatter(info.paymentPossibleAmount), Some(info.paymentPossibleAmount.signum))
        relayout |= setCellValue("request", formatter(info.paymentScheduledAmount), Some(info.paymentScheduledAmount.signum))
        relayout |= setCellValue("positionPL", formatter(info.positionProfitLoss), Some(info.positionProfitLoss.signum))
        relayout |= setCellValue("positionPLLock", formatter(info.positionProfitLossLock), Some(info.positionProfitLossLock.signum))
        relayout |= setCellValue("positionPLExceptLock", formatter(info.positionProfitLossNoLock), Some(info.positionProfitLossNoLock.signum))
        relayout |= setCellValue("unrealizedSwap", formatter(info.openSwapProfitLoss), Some(info.openSwapProfitLoss.signum))
        relayout |= setCellValue("alert", formatter(info.alarmBaseAmount), Some(info.alarmBaseAmount.signum))
        relayout |= setCellValue("lossCut", formatter(info.lossCutBaseAmount), Some(info.lossCutBaseAmount.signum))
        relayout |= setCellValue("leverage", formatter(info.nowLeverage), Some(info.nowLeverage.signum))
        relayout |= setCellValue("unrealizedSwapLock", formatter(info.openSwapProfitLossLock), Some(info.openSwapProfitLossLock.signum))
        relayout |= setCellValue("unrealizedSwapExceptLock", formatter(info.openSwapProfitLossNoLock), Some(info.openSwapProfitLossNoLock.signum))

        if (relayout) {
          this.revalidate()
        } else {
          this.repaint()
        }
      }
    }

    /**
     * Fills only deposit and the three margin cells from account data, and does nothing while that
     * data is null.
     */
    def updateAccountData(): Unit = {
      val info = tool.raptor.accountDB.accoutForUi
      if (info != null) {
        val formatter = tool.raptor.fmtForUI
        var relayout = false
        relayout |= setCellValue("deposit", formatter(info.cashAmount))
        relayout |= setCellValue("effectiveMargin", formatter(info.receivedMargin))
        relayout |= setCellValue("required", formatter(info.orderRequiredMargin))
        relayout |= setCellValue("order", formatter(info.onOrderRequirdMargin))
        if (relayout) {
          this.revalidate()
        } else {
          this.repaint()
        }
      }
    }

    /**
     * Needs both the contract DB and its UI readiness. The two results cover the ZERO and the NYCL
     * start times and fill the matching *Zero and *Nycl cells. Quantities use the lot formatter.
     */
    def updateContract(): Unit = {
      val contractDB = tool.raptor.contractDB
      if ((contractDB ne null) && contractDB.isReadyForUI) {
        val resultZero = contractDB.getResult(ContractDB.START_TIME_ZERO)
        val resultNycl = contractDB.getResult(ContractDB.START_TIME_NYCL)
        val formatter = tool.raptor.fmtForUI
        var relayout = false

        relayout |= setCellValue("newContractZero", formatter.lot(resultZero.entryExecQty), Some(resultZero.entryExecQty.signum))
        relayout |= setCellValue("settlementZero", formatter.lot(resultZero.exitExecQty), Some(resultZero.exitExecQty.signum))
        relayout |= setCellValue("pipPLZero", formatter(resultZero.pipProfitLoss), Some(resultZero.pipProfitLoss.signum))
        relayout |= setCellValue("swapPLZero", formatter(resultZero.swapProfitLoss), Some(resultZero.swapProfitLoss.signum))
        relayout |= setCellValue("tradingPLZero", formatter(resultZero.transactionProfitLoss), Some(resultZero.transactionProfitLoss.signum))
        relayout |= setCellValue("settlementPLZero", formatter(resultZero.totalSettledProfitLoss), Some(resultZero.totalSettledProfitLoss.signum))
        relayout |= setCellValue("newContractNycl", formatter.lot(resultNycl.entryExecQty), Some(resultNycl.entryExecQty.signum))
        relayout |= setCellValue("settlementNycl", formatter.lot(resultNycl.exitExecQty), Some(resultNycl.exitExecQty.signum))
        relayout |= setCellValue("pipPLNycl", formatter(resultNycl.pipProfitLoss), Some(resultNycl.pipProfitLoss.signum))
        relayout |= setCellValue("swapPLNycl", formatter(resultNycl.swapProfitLoss), Some(resultNycl.swapProfitLoss.signum))
        relayout |= setCellValue("tradingPLNycl", formatter(resultNycl.transactionProfitLoss), Some(resultNycl.transactionProfitLoss.signum))
        relayout |= setCellValue("settlementPLNycl", formatter(resultNycl.totalSettledProfitLoss), Some(resultNycl.totalSettledProfitLoss.signum))

        if (relayout) {
          this.revalidate()
        } else {
          this.repaint()
        }
      }
    }

    /**
     * Finds a cell by a linear search comparing its id name, which Cell sets from the column's
     * toString.
     */
    def getCell(colId: String): Option[Cell] = {
      itemListView.children.collect { case c: Cell => c }.find(_.id.name == colId)
    }

    /**
     * Returns true when the new text differs in length from the old one, or when the old text was
     * null and the new one is not. A missing cell returns false and leaves its signum as it was.
     */
    private def setCellValue(colId: String, s: String, signum: Option[Int] = None): Boolean = {
      getCell(colId).map { c =>
        val f = c.value match {
          case null => s.ne(null)
          case x    => x.length != s.length
        }
        c.value = s
        signum.foreach { signum => c.signum = signum }
        f
      }.getOrElse(false)
    }

    def updateLayoutType(): Unit = {
      layoutType match {
        case 1 =>
          itemListView.children.collect { case c: Cell => c }.foreach(c => c.setRender(Cell.createDeluxeRender(c)))
        case 2 =>
          itemListView.children.collect { case c: Cell => c }.foreach(c => c.setRender(Cell.createSimpleRender(c)))
        case 3 =>
          itemListView.children.collect { case c: Cell => c }.foreach(c => c.setRender(Cell.createMinimumRender(c)))
        case _ =>
      }
    }

    /**
     * The list paints nothing itself. The cells and the markers draw all the visible content.
     */
    override def paint(g: Graph): Unit = {}

    object Cell {
      val BGMODE_NORMAL = 0
      val BGMODE_ALERT = 1
      val BGMODE_LOSSCUT = 2

      /**
       * Draws the title on the left, starting 20 pixels past the padding, and the value
       * right-aligned. Both are centered vertically. A label "A(B)" is split before the
       * parenthesis into two lines, "A" and "(B)".
       */
      def createMinimumRender(cell: Cell): CellRender = {
        new CellRender {
          private val gap = 10

          override def styleId: Symbol = 'header_account_cell_minimum

          override def paint(g: Graph): Unit = {
            val w = cell.client.w - cell.padding.left_right
            val h = cell.client.h - cell.padding.top_bottom
            val x = cell.padding.left + 20
            val round = 8
            cell.getBGColor.foreach { c =>
              g.color = c
              g.sg.fillRoundRect(1, 0, cell.client.w - 2, cell.client.h, round, round)
            }
            // 括弧があればその手前で2行に分けて表示する
            val kakkoIndex = cell.label.indexOf("(")
            val titlelineH = tool.getFontMetrics(cell.cellFontTitle).height
            if (kakkoIndex != -1) {
              val y = (cell.client.h - titlelineH * 2) / 2
              val line1 = cell.label.substring(0, kakkoIndex)
              val line2 = cell.label.substring(kakkoIndex)
              g.color = cell.getTitleColor
              g.font = cell.cellFontTitle
              UI.drawText(g.sg, line1, x, y, w, titlelineH, Style.LEFT, Style.TOP)
              UI.drawText(g.sg, line2, x, y + titlelineH, w, titlelineH, Style.LEFT, Style.TOP)
            } else {
              g.color = cell.getTitleColor
              g.font = cell.cellFontTitle
              UI.drawText(g.sg, cell.label, x, (cell.client.h - titlelineH) / 2, w, titlelineH, Style.LEFT, Style.TOP)
            }
            val valuelineH = tool.getFontMetrics(cell.cellFontValue).height
            g.color = cell.getValueColor
            g.font = cell.cellFontValue
            val _text = Option(cell.value).getOrElse("")
            UI.drawText(g.sg, _text, cell.padding.left, (cell.client.h - valuelineH) / 2, w, valuelineH, Style.RIGHT, Style.TOP)
            g.color = colorBorderLine
            g.sg.drawRoundRect(0, 0, cell.client.w - 1, cell.client.h - 1, round, round)
          }
        }
      }

      def createDeluxeRender(cell: Cell): CellRender = _createRender(cell, 'header_account_cell)

      def createSimpleRender(cell: Cell): CellRender = _createRender(cell, 'header_account_cell_simple)

      /**
       * The big and compact renders differ only in style id. Each draws the title at the top
       * center and the value at the bottom center, and skips the value while it is null.
       */
      private def _createRender(cell: Cell, _styleId: Symbol): CellRender = {
        new CellRender {
          override def styleId: Symbol = _styleId

          override def paint(g: Graph): Unit = {
            val round = 8
            cell.getBGColor.foreach { c =>
              g.color = c
              g.sg.fillRoundRect(1, 0, cell.client.w - 2, cell.client.h, round, round)
            }
            val w = cell.client.w - cell.padding.left_right
            val h = cell.client.h - cell.padding.top_bottom
            val x = cell.padding.left
            val y = cell.padding.top
            g.color = cell.getTitleColor
            g.font = cell.cellFontTitle
            UI.drawTextSanten(g.sg, cell.label, x, y, w, h, Style.CENTER, Style.TOP)
            if (cell.value ne null) {
              g.font = cell.cellFontValue
              g.color = cell.getValueColor
              UI.drawTextSanten(g.sg, cell.value, x, y, w, h, Style.CENTER, Style.BOTTOM)
            }
            g.color = colorBorderLine
            g.sg.drawRoundRect(0, 0, cell.client.w - 1, cell.client.h - 1, round, round)
          }
        }
      }
    }

    /**
     * One figure in the grid, identified by its column name. signum and bgMode choose the colors,
     * and the render, set by updateLayoutType, does all the drawing.
     */
    class Cell(column: Enumeration#Value) extends FullStyle {
      id = Symbol(column.toString)
      styleId = 'header_account_cell
      val label = AccountBarColumnId.text(column)
      var signum = 0
      var value: String = _
      private var render: CellRender = _
      val dragHandle = new DragHandleMargin
      append(dragHandle)
      var bgMode = Cell.BGMODE_NORMAL
      var cellFontTitle: FontInfo = _
      var cellFontValue: FontInfo = _

      // The height is fixed by layoutType, but never below the drag handle's height. The width is
      // the handle's width plus the shared item width plus the padding.
      onMeasure = () => {
        dragHandle.doMeasure()
        val cellH = layoutType match {
          case 1 => 56
          case 2 => 45
          case _ => 34
        }
        val h = dragHandle.scroll.h max cellH
        (dragHandle.scroll.w + MarginStatusSelectList.itemSize.w + padding.left_right, h)
      }

      onLayout = () => {
        // Centers the drag handle vertically at the left padding.
        val nFlagY = (client.h - dragHandle.scroll.h) / 2
        dragHandle.doLayout()
        dragHandle.offset(padding.left, nFlagY)
      }

      def setRender(ren: CellRender): Unit = {
        render = ren
        setStyle(ren.styleId)
      }

      /**
       * The style must provide 'padding, because the value is read with get.
       */
      override def onChangeStyle(): Unit = {
        super.onChangeStyle()
        cellFontTitle = style.asFont('fontTitle)
        cellFontValue = style.asFont('fontValue)
        padding.set(style.asBorder('padding).get)
      }

      /**
       * Option wraps a style color that may be missing, in which case the render skips the fill.
       */
      def getBGColor: Option[Color] = {
        bgMode match {
          case Cell.BGMODE_NORMAL  => Option(style.asColor('bgMarginStatus))
          case Cell.BGMODE_ALERT   => Option(style.asColor('bgAlert))
          case Cell.BGMODE_LOSSCUT => Option(style.asColor('bgLosscut))
        }
      }

      /**
       * Alert and loss-cut cells use their own title colors when the style defines them, and
       * otherwise fall back to colorH3.
       */
      def getTitleColor: Color = {
        bgMode match {
          case Cell.BGMODE_ALERT   => style.asColor('alert_title, colorH3)
          case Cell.BGMODE_LOSSCUT => style.asColor('losscut_title, colorH3)
          case _                   => colorH3
        }
      }

      def getValueColor: Color = {
        bgMode match {
          case Cell.BGMODE_NORMAL  => colorValue
          case Cell.BGMODE_ALERT   => style.asColor('alert_color, colorValue)
          case Cell.BGMODE_LOSSCUT => style.asColor('losscut_color, colorValue)
        }
      }

      /**
       * A cell with no render, as happens for an unknown layoutType, draws nothing.
       */
      override def paint(g: Graph): Unit = {
        if (render ne null) {
          render.paint(g)
        }
      }
    }

    trait CellRender {
      def styleId: Symbol
      def paint(g: Graph): Unit
    }

    /**
     * The dragged copy of a cell, drawn as a half-transparent black box with a green outline.
     */
    class DraggingSymbolMargin extends StyleCompo {
      override def paint(g: Graph): Unit = {
        super.paint(g)
        g.color = new Color(0, 0, 0, 128)
        g.sg.fillRect(0, 0, client.w, client.h)
        g.color = Color.green
        g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
      }
    }

  }

}

object MarginStatus {

  /**
   * Used when the parameters have no "items", both during conversion and when the parameters are
   * applied.
   */
  val defaultColumns = Seq("deposit", "effectiveMargin", "required", "order", "valuationPL",
    "effectiveRatio")

}
