/*
 * Shows a confirmation box listing the cash-flow rows to cancel. On the execute button it sends
 * one cancel request per row through sendCashFlowCancel, and the requests run side by side. Once
 * every row has answered, it closes the progress toast and fires 'onCancelExecute, which runs the
 * caller's onCancel, then closes the box. The class lays out one table whose model keeps the rows
 * in a TreeSet ordered by the id string, drawn by a single reused row renderer.
 */
package contents

import scala.collection.mutable.HashMap
import scala.collection.mutable.TreeSet

import raptor._
import ui._
import util.Completer
import util.Log
import util.MFuture

object CashFlowCancelDialog {
  def show(rootTool: UITool, rows: Seq[RaptorDataCashFlowHistoryDtos])(onCancel: () => Unit): Unit = {
    val addDialog = createCashFlowCancelDialog(rootTool, rows)(onCancel)
    rootTool.showBox(addDialog)((ev, compo) => {})
  }

  private def createCashFlowCancelDialog(rootTool: UITool, rows: Seq[RaptorDataCashFlowHistoryDtos])(onCancel: () => Unit) = {
    val dialog = new CashFlowCancelDialog(rows)
    val box = new SimpleDialogBox(true)
    box.title = "出金取消確認"
    box.contents = dialog
    box.btnBase.addItemC1('execute, "取消")
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'execute
    box.btnBase.onClick(e => e.target.id match {
      case null =>
      case 'cancel =>
        box.close(e.target)
      case 'execute =>
        // Disabling execute stops a second click from sending the batch again; the button is not
        // re-enabled because the box closes after the last response. With an empty rows, checkLast
        // is never reached and the box stays open.
        box.btnBase.get('execute).get.isEnabled = false
        box.revalidate
        val progress = rootTool.toast(Toast.forProgress("出金取消要求送信中"))
        val target = e.target
        var error_count = 0
        var done_count = 0
        // 全行の応答が揃った時点で結果を通知し、ダイアログを閉じます。
        def checkLast(): Unit = {
          // Fires once every row has responded, success or failure alike; the requests run side
          // by side, so responses may arrive in any order.
          done_count += 1
          // Example with 3 rows and one failure: the third response brings done_count to 3 and
          // error_count is 1, so no completion toast appears, but onCancelExecute still fires and
          // onCancel runs.
          if (done_count == rows.length) {
            UI.runOnUI {
              progress.close
              if (error_count == 0) {
                rootTool.toast(Toast.forMessage("出金の取消を完了いたしました"))
              }
              target.fireEvent(new Event('onCancelExecute, target, null))
              box.close(target)
            }
          }
        }
        rows.foreach {
          data =>
            dialog.sendCashFlowCancel(data.cashFlowId).`then` { _ =>
              checkLast()
            }.error { err =>
              // The count is raised before checkLast, so the final check sees every failure.
              error_count += 1
              // A null error yields an empty message, a PostError goes through
              // rootTool.getErrorMessage, and anything else uses its toString.
              val m = err match {
                case null => ""
                case e: raptor.Web.PostError =>
                  rootTool.getErrorMessage(e)
                case _ => err.toString()
              }
              Log.err("Failed to cash flow cancel", err)
              UI.runOnUI {
                rootTool.showServerErrorMessage(m)
                checkLast()
              }
            }
        }
      case _ =>
    })
    box.on('onCancelExecute, e => onCancel())
    box
  }

}

class CashFlowCancelDialog(rows: Seq[RaptorDataCashFlowHistoryDtos])
  extends StyleCompo {

  /**
   * Posts the cashFlowId with the sessionId from userInfoDto. The returned future completes with
   * unit or with the pull's error, and both outcomes are completed inside UI.runOnUI.
   */
  def sendCashFlowCancel(cashFlowId: String): MFuture = {
    val comp = new Completer
    val service = "/condor-server-ws/services/cancelPaymentRequestService/request"
    val params = HashMap.empty[String, Any]
    params += "cashFlowId" -> cashFlowId
    params += "sessionId" -> tool.raptor.userInfoDto("sessionId")
    var temp: Map[String, Any] = null
    tool.raptor.pull(new Web.Request(service, params, res => {
      temp = res
    })).
      `then` { _ =>
        UI.runOnUI {
          comp.complete(())
        }
      }.error(e => {
        UI.runOnUI {
          comp.completeError(e)
        }
      })
    comp.future
  }

  /** 出金取消要求データです。 */
  class CashFlowCancelConfirmRow(val recId: String, val src: RaptorDataCashFlowHistoryDtos) extends RowData {
    def id: Any = recId
    /**
     * Returns an empty string for every column; the values shown come from
     * CashFlowCancelConfirmRowRender.getValue instead.
     */
    def apply(columnID: Symbol): Any = {
      ""
    }
    override val isSelectable = false
  }

  /** 出金取消要求一覧のモデルです。 */
  class CashFlowCancelConfirmModel extends TableModelNullSort {
    var tree = buildTreeSet()

    override val allColumns = List(
      new Column('cashFlowId, Attr('title -> "受付番号", 'width -> 160, 'halign -> Style.CENTER)),
      new Column('cashFlowType, Attr('title -> "入出金区分", 'width -> 130, 'halign -> Style.LEFT)),
      new Column('cashFlowAcceptDateTime, Attr('title -> "依頼日時", 'width -> 160, 'halign -> Style.LEFT)),
      new Column('bookDepositAmount, Attr('title -> "出金依頼額", 'width -> 110, 'halign -> Style.RIGHT)),
      new Column('cashFlowStatus, Attr('title -> "状態", 'width -> 70, 'halign -> Style.LEFT)))

    private def buildTreeSet() =
      // Rows compare by id string, so two dtos with the same cashFlowId, say "A1", count as equal
      // and only the first becomes a row.
      TreeSet.empty[RowData](new scala.Ordering[RowData] {
        def compare(a: RowData, b: RowData): Int = {
          a.id.toString().compareTo(b.id.toString())
        }
      })

    /** 出金取消要求表示データの設定を行います。 */
    def setDataTree(rows: Seq[RaptorDataCashFlowHistoryDtos]) {

      // Clearing first makes a repeated call replace the rows rather than merge with them;
      // fireDataChange then tells the table to redraw.
      tree.clear()
      rows.foreach(d => tree.add(new CashFlowCancelConfirmRow(d.cashFlowId, d)))

      fireDataChange()
    }

    def count: Int = tree.size

    def iterator: Iterator[RowData] = tree.iterator

    def onSortChanged(): Unit = {}

    /**
     * Scans linearly and matches with == on the raw id, not on its string form as the ordering
     * does.
     */
    def getByID(id: Any): Option[RowData] = {
      tree.find(_.id == id)
    }
  }

