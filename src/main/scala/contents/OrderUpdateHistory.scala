/*
 * Shows a read-only table of one order's change history, fetched from the server for the order id
 * given in the content's parameters. The table loads when the content resumes and the model has
 * never been filled; reloadOrderUpdateHistory posts the request, turns the JSON maps into
 * RaptorDataOrderSearchDtos rows, and then stores them in orderUpdateHistMap and listModel on the
 * UI thread. listPain stacks two header labels above the table. The labels read targetCp,
 * targetOrderId and updateDate each time they are drawn, so a reload changes their text.
 */
package contents

import desktop._
import raptor._
import ui._

import scala.collection.mutable.{HashMap, TreeSet}

/**
 * The constructor applies the JSON parameters before any member that reads param, and onInit later
 * copies the order id out of them.
 */
class OrderUpdateHistory(paramJson: String) extends NoSettinger {
  id = 'orderUpdateHistory
  setParamAsJson(paramJson)
  changeTitle("注文変更履歴")
  /**
   * Sent as pageRowSize, so one request asks for at most 100 history rows.
   */
  val displayCountNum: Int = 100
  var targetOrderId = ""
  var targetCp: CP = null
  var displayPage = 1
  var listCount = 0
  var updateDate: RDateTime = null

  override def kind: String = "orderupdhis"
  onMeasure = { () => (400, 250) }
  /**
   * Table settings are restored first, then the order id is read; a missing "orderId" key leaves
   * an empty id.
   */
  override def onInit(): Unit = {
    onParamApplied(Content.PA_INIT)
    targetOrderId = param.getOrElse("orderId", "").toString
  }
  override def onResume(): Unit = {
    // Fetches only until the first successful load, because setDataTree clears hasNotSetYet; later
    // resumes keep the rows already shown.
    if (listModel.hasNotSetYet) {
      reloadOrderUpdateHistory()
    }
  }

  override def onPause(): Unit = {}

  override def onDispose(): Unit = {}
  override def onParamApplied(paStatus: Int): Unit = {
    table.model.setSaveParam(param.get("table"))
    table.onStructureChanged()
  }
  override def onSaveParam(): Unit = {
    param.update("table", table.model.getSaveParam())
  }

  // The single child listPain fills the client area inside the padding, and listPain in turn
  // places the labels and the table.
  onLayout = { () =>
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    listPain.doMeasure()
    listPain.doLayoutWith(w, h)
    listPain.offset.apply(x, y)
  }

  /**
   * Holds the top level of the server response: status strings, the history rows and the paging
   * block.
   */
  class RaptorDataOrderSearch(val result: String,
                              val message: String,
                              val operationNumber: String,
                              val orderSearchDtosCnt: RInt,
                              val orderSearchDtos: List[RaptorDataOrderSearchDtos],
                              val pagingResultDto: RaptorDataPagingResultDto
                             )
  /**
   * One history entry, with every value already parsed into a typed wrapper; the rate fields are
   * read using this row's currency pair.
   */
  class RaptorDataOrderSearchDtos(val orderId : String,
                                  val orderSubId : ROrderSubId,
                                  val version : RInt,
                                  val symbolCode : CP,
                                  val buySellType : RSide,
                                  val orderAmount : RInt,
                                  val orderType : ROrderType,
                                  val orderPrice : RDecimal,
                                  val triggerPrice : RDecimal,
                                  val adjPrice : RDecimal,
                                  val activatePrice : RDecimal,
                                  val pipSpread : RInt,
                                  val orderExpireType : ROrderExpireType,
                                  val orderExpireDate : RDate,
                                  val orderExpireTime : RTime,
                                  val correctionCompleteDateTime : RDateTime,
                                  val orderDiv : ROrderDiv,
                                  val straddle : RStraddle,
                                  val closeSeq : RCloseSeq,
                                  val closeOption : RCloseOption,
                                  val repeatEndDate : RDate
                                 )
  /**
   * Paging figures from the response; pageIndex and totalCount are copied into displayPage and
   * listCount after each load.
   */
  class RaptorDataPagingResultDto(val count : RInt,
                                  val totalCount : RInt,
                                  val pageIndex : RInt,
                                  val pageRowSize : RInt,
                                  val totalPageCount : RInt,
                                  val currentRowFrom : RInt,
                                  val currentRowTo : RInt
                                 )

