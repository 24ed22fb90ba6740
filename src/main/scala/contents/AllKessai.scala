/*
 * Lists every open position by currency pair and side, and sends one order that closes all of
 * them. Position data flows from the kaikei result into posMap through updateKaikeiData. When
 * anything changed, it hands a sorted list to the table model and enables the order buttons only
 * while a position remains. A kaikei listener registered in onResume keeps the list current. Its
 * handler sits on handlerStack and is removed on pause, dispose or the next resume. Sending either
 * happens at once or after a confirmation dialog, depending on the flag passed by the button bar.
 */
package contents

import scala.collection.mutable.HashMap
import scala.collection.mutable.Stack
import raptor.CP
import raptor.RSide
import raptor.RInt
import ui._
import orderform.OrderButtonBar
import desktop.Content
import desktop.EmptySettinger
import desktop.FitModeContent
import raptor.KaikeiResult
import orderform.OrderClickInfoForAllKessai
import scala.collection.mutable.ArrayBuffer
import desktop.OptionSettingListener
import orderform.ClickParam
import sound.SoundEffect

class AllKessai(paramJson: String) extends StyleCompo
    with EmptySettinger with FitModeContent with OptionSettingListener {
  // positions keyed by "<currency pair code>_S" / "<currency pair code>_B"
  val posMap = HashMap.empty[String, AllKessaiPositionData]

  styleId = 'contents
  changeTitle("全決済注文")

  setParamAsJson(paramJson)
  padding(0, 0, 0, 0)

  val labelPosition = Label("全決済ポジション")
  val modelPos = new AllKessaiPosModel
  val tablePos = new Table {
    override def onRowPressed(e: MouseEvent, x: Int, y: Int, selData: RowData) {}
  }
  tablePos.model = modelPos
  Table.prepareSingleSelection(tablePos)
  // One render instance is shared by all rows and only has its data swapped, so a returned render
  // reflects just the row of the latest getRowRender call. onChangeStyle replaces it so new
  // styling is picked up.
  tablePos.rowRenderFactory = new RowRenderFactory {
    private var render = new AllKessaiRowRender(tablePos)

    def getRowRender(row: RowData): RowRender = {
      render.data = row
      render
    }
    def onChangeStyle() {
      render = new AllKessaiRowRender(tablePos)
    }
  }

  val textRemarks = new TextArea('label)
  textRemarks.setText("お客様が全決済を実行されますと、成行注文として全てのポジションが決済されます。")

  val orderBtnBar = OrderButtonBar.forAllKessai(false)
  // When needConfirm is false the order goes out with the original click; otherwise nothing is
  // sent until the dialog's send button is pressed.
  orderBtnBar.onSend { (needConfirm, clickParam) =>
    if (!needConfirm) {
      sendOrder(clickParam, needConfirm)
    } else {
      val box = new SimpleDialogBox(true)
      val text = new TextArea('message)
      text.setText("全決済を実行します\n成行注文として全てのポジションが決済されます。\nよろしいですか？")
      text.onLayout = () => {
        text.parseToLines(270)
      }
      box.title = "全決済注文確認"
      box.contents = text
      box.btnBase.append(new Button('way1, Attr(
        'text -> "注文送信",
        'focus -> true), 'order_btn01, true), null)
      box.btnBase.append(new Button('way2, Attr(
        'text -> "キャンセル",
        'focus -> true), 'order_btn02, true), null)
      box.onMeasure = { () => (300, 180) }

      // way1 builds a fresh ClickParam from the dialog button's local click position, size and
      // server time, so the order carries the confirming click rather than the first one. The box
      // is closed before sending.
      box.btnBase.onClick { e =>
        Option(e.target.id) match {
          case Some(Symbol("way1")) => {
            val clickParam = new ClickParam
            clickParam.mousePos = e.detail.asInstanceOf[MouseEvent].posOnLocal(e.target)
            clickParam.btnSize = (e.target.client.w, e.target.client.h)
            clickParam.clickTime = tool.raptor.getTimeOnServerTime

            box.close(e.target)
            sendOrder(clickParam, needConfirm)
          }
          case Some(Symbol("way2")) => {
            box.close(e.target)
          }
          case _ =>
        }
      }
      SoundEffect.playBuiltIn("notice")

      tool.showBox(box, { (d, c) => })
    }
  }

  val gap = 12

  Layout.setBorderLayout(this, gap)
  append(labelPosition, "top")
  val center = Layout.createBorderLayout(gap)
  center.append(tablePos)
  center.append(textRemarks, "bottom")
  append(center)
  append(orderBtnBar, "bottom")
  onMeasure = { () => (270, 338) }

  /**
   * Wraps the existing layout callback so the remarks text is re-wrapped to the current client
   * width before the previous layout runs.
   */
  val oldLayout = onLayout
  onLayout = { () =>
    textRemarks.parseToLines(client.w)
    oldLayout()
  }

  def kind = "allkessai"
  def fitSize: (Int, Int) = onMeasure()
  def sendCapturePrefix = "全決済注文"

  /**
   * Holds kaikei listener handles; closeHandler pops and removes each, leaving the stack empty.
   */
  private val handlerStack = Stack.empty[ListenerHandler]
  private def closeHandler() {
    while (!handlerStack.isEmpty) {
      handlerStack.pop.remove()
    }
  }
  private def createOrderClickInfo(): OrderClickInfoForAllKessai = {
    val oci = new OrderClickInfoForAllKessai
    val content = Some(this)
    oci.content = content
    oci.scrHashCode = content.map { c => Math.abs(c.hashCode()) }.getOrElse(0)
    oci
  }

  override def onInit() {
    updateKaikeiData()
    onParamApplied(Content.PA_INIT)
  }

  /**
   * The button state is set here on every attach, because updateKaikeiData touches the buttons
   * only when positions actually changed.
   */
  override def onAttached() {
    super.onAttached()
    updateKaikeiData()
    if (posMap.size > 0) {
      orderBtnBar.children.collect { case b: Button => b }.foreach(_.isEnabled = true)
    } else {
      orderBtnBar.children.collect { case b: Button => b }.foreach(_.isEnabled = false)
    }
  }

  private def startPositionListen() = {
    handlerStack push tool.raptor.kaikei.onKaikei { e =>
      updateKaikeiData()
    }
  }
  override def onResume() {
    // Closing first stops a repeated resume from stacking a second kaikei listener.
    closeHandler()
    startPositionListen()

    updateKaikeiData()
  }
  // orders by currency pair code, then by descending side code
  def positionComparator(p1: AllKessaiPositionData, p2: AllKessaiPositionData): Boolean = {
    // Strict ordering: equal pair and equal side compare false either way. For the same pair, the
    // side with the larger code sorts first.
    if (p1.symbolCode.code < p2.symbolCode.code) {
      true
    } else if (p1.symbolCode.code == p2.symbolCode.code) {
      if (p1.side.code > p2.side.code) {
        true
      } else false
    } else false
  }
  /**
   * A null kaikei result leaves posMap, the table and the buttons untouched.
   */
  private def updateKaikeiData() {
    val kaikeiResult: KaikeiResult = tool.raptor.kaikei.resultForUi
    var positionUpdate = false
    var posKey: String = ""

    if (kaikeiResult != null) {
      // Drops every entry, of either side, whose currency pair no longer appears in the summary.
      // Filtering first builds a separate map, so posMap is not changed while being iterated.
      posMap.filter { p => !kaikeiResult.sitionSummary.contains(p._2.symbolCode) }.keys.foreach { r =>
        posMap.remove(r)
        positionUpdate = true
      }

      kaikeiResult.sitionSummary.foreach { psMap =>
        val cpCode = psMap._1.code
        val kaikeiPS = psMap._2
        val buyPS =
          new AllKessaiPositionData(kaikeiPS.symbolCode, RSide.BUY, new RInt(kaikeiPS.buyPositionCount.toInt))
        val sellPS =
          new AllKessaiPositionData(kaikeiPS.symbolCode, RSide.SELL, new RInt(kaikeiPS.sellPositionCount.toInt))
        var ps: AllKessaiPositionData = null

        // Example for pair code 3: if "3_S" holds 2 and the new sell count is 0, the key is
        // removed. If the new count is 5, it is replaced. If it is 2, nothing changes. If the key
        // is absent, it is added only for a count above 0.
        posKey = cpCode + "_S"
        if (posMap.contains(posKey)) {
          if (sellPS.positionCount.asInt == 0) {
            posMap.remove(posKey)
            positionUpdate = true
          } else {
            ps = posMap.get(posKey).get
            if (sellPS.positionCount.asInt != ps.positionCount.asInt) {
              posMap.put(posKey, sellPS)
              positionUpdate = true
            }
          }
        } else {
          if (sellPS.positionCount.asInt > 0) {
            posMap.put(posKey, sellPS)
            positionUpdate = true
          }
        }

        posKey = cpCode + "_B"
        if (posMap.contains(posKey)) {
          if (buyPS.positionCount.asInt == 0) {
            posMap.remove(posKey)
            positionUpdate = true
          } else {
            ps = posMap.get(posKey).get
            if (buyPS.positionCount.asInt != ps.positionCount.asInt) {
              posMap.put(posKey, buyPS)
              positionUpdate = true
            }
          }
        } else {
          if (buyPS.positionCount.asInt > 0) {
            posMap.put(posKey, buyPS)
            positionUpdate = true
          }
        }
      }
    }

    if (positionUpdate) {
      // The table is rebuilt from scratch and the buttons reset only when at least one entry was
      // added, replaced or removed.
      val sortedPos = posMap.map(_._2).toList.sortWith(positionComparator)
      modelPos.setPositionList(sortedPos)
      tablePos.revalidate()

      if (posMap.size > 0) {
        orderBtnBar.children.collect { case b: Button => b }.foreach(_.isEnabled = true)
      } else {
        orderBtnBar.children.collect { case b: Button => b }.foreach(_.isEnabled = false)
      }
      orderBtnBar.revalidate()
    }
  }
  def onPause() {
    closeHandler()
  }
  override def onDispose() {
    closeHandler()
  }
  def onChangeOptionSettings() {
    tablePos.revalidate()
  }
  /**
   * The no-confirm checkbox state is stored only when the app setting is 1; under any other
   * setting false is saved.
   */
  override def onSaveParam() {
    param("table") = tablePos.model.getSaveParam
    tool.appSetting.getOrderNoConfirmSetting match {
      case 1 => {
        param += ("noConfirmCheck" -> orderBtnBar.noConfirmCheck.map { nc => nc.isCheck }.getOrElse(false))
      }
      case _ => {
        param += ("noConfirmCheck" -> false)
      }
    }
  }

  override def onParamApplied(paStatus: Int) {
    // Table settings are restored on every param application, but the no-confirm state only on
    // init or template.
    tablePos.model.setSaveParam(param.get("table"))
    tablePos.onStructureChanged()

    if ((paStatus == Content.PA_INIT || paStatus == Content.PA_TEMPLATE)) {
      tool.appSetting.getOrderNoConfirmSetting match {
        case 1 => {
          val isCheck = param.getOrElse("noConfirmCheck", false).asInstanceOf[Boolean]
          orderBtnBar.noConfirmCheck.foreach(_.isCheck = isCheck)
          orderBtnBar.setNoConfirm(isCheck)
        }
        case _ => {
          orderBtnBar.noConfirmCheck.foreach(_.isCheck = false)
          orderBtnBar.setNoConfirm(false)
        }
      }
    }

    revalidate()
    repaint()
  }

  private def sendOrder(clickParam: ClickParam, needConfirm: Boolean) {
    val oci = createOrderClickInfo()
    oci.clickParam = clickParam
    oci.isConfirm = needConfirm

    // Success needs no handling here. On error the button bar is unlocked only if positions
    // remain, so with none left it stays locked.
    tool.raptor.sonder.fireAllCloseOrder(tool, oci).
      `then`({ x =>

      }).
      `error`({ e =>
        if (posMap.size > 0) {
          orderBtnBar.unlock
        }
      })
  }

  class AllKessaiPosRow(
    val src: AllKessaiPositionData) extends RowData {
    /**
     * Row identity is "<pair code>_<side code>", matching one posMap entry.
     */
    def id: Any = src.symbolCode.code.toString() + "_" + src.side.code.toString()
    /**
     * Cell values come from AllKessaiRowRender.getValue, not from here.
     */
    def apply(columnID: Symbol): Any = {
      ""
    }
  }

  class AllKessaiPosModel extends TableModel {
    /**
     * onSortChanged does nothing, so rows keep the order given to setPositionList.
     */
    protected var sortColumnId: Symbol = 'unSort
    protected var sortDir: Int = Table.SortAscend
    private var array = ArrayBuffer.empty[AllKessaiPosRow]

    def get(id: Any): Option[AllKessaiPosRow] = {
      array.find(_.id == id)
    }
    val allColumns: Seq[Column] = List(
      new CPColumn('cp, Attr('title -> "通貨ペア", 'width -> 90, 'halign -> Style.LEFT)),
      new SideColumn('bs, Attr('title -> "売買", 'width -> 50, 'halign -> Style.LEFT)),
      new UnitColumn('lot, Attr('title -> "決済Lot数", 'width -> 80, 'halign -> Style.LEFT, 'unit -> "Lot")))

    def count() = array.size

    def iterator(): Iterator[RowData] = array.iterator

    def getByID(id: Any): Option[RowData] = {
      array.find { x =>
        x.id == id
      }
    }

    def onSortChanged() {

    }
    /**
     * Replaces all rows with the given list in its order, then notifies the table.
     */
    def setPositionList(list: List[AllKessaiPositionData]) {
      array.clear()
      list.map(m => new AllKessaiPosRow(m)).foreach { r => array += r }
      fireDataChange()
    }
  }

  /**
   * positionCount is never reassigned in place; a changed count replaces the whole object in
   * posMap.
   */
  class AllKessaiPositionData(
    val symbolCode: CP,
    val side: RSide,
    var positionCount: RInt)

  class AllKessaiRowRender(table: Table) extends SimpleRowRender(table) {
    /**
     * Returns a per-column lookup: cp and bs return the raw pair and side, and lot is formatted
     * through the UI lot formatter. Unknown columns yield a placeholder, and rows of any other
     * type yield empty strings.
     */
    override def getValue(row: RowData): Symbol => Any = {
      row match {
        case r: AllKessaiPosRow => columnID => {
          columnID match {
            case Symbol("cp") => {
              r.src.symbolCode
            }
            case Symbol("bs") => {
              r.src.side
            }
            case Symbol("lot") => {
              table.tool.raptor.fmtForUI.lot(r.src.positionCount)
            }
            case x => {
              "Column?"
            }
          }
        }
        case _ => { columnID => "" }
      }
    }
  }
}
