package contents

import orderform.ClickParam
import orderform.OrderClickInfo
import orderform.OrderClickInfoForCustomQuickOrder
import raptor.CP
import raptor.RDecimal
import raptor.RStraddle
import ui.UITool
import scala.collection.mutable.ListBuffer
import app.CPSettingHelper

//----------------------------------------------------------------------------------------------------------------------------------
// object
//----------------------------------------------------------------------------------------------------------------------------------
object CustomOrder {

  def createParam(tool: UITool,
                  _cp: CP = null,
                  _lotOpt: Option[Double] = None,
                  _straddleOpt: Option[RStraddle] = None,
                  _ksasiOpt: Option[Int] = None,
                  _kcsasiOpt: Option[Int] = None,
                  _ktrailOpt: Option[RDecimal] = None,
                  _kbacsasiOpt: Option[Int] = None
                  ) = {
    // A null CP falls back to the CP for the app's default CP code.
    val cp = if (_cp == null) {
      val cpCode = tool.appSetting.getDefaultCPCode
      tool.raptor.cpMap(cpCode)
    } else _cp

    val initSet = CPSettingHelper(tool).get(cp)
    // The lot stays optional; when neither the argument nor the CP setting gives one, optToStr
    // emits "".
    val lotOpt = _lotOpt.orElse(initSet.lot)
    val straddle = _straddleOpt.getOrElse(tool.appSetting.getDefaultStraddle)
    val ksasi = _ksasiOpt.getOrElse(initSet.ksasi)
    val kcsasi = _kcsasiOpt.getOrElse(initSet.kcsasi)
    // The default trail is built from the CP setting using this CP's pip digit basis, then sent as
    // a string.
    val ktrail = _ktrailOpt.getOrElse(new RDecimal(initSet.ktrail, cp.decimalEffectiveDigitBasisPips)).toString()
    val kbacsasi = _kbacsasiOpt.getOrElse(initSet.kbacsasi)

    Map(
      "cp" -> cp.code,
      "lot" -> Map("lot" -> optToStr(lotOpt)),
      "straddle" -> straddle.code,
      "slip" -> Map("s" -> initSet.slip),
      "spread" -> Map("s" -> optToStr(initSet.spread)),
      "ksasi" -> Map("s" -> ksasi),
      "kcsasi" -> Map("s" -> kcsasi),
      "ktrail" -> Map("t" -> ktrail),
      "kbacsasi" -> Map("s" -> kbacsasi)
    )
  }

  def createParamForAnalyze(tool: UITool, oci: OrderClickInfoForCustomQuickOrder, cpCount: Int, clickParamList: Seq[ClickParam]) = {
    val param = collection.mutable.HashMap[String, Any]()
    // Only the CP and the straddle come from the click info; the other top-level values fall back
    // to the CP settings.
    param ++= createParam(tool, tool.raptor.cpMap(oci.cpCode), _straddleOpt = Option(oci.straddle))

    param += ("isAnalyzeMode" -> true)

    param += ("inputLayout" -> OrderClickInfo.inputLayoutMapByValue.getOrElse(oci.inputLayoutType, ""))

    // The close options here come from the click info, while the top-level ksasi, kcsasi, ktrail
    // and kbacsasi come from the CP settings.
    param += ("closeopt" ->
      Map(
        "ksasi" -> oci.ksasi,
        "kcsasi" -> oci.kcsasi,
        "ktrail" -> oci.ktrail,
        "kbacsasi" -> oci.kbacsasi))

    param += ("viewitem1" ->
      Map(
        "hl" -> oci.hl,
        "od" -> oci.od,
        "nt" -> oci.nt))

    param += ("viewitem2" ->
      Map(
        "zlot" -> oci.zlot,
        "avrrate" -> oci.avrrate,
        "pipprofit" -> oci.pipprofit,
        "profit" -> oci.profit,
        "sumprofit" -> oci.sumprofit))

    // Flags are sent as "show" or "hide", never as booleans.
    val sidecloseconfirm = if (oci.sidecloseconfirm) "show" else "hide"
    param += ("sidecloseconfirm" -> sidecloseconfirm)

    val closeConfirm = if (oci.closeconfirm) "show" else "hide"
    param += ("closeconfirm" -> closeConfirm)

    val dotenconfirm = if (oci.dotenconfirm) "show" else "hide"
    param += ("dotenconfirm" -> dotenconfirm)

    // The matrix becomes a list of rows, and each row becomes a list of {id, w, h} maps in their
    // original order.
    val rows = ListBuffer.empty[Any]
    oci.matrix.foreach { row =>
      {
        val rowColList = new ListBuffer[Any]()
        row.foreach { col =>
          {
            rowColList.append(Map("id" -> col.id, "w" -> col.w, "h" -> col.h))
          }
        }
        rows.append(rowColList.toList)
      }
    }
    param += ("customlayout" -> rows.toList)

    param += ("cpCount" -> cpCount)

    val clickParams = clickParamList.map(f => f.toMap)
    param += ("clickParam" -> clickParams)
    param.toMap
  }

  /**
   * None becomes an empty string; Some(x) becomes x.toString.
   */
  private def optToStr(a: Option[Any]) = {
    a.map(e => e.toString).getOrElse("")
  }
}
