/*
 * Provides a click-log analysis window: a chosen CSV is parsed by the model, click intervals and
 * the screen list are derived, and the table shows every row. Replay gathers the clicks sharing
 * the selected row's channel and screen hash, keeps those for its pair, and opens the matching
 * order, custom-order or chart screen with them; other screens get a toast. The companion maps
 * click-info subclasses to display text.
 */
package contents

import desktop.Content
import desktop.NoSettinger
import orderform._
import ui._
import util.{FileUtil, Log}

object AnalyzeMousePos {

  /** Layout codes of the quick-order window (OrderClickInfoForQuickOrder.layoutType). */
  object QuickOrder {
    final val LAYOUT_PANEL = 0
    final val LAYOUT_VERTICAL = 1
    final val LAYOUT_HORIZONTAL = 2
  }

  def getIsConfirmText(o: OrderClickInfo): String = if (o.isConfirm) "表示" else "非表示"

  /** What kind of button was clicked, in the words of the screen it came from. */
  def getBtnTypeText(o: OrderClickInfo): String = o match {
    // Unknown button codes fall back to their number.
    case _: OrderClickInfoForCustomQuickOrder => o.btnType match {
      case OrderClickInfoForCustomQuickOrder.BTN_TYPE_BIDASK => "BID/ASK"
      case OrderClickInfoForCustomQuickOrder.BTN_TYPE_CP_ALL_CLOSE => "全決済"
      case OrderClickInfoForCustomQuickOrder.BTN_TYPE_BS_ALL_CLOSE => "売買別全決済"
      case OrderClickInfoForCustomQuickOrder.BTN_TYPE_DOTEN => "売買別ドテン"
      case n => n.toString
    }
    case _: OrderClickInfoForChartOrderPanel => o.btnType match {
      case OrderClickInfoForChartOrderPanel.BTN_TYPE_BIDASK => "BID/ASK"
      case OrderClickInfoForChartOrderPanel.BTN_TYPE_CP_ALL_CLOSE => "全決済"
      case n => n.toString
    }
    case _: OrderClickInfoForAllKessai => "全決済注文"
    case _: OrderClickInfoForOpenOrder => "注文"
    // Missing row menu ids show "-".
    case oci: OrderClickInfoForPositionList => OrderClickInfoForPositionList.rowMenuNameMap.getOrElse(oci.rowMenuId, "-")
    // Any other click-info type is labelled BID/ASK.
    case _ => "BID/ASK"
  }

  /** Name of the screen a click came from. */
  def getScreenName(o: OrderClickInfo): String = o match {
    case _: OrderClickInfoForCustomQuickOrder => "カスタムクイック注文"
    case _: OrderClickInfoForChartOrderPanel => "チャート取引パネル"
    case _: OrderClickInfoForAllKessai => "全決済注文"
    case _: OrderClickInfoForOpenOrder => "新規注文"
    case _: OrderClickInfoForQuickOrder => "クイック注文"
    case _: OrderClickInfoForRatePanel => "レートパネル"
    case _: OrderClickInfoForPositionList => "ポジション一覧"
    // Other screens use the name carried in the click info.
    case _ => o.scrName
  }
}

/**
 * クリックログ分析: loads a server access log (CSV whose User-Agent column carries the click
 * info), lists the clicks, and opens the clicked screen again in analyze mode with all clicks of
 * that screen instance plotted on it.
 */
class AnalyzeMousePos(paramJson: String) extends Compo with Content with NoSettinger with PopupRoot with Log {
  // Stores the parameters now; they are applied to the model in onParamApplied.
  setParamAsJson(paramJson)
  changeTitle("クリックログ分析")

  override def kind = "analyzemousepos"

  val model = new AnalyzeMousePosModel

  val openBtn = new SButton('open, () => "ログファイルを開く")
  openBtn.onClick { _ =>
    // load runs with the chosen file.
    FileUtil.showFileChooserForOpen("ログファイル", "csv")(tool.swing)(load)
  }
  append(openBtn)

  val replayBtn = new SButton('replay, () => "画面を再現")
  replayBtn.onClick { _ => selectedRow.foreach(replay) }
  append(replayBtn)

  val table = new Table
  table.emptyText = "ログファイルを開いてください"
  table.model = model
  Table.prepareSingleSelection(table)
  table.rowRenderFactory = new RowRenderFactory {
    // One render is reused for every row with its data swapped in, and rebuilt on a style change.
    private var render = new AnalyzeMousePosRender(table)
    def getRowRender(row: RowData): RowRender = { render.data = row; render }
    def onChangeStyle(): Unit = render = new AnalyzeMousePosRender(table)
  }
  append(table)

  private def load(f: java.io.File): Unit = {
    model.clearData()
    // After a failure the model still recomputes intervals and the screen list from whatever it
    // holds. The accept-all filter then shows every row.
    try model.loadLogFile(f) catch {
      case e: Exception =>
        err("cannot load click log", e)
        tool.toast(Toast.forError(e.getMessage))
    }
    model.updateClickInterval()
    model.createScreenItemList()
    model.setFilter(_ => true)
  }

  private def selectedRow: Option[AnalyzeMousePosRow] =
    // With nothing selected, replay does nothing.
    table.selection.firstSelection.flatMap(model.getByID)

  /** Opens the row's screen in analyze mode with the clicks of the same screen instance and pair. */
  private def replay(row: AnalyzeMousePosRow): Unit = {
    val oci = row.src.orderClickInfo
    val same = model.getDataList().map(_.orderClickInfo)
      .filter(o => o.channel == oci.channel && o.scrHashCode == oci.scrHashCode)
    // Counts the distinct pairs used on that instance before narrowing the clicks to one pair.
    val cpCount = same.map(_.cpCode).distinct.size
    val clicks = same.filter(_.cpCode == oci.cpCode).map(_.clickParam).toSeq
    oci match {
      case o: OrderClickInfoForOpenOrder =>
        tool.openContents("openorder", OpenOrder.createParamForAnalyze(tool, o, cpCount, clicks))
      case o: OrderClickInfoForCustomQuickOrder =>
        tool.openContents("customorder", CustomOrder.createParamForAnalyze(tool, o, cpCount, clicks))
      case o: OrderClickInfoForChartOrderPanel =>
        tool.openContents("chart", Chart.createParamForAnalyze(tool, o, cpCount, clicks))
      case _ =>
        tool.toast(Toast.forMessage(s"${AnalyzeMousePos.getScreenName(oci)}の画面は再現できません"))
    }
  }

  onMeasure = () => (800, 400)
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    // Buttons are measured first, so the table's height is what remains below them after an
    // 8-pixel gap, never below zero.
    Seq(openBtn, replayBtn).foreach { b => b.doMeasure(); b.doLayout() }
    openBtn.offset(x, y)
    replayBtn.offset(x + openBtn.client.w + 8, y)
    val bh = openBtn.client.h max replayBtn.client.h
    table.doMeasure()
    table.doLayoutWith(w, (h - bh - 8) max 0)
    table.offset(x, y + bh + 8)
  }

  protected def onInit(): Unit = onParamApplied(Content.PA_INIT)
  protected def onResume(): Unit = {}
  protected def onPause(): Unit = {}
  protected def onDispose(): Unit = {}
  protected def onParamApplied(paStatus: Int): Unit = {
    // Restores the table's saved state, also at init through onInit.
    model.setSaveParam(param.get("table"))
    table.onStructureChanged
  }
  protected def onSaveParam(): Unit = param("table") = model.getSaveParam
}
