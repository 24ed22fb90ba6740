/*
 * Holds helpers shared by the order forms. They split a stored order type into the selector's type
 * and a trigger flag, build the radio row for the doten confirmation with its warning, and
 * estimate the profit in yen for a rate difference.
 */
package orderform

import assist.RowValue
import raptor.{CP, Raptor, ROrderType}
import ui.Label

object OrderForm {

  /**
   * 保存されている注文種別を、種別セレクタに出す種別とトリガー有無に分ける。
   * トリガー付きの種別はトリガーなしの種別に戻る。
   */
  def getOTypeWithTrig(t: ROrderType): (ROrderType, Boolean) = t match {
    case ROrderType.TRISASI  => (ROrderType.SASI, true)
    case ROrderType.TRICSASI => (ROrderType.CSASI, true)
    case ROrderType.TRITRAIL => (ROrderType.TRAIL, true)
    case _ => (t, false)
  }

  val dotenWarnTextForQuick =
    "※決済注文が約定した後に新規注文を発注します。\n" +
    "※レートの変動により、決済注文のみ約定し新規注文が約定しない場合があります。"

  /**
   * 売買別ドテンの確認画面の表示/非表示ラジオ。下にドテンの注意書きを出す。
   */
  def makeDotenRadioWithWarnForQuick: RowValue = new RowValue {
    private val radio = RowValue.radio(Seq("show" -> "表示する", "hide" -> "表示しない"))
    private val warn = Label.multi(dotenWarnTextForQuick.split("\n").toSeq, styleId = 'black_label)
    append(radio)
    append(warn)
    // The radio sits on top with the warning 4px below it, and the width is the wider of the two.
    onMeasure = () => {
      radio.doMeasure()
      warn.doMeasure()
      (radio.scroll.w max warn.scroll.w, radio.scroll.h + 4 + warn.scroll.h)
    }
    onLayout = () => {
      radio.doLayout()
      radio.offset(0, 0)
      warn.doLayout()
      warn.offset(0, radio.client.h + 4)
    }
    def getValue(): Option[Any] = radio.getValue()
    def setValue(v: Option[Any]): Unit = radio.setValue(v)
  }

  /**
   * 値幅 diff (レート差)が lot 分動いたときの円換算損益。円転通貨ペアがあればその BID で換算する。
   */
  def computeProfitByDiff(raptor: Raptor, cp: CP, diff: BigDecimal, lot: Int): Long = {
    // Without a yen-conversion pair, or without a rate for that pair, a conversion rate of 1 is
    // used.
    val exRate = Option(cp.yenEvaluationSymbolCode).flatMap(c => raptor.rateDB.rate(c.asInt))
      .map(r => BigDecimal(r.bidText)).getOrElse(BigDecimal(1))
    // Flooring the absolute value and then restoring the sign rounds toward zero, so -1234.7 gives
    // -1234, not -1235.
    val profit = diff * lot * cp.lotAmount * exRate
    (profit.abs.setScale(0, BigDecimal.RoundingMode.FLOOR) * profit.signum).toLong
  }
}
