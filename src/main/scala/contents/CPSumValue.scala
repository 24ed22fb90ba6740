package contents

import raptor.CP

/** 決済通貨単位の集計値 */
class CPSumValue(
  val cp:CP,           // 決済通貨単位
  val shoko:String,    // 証拠金
  val swap:String,     // スワップ
  val profit:String,   // 評価損益
  val lot:String,      // ロット数
  val totalProfit:String // 総評価損益
) {
}
