/*
 * Builds a popup with two tabs for swap transfers. The first lists positions whose unrealised swap
 * can be transferred, lets the user enter an amount per row, and sends the selected rows as one
 * order. The second pages through past transfers fetched from the server. Each tab answers
 * isVisible from the tab bar's selected id, so both are laid out at full size and only the chosen
 * one shows. The execute tab's model is connected to the live source only between resume and pause
 * or dispose. Tab choice, filters, font size and table settings round-trip through the popup's
 * param map.
 */
package contents

import assist.{GridSection, RowValue, SettingScreen, TransferAmountInput}
import contents.PositionList.PositionFilterModel
import desktop.{Content, OptionSettingListener}
import orderform.OrderButtonBar
import raptor.{OrderBuilder, RCsvOutputType, RDateTime, RDecimal, RInt, RSide, RValueBuilder, Web}
import ui._
import util.{CSVWriter, Completer, Config, Log}
import scala.collection.mutable.ListBuffer

class SwapTransfer(paramJson: String) extends PopupRoot with OptionSettingListener with Log {
  changeTitle("スワップ振替")
  val hgap = 12

  override def kind: String = "swaptransfer"

  override def sendCapturePrefix: String = "スワップ振替"

  val tabBar = new ContentTabBar
  tabBar.addTab('executeTab, "スワップ振替")
  tabBar.addTab('histTab, "スワップ振替履歴")
  tabBar.selectedTabId = 'executeTab
  // Any tab switch revalidates the whole popup, so the newly visible tab is measured and laid out
  // again.
  tabBar.onTabChange {
    (a, b) => revalidate()
  }
  append(tabBar)

  val executeTab = new ExecuteTab
  append(executeTab)

  val histTab = new HistTab
  append(histTab)

  padding(0, 0, 0, 0)
  // The tab bar gets its natural height at the top. Both tabs receive the full client size and are
  // not offset here, so each reserves the tab bar's height inside its own layout.
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w
    val h = client.h
    tabBar.doMeasure()
    tabBar.doLayoutWith(w, -1)
    tabBar.offset(x, y)
    executeTab.doLayoutWith(w, h)
    histTab.doLayoutWith(w, h)
  }

  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))

  /**
   * Applies the stored params first and then rebuilds both tables' structure once more.
   */
  override protected def onInit(): Unit = {
    onParamApplied(Content.PA_INIT)
    executeTab.table.onStructureChanged()
    histTab.table.onStructureChanged()
  }

  /**
   * Attaches the execute tab's model to the live source each time the popup becomes active. Pause
   * and dispose detach it again.
   */
  override protected def onResume(): Unit = {
    executeTab.model.setSource(tool.raptor)
  }

  override protected def onPause(): Unit = {
    executeTab.model.disconnectSource()
  }

  override protected def onDispose(): Unit = {
    executeTab.model.disconnectSource()
  }

  /**
   * After option settings change, refreshes both filter comments and re-lays out both filter bars
   * and table views.
   */
  override protected def onChangeOptionSettings(): Unit = {
    executeTab.filterbar.updateComment
    executeTab.filterbar.revalidate()
    executeTab.table.tableView.revalidate()
    histTab.filterbar.updateComment()
    histTab.filterbar.revalidate()
    histTab.table.tableView.revalidate()
  }

  //============================================================
  // Paramの取り扱い
  //============================================================
  override protected def onParamApplied(paStatus: Int): Unit = {
    // Only the exact value "histTab" selects the history tab. A missing or unknown value falls
    // back to the execute tab.
    tabBar.selectedTabId = param.get("tab") match {
      case Some("histTab") => 'histTab
      case _ => 'executeTab
    }
    executeTab.filterbar.setParam(param.getOrElse("filter", null))
    executeTab.table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    executeTab.table.model.setSaveParam(param.get("table"))
    executeTab.table.model.onSortChanged()
    executeTab.table.onStructureChanged()
    histTab.filterbar.setParamWithoutEvent(param.getOrElse("filterHist", null))
    histTab.table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    // For the history model, onSortChanged is overridden to call reloadHistory, so restoring
    // params here also fetches a page of history from the server.
    histTab.table.model.setSaveParam(param.get("tableHist"))
    histTab.table.model.onSortChanged()
    histTab.table.onStructureChanged()
  }

  override protected def onSaveParam(): Unit = {
    // Stores the tab as the symbol's name, which gives exactly the strings onParamApplied matches.
    // Only the execute table's font size is saved, because restoring applies that one value to
    // both tables.
    param("tab") = tabBar.selectedTabId.name
    param("table") = executeTab.table.model.getSaveParam
    param("tablefontsizetype") = executeTab.table.tableFont.getSizeType
    param("filter") = executeTab.filterbar.getParam
    param("tableHist") = histTab.table.model.getSaveParam
    param("filterHist") = histTab.filterbar.getParam
  }

  //============================================================
  // option setting
  //============================================================
  override protected def makeTemplateComment(p: Map[String, Any]): String = {
    // Uses only the execute tab's filter comment. An empty comment leaves the list empty, so the
    // result is an empty string.
    val buf = ListBuffer.empty[String]
    val s = executeTab.filterbar.comment
    if (s != "") buf += s
    buf.mkString(",")
  }

  /**
   * Adds the table font-size choice and the footer actions. Capture sending is left out in demo
   * mode.
   */
  override protected def getSettingScreen: SettingScreen = {
    val s = Content.createBaseSetting
    s.addRow("tablefontsizetype", "一覧のフォントサイズ"
      , RowValue.radio(Seq((TableFont.SMALL, "小"), (TableFont.MEDIUM, "中"), (TableFont.LARGE, "大"))))
    if (!Config.isDEMO) {
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")
    }
    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    s.footer.addItemSC2('csv, "振替履歴をCSV出力")
    s.footer.onClick { e =>
      e.target.id match {
        case null =>
        case Symbol("csv") =>
          // The output type is read inside the callback that showCsvOutputType invokes, so the
          // column choice uses the setting current at that moment.
          CSVWriter.showCsvOutputType(tool, () => {
            val csvOutputType = tool.appSetting.getCsvOutputType
            val isOutAll = csvOutputType == RCsvOutputType.ALL

            // Writes, in order: a period header line, the period values from the history filter,
            // the column titles, then one line per row in the history model. The model only
            // receives data from reloadHistory, which loads one page, so at most displayCountNum
            // (100) rows are written. With the ALL output type, hidden columns are included too.
            def csvBuilder: List[String] = {
              val data = ListBuffer.empty[String]
              data += "期間from,期間to"
              data += histTab.getFilterParamCsv
              val columns = if (isOutAll) {
                histTab.table.model.allColumns
              } else {
                histTab.table.model.allColumns.filter(_.isVisible)
              }
              data += columns.map(_.title).mkString(",")
              histTab.table.model.iterator.foreach { row =>
                data += columns.map(col => row(col.id)).mkString(",")
              }
              data.toList
            }

            CSVWriter.saveCSV(tool, () => csvBuilder)
          })
        case _ =>
      }
    }
    s
  }

  class ExecuteTab extends Compo {
    /**
     * Status line above the order bar. text holds the selected count and lock note, amountSum the
     * formatted total, and amountSumSignum picks the profit or loss colour; updatePosQModel
     * refreshes all three.
     */
    object selectInfo extends FontStyle {
      styleId = 'label
      var text = ""
      var amountSum: String = null
      var amountSumSignum = 0
      onMeasure = () => (10, 10)

      override def paint(g: UI.Graph): Unit = {
        super.paint(g)
        val x = padding.left
        val y = padding.top + 5
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom
        // With nothing selected, text and total are drawn in the plain label colour as one string.
        // With a selection, the amount is drawn after the measured text width in the colour for
        // its sign.
        if (!table.selection.headOpt.isDefined) {
          g.color = color
          g.font = font
          g.draw(text + amountSum + "円", x, y, w, h, Style.LEFT, Style.CENTER)
        } else {
          g.color = color
          g.font = font
          g.draw(text, x, y, w, h, Style.LEFT, Style.CENTER)
          val textW = tool.stringWidth(fm, text)
          g.color = tool.appSetting.getProfitColor(amountSumSignum)
          g.draw(amountSum + "円", x + textW, y, w - textW, h, Style.LEFT, Style.CENTER)
        }
      }
    }
    append(selectInfo)

    val orderBtnBar = OrderButtonBar.forSwapTransfer
    // The confirm button starts disabled; table.onSelect enables it only while at least one row is
    // selected.
    orderBtnBar.get('confirmOrder).foreach(_.isEnabled = false)
    orderBtnBar.onSend { (isReply, _) =>
      // Builds the order from posQModel, which holds only selected rows with an entered amount, so
      // rows without an amount are not sent.
      val ob = OrderBuilder.swapTransfer(posQModel.iterator.toSeq)
      fireOrder(ob)
    }
    append(orderBtnBar)

    val posQModel = new PosQModel
    // Any change in the queued positions revalidates the whole popup.
    posQModel.onUpdate(() => SwapTransfer.this.revalidate())

    val model = new SwapTransferModel
    val initFilterData = Seq(
      "cp" -> 0
      , "bs" -> "all"
      , "poslock" -> "all"
    )
    /**
     * Filter keys: cp is a currency pair code with 0 for all pairs, bs is all, buy or sell, and
     * poslock is all, unlocked or locked. setupFilter turns these into a row predicate.
     */
    val filterbar = new FilterBar(initFilterData: _*)
    filterbar.onUpdateFilter = setupFilter(model)
    append(filterbar)
    val table = new Table
    table.emptyText = "振替可能なポジションがありません"
    // Overlays one TransferAmountEditor per visible transferable row onto the table view, reusing
    // existing editors where possible. It is called with the row caches currently in view.
    table.setRebuildRowCompoFunc {
      (visibleRowsIt: Iterator[Table.RowCache]) => {
        model.visibleColumns.find(_.id == 'amount) match {
          // With the amount column hidden, every editor is removed, and the view is revalidated
          // only if any editor existed.
          case None =>
            val it = table.tableView.children.collect { case x: TransferAmountEditor => x }
            if (it.hasNext) {
              it.foreach(_.removeMe())
              table.tableView.revalidate()
            }
          case Some(col) =>
            // Places an amount editor over the amount column of the given row
            def setup(editor: TransferAmountEditor, cache: Table.RowCache): Unit = {
              val row = cache.data.asInstanceOf[SwapTransferRow]
              // The spin range follows the sign of the open swap P/L. For example, -350 gives min
              // -350 and max -1, while 500 gives min 1 and max 500. A zero P/L leaves whatever
              // range the editor already had.
              row.src.openSwapProfitLoss.signum match {
                case -1 =>
                  editor.spinMax = -1
                  editor.spinMin = row.src.openSwapProfitLoss.asLong
                case 1 =>
                  editor.spinMax = row.src.openSwapProfitLoss.asLong
                  editor.spinMin = 1
                case _ =>
              }
              editor.valueOpt = Option(row.amount).map(_.asLong)
              editor.positionId = row.src.positionId
              editor.tableFont = table.tableFont
              editor.valueCompo.render.tableFont = table.tableFont
              editor.isVisible = true
              editor.offset.set(col.x, cache.y)
              editor.prefferedSize.set(col.width, cache.h)
            }

            val popupRoot = SwapTransfer.this
            val compoList = table.tableView.children.collect { case x: TransferAmountEditor => x }
            val rowIt = visibleRowsIt.filter(c => c.data.isInstanceOf[SwapTransferRow])
            // Pairs existing editors with visible rows by position, padding the shorter side with
            // null. Surplus editors are hidden, missing ones are created and wired, and matched
            // pairs are set up for their new row. Example: 3 editors and 5 rows reuse 3 and create
            // 2; 5 editors and 3 rows reuse 3 and hide 2.
            val editorRows = compoList.zipAll(rowIt, null, null).toSeq
            editorRows.foreach { a =>
              a match {
                case (editor, null) => editor.isVisible = false
                case (null, cache) =>
                  val editor = new TransferAmountEditor(SwapTransfer.this)
                  setup(editor, cache)
                  table.tableView.append(editor, "rowcompo")
                  // Handlers look the row up by editor.positionId at event time rather than
                  // capturing a row, because setup reassigns positionId when the editor is reused
                  // for another row.
                  editor.onChange = {
                    _ => {
                      model.getByID(editor.positionId).foreach {
                        case row: SwapTransferRow =>
                          // An emptied editor stores null, which updatePosQModel treats as no
                          // amount and leaves out of the order.
                          row.amount = editor.valueOpt.map(v => new RInt(v)).getOrElse(null)
                          updatePosQModel()
                          model.fireDataUpdate()
                        case _ =>
                      }
                    }
                  }
                  editor.valueCompo.onClick { e =>
                    model.getByID(editor.positionId).foreach {
                      case row: SwapTransferRow =>
                        // The input popup receives the current value, the open swap P/L and the
                        // spin limits. When it closes, its value is copied to the editor and the
                        // row the same way onChange does.
                        val in = TransferAmountInput(editor.valueOpt, Option(row.src.openSwapProfitLoss.asLong), editor.spinMax, editor.spinMin)
                        val p = new Popup(in
                          , (p: Popup) => {
                            editor.valueOpt = in.getValueAsLong
                            row.amount = editor.valueOpt.map(v => new RInt(v)).getOrElse(null)
                            updatePosQModel()
                            model.fireDataUpdate()
                            editor.repaint()
                          })
                        popupRoot.showAsContext(tool, p, PopupLocater.withOffsetterOnBase(editor.valueCompo, in, -22))
                    }
                  }
                case (editor, cache) =>
                  setup(editor, cache)
              }
            }
        }
        table.tableView.revalidate()
      }
    }
    table.model = model
    Table.prepareMultiSelection(table)
    // One shared render serves every row by swapping its data, and it is rebuilt only when the
    // style changes.
    table.rowRenderFactory = new RowRenderFactory {
      private var render = new SwapTransferRowRender(table, SwapTransfer.this)

      override def getRowRender(row: RowData): RowRender = {
        render.data = row
        render
      }

      override def onChangeStyle(): Unit = {
        render = new SwapTransferRowRender(table, SwapTransfer.this)
      }
    }
    table.onSelect { e =>
      updatePosQModel()
      orderBtnBar.get('confirmOrder).foreach(_.isEnabled = table.selection.headOpt.isDefined)
    }
    // Amount edits fire a data update, which recomputes the queue and repaints the totals line.
    model.onDataChange { _ =>
      updatePosQModel()
      selectInfo.repaint()
    }
    append(table)

    override def isVisible: Boolean = tabBar.selectedTabId == 'executeTab

    // Preferred height stacks the tab bar, filter, totals line, table and order bar, each followed
    // by hgap. Width is fixed at 400 plus padding.
    onMeasure = () => {
      children.foreach(_.doMeasure())
      val displayH = {
        tabBar.scroll.h + hgap +
          filterbar.scroll.h + hgap +
          selectInfo.scroll.h + hgap +
          table.scroll.h + hgap +
          orderBtnBar.scroll.h + hgap
      }
      ((400 + padding.left_right).toInt, (displayH + padding.top + padding.top_bottom).toInt)
    }
    // Stacks from the bottom up: order bar at the bottom, totals line (24 high) above it, and the
    // table filling what remains after reserving the tab bar, filter and two gaps, with the filter
    // above the table. Example with no padding, client height 600, order bar 40, tab bar 30 and
    // filter 30: h is 536, the table is 452 high at y 84, and the filter sits at y 42. That leaves
    // 0 to 30 for the tab bar plus a 12 gap.
    onLayout = () => {
      val x = padding.left
      val w = client.w - padding.left_right
      var h = client.h - padding.top_bottom
      var oy = padding.top
      filterbar.doMeasure()
      filterbar.doLayoutWith(w, -1)
      selectInfo.doMeasure()
      selectInfo.doLayoutWith(w, 24)
      orderBtnBar.doMeasure()
      orderBtnBar.doLayoutWith(w, -1)

      oy += client.h
      oy -= orderBtnBar.client.h
      orderBtnBar.offset(x, oy)
      h -= orderBtnBar.client.h
      oy -= selectInfo.client.h
      selectInfo.offset(x, oy)
      h -= selectInfo.client.h
      table.doMeasure()
      // Clamped at 0, so a very short popup never passes a negative height.
      val tableH = math.max(h - (tabBar.scroll.h + hgap + filterbar.scroll.h + hgap), 0)
      table.doLayoutWith(w, tableH)
      oy -= table.client.h
      table.offset(x, oy)
      oy -= (filterbar.client.h + hgap)
      filterbar.offset(x, oy)
    }

    /**
     * Shows a confirmation grid of the queued positions. Only the dialog's confirm callback
     * completes comp, and the send chain below runs after that.
     */
    private def fireOrder(ob: OrderBuilder): Unit = {
      val comp = new Completer

      val fmt = tool.raptor.fmtForUI
      val g = new GridSection("振替ポジション")
      // The currency pair column and the dialog widen together by CP text type (90/460, 100/470,
      // 150/520), keeping the dialog 370 wider than the column. Only types 1 to 3 are matched.
      val (cpColW, dialogW) = table.tool.appSetting.getCPTextType match {
        case 1 => (90, 460)
        case 2 => (100, 470)
        case 3 => (150, 520)
      }
      g.columns = Seq(
        GridCol("通貨ペア", width = cpColW, halign = Style.CENTER)
        , GridCol("売買", width = 40, halign = Style.CENTER)
        , GridCol("残Lot数", width = 75, halign = Style.RIGHT)
        , GridCol("未実現スワップ", width = 110, halign = Style.RIGHT)
        , GridCol("振替金額", width = 110, halign = Style.RIGHT)
      )
      g ++= posQModel.iterator.map { case (_p, b) =>
        Seq(
          _p.symbolCode.text
          , _p.side.text
          , fmt.lot(_p.exitPossibleQty) + " Lot"
          , fmt(_p.openSwapProfitLoss) + " 円"
          , fmt(b) + " 円"
        )
      }
      DialogBox.showOrderConfirm(tool, "", g, Seq.empty, "振替送信", dialogW, { _ =>
        comp.complete(ob)
      })
      // Once confirmed, the order parameters are logged and the transfer is sent. The order bar is
      // unlocked whether sending succeeds or fails.
      comp.future.`then` {
        case builder: OrderBuilder =>
          Log.dev(builder.order.param.toString)
          tool.raptor.sonder.fireSwapTransfer(tool, "スワップ振替", builder)
      }.`then` { _ =>
        orderBtnBar.unlock()
      }.error { e =>
        orderBtnBar.unlock()
      }
    }

    /**
     * Returns the callback the filter bar invokes on each change. The raw values are mapped once,
     * and the predicate installed on the model captures them. A non-Int cp becomes 0, meaning
     * every pair. A bs other than buy or sell becomes null, meaning both sides. poslock maps
     * unlocked to 1, locked to 2 and anything else to 0.
     */
    def setupFilter(model: PositionFilterModel): Map[String, _] => Unit = { p =>
      val cp = p.getOrElse("cp", 0) match {
        case a: Int => a
        case _ => 0
      }
      val bs = p.getOrElse("bs", "all") match {
        case "buy" => RSide.BUY
        case "sell" => RSide.SELL
        case _ => null
      }
      val plock = p.getOrElse("poslock", "all") match {
        case "unlocked" => 1
        case "locked" => 2
        case _ => 0
      }

      // Only a PositionModel gets isFilterInitForCPRow, which is true when neither side nor lock
      // narrows the filter.
      model match {
        case positionModel: PositionModel =>
          positionModel.isFilterInitForCPRow = p.getOrElse("bs", "all") == "all" && p.getOrElse("poslock", "all") == "all"
        case _ =>
      }

      // A position passes when cp is 0 or matches its pair, bs is null or matches its side, and
      // its positionLockStatus differs from plock. For example, poslock "locked" gives 2, so
      // positions with status 2 are filtered out.
      model.setFilter {
        pos =>
          if (cp > 0 && cp != pos.symbolCode.code) {
            false
          } else if (bs != null && bs != pos.side) {
            false
          } else {
            pos.positionLockStatus != plock
          }
      }
    }

    /**
     * Rebuilds the order queue from rows that are both selected and have an amount, then refreshes
     * the totals line. For example, selected amounts 120 and -30 give a total of 90 with signum 1,
     * so the profit colour is used. The sum is taken as Int and passed through RDecimal for
     * formatting.
     */
    private def updatePosQModel(): Unit = {
      val selset = table.selection.iterator.toSet
      val posQ = table.model.iterator.collect {
        case row: SwapTransferRow if selset.contains(row.id) && row.amount != null => (row.src, row.amount.asInt)
      }.toSeq
      posQModel.setPosQ(posQ)
      posQModel.fireUpdate()
      val hasLock = if (posQModel.hasLock) "(ロック含む)" else ""
      selectInfo.text = s"選択ポジション数 ${posQModel.posCount}件${hasLock}  振替金額合計 "
      val amountSum = RDecimal(posQ.map(_._2).sum.toString)
      selectInfo.amountSum = tool.raptor.fmtForUI(amountSum)
      selectInfo.amountSumSignum = amountSum.signum
    }
  }

  /**
   * The painted text is a note that totals cover all search hits, not just the rows shown.
   */
  class HistTab extends FontStyle {
    styleId = 'history_annotation
    val text = "合計する対象は検索にヒットした全件です。表示しているものの合計ではありません。"

    //============================================================
    // 検索フィルター関連

    val displayCountNum = 100

    /**
     * Set to server time after each successful load. Until then the label shows dashes.
     */
    var updateDateOpt: Option[RDateTime] = None

    def getUpdateLabel: String = updateDateOpt match {
      case Some(updateDate) => f"最終更新：${updateDate.hour}%02d:${updateDate.minute}%02d:${updateDate.second}%02d"
      case _ => "最終更新：--:--:--"
    }

    /**
     * Sorting is done by the server: a sort change refetches the page instead of reordering
     * locally.
     */
    val model = new SwapTransferHistModel {
      override def onSortChanged(): Unit = reloadHistory()
    }

    val initFilterData = Seq(
      "cp" -> 0
      , "from" -> "NYCL"
      , "to" -> "NYCL"
    )

    /**
     * Adds From and To period rows to the filter settings and shows the chosen range as the filter
     * comment.
     */
    val filterbar = new HistoryFilterBar(initFilterData) {
      override def filterSettingBuild(s: SettingScreen): Unit = {
        val (from, to) = HistoryFilterSetting.createFromToRowValue(tool, true)
        s.addRow("from", "期間From", from)
        s.addRow("to", "期間To", to)
      }

      override def createComment: String = {
        val (from, to) = getDateFromTo(tool)
        s"期間:${from.toYMDHMS}～${to.toYMDHMS}"
      }
    }
    // Any filter change clears the selected page, so getFilterParam requests page 1 of the new
    // results.
    filterbar.onUpdateFilter = (x: Map[String, _]) => {
      pageSelector.selected = None
      reloadHistory()
    }
    filterbar.updateButton.onClick { _ =>
      reloadHistory()
    }
    val pageSelector = new PageSelector
    // Starts with items for zero rows until the first load reports a total.
    pageSelector.items = Page.by(0, displayCountNum)
    pageSelector.onSelectChanged { _ =>
      reloadHistory()
    }
    /**
     * Passing the method rather than its value lets the label re-read the update time each time it
     * asks for its text.
     */
    var updateLabel = new Label(getUpdateLabel _, 'label)

    /**
     * Shows the total hit count and formatted amount sum from the last load. The amount is drawn 8
     * px after the text, in the colour for its sign.
     */
    object summaryPain extends FontStyle {
      styleId = 'label
      var total = 0
      var amountSum = ""
      var amountSumSignum = 0
      onMeasure = () => (10, 10)

      override def paint(g: UI.Graph): Unit = {
        super.paint(g)
        val x = padding.left
        val y = padding.top
        val w = client.w - padding.left_right
        val h = client.h - padding.top_bottom

        g.color = color
        g.font = font
        val text = s"履歴数 ${total}件　振替金額合計"
        g.draw(text, x, y, w, h, Style.LEFT, Style.CENTER)
        val textW = tool.stringWidth(fm, text)
        g.color = tool.appSetting.getProfitColor(amountSumSignum)
        g.draw(s"${amountSum}円", x + textW + 8, y, w - textW, h, Style.LEFT, Style.CENTER)
      }
    }
    append(summaryPain)

    val table = new Table
    table.emptyText = "振替履歴がありません"
    table.model = model
    Table.prepareSingleSelection(table)
    table.rowRenderFactory = new RowRenderFactory {
      private var render = new SwapTransferHistRowRender(table)

      override def getRowRender(row: RowData): RowRender = {
        render.data = row
        render
      }

      override def onChangeStyle(): Unit = {
        render = new SwapTransferHistRowRender(table)
      }
    }

    /**
     * Header row above the table: the filter on the left, the page selector and update label on
     * the right, all placed below the tab bar. Example with no padding, width 800, label 125 and
     * selector 200: the selector sits at x 465 and the filter gets width 455, leaving 10 px gaps
     * on each side of the selector.
     */
    val historyListPain = new Compo {
      onMeasure = () => {
        children.foreach(_.doMeasure())
        (400, 250)
      }
      onLayout = () => {
        val x = padding.left
        val y = padding.top + tabBar.scroll.h + hgap
        val w = client.w - padding.left_right
        var wx, ww = 0

        filterbar.doMeasure()
        updateLabel.doMeasure()
        pageSelector.doMeasure()
        updateLabel.doLayoutWith(125, -1)
        // The label is right-aligned, and its bottom lines up with the filter bar's bottom.
        updateLabel.offset(client.w - padding.right - updateLabel.client.w, y + filterbar.client.h - updateLabel.client.h)
        pageSelector.doLayoutWith(-1, filterbar.client.h)
        wx = w - updateLabel.client.w - 10 - pageSelector.client.w
        pageSelector.offset(wx, y)
        ww = w - pageSelector.client.w - 10 - updateLabel.client.w - 10
        filterbar.doLayoutWith(ww, -1)
        filterbar.offset(x, y)
      }
    }
    append(table)
    append(historyListPain)

    historyListPain.append(filterbar)
    historyListPain.append(pageSelector)
    historyListPain.append(updateLabel)

    override def isVisible: Boolean = tabBar.selectedTabId == 'histTab
    onMeasure = () => {
      children.foreach(_.doMeasure())
      val displayH = {
        historyListPain.scroll.h + hgap +
          table.scroll.h + hgap +
          summaryPain.scroll.h
      }
      ((400 + padding.left_right).toInt, (displayH + padding.top + padding.top_bottom).toInt)
    }
    // Places the summary (48 high) at the bottom and the table above it. The table height
    // subtracts the summary, a gap, and the tab bar, gap and filter height that the header row
    // takes at the top.
    onLayout = () => {
      val x = padding.left
      val w = client.w - padding.left_right
      var h = client.h - padding.top_bottom
      var oy = padding.top + client.h

      historyListPain.doMeasure()
      historyListPain.doLayoutWith(w, -1)
      summaryPain.doMeasure()
      summaryPain.doLayoutWith(w, 48)
      oy -= summaryPain.client.h
      summaryPain.offset(x, oy)
      h -= summaryPain.client.h + hgap
      table.doMeasure()
      val tableH = math.max(h - (tabBar.scroll.h + hgap + filterbar.client.h), 0)
      table.doLayoutWith(w, tableH)
      oy -= table.client.h
      table.offset(x, oy)
    }

    /**
     * Draws the note on the last line of the client area, one font height tall.
     */
    override def paint(g: UI.Graph): Unit = {
      super.paint(g)
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      g.color = color
      g.font = font
      g.draw(text, x, y + h - fm.height, w, fm.height, Style.LEFT, Style.TOP)
    }

    /**
     * Builds the search request from the filter's period in server format, a page of
     * displayCountNum rows, the page index (1 when none is selected), the table's sort column and
     * direction, and the session id.
     */
    def getFilterParam: Map[String, Any] = {
      val (from, to) = filterbar.getDateFromTo(tool)
      val (sortName, sortOrder) = model.getSort
      Map(
        "swapTransferSearchConditionDto" -> Map(
          "swapTransferDateTimeFrom" -> from.toRaptorFormat
          , "swapTransferDateTimeTo" -> to.toRaptorFormat
          , "tableResultConditionDto" -> Map(
            "pageRowSize" -> displayCountNum.toString
            , "pageIndex" -> pageSelector.selected.map(_.pageNum).getOrElse(1).toString
            , "sortname" -> sortName.name
            , "sortorder" -> (if (Table.SortDescend == sortOrder) "DESC" else "ASC")
          )
        )
        , "sessionId" -> tool.raptor.userInfoDto("sessionId")
      )
    }

    /**
     * Writes the period as two values, matching the two-column period header in the CSV.
     */
    def getFilterParamCsv: String = {
      val (from, to) = filterbar.getDateFromTo(tool)
      Seq(from.toYMDHMS, to.toYMDHMS).mkString(",")
    }

    /**
     * 履歴を取得します。
     */
    def reloadHistory(): Unit = {
      // Calls made while a load is in flight are dropped, not queued. The flag is cleared on both
      // the success and error paths; otherwise every later reload would be ignored.
      if (loadingDataNowForUI) {
        return
      }
      loadingDataNowForUI = true
      val progress = tool.toast(Toast.forProgress("スワップ振替履歴データ取得中"))

      // The response callback fills these temporaries. They reach the UI only in the then block,
      // on the UI thread.
      var tmp_page: PagingResultDto = null
      var tmp_totalSwapTransferAmount = 0
      var tmp_histDtos: Seq[SwapTransferHistoryDto] = Nil
      tool.raptor
        .pull(new Web.Request(
          service = "/condor-server-ws/services/swapTransferService/searchSwapTransferHistory"
          , param = getFilterParam
          , callback = { res =>
            // One builder is reused by pointing src first at the top-level result, then at the
            // paging object, then at each history entry in turn.
            val builder = new RValueBuilder(tool.raptor)
            builder.src = res
            tmp_totalSwapTransferAmount = builder.getAsInt("totalSwapTransferAmount").asInt
            builder.src = res("pagingResultDto").asInstanceOf[Map[String, String]]
            tmp_page = new PagingResultDto(
              count = builder.getAsInt("count")
              , totalCount = builder.getAsInt("totalCount")
              , pageIndex = builder.getAsInt("pageIndex")
              , pageRowSize = builder.getAsInt("pageRowSize")
              , totalPageCount = builder.getAsInt("totalPageCount")
              , currentRowFrom = builder.getAsInt("currentRowFrom")
              , currentRowTo = builder.getAsInt("currentRowTo")
            )
            tmp_histDtos = res("swapTransferHistoryDtos").asInstanceOf[Seq[Map[String, String]]]
              .map { src =>
                builder.src = src
                val p = new SwapTransferHistoryDto(
                  swapTransferId = builder.getAsString("swapTransferId")
                  , positionId = builder.getAsString("positionId")
                  , symbolCode = builder.getAsCP("symbolCode")
                  , swapTransferDateTime = builder.getAsDateTime("swapTransferDateTime")
                  , swapTransferAmount = builder.getAsDecimal("swapTransferAmount")
                )
                p
              }
          }))
        .`then` { _ =>
          // On the UI thread, sets the model data and the summary totals. It then rebuilds the
          // page list from the total count and selects the page the server returned.
          UI.runOnUI {
            loadingDataNowForUI = false
            progress.close()
            updateDateOpt = Some(tool.raptor.nowOnServerTime)
            model.setData(tmp_histDtos)
            summaryPain.total = tmp_page.totalCount.asInt
            summaryPain.amountSum = tool.raptor.fmtForUI(tmp_totalSwapTransferAmount)
            summaryPain.amountSumSignum = tmp_totalSwapTransferAmount.signum
            pageSelector.items = Page.by(tmp_page.totalCount.asInt, displayCountNum)
            pageSelector.selected = Some(new Page(tmp_page.pageIndex.asInt, tmp_page.currentRowFrom.asInt, tmp_page.currentRowTo.asInt))
            revalidate()
          }
        }.error {
          e =>
            // A PostError adds the server's error text to the toast, while other failures show the
            // generic message. Both cases are logged.
            val msg = e match {
              case e: Web.PostError =>
                err(s"PostError to search swap history", e)
                s"スワップ振替履歴の取得に失敗しました。\n ${tool.getErrorMessage(e)}"
              case e =>
                err("Failed to search swap history", e)
                "スワップ振替履歴の取得に失敗しました。"
            }
            UI.runOnUI {
              loadingDataNowForUI = false
              progress.close()
              tool.toast(Toast.forError(msg))
            }
        }
    }

    /**
     * Set when a history request starts and cleared once its result or error is handled on the UI
     * thread.
     */
    private var loadingDataNowForUI: Boolean = false
  }
}
