/*
 * Holds the latest summary DTO; assigning data through the setter clears hasNotSetYet, which
 * onResume checks before reloading.
 */
package contents

/**
 * 期間損益集計：リストモデル
 */
class ProfitLossPeriodModel {

  //-----------------------------------------------------
  // プロパティ
  //-----------------------------------------------------
  var hasNotSetYet = true // 一度も値が設定されていない場合はtrue

  private var _data:ProfitLossSummaryDto = null
  def data:ProfitLossSummaryDto = _data
  def data_=(d:ProfitLossSummaryDto) {
    // 一度でも値が設定時点でhasNotSetYetフラグを下す
    hasNotSetYet = false
    _data = d
  }
}
