package contents

import scala.collection.mutable.TreeSet

import assist.RowValue
import desktop.Content
import desktop.OptionSettingListener
import orderform.ClickParam
import raptor.{Order, OrderBuilder, OrderBundle, OrderPacket, ROrderStatus, ROrderType, RSide, Web}
import ui._
import util.{Completer, Config, Log, MFuture}

object OrderList {
  /** Space above and under the text of a repeat-time order row (both lists). */
  val repeatTimeOrderPaddingTop = 4

  /**
   * Execution condition of one leg: the order type (BID/ASK wording for BACSASI) and its price —
   * the limit price, the stop (trigger) price, the trail width, or the pip distance of a close leg
   * whose price is not fixed yet. Market orders show the type alone.
   */
  def execText(tool: UITool, o: Order): String = {
    if (o == null || o.orderType == null) return ""
    val fmt = tool.raptor.fmtForUI
    val t = ROrderType.getOrderTypeText2(o.orderType, o.buySellType)
    val price =
      if (o.orderType.isTrailSeries) o.adjPrice
      else if (o.orderType.isStopSeries) o.triggerPrice
      else o.orderPrice
    o.orderType match {
      case ROrderType.NARI | ROrderType.TNARI | ROrderType.LOSSCUT => t
      case _ if price != null => s"$t ${fmt(price)}"
      case _ if o.isPipUsing => s"$t pip差${fmt(o.pipSpread)}"
      case _ => t
    }
  }

  /** Condition of a close order shown under its position in the position list. */
  def execTextForPosition(tool: UITool, o: Order): String = execText(tool, o)

  /** Condition of a leg in the cancel confirmation list. */
  def execTextForDelete(tool: UITool, o: Order): String = execText(tool, o)

  /**
   * The filter bar's conditions as a predicate: pair, side, division (new / close), execution
   * condition (any leg of one of the checked types) and status (active or not).
   */
  def filterOf(p: Map[String, _], execTypes: Set[ROrderType]): OrderBundle => Boolean = {
    val cp = p.getOrElse("cp", 0) match { case i: Int => i case _ => 0 }
    val side = p.getOrElse("bs", "all") match {
      case "buy" => RSide.BUY
      case "sell" => RSide.SELL
      case _ => null
    }
    val kubun = p.getOrElse("okubun", "all")
    val byExec = p.getOrElse("exec", "all") == "sitei"
    val status = p.getOrElse("status", "all")
    ob => {
      val o1 = ob.o1
      val isNew = o1.orderDiv != null && o1.orderDiv.asInt == 1
      val active = o1.orderStatus == null || o1.orderStatus.isActive
      (cp == 0 || ob.symbolCode.code == cp) &&
      (side == null || ob.buySellType == side) &&
      (kubun match { case "bs" => isNew case "kessai" => !isNew case _ => true }) &&
      (!byExec || (1 to ob.count).exists(i => execTypes.contains(ob(i).orderType))) &&
      (status match { case "enable" => active case "disable" => !active case _ => true })
    }
  }

  /** Change: new orders open the order form in change mode, close orders the close-order change. */
  def openChange(tool: UITool, ob: OrderBundle): Unit =
    if (ob.positionId != null && ob.positionId.nonEmpty) ChangeCloseOrder.openContents(tool, ob.orderId)
    else tool.openContents(if (ob.o1.isRepeatTimeOrder) "openorder_repeat" else "openorder", Map("order" -> ob.orderId))

  /**
   * Asks with the list of the legs (DeleteRow) and cancels the orders on OK through the order
   * delete service; the order DB drops them when the server pushes the cancellation.
   */
  def confirmDelete(tool: UITool, obs: Seq[OrderBundle]): Unit = if (obs.nonEmpty) {
    val list = new DeleteList(obs.flatMap(ob => (1 to ob.count).map(ob(_))).map(new DeleteRow(tool, _)))
    DialogBox.showOrderConfirm(tool, "以下の注文を取り消します。よろしいですか？", list, Seq.empty, "注文取消", 760,
      (_: ClickParam) => sendDelete(tool, obs))
  }

