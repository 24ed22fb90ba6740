/*
 * Defines eleven order-screen part identifiers with display labels and numeric codes, plus a
 * default layout. Parts can be looked up by string name or by number, and each lookup returns None
 * when nothing matches. defaultValue stores five rows, each holding comma-separated part names
 * with empty cells.
 */
package contents

object CustomOrderPartsId extends Enumeration {
  val cso_cpSelector  = Value("cso_cpSelector")  //通貨ペア選択
  val cso_iconPanel   = Value("cso_iconPanel")  //注文
  val cso_straddle    = Value("cso_straddle")  //両建選択
  val cso_paramInput  = Value("cso_paramInput")  //注文入力
  val cso_rateInfo    = Value("cso_rateInfo")  //表示項目（レート）
  val cso_ordableLot  = Value("cso_ordableLot")  //発注可能Lot数
  val cso_summary     = Value("cso_summary")  //表示項目（サマリ）
  val cso_cpSideClose = Value("cso_cpSideClose")  //売買別全決済ボタン
  val cso_cpAllClose  = Value("cso_cpAllClose")  //全決済ボタン
  val cso_doten       = Value("cso_doten")  //売買別ドテンボタン
  val cso_clock       = Value("cso_clock")  //時計表示

  /**
   * Scans values linearly, so an unknown name gives None instead of an exception.
   */
  def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)

  def text(v: Value):String = {
    v match {
      case `cso_iconPanel`   => "注文パネル"
      case `cso_cpSelector`  => "通貨ペア選択"
      case `cso_straddle`    => "両建選択"
      case `cso_paramInput`  => "注文入力"
      case `cso_ordableLot`  => "発注可能Lot数"
      case `cso_rateInfo`    => "表示項目（レート）"
      case `cso_summary`     => "表示項目（サマリ）"
      case `cso_cpSideClose` => "売買別全決済ボタン"
      case `cso_cpAllClose`  => "全決済ボタン"
      case `cso_doten`       => "売買別ドテンボタン"
      case `cso_clock`       => "時計"
    }
  }

  /**
   * The numbering starts from cso_iconPanel rather than following declaration order, so
   * cso_cpSelector is 2.
   */
  val valueNumber = Seq(
    cso_iconPanel   -> 1,
    cso_cpSelector  -> 2,
    cso_straddle    -> 3,
    cso_paramInput  -> 4,
    cso_ordableLot  -> 5,
    cso_rateInfo    -> 6,
    cso_summary     -> 7,
    cso_cpSideClose -> 8,
    cso_cpAllClose  -> 9,
    cso_doten       -> 10,
    cso_clock       -> 11
  )

  def partsNumberOpt(v: Value):Option[Int] = valueNumber.find(_._1 == v).map(_._2)
  /**
   * Searches valueNumber, so withNumberOpt(6) gives cso_rateInfo and withNumberOpt(12) gives None.
   */
  def withNumberOpt(n: Int): Option[Value] = valueNumber.find(_._2 == n).map(_._1)
}

object CustomOrderLayoutSetting {
  val yMax = 10
  val xMax = 5
  val width = 244

  import CustomOrderPartsId._
  /**
   * Each row has four fields, so "cso_rateInfo,,," holds one name followed by three empty cells.
   */
  val defaultValue:List[String]= List(
    s"${cso_cpSelector.toString},${cso_summary.toString},,",
    s"${cso_iconPanel.toString},${cso_cpSideClose.toString},,",
    s"${cso_straddle.toString},${cso_cpAllClose.toString},,",
    s"${cso_paramInput.toString},${cso_doten.toString},,",
    s"${cso_rateInfo.toString},,,"
  )
}
