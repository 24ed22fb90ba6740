/*
 * Holds the contract-history rows used for display: a snapshot set from a server list, plus
 * TodayDealsModel, a buffer that grows from DailyContract records. iterator and agreementItByPosId
 * go through snapshot rows first and then today's rows. resetData empties both sources.
 */
package chart
import contents.RaptorDataContractSearchDtos
import scala.collection.mutable.ListBuffer
import ui.UITool
import contents.HistoryFilterBar
import raptor.RDecimal
import raptor.RInt
import raptor.DailyContract

class AgreementHistoryModel { 
  private var dataArray = IndexedSeq.empty[RaptorDataContractSearchDtos]
  val todayDealsModel = new TodayDealsModel 
  
  def setData(list :Seq[RaptorDataContractSearchDtos]) :Unit = {
    // Replaces the whole snapshot; today's rows are left as they are.
    dataArray = list.toIndexedSeq
  }
  def resetData() :Unit = {
    dataArray = IndexedSeq.empty[RaptorDataContractSearchDtos]
    todayDealsModel.clear
  }
  def iterator() = dataArray.iterator ++ todayDealsModel.data.iterator
  
  /**
   * Matches positionId by exact string equality across both sources, snapshot rows first.
   */
  def agreementItByPosId(positionId :String) = {
    (dataArray ++ todayDealsModel.data)
    .filter(_.positionId == positionId)
    .iterator
  }
  
  class TodayDealsModel {
    val data = ListBuffer.empty[RaptorDataContractSearchDtos]
    
    /**
     * Appends only contracts whose symbol code equals cpCode and returns true if at least one was
     * added. execIds are made up as "execId-N", where N continues from the buffer length: with 3
     * rows already, the next two are execId-3 and execId-4. A missing rate becomes 0, and a
     * missing settle date or rate becomes null.
     */
    def add(d:Seq[DailyContract],cpCode:Int,bar:HistoryFilterBar,tool:UITool) :Boolean = {
      val orglen = data.length
      var idCounter = data.length
      bar.getDateFromTo(tool)
      
      def createExecId() :String = {
        val sid = s"execId-${idCounter}"
        idCounter += 1
        sid
      }
      
      for( contract <- (d.withFilter {_.symbolCode.code == cpCode}) ) {
 
        data +=  new RaptorDataContractSearchDtos(
              execId = createExecId()
              ,positionId = contract.positionId
              ,orderId = contract.orderId
              ,orderSubId = contract.orderSubId
              ,symbolCode = contract.symbolCode
              ,settleType = contract.settleType
              ,side = contract.side
              ,execQty = contract.execQty
              ,totalProfitLoss = contract.totalProfitLoss
              ,straddle = contract.straddle
              ,orderType = contract.orderType
              ,rate = contract.rate.getOrElse(RDecimal(0))
              ,newExecDate = contract.newExecDate
              ,settleExecDate = contract.settleExecDate.getOrElse(null)
              ,newExecRate = contract.newExecRate
              ,settleExecRate = contract.settleExecRate.getOrElse(null)
              ,pipProfitLoss = contract.pipProfitLoss
              ,yenConvertRate = RDecimal(1) //ダミー値
              ,swapProfitLoss = contract.swapProfitLoss
              ,settleProfitLoss = contract.settleProfitLoss
              ,commission = RInt(0)
              ,channel = RInt(0)
              ,channelName= "") 
      }
      
      orglen != data.length
    }
    
    /**
     * After clearing, generated execIds start again at execId-0.
     */
    def clear() :Unit = {
      data.clear()
    }
    
  }

}