  private def sendDelete(tool: UITool, obs: Seq[OrderBundle]): MFuture = {
    val detail = if (obs.size == 1) s"${obs.head.symbolCode.text} ${obs.head.orderId}" else s"${obs.size}件"
    send(tool, "注文取消", detail, OrderBuilder.deleteOrder(obs.map(_.orderId)))
  }

  /** Posts packet with the session id and records it in the send log (as SOnderDB does). */
  private[contents] def send(tool: UITool, title: String, detail: String, packet: OrderPacket): MFuture = {
    val comp = new Completer()
    val raptor = tool.raptor
    val log = raptor.sonder.addLogForUI(title, detail, "送信中...")
    packet.param += "sessionId" -> raptor.userInfoDto("sessionId")
    raptor.pull(new Web.Request(packet.service, packet.param, _ => ())).`then` { _ =>
      log.ok("受付")
      UI.runOnUI {
        tool.toast(Toast.forMessage(s"$title\n受付"))
        comp.complete(packet)
      }
    }.error { e =>
      val m = e match {
        case e: Web.PostError => tool.getErrorMessage(e)
        case e => String.valueOf(e)
      }
      log.err(s"失敗 $m")
      UI.runOnUI {
        tool.toast(Toast.forError(s"$title\n$m"))
        comp.completeError(e)
      }
    }
    comp.future
  }

  /** The legs to cancel, in order-id order. */
  class DeleteList(rows: Seq[DeleteRow]) extends Compo {
    val model = new TableModelNullSort {
      val allColumns: Seq[Column] = Seq(
        new NumberColumn('no, Attr('title -> "注文番号", 'width -> 140)),
        new CPColumn('currency, Attr('title -> "通貨ペア", 'width -> 90)),
        new SideColumn('side, Attr('title -> "売買", 'width -> 50)),
        new Column('div, Attr('title -> "区分", 'width -> 70, 'halign -> Style.LEFT)),
        new UnitColumn('lot, Attr('title -> "Lot数", 'width -> 80, 'unit -> "Lot")),
        new Column('exec, Attr('title -> "執行条件", 'width -> 160, 'halign -> Style.LEFT)),
        new ExpireColumn('expire, Attr('title -> "有効期限", 'width -> 150, 'halign -> Style.LEFT)))
      private val tree = TreeSet.empty[DeleteRow](Ordering.by((r: DeleteRow) => r.id.toString))
      tree ++= rows
      def count = tree.size
      def iterator: Iterator[RowData] = tree.iterator
      def getByID(id: Any) = tree.find(_.id == id)
      def onSortChanged(): Unit = {}
    }
    val table = new Table
    table.model = model
    Table.prepareSingleSelection(table)
    table.rowRenderFactory = new RowRenderFactory {
      private var render = new DeleteRowRender(table)
      def getRowRender(row: RowData): RowRender = { render.data = row; render }
      def onChangeStyle(): Unit = render = new DeleteRowRender(table)
    }
    append(table)
    onMeasure = () => (740, 200)
    onLayout = () => {
      table.doMeasure()
      table.doLayoutWith(client.w, client.h)
      table.offset(0, 0)
    }
  }
}

/**
 * 注文一覧: the open orders grouped per pair (expandable pair rows), filtered by the filter bar.
 * The row menu changes an order (order form in change mode) or cancels it after a confirmation
 * list; several selected orders are cancelled together.
 */