  val listPain: Compo = new Compo {
    onMeasure = { () =>
      children.foreach(_.doMeasure())

      (400, 250)
    }

    // Places the target label at the top, the update label below it with a 2 px gap, and then the
    // table below it with a 9 px gap; the table takes the width and whatever height is left. These
    // closures name targetLabel, updateLabel and table, which are defined later in the class, so
    // they must not run before the constructor has finished.
    onLayout = { () =>
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      var h = client.h - padding.top_bottom

      val fw = w - (110 * 2 + 90)
      val fx = 0
      targetLabel.doLayoutWith(-1, -1)
      targetLabel.offset.apply(fx, y)
      y += targetLabel.scroll.h + 2
      h -= targetLabel.scroll.h + 2

      updateLabel.doLayoutWith(-1, -1)
      updateLabel.offset.apply(fx, y)
      y += updateLabel.scroll.h + 9
      h -= updateLabel.scroll.h + 9

      table.doMeasure()
      table.doLayoutWith(w, h)
      table.offset.apply(x, y)
    }
  }

  append(listPain)

  /**
   * recId is the key that reloadOrderUpdateHistory assigns, not the server's order id, so two
   * versions of the same order still get different row ids.
   */
  class OrderUpdateHistRow(val recId: String, val src: RaptorDataOrderSearchDtos) extends ComRow {

    override def id: Any = recId

    override val cp: CP = src.symbolCode
    override val midashi: Int = 1
  }

  class OrderUpdateHistModel extends TableModel {
    var hasNotSetYet = true

    protected var sortColumnId: Symbol = 'agrdatetime
    protected var sortDir: Int = Table.SortDescend

    /**
     * The set is ordered only by row id compared as a string; rows with equal id strings would
     * collapse into one. The ids come from a counter that starts at 1001, so string order matches
     * numeric order while the ids keep four digits, for example "1001" < "1002" < "1100".
     */
    private def buildTreeSet(column: Symbol, dir: Int) = {
      implicit val ord = new Ordering[ComRow] {
        override def compare(a: ComRow, b: ComRow): Int = a.id.toString.compareTo(b.id.toString)
      }
      TreeSet.empty[ComRow]
    }

    var tree = buildTreeSet(sortColumnId, sortDir)
    /**
     * Replaces every row: it clears the tree, wraps each map entry as a row keyed by its map key,
     * and then notifies the table with fireDataChange.
     */
    def setDataTree(root: RaptorDataOrderSearch, list: HashMap[String, RaptorDataOrderSearchDtos]): Unit = {
      hasNotSetYet = false

      tree.clear()
      list.map { m => new OrderUpdateHistRow(m._1, m._2) }.foreach { tree.add }
      fireDataChange()
    }

    override def count: Int = tree.size
    override def iterator: Iterator[RowData] = tree.iterator.asInstanceOf[Iterator[RowData]]

    override def onSortChanged(): Unit = {
    }

    /**
     * Linear scan of the tree comparing ids with ==, so the id must be the same string that the
     * row was built with.
     */
    override def getByID(id: Any): Option[ComRow] = tree.find(_.id == id)

