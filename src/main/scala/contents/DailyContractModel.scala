/*
 * Holds the daily contract rows for the table in a TreeSet ordered by descending seq. setSource
 * loads a result from the tool's contract DB for the stored start time and registers init, update
 * and error listeners, pushing their handles onto a stack that disconnectSource pops and removes.
 * Each load clears the set, refills it from the result's records and fires the data-change and
 * summary events.
 */
package contents

import scala.collection.immutable.Seq
import scala.collection.mutable.Stack
import scala.collection.mutable.TreeSet
import scala.jdk.CollectionConverters._
import raptor.ContractDB
import ui._
import raptor.ContractResult

/**
 * 当日約定履歴のテーブルモデル
 */
class DailyContractModel extends TableModelNullSort {

  val allColumns = Seq(
    new Column('settleExecDate, Attr('title -> "決済約定日時", 'width -> 160, 'halign -> Style.LEFT)),
    new HistNumberColumn('orderId, Attr('title -> "注文番号", 'width -> 160, 'halign -> Style.CENTER)),
    new HistNumberColumn('positionId, Attr('title -> "ポジション番号", 'width -> 150, 'halign -> Style.CENTER)),
    new CPColumn('symbolCode, Attr('title -> "通貨ペア", 'width -> 90, 'halign -> Style.CENTER)),
    new Column('straddle, Attr('title -> "両建区分", 'width -> 70, 'halign -> Style.CENTER)),
    new Column('orderMethod, Attr('title -> "注文手法", 'width -> 90, 'halign -> Style.LEFT)),
    new Column('settleType, Attr('title -> "約定区分", 'width -> 70, 'halign -> Style.LEFT)),
    new Column('execCond, Attr('title -> "執行条件", 'width -> 100, 'halign -> Style.LEFT)),
    new Column('rate, Attr('title -> "指定レート", 'width -> 90, 'halign -> Style.RIGHT)),
    new HistSideColumn('side, Attr('title -> "売買", 'width -> 50, 'halign -> Style.CENTER)),
    new Column('execQty, Attr('title -> "Lot数", 'width -> 60, 'halign -> Style.RIGHT)),
    new Column('newExecDate, Attr('title -> "新規約定日時", 'width -> 160, 'halign -> Style.LEFT)),
    new Column('newExecRate, Attr('title -> "新規約定値", 'width -> 90, 'halign -> Style.RIGHT)),
    new Column('settleExecRate, Attr('title -> "決済約定値", 'width -> 90, 'halign -> Style.RIGHT)),
    new ProfitColumn('totalProfitLoss, Attr('title -> "売買損益", 'width -> 90, 'halign -> Style.RIGHT)),
    new ProfitColumn('swapProfitLoss, Attr('title -> "スワップ損益", 'width -> 90, 'halign -> Style.RIGHT)),
    new ProfitColumn('pipProfitLoss, Attr('title -> "pip損益", 'width -> 90, 'halign -> Style.RIGHT)),
    new ProfitColumn('settleProfitLoss, Attr('title -> "決済損益", 'width -> 90, 'halign -> Style.RIGHT)))

  /**
   * Reassignable, but only cleared and refilled in place by updateData.
   */
  private var tree = buildTreeSet()
  /**
   * Holds listener handles from setSource until disconnectSource removes them.
   */
  private val handlerStack = Stack.empty[ListenerHandler]

  def count: Int = tree.size

  /** Iteratorを返す */
  def iterator(): Iterator[DailyContractRowData] = tree.iterator

  /**
   * Linear search over all rows, comparing ids with ==.
   */
  def getByID(id: Any): Option[RowData] = {
    tree.find(_.id == id)
  }

  /**
   * 集計値が変更した
   */
  private def fireOnSummaryChanged(result: ContractResult) {
    eventDispatcher.dispatch(new Event('onSummaryChanged, null, result))
  }

  /**
   * 集計値が変更した
   */
  def onSummaryChanged = eventDispatcher.on('onSummaryChanged) _

  def onSortChanged() {
  }

  /**
   * TreeSetを作成
   */
  private def buildTreeSet() = {
    TreeSet.empty[DailyContractRowData](new Ordering[DailyContractRowData] {
      def compare(a: DailyContractRowData, b: DailyContractRowData): Int = {
        // Negating the comparison puts higher seq first: seq 5 sorts before seq 3. Rows with equal
        // seq compare as 0, so the set keeps only one of them.
        a.rowData.seq.compare(b.rowData.seq) * -1
      }
    })
  }

  def setSource(tool: UITool) {
    val db = tool.raptor.contractDB

    /**
     * データを反映する
     */
    def updateData() {
      // The set is cleared before fetching; a null result leaves it empty and fires no event.
      tree.clear()
      val result = db.getResult(tool.appSetting.getDailyContractStartTime())
      if(null != result){
        tree ++= result.records.map(new DailyContractRowData(_))
        fireDataChange()
        fireOnSummaryChanged(result)
      }
    }

    // When the DB is not yet ready, the first load waits for its init callback.
    db.isReadyForUI match {
      case true => updateData()
      case false =>
        handlerStack.push(db.onInitForUI(() => {
          updateData()
        }))
    }
    // The update listener is registered in both cases, so later DB updates reload the rows.
    handlerStack.push(db.onUpdateForUI(_ => {
      updateData()
    }))
    handlerStack.push(db.onErrorForUI(errorText => {
      tool.toast(Toast.forError(errorText))
    }))
  }

  def disconnectSource() {
    // Pops handles in reverse order of registration until the stack is empty.
    while (!handlerStack.isEmpty) {
      handlerStack.pop.remove
    }
  }
}