class OrderList(paramJson: String) extends Compo with Content with OptionSettingListener with PopupRoot {
  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))
  changeTitle("注文一覧")

  override def kind = "orderlist"
  override def sendCapturePrefix = "注文一覧"

  val model = new OrderListModel
  // The change/cancel actions are in the row menu, so their button columns are not shown.
  model.hiddenColumnSettings = () => Set('b_chg, 'b_tori, 'b_chgsend, 'b_cancel)

  val initFilterData = Seq(
    "cp" -> 0,
    "bs" -> "all",
    "okubun" -> "all",
    "exec" -> "all",
    "excheck" -> Seq.empty[String],
    "status" -> "all")
  val filterbar = new FilterBar(initFilterData: _*)
  filterbar.onUpdateFilter = p => model.setFilter(OrderList.filterOf(p, filterbar.getExecCheckSet))
  append(filterbar)

  val expandBtn = new SButton('expand, () => "全て展開/折りたたみ")
  expandBtn.onClick { _ => model.toggleExpandAll() }
  append(expandBtn)

  val deleteBtn = new SButton('deleteSelected, () => "選択注文の取消")
  deleteBtn.onClick { _ => OrderList.confirmDelete(tool, selectedBundles) }
  append(deleteBtn)

  val table = new Table
  table.emptyText = "注文はありません"
  table.model = model
  Table.prepareMultiSelection(table)
  table.rowRenderFactory = new RowRenderFactory {
    private var orderRender = new OrderRowRender(table)
    private var cpRender = new CPRowRender(table)
    def getRowRender(row: RowData): RowRender = {
      val r = row match {
        case _: CPRow => cpRender
        case _ => orderRender
      }
      r.data = row
      r
    }
    def onChangeStyle(): Unit = {
      orderRender = new OrderRowRender(table)
      cpRender = new CPRowRender(table)
    }
  }
  append(table)

  val rowMenu = new AdvRowMenu(model)
  rowMenu.addItem('b_chg, "変更", {
    case r: OrderRow => r.src.isChangeable
    case _ => false
  })
  rowMenu.addItem('b_tori, "取消", {
    case r: OrderRow => r.src.o1.orderStatus == null || r.src.o1.orderStatus.isActive
    case _ => false
  })
  rowMenu.onMenuClick { (e, detail) =>
    val rowId = detail.asInstanceOf[(Any, Any)]._1
    model.getByID(rowId) foreach {
      case r: OrderRow => Option(e.target.id) foreach {
        case 'b_chg => OrderList.openChange(tool, r.src)
        case 'b_tori =>
          // A row among several selected ones cancels the whole selection.
          val sel = selectedBundles
          OrderList.confirmDelete(tool, if (sel.exists(_.orderId == r.src.orderId)) sel else Seq(r.src))
        case _ =>
      }
      case _ =>
    }
  }
  table.setRowMenu(rowMenu)

  private def selectedBundles: Seq[OrderBundle] = {
    val ids = table.selection.iterator.toSet
    model.iterator.collect { case r: OrderRow if ids.contains(r.id) => r.src }.toSeq
  }

  onMeasure = () => (600, 300)
  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    Seq(expandBtn, deleteBtn).foreach { b => b.doMeasure(); b.doLayout() }
    filterbar.doMeasure()
    val bw = expandBtn.client.w + deleteBtn.client.w + 16
    filterbar.doLayoutWith((w - bw) max 50, -1)
    filterbar.offset(x, y)
    val bh = filterbar.client.h
    expandBtn.offset(x + w - bw + 8, y + (bh - expandBtn.client.h) / 2)
    deleteBtn.offset(x + w - deleteBtn.client.w, y + (bh - deleteBtn.client.h) / 2)
    y += bh + 8
    table.doMeasure()
    table.doLayoutWith(w, (h - bh - 8) max 0)
    table.offset(x, y)
  }

  protected def onInit(): Unit = onParamApplied(Content.PA_INIT)
  protected def onResume(): Unit = model.setSource(tool.raptor)
  protected def onPause(): Unit = model.disconnectSource()
  protected def onDispose(): Unit = model.disconnectSource()

  protected def onChangeOptionSettings(): Unit = {
    filterbar.updateComment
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
