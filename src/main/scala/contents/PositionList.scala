package contents

import assist.RowValue
import desktop.Content
import desktop.OptionSettingListener
import raptor.{OrderBuilder, Position, RSide}
import ui._
import util.Config

object PositionList {

  /** A position table model whose rows follow a position filter. */
  trait PositionFilterModel {
    def setFilter(f: Position => Boolean): Unit
    /** Called once the rows were built from the position DB. */
    def onPositionInitialized(): Unit
  }

  /** Sum items of a pair summary row (ids as CPRowRender fills them). */
  val cpSumColumns: Seq[PositionSummaryColumn] = Seq(
    new PositionSummaryColumn("margin", "必要証拠金", false),
    new PositionSummaryColumn("lot", "Lot数", false),
    new PositionSummaryColumn("swap", "スワップ", true),
    new PositionSummaryColumn("ordprofit", "ポジション損益", true),
    new PositionSummaryColumn("profit", "評価損益", true))

  /** Sum items of a buy/sell summary row (ids as BSSumRowRender fills them). */
  val sideSumColumns: Seq[PositionSummaryColumn] = Seq(
    new PositionSummaryColumn("lot", "Lot数", false),
    new PositionSummaryColumn("rate", "平均約定価格", false),
    new PositionSummaryColumn("swap", "スワップ", true),
    new PositionSummaryColumn("ordprofit", "ポジション損益", true),
    new PositionSummaryColumn("profit", "評価損益", true))

  /**
   * Opens the position list (or brings an open one to the front). When the caller's
   * "positionLinkParam" has "cp" checked, the list is narrowed to the pair cpCode.
   */
  def openPosition(tool: UITool, from: Content, param: Map[String, Any], cpCode: Int): Unit = {
    val byCp = param.get("positionLinkParam") match {
      case Some(m: collection.Map[String, Any] @unchecked) => m.get("cp").contains(true)
      case Some(s: Seq[_]) => s.contains("cp")
      case _ => false
    }
    tool.desktopManager.getActiveContents().collectFirst { case p: PositionList => p } match {
      case Some(p) =>
        if (byCp) p.filterbar.setParam(Map("cp" -> cpCode))
        tool.getWindowControlerOpt(p).foreach(_.toFront())
      case None =>
        tool.openContents("position", if (byCp) Map("filter" -> Map("cp" -> cpCode)) else Map.empty[String, Any])
    }
  }

  /** The filter bar's conditions (pair, side, lock state, position number) as a predicate. */
  def filterOf(p: Map[String, _]): Position => Boolean = {
    val cp = p.getOrElse("cp", 0) match { case i: Int => i case _ => 0 }
    val side = p.getOrElse("bs", "all") match {
      case "buy" => RSide.BUY
      case "sell" => RSide.SELL
      case _ => null
    }
    // "unlocked" drops the locked positions (status 1), "locked" the unlocked ones (status 2).
    val dropLock = p.getOrElse("poslock", "all") match {
      case "unlocked" => 1
      case "locked" => 2
      case _ => 0
    }
    val pid = p.getOrElse("pid", "") match { case s: String => s.trim case _ => "" }
    pos =>
      (cp == 0 || pos.symbolCode.code == cp) &&
      (side == null || pos.side == side) &&
      (dropLock == 0 || pos.positionLockStatus == null || pos.positionLockStatus.asInt != dropLock) &&
      (pid.isEmpty || pos.positionId.contains(pid))
  }

  private class SumItem(val id: Any) extends SortableItemModel {
    def isOn(): Boolean = true
  }
}

/**
 * ポジション一覧: the positions grouped per pair, with optional pair and buy/sell summary rows and
 * the close orders of an expanded position. The row menu closes positions (close-order window),
 * changes or cancels a close order, locks and unlocks positions, and switches a pair's summary.
 */
