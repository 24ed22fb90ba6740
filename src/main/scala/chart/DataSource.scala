package chart

import raptor.{RCAshiType, RCDataSrc, RDate}

/**
 * チャート表示で使用するデータソースを表す値オブジェクト
 */
case class DataSource(
  /** 通貨ペアコード */
  cpCode:Int,
  /** 足種別 */
  ashiType:RCAshiType,
  /** 過去チャートの日付 */
  pastDate:Option[RDate],
  /** 表示形式 */
  formType:RCChartForm,
  /** データ種別 */
  dataType:RCDataSrc
)

object DataSource {

  /**
   * DataSource の値を生成します。
   * ここで DataSource に設定する値の妥当性判定を行います。
   * dataType に BIDASK が選択されていて ashiType が TICK 以外の場合、formType は LINE になる。
   * ashiType に DAY, WEEK, MONTH 以外が選択されている場合は pastDate には None が設定される。
   * @param cpCode 通貨ペア
   * @param ashiType 足種別
   * @param pastDate 過去日付
   * @param formType 表示形式
   * @param dataType データ種別
   */
  def normalize(
    cpCode:Int,
    ashiType:RCAshiType,
    pastDate:Option[RDate],
    formType:RCChartForm,
    dataType:RCDataSrc
  ):DataSource = {

    /** データ種別が BIDASK の場合はチャート形式に LINE 以外は使用できない */
    var _pastDate = pastDate
    var _formType = formType
    // Example: N5 with BIDASK and CANDLE becomes LINE. A TICK chart always keeps the form it was
    // given.
    if (ashiType != RCAshiType.TICK && formType != RCChartForm.LINE && dataType == RCDataSrc.BIDASK) {
      _formType = RCChartForm.LINE
    }
    // Only day, week and month charts keep a past date; every other foot type clears it.
    if (ashiType != RCAshiType.DAY && ashiType != RCAshiType.WEEK && ashiType != RCAshiType.MONTH) {
      _pastDate = None
    }
    DataSource(cpCode, ashiType, _pastDate, _formType, dataType)
  }

}