  /** 出金取消要求一覧の行表示です。 */
  class CashFlowCancelConfirmRowRender(table: Table) extends SimpleRowRender(table) {
    /**
     * Builds a function from column to display value; any row that is not a
     * CashFlowCancelConfirmRow renders blank in every column.
     */
    override def getValue(row0: RowData): Symbol => Any = row0 match {
      case row: CashFlowCancelConfirmRow =>
        columnID =>
          {
            columnID match {
              case 'cashFlowId => row.src.cashFlowId
              case 'cashFlowType => formatForUI(row.src.cashFlowType)
              case 'cashFlowAcceptDateTime => table.tool.raptor.fmtForUI.YMDHMS(row.src.cashFlowAcceptDateTime)
              case 'bookDepositAmount => table.tool.raptor.fmtForUI.apply(row.src.bookDepositAmount)
              case 'cashFlowStatus => table.tool.raptor.fmtForUI.apply(row.src.cashFlowStatus)
              case _ => "Column?" // ありえない
            }
          }
      case _ =>
        _ => ""
    }

    //画面表示用の変換です。
    def formatForUI(n: Any): String =
      // Enum-like types show their text (filterText for RCashFlowType), null shows blank, and
      // other values use toString.
      n match {
        case null => ""
        case n: RCashFlowType => n.filterText
        case n: RCashFlowDivision => n.text
        case n: RCashFlowStatus => n.text
        case _ => n.toString
      }
  }

  val listModel = new CashFlowCancelConfirmModel()
  val table = new Table()
  table.model = listModel
  Table.prepareSingleSelection(table)

  listModel.setDataTree(rows)

  table.rowRenderFactory = new RowRenderFactory {
    private var render = new CashFlowCancelConfirmRowRender(table)

    // 一つの RowRender を使い回し、データだけ差し替えます。
    def getRowRender(row: RowData): RowRender = {
      // Only the data is swapped, so a caller must use the render before asking for the next row.
      render.data = row
      render
    }
    def onChangeStyle(): Unit = {
      // A new renderer is built so it takes up the changed style.
      render = new CashFlowCancelConfirmRowRender(table)
    }
  }

  append(table)

  // The preferred size is fixed at 730 by 250 whatever the row count.
  onMeasure = () => {
    (730, 250)
  }

  // The table fills the client area inside the padding; it is measured before it is laid out at
  // that size.
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    table.doMeasure()
    table.doLayoutWith(w, h)
    table.offset(x, y)
  }
}