    /**
     * Every column is marked NotSortable. The ids orderExpire and orderExpireDateTime are not
     * fields of the row; OrderUpdateHistRowRender.columnValue builds their text from the expiry
     * type, date and time.
     */
    override val allColumns: Seq[Column] = List[Column](
      new Column('correctionCompleteDateTime, Attr('title -> "変更日時", 'width -> 160, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      ,new Column('orderSubId, Attr('title -> "注文手法", 'width -> 90, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new HistSideColumn('buySellType, Attr('title -> "売買", 'width -> 50, 'sortable -> Column.NotSortable, 'halign -> Style.CENTER))
      ,new Column('orderDiv, Attr('title -> "注文区分", 'width -> 80, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new Column('straddle, Attr('title -> "両建", 'width -> 70, 'sortable -> Column.NotSortable, 'halign -> Style.CENTER))
      ,new Column('closeSeq, Attr('title -> "決済順序", 'width -> 70, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new Column('closeOption, Attr('title -> "決済順序(オプション)", 'width -> 110, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new UnitColumn('orderAmount, Attr('title -> "注文Lot数", 'width -> 80, 'sortable -> Column.NotSortable, 'unit -> "Lot"))
      ,new Column('orderType, Attr('title -> "執行条件", 'width -> 110, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new Column('orderPrice, Attr('title -> "指定レート", 'width -> 90, 'sortable -> Column.NotSortable, 'halign -> Style.RIGHT))
      , new Column('pipSpread, Attr('title -> "決済pip差", 'width -> 90, 'sortable -> Column.NotSortable, 'halign -> Style.RIGHT))
      , new Column('adjPrice, Attr('title -> "トレール", 'width -> 90, 'sortable -> Column.NotSortable, 'halign -> Style.RIGHT))
      , new Column('activatePrice, Attr('title -> "トリガー価格", 'width -> 90, 'sortable -> Column.NotSortable, 'halign -> Style.RIGHT))
      , new Column('orderExpire, Attr('title -> "有効期限", 'width -> 140, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new Column('orderExpireDateTime, Attr('title -> "時間指定", 'width -> 150, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
      , new Column('repeatEndDate, Attr('title -> "リピート終了日", 'width -> 150, 'sortable -> Column.NotSortable, 'halign -> Style.LEFT))
    )
  }

  /**
   * Before the first successful load updateDate is null, so the label reads "--/--/-- --:--:--
   * 現在の情報".
   */
  def getUpdateLabel: String = {
    val head = if (updateDate == null) {
      "--/--/-- --:--:--"
    } else {
      "%02d/%02d/%02d %02d:%02d:%02d".format(updateDate.year,
        updateDate.month,
        updateDate.day,
        updateDate.hour,
        updateDate.minute,
        updateDate.second
      )
    }
    head + " 現在の情報"
  }
  /**
   * The text is passed as a function and not as a fixed string, so the label can pick up the
   * current order id and currency pair.
   */
  var targetLabel: Label = new Label(getTargetLabel _, 'label)
  listPain.append(targetLabel)
  /**
   * The pair prefix appears only after a load has set targetCp. Before that, or when the server
   * returns no rows, the label reads " 注文番号:<id>".
   */
  def getTargetLabel: String = {
    val cpPart = if (targetCp == null) {
      ""
    } else {
      "通貨ペア:" + targetCp.text
    }
    cpPart + " 注文番号:" + targetOrderId
  }
  var updateLabel: Label = new Label(getUpdateLabel _, 'label)
  listPain.append(updateLabel)

  val listModel = new OrderUpdateHistModel

  val table = new Table
  table.model = listModel
  Table.prepareSingleSelection(table)

  class OrderUpdateHistRowRender(table: Table) extends SimpleRowRender(table) {
    /**
     * Both a null option and RCloseOption.NOTHING show as an empty cell.
     */
    def getCloseOptionText(closeOption: RCloseOption):String = {
      if (closeOption == null) {
        ""
      } else if (closeOption == RCloseOption.NOTHING) {
        ""
      } else {
        closeOption.text
      }
    }

    /**
     * DAY and GTC show their own text, GTD shows the date with hour and minute, GTDD shows the
     * date only, and null shows an empty string.
     */
    def getExpireTypeText(expireType: ROrderExpireType, expireDate: RDate, expreTime: RTime):String = {
      expireType match {
        case ROrderExpireType.DAY => ROrderExpireType.DAY.text
        case ROrderExpireType.GTC => ROrderExpireType.GTC.text
        case ROrderExpireType.GTD => tool.raptor.fmtForUI.YMDHM(expireDate, expreTime)
        case null => ""
        case ROrderExpireType.GTDD => tool.raptor.fmtForUI.YMD(expireDate)
      }
    }
    /**
     * Returns empty for any non-null expiry type, and formats the date and time only when the type
     * is null.
     */
    def getExpireDateTimeText(expireType: ROrderExpireType, expireDate: RDate, expreTime: RTime):String = {
      if (expireType != null) {
        ""
      } else {
        tool.raptor.fmtForUI.YMDHM(expireDate, expreTime)
      }
    }
    /**
     * Returns a function from column id to cell value for one row; rows that are not
     * OrderUpdateHistRow get an empty value for every column.
     */
    override def getValue(row: RowData): Symbol => Any = {
      def FX5E = table.tool.raptor.fmtForUI

      // Matches on the column's name string, so these cases must use the same names as allColumns;
      // any name not handled here shows "Column?".
      def columnValue(x2: OrderUpdateHistRow, columnID: Symbol): Any = {
        columnID.name match {
          case "correctionCompleteDateTime" => FX5E.YMDHMS(x2.src.correctionCompleteDateTime)
          case "orderSubId" => ROrderSubId.getDoneSignText(x2.src.orderSubId)
          case "orderType" =>  ROrderType.getOrderTypeText(x2.src.orderSubId, x2.src.orderType, x2.src.buySellType)
          case "buySellType" => x2.src.buySellType
          case "closeOption" => getCloseOptionText(x2.src.closeOption)
          case "orderDiv" => FX5E(x2.src.orderDiv)
          case "straddle" => FX5E(x2.src.straddle)
          case "closeSeq" => FX5E(x2.src.closeSeq)
          case "orderAmount" =>  FX5E.lot(x2.src.orderAmount)
          // Trail orders always show triggerPrice. Other orders show triggerPrice when the server
          // sent one and fall back to orderPrice otherwise.
          case "orderPrice" =>
            if (x2.src.orderType == ROrderType.TRAIL) {
              FX5E(x2.src.triggerPrice)
            } else {
              FX5E(if (x2.src.triggerPrice != null) {
                x2.src.triggerPrice
              } else {
                x2.src.orderPrice
              })
            }
          case "pipSpread" =>  FX5E(x2.src.pipSpread)
          case "adjPrice" =>  FX5E(x2.src.adjPrice)
          case "activatePrice" =>  FX5E(x2.src.activatePrice)
          case "orderExpire" => getExpireTypeText(x2.src.orderExpireType, x2.src.orderExpireDate, x2.src.orderExpireTime)
          case "orderExpireDateTime" => getExpireDateTimeText(x2.src.orderExpireType, x2.src.orderExpireDate, x2.src.orderExpireTime)
          case "repeatEndDate" => FX5E.YMD(x2.src.repeatEndDate)
          case x => "Column?"
        }
      }

      row match {
        case x: OrderUpdateHistRow => xColumn => columnValue(x, xColumn)
        case _ => xColumn => ""
      }
    }
  }

  // A single render object is reused: each call only swaps its data, so each row must be drawn
  // before the next getRowRender call. A style change replaces it with a fresh renderer.
  table.rowRenderFactory = new RowRenderFactory {
    private var render = new OrderUpdateHistRowRender(table)
    override def getRowRender(r: RowData): RowRender = {
      render.data = r
      render
    }

    override def onChangeStyle(): Unit = render = new OrderUpdateHistRowRender(table)
  }

  listPain.append(table)

  val orderUpdateHistMap = new HashMap[String, RaptorDataOrderSearchDtos]()

  /**
   * Does nothing unless the content is Active. It shows a progress toast, posts the query for
   * displayPage, and closes the toast on both success and error.
   */
  private def reloadOrderUpdateHistory(): Unit = {
    if (status != Content.Status.Active) return
    val t = tool.toast(Toast.forProgress("データ取得中"))

    // These vars are filled in by the response callback and read later in the `then` block, which
    // also reads cp.
    var temp : List[RaptorDataOrderSearchDtos]= null
    var tempRoot:RaptorDataOrderSearch = null
    var tempPage: RaptorDataPagingResultDto = null

    // This local map, not the content's param field, becomes the request body.
    val param = HashMap.empty[String, Any]
      val innerParam = HashMap.empty[String, Any]
      val tableDto = HashMap.empty[String, Any]
    var cp : CP = null

      // Paging is sent as strings, for example pageRowSize "100" and pageIndex "1" on the first
      // load.
      tableDto += "pageRowSize" -> displayCountNum.toString()
      tableDto += "pageIndex" -> displayPage.toString()
      param += "orderId" -> targetOrderId
      param += "tableResultConditionDto" -> tableDto
      param += "sessionId" -> tool.raptor.userInfoDto.apply ("sessionId")
    tool.raptor.pull(new Web.Request(
        "/condor-server-ws/services/orderSearchDetailService/getOrderDetailByCondition"
        , param, { res =>
        val builder = new RValueBuilder(tool.raptor)

          val srcMain = res.asInstanceOf[Map[String, String]]
          val srcPage = res("pagingResultDto").asInstanceOf[Map[String, String]]
        val srcList = res("orderSearchDtos").asInstanceOf[Seq[Map[String, String]]]

        // cp is set before each row is built so that its rates are parsed for that row's pair;
        // after the loop cp holds the last row's pair, or stays null when the list is empty.
        temp=srcList.map { src =>
          builder.src = src
          cp = builder.getAsCP("symbolCode")
          new RaptorDataOrderSearchDtos(
            builder.getAsString("orderId"),
            ROrderSubId.parse(builder.getAsString("orderSubId")),
            builder.getAsInt("version"),
            cp,
            builder.getAsSide("buySellType"),
            builder.getAsInt("orderAmount"),
            builder.getAsOrderType("orderType"),
            builder.getAsRate("orderPrice",cp),
            builder.getAsRate("triggerPrice",cp),
            builder.getAsRate("adjPrice",cp),
            builder.getAsRate("activatePrice",cp),
            builder.getAsInt("pipSpread"),
            ROrderExpireType.parse(builder.getAsString("orderExpireType")),
            builder.getAsDate("orderExpireDate"),
            builder.getAsTime("orderExpireTime"),
            builder.getAsDateTime("correctionCompleteDateTime"),
            ROrderDiv.parse(builder.getAsString("orderDiv")),
            RStraddle.parse(builder.getAsString("straddle")),
            RCloseSeq.parse(builder.getAsString("closeSeq")),
            RCloseOption.parse(builder.getAsString("closeOption")),
            builder.getAsDate("repeatEndDate")
          )
        }.toList
          builder.src = srcPage
          tempPage = new RaptorDataPagingResultDto(
            builder.getAsInt("count"),
          builder.getAsInt("totalCount")  ,
            builder.getAsInt("pageIndex")  ,
            builder.getAsInt("pageRowSize"),
            builder.getAsInt("totalPageCount"),
            builder.getAsInt("currentRowFrom"),
            builder.getAsInt("currentRowTo")
          )

        builder.src = srcMain
        tempRoot = new RaptorDataOrderSearch(
          builder.getAsString("result"),
          builder.getAsString("message"),
          builder.getAsString("operationNumber"),
          builder.getAsInt("orderSearchDtosCnt"),
          temp,
          tempPage
        )
      }
    )
    ).`then` { res =>
      // Model and label state change only inside runOnUI.
      UI.runOnUI {
        t.close()
        orderUpdateHistMap.clear()
        // Row keys start at 1001 and count up in response order, so the first three rows get
        // "1001", "1002" and "1003".
        var recId = 1000
        temp.foreach { a =>
          recId += 1
          orderUpdateHistMap.put(recId.toString, a)
        }
        // After the tree is filled, the header values are refreshed; displayPage and listCount
        // come from the server's paging block, and revalidate then redraws the content.
        listModel.setDataTree(tempRoot, orderUpdateHistMap)
        targetCp = cp
        updateDate = tool.raptor.nowOnServerTime
        displayPage = tempRoot.pagingResultDto.pageIndex.asInt
        listCount = tempRoot.pagingResultDto.totalCount.asInt
        revalidate()
      }
    }.error { e =>
      // A null error gives an empty message, a Web.PostError goes through tool.getErrorMessage,
      // and any other error uses its toString; the message is shown in an error toast.
      val m = e match {
        case null => ""
        case e: Web.PostError => tool.getErrorMessage(e)
        case e => e.toString()
      }
      UI.runOnUI {
        t.close()
        tool.toast(Toast.forError(m))
      }
    }
  }
}
