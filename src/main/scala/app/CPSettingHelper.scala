package app

import raptor.CP
import ui.UITool

/** Default order settings of one currency pair. */
case class CPSetting(lot: Option[Int], ksasi: Int, kcsasi: Int, ktrail: Int, kbacsasi: Int, slip: Int, spread: Option[Int])

/** Reads the per-pair order defaults from the app settings (key "cp.<code>"), with fixed defaults. */
class CPSettingHelper(tool: UITool) {
  def get(cp: CP): CPSetting = {
    val m = tool.appSetting.get(s"cp.${cp.code}") match {
      case Some(m: Map[String, Any] @unchecked) => m
      case _ => Map.empty[String, Any]
    }
    def int(k: String, d: Int) = m.get(k).collect { case i: Int => i }.getOrElse(d)
    CPSetting(
      lot = m.get("lot") match {
        case Some(i: Int) => Some(i)
        case Some(null) => None
        case _ => Some(1)
      },
      ksasi = int("ksasi", 20), kcsasi = int("kcsasi", 20), ktrail = int("ktrail", 20),
      kbacsasi = int("kbacsasi", 20), slip = int("slip", 0),
      spread = m.get("spread").collect { case i: Int => i })
  }
}

object CPSettingHelper {
  def apply(tool: UITool) = new CPSettingHelper(tool)
}