class PositionList(paramJson: String) extends Compo with Content with OptionSettingListener with PopupRoot {
  import PositionList._

  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))
  changeTitle("ポジション一覧")

  override def kind = "position"
  override def sendCapturePrefix = "ポジション一覧"

  val model = new PositionModel
  model.cpSumDisplaySetting = cpSumColumns.map(_.id -> true)
  model.sideSumDisplaySetting = sideSumColumns.map(_.id -> true)
  // Close lots are entered in the close-order window and the row actions are in the row menu.
  model.hiddenColumnSettings = () => Set('klot, 'b_zenclose, 'b_cpsideclose, 'b_plock, 'b_nariclose, 'b_doten,
    'b_chg, 'b_tori, 'b_chgsend, 'b_cancel, 'b_summary)

  val filterbar = new FilterBar("cp" -> 0, "bs" -> "all", "poslock" -> "all", "pid" -> "")
  filterbar.onUpdateFilter = p => {
    model.isFilterInitForCPRow = p.getOrElse("bs", "all") == "all" && p.getOrElse("poslock", "all") == "all"
    model.setFilter(filterOf(p))
  }
  append(filterbar)

  val expandBtn = new SButton('expand, () => "全て展開/折りたたみ")
  expandBtn.onClick { _ => model.toggleExpandAll() }
  append(expandBtn)

  val summaryBtn = new SButton('summary, () => "集計表示切替")
  summaryBtn.onClick { _ => model.toggleAllSummaryCP() }
  append(summaryBtn)

  val table = new Table
  table.emptyText = "ポジションはありません"
  table.model = model
  Table.prepareMultiSelection(table)

  class PosRender extends PositionRowRender(table, PositionList.this) {
    def position: Position = data.asInstanceOf[PosRow].src
  }
  table.rowRenderFactory = new RowRenderFactory {
    private var posRender = new PosRender
    private var cpRender = new CPRowRender(table, () => model.cpSumDisplaySetting.collect { case (id, true) => new SumItem(id) })
    private var bsRender = new BSSumRowRender(table, () => model.sideSumDisplaySetting.collect { case (id, true) => new SumItem(id) })
    private var clRender = new CLOrderRowRender(table)
    def getRowRender(row: RowData): RowRender = {
      val r = row match {
        case _: CPRow => cpRender
        case _: BSSumRow => bsRender
        case _: CLOrderRow => clRender
        case _ => posRender
      }
      r.data = row
      r
    }
    def onChangeStyle(): Unit = {
      posRender = new PosRender
      cpRender = new CPRowRender(table, () => model.cpSumDisplaySetting.collect { case (id, true) => new SumItem(id) })
      bsRender = new BSSumRowRender(table, () => model.sideSumDisplaySetting.collect { case (id, true) => new SumItem(id) })
      clRender = new CLOrderRowRender(table)
    }
  }
  append(table)

  val rowMenu = new AdvRowMenu(model)
  rowMenu.addItem('close, "決済", {
    case _: CLOrderRow => false
    case _: PosRow => true
    case _ => false
  })
  rowMenu.addItem('changeClose, "決済注文変更", {
    case r: CLOrderRow => r.order.isChangeable
    case _ => false
  })
  rowMenu.addItem('cancelClose, "取消", {
    case r: CLOrderRow => r.order.isChangeable
    case _ => false
  })
  rowMenu.addItem('lock, "ロック", {
    case _: CLOrderRow => false
    case r: PosRow => !r.isLocked
    case _ => false
  })
  rowMenu.addItem('unlock, "ロック解除", {
    case _: CLOrderRow => false
    case r: PosRow => r.isLocked
    case _ => false
  })
  rowMenu.addItem('summary, "集計", {
    case _: CPRow => true
    case _ => false
  })
  rowMenu.onMenuClick { (e, detail) =>
    val rowId = detail.asInstanceOf[(Any, Any)]._1
    for (row <- model.getByID(rowId); id <- Option(e.target.id)) (id, row) match {
      case ('close, r: PosRow) => openCloseOrder(targets(r))
      case ('changeClose, r: CLOrderRow) => ChangeCloseOrder.openContents(tool, r.order.orderId)
      case ('cancelClose, r: CLOrderRow) => OrderList.confirmDelete(tool, Seq(r.order))
      case ('lock, r: PosRow) => sendLock(targets(r), 1)
      case ('unlock, r: PosRow) => sendLock(targets(r), 2)
      case ('summary, r: CPRow) => model.toggleSummaryCP(r.cp)
      case _ =>
    }
  }
  table.setRowMenu(rowMenu)

  /** The selected positions when the row is one of them, otherwise the row's position alone. */
  private def targets(r: PosRow): Seq[Position] = {
    val ids = table.selection.iterator.toSet
    val sel = model.iterator.collect { case p: PosRow if !p.isInstanceOf[CLOrderRow] && ids.contains(p.id) => p.src }.toSeq
    if (sel.exists(_.positionId == r.src.positionId)) sel else Seq(r.src)
  }

  private def openCloseOrder(ps: Seq[Position]): Unit =
    tool.openContents("closeorder", Map("target" -> Map("position" -> ps.map(_.positionId))))

  /** Position lock (status 1) or unlock (status 2) through the position lock service. */
  private def sendLock(ps: Seq[Position], status: Int): Unit = {
    val title = if (status == 1) "ポジションロック" else "ポジションロック解除"
    val detail = if (ps.size == 1) s"${ps.head.symbolCode.text} ${ps.head.positionId}" else s"${ps.size}件"
    OrderList.send(tool, title, detail, OrderBuilder.positionLock(ps.map(_.positionId), status))
  }

  onMeasure = () => (800, 300)
  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    Seq(expandBtn, summaryBtn).foreach { b => b.doMeasure(); b.doLayout() }
    filterbar.doMeasure()
    val bw = expandBtn.client.w + summaryBtn.client.w + 16
    filterbar.doLayoutWith((w - bw) max 50, -1)
    filterbar.offset(x, y)
    val bh = filterbar.client.h
    expandBtn.offset(x + w - bw + 8, y + (bh - expandBtn.client.h) / 2)
    summaryBtn.offset(x + w - summaryBtn.client.w, y + (bh - summaryBtn.client.h) / 2)
    y += bh + 8
    table.doMeasure()
    table.doLayoutWith(w, (h - bh - 8) max 0)
    table.offset(x, y)
  }

  protected def onInit(): Unit = onParamApplied(Content.PA_INIT)
  // The pair and buy/sell sums are recomputed on each accounting result (the model only repaints).
  private var sumHandler: Option[ListenerHandler] = None
  protected def onResume(): Unit = {
    model._tool = tool
    model.setSource(tool.raptor)
    sumHandler = Some(tool.raptor.kaikei.onKaikei { _ => model.updateSumValue() })
  }
  protected def onPause(): Unit = { sumHandler.foreach(_.remove); sumHandler = None; model.disconnectSource() }
  protected def onDispose(): Unit = onPause()

  protected def onChangeOptionSettings(): Unit = {
    filterbar.updateComment
    if (model._raptor != null) model.setSource(model._raptor)
    table.onStructureChanged
  }

  protected def onParamApplied(paStatus: Int): Unit = {
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    model.setSaveParam(param.get("table"))
    table.onStructureChanged
    filterbar.setParam(param.getOrElse("filter", null))
  }

  protected def onSaveParam(): Unit = {
    param("table") = model.getSaveParam
    param("tablefontsizetype") = table.tableFont.getSizeType
    param("filter") = filterbar.getParam
  }

  protected def getSettingScreen(): assist.SettingScreen = {
    val ss = Content.createBaseSetting()
    ss.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(
      Seq(TableFont.SMALL -> "小", TableFont.MEDIUM -> "中", TableFont.LARGE -> "大")))
    if (!Config.isDEMO) ss.footer.addItemSC2('sendCapture, "キャプチャ送信")
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    ss
  }

  override protected def makeTemplateComment(p: Map[String, Any]): String = filterbar.comment
}
