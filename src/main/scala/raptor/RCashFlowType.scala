/*
 * Models a fixed set of cash-flow kinds, each with an integer code, display text and optional
 * filter text. Lookup by code or by a numeric string returns null when nothing matches.
 */
package raptor

/**
 * 取引種別
 */
sealed abstract class RCashFlowType(val code: Int, val text:String, val fText:String) extends RValue {
  /**
   * Falls back to text when fText is null, so ONLINE returns its display text while
   * RECEIPT_FX_FROM_SECCFD (code 36) returns its separate filter text.
   */
  def filterText = if (fText == null) text else fText
  override def toString = text
}

object RCashFlowType {
  case object ONLINE extends RCashFlowType(1, "オンライン入金", null)

  case object TRANSFER extends RCashFlowType(4, "出金", null)

  case object TRANSFERRECEIPT extends RCashFlowType(9, "BO振替入金", null)
  case object TRANSFERRED extends RCashFlowType(10, "BO振替出金", null)
  case object RECEIPT extends RCashFlowType(21, "入金", null)
  
  case object REALTIME extends RCashFlowType(25, "リアルタイム出金", null)

  case object RECEIPT_FX_FROM_SECCFD extends RCashFlowType(36, "証券CFD口座から振替", "証券CFD振替入金")
  case object TRANSFER_FX_TO_SECCFD extends RCashFlowType(37, "証券CFD口座に振替", "証券CFD振替出金")

  case object RECEIPT_FX_FROM_COMCFD extends RCashFlowType(38, "商品CFD口座から振替", "商品CFD振替入金")
  case object TRANSFER_FX_TO_COMCFD extends RCashFlowType(39, "商品CFD口座に振替", "商品CFD振替出金")

  case object RECEIPT_SECCFD_FROM_COMCFD extends RCashFlowType(40, "振替入金(証券-商品CFD間)", null)
  case object TRANSFER_SECCFD_TO_COMCFD extends RCashFlowType(41, "振替出金(証券-商品CFD間)", null)

  /**
   * A case left out of this sequence can never be found by code.
   */
  val values = Array(ONLINE, TRANSFER, RECEIPT_FX_FROM_SECCFD, TRANSFER_FX_TO_SECCFD, RECEIPT_FX_FROM_COMCFD, TRANSFER_FX_TO_COMCFD,
    TRANSFERRECEIPT, TRANSFERRED, RECEIPT, REALTIME, RECEIPT_SECCFD_FROM_COMCFD, TRANSFER_SECCFD_TO_COMCFD).toSeq

  /**
   * An unknown code such as 2 yields null rather than None.
   */
  def getByCode(code: Int) = values.find(_.code == code) match {
    case Some(a) => a
    case None => null
  }

  def parse(v: String): RCashFlowType = {
    // An empty string yields null, "21" gives RECEIPT, and a non-numeric string makes toInt throw
    // NumberFormatException.
    if (v.isEmpty) null
    else getByCode(v.toInt)
  }
}
