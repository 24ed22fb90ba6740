/*
 * Contract for screens that follow a shared currency pair selection.
 */
package assist

import raptor.CP

/**
 * ウィンドウやタブのヘッダの通貨ペア選択に連動する画面。
 */
trait CPSync {
  var cp: CP = _
  def onCPSyncCPChanged(cp: CP): Unit
  def onCPSyncAreaEntered: Unit
  def onCPSyncAreaExited: Unit
  def onCPSyncRefresh: Unit
}
