package contents

import orderform._
import raptor.RSide
import ui.UITool
import app.CPSettingHelper
import util.Conversions.map2RichMap
import util._

object OpenOrder {
  def createParam(
    tool: UITool,
    side: RSide,
    _cp: raptor.CP = null,
    _lotOpt: Option[Long] = None,
    _straddleOpt: Option[raptor.RStraddle] = None,
    tabCode: String = null,
    price: raptor.RDecimal = null,
    closePips: Option[Map[String, Any]] = None
  ) = {
    // A null cp falls back to the tool's default before the settings lookup, so initSet always has
    // a cp.
    val cp = Option(_cp).getOrElse(defaultCp(tool))
    val initSet = CPSettingHelper(tool).get(cp)

    // The lot is resolved in order: the explicit lot first, then the setting for cp, then
    // defaultLot.
    val lotOpt = _lotOpt orElse defaultLotFor(initSet)
    val straddle = _straddleOpt getOrElse defaultStraddle(tool)

    val p = collection.mutable.HashMap[String, Any](
      "cp" -> cp.code,
      "side" -> side.code,
      "straddle" -> straddle.code,
      "lot" -> lotOpt.getOrElse(defaultLot),
      "clearPrice" -> true
    )
    // A null tabCode or price leaves that key absent rather than mapping it to null.
    if (tabCode != null) p += ("c" -> tabCode)
    if (price != null) p += ("price" -> price.toString)
    closePips foreach { putPips(p, _) }
    p.toMap
  }
  def createParamForAnalyze(tool: UITool, oci: OrderClickInfoForOpenOrder, cpCount:Int, clickParamList:Seq[ClickParam]) = {
    val param = collection.mutable.HashMap[String, Any]()
    val side = oci.clickParam.side
    val cp = tool.raptor.cpMap(oci.cpCode)
    val straddle = Option(oci.straddle)

    // tabCode is passed as null here, so createParam adds no "c" key. The match below is what sets
    // "c"; for an unmatched selTabNo the result has no "c" at all.
    param ++= createParam(tool, side, cp, None, straddle)
    param += ("isAnalyzeMode" -> true)

    // An order type left empty falls back to defaultOrderType. The second close type is read only
    // by the pips and oco panes, and openOrderType2 only by case 41.
    val openOrderType1 = oci.openOrderType1.map(orderTypeOf).getOrElse(defaultOrderType)
    val openOrderType2 = oci.openOrderType2.map(orderTypeOf).getOrElse(defaultOrderType)
    val closeOrderType1 = oci.closeOrderType1.map(orderTypeOf).getOrElse(defaultOrderType)
    val closeOrderType2 = oci.closeOrderType2.map(orderTypeOf).getOrElse(defaultOrderType)

    // The tens digit picks the open tab (1 nari, 2 normal, 3 jikan, 4 oco, 5 stream) and the units
    // digit picks the close pane (1 none, 2 pips, 3 done). For example, 22 gives "normal" with a
    // "pips" close pane. Any unlisted number adds neither "c" nor a tab map.
    oci.selTabNo match {
      case 11 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 12 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 13 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"done", "done"->Map("otype"->Map("o"->closeOrderType1)))))
      }
      case 14 => {
        param += ("c" -> "nari")
        param += ("nari" -> Map("closepain"->Map("closeseltab"->"oco", "oco"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 21 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 22 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 23 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"done", "done"->Map("otype"->Map("o"->closeOrderType1)))))
      }
      case 24 => {
        param += ("c" -> "normal")
        param += ("normal" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"oco", "oco"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 31 => {
        param += ("c" -> "jikan")
        param += ("jikan" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 32 => {
        param += ("c" -> "jikan")
        param += ("jikan" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case 33 => {
        param += ("c" -> "jikan")
        param += ("jikan" -> Map("otype"->Map("o"->openOrderType1),"closepain"->Map("closeseltab"->"jikan", "jikan"->Map("otype"->Map("o"->closeOrderType1)))))
      }
      case 41 => {
        param += ("c" -> "oco")
        param += ("oco" -> Map("otype1"->Map("o" -> openOrderType1),"otype2"->Map("o" -> openOrderType2)))
      }
      case 51 => {
        param += ("c" -> "stream")
        param += ("stream" -> Map("closepain"->Map("closeseltab"->"none", "none"->Map())))
      }
      case 52 => {
        param += ("c" -> "stream")
        param += ("stream" -> Map("closepain"->Map("closeseltab"->"pips", "pips"->Map("otype1"->Map("u"->false, "o"->closeOrderType1),"otype2"->(Map("u"->false, "o"->closeOrderType2))))))
      }
      case _ =>
    }

    // These keys are written even when selTabNo matched no case.
    param += ("selTabNo" -> oci.selTabNo)
    param += ("isConfirm" -> oci.isConfirm)
    param += ("cpCount" -> cpCount)
    val clickParams = clickParamList.map { CalcPanelListener.clickParamToMap(_) }
    param += ("clickParam" -> clickParams)
    Json.marshal(param.toMap)
    param.toMap
  }
}
