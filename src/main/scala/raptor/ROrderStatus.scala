/*
 * Models order statuses as a sealed set of case objects, each holding a numeric code, display text
 * and three flags for active, in-order and done. Lookup goes from a string through parse to
 * getByCode, which scans values for a matching code.
 */
package raptor

sealed abstract class ROrderStatus(val code: Int, val text: String, val isActive: Boolean,
                                   val isInOrder: Boolean, val isDone: Boolean) extends RValue {
  override def toString = text
}
object ROrderStatus {
  // 有効注文
  case object ACTIVE extends ROrderStatus(1, "有効注文", true, false, false)
  // 注文中
  case object INORDER extends ROrderStatus(3, "注文中", true, true, false)
  case object DONE_OPEN extends ROrderStatus(17, "成立（新規）", false, false, true)
  // 成立決済済
  case object DONE_CLOSE extends ROrderStatus(18, "成立（決済）", false, false, true)
  // 成立ドテン注文
  case object DONE_DOTEN extends ROrderStatus(19, "成立（ドテン）", false, false, true)
  // 期限切れ
  case object EXPIRED extends ROrderStatus(20, "期限切れ", false, false, false)
  // 不成立
  case object REJECT extends ROrderStatus(10, "不成立", false, false, false)
  // 待機中
  case object WAIT extends ROrderStatus(9, "待機中", true, false, false)
  // 取消
  case object CANCEL extends ROrderStatus(8, "取消", false, false, false)
  // 注文中（変更後）
  case object ACTIVE_CHANGED extends ROrderStatus(23, "注文中（変更済）", true, true, false)
  // 待機中（変更後）
  case object WAIT_CHANGED extends ROrderStatus(24, "待機中（変更済）", true, false, false)
  // レート配信待ち
  case object WAIT_RATE extends ROrderStatus(25, "レート配信待ち", true, true, false)
  // レート配信待ち（変更後）
  case object WAIT_RATE_CHANGED extends ROrderStatus(26, "レート配信待ち(変更)", true, true, false)

  val values = Array(ACTIVE, INORDER, DONE_OPEN, DONE_CLOSE, DONE_DOTEN, EXPIRED, REJECT, WAIT, CANCEL, ACTIVE_CHANGED, WAIT_CHANGED, WAIT_RATE, WAIT_RATE_CHANGED).toSeq
  /**
   * Linear scan of values; the codes are distinct, so at most one matches: code 9 gives WAIT,
   * while code 2 finds nothing and orNull turns that into null.
   */
  def getByCode(code: Int) = values.find( _.code == code).orNull
  /**
   * Empty input yields null; non-numeric text makes toInt throw NumberFormatException, and "17"
   * gives DONE_OPEN.
   */
  def parse(v: String): ROrderStatus = if (v.isEmpty) null else getByCode(v.toInt)
}
