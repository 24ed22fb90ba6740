package contents

import orderform.ClickParam
import orderform.OrderClickInfo
import orderform.OrderClickInfoForChartOrderPanel
import raptor.RCAshiType
import raptor.RCAshiType.{MONTH => RSwapMONTH,TICK => RSwapTICK,WEEK => RSwapWEEK}
import raptor.RCDataSrc
import raptor.RCDataSrc.BID
import ui.UITool

//----------------------------------------------------------------------------------------------------------------------------------
// object
//----------------------------------------------------------------------------------------------------------------------------------
object Chart {
  val economicCalendarAshiTypesDisabled: Seq[RCAshiType] = Seq(RSwapTICK, RSwapMONTH, RSwapWEEK)
  def createParam(tool: UITool, _cpCode: Int, _dataType: RCDataSrc) = {
    Map("dataSource" -> Map("cpCode" -> _cpCode,
      "dataType" -> _dataType.code))
  }
  def createParamForAnalyze(tool: UITool, oci: OrderClickInfoForChartOrderPanel, cpCount: Int, clickParamList: Seq[ClickParam]) = {
    val param = collection.mutable.HashMap[String, Any]()
    // The analyze parameters always use the BID data source, whatever source the chart would
    // otherwise show.
    param ++= createParam(tool, oci.cpCode, BID) //通貨ペア毎の情報

    param += ("isAnalyzeMode" -> true)
    param += ("straddle" -> oci.straddle.code)
    param += ("isOrderPanelDisplay" -> true)
    // A panelPos with no entry in the map becomes an empty string rather than failing.
    param += ("chartOrderPanel" -> OrderClickInfo.chartOrderPanelPosMapByValue.getOrElse(oci.panelPos, ""))
    param += ("cpCount" -> cpCount)

    // Each click parameter is turned into its own map, so "clickParam" is a sequence of maps in
    // list order.
    val clickParams = clickParamList.map(f => f.toMap)
    param += ("clickParam" -> clickParams)
    param.toMap
  }
}
