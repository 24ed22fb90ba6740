/*
 * Defines the closed set of order types, each a singleton carrying a numeric code, a name, long
 * and short display text, and classification flags. Lookup by code (getByCode, parse) searches the
 * values list, while lookup by name (valueOf) uses an explicit match; every lookup returns null
 * when nothing matches. The two text helpers turn an order type into a display label: the first
 * also takes a sub id, and both give BACSASI a label that depends on the buy or sell side.
 */
package raptor

/**
 * 執行條件 取引種別(取引条件)
 */
object ROrderType {
  // 成行 (NARI)
  case object NARI    extends ROrderType(1,  "NARI",     "成行",               "成行", false, false, true, false, false)
  // 指値 (SASI)
  case object SASI    extends ROrderType(2,  "SASI",     "指値",               "指値", false, false, true, false, false)
  // 逆指値 (CSASI)
  case object CSASI   extends ROrderType(3,  "CSASI",    "逆指値",             "逆指", false, false, true, false, true)
  // トレール (TRAIL)
  case object TRAIL   extends ROrderType(9,  "TRAIL",    "トレール",           "トレ", false, false, true, true, false)
  // 時間指定成行 (TNARI)
  case object TNARI   extends ROrderType(10, "TNARI",    "時間指定成行",       "時成", true,  false, true, false, false)
  // 時間指定指値 (TSASI)
  case object TSASI   extends ROrderType(11, "TSASI",    "時間指定指値",       "時指", true,  false, true, false, false)
  // 時間指定逆指 (TCSASI)
  case object TCSASI  extends ROrderType(12, "TCSASI",   "時間指定逆指",       "時逆", true,  false, true, false, true)
  // ロスカット (LOSSCUT)
  case object LOSSCUT extends ROrderType(13, "LOSSCUT",  "ロスカット", "ロスカット", false,  false, true, false, false)
  // トリガー指値 (TRISASI)
  case object TRISASI extends ROrderType(14, "TRISASI",  "トリガー指値",       "トリガ指", false,  true, true, false, false)
  // トリガー逆指 (TRICSASI)
  case object TRICSASI extends ROrderType(15, "TRICSASI", "トリガー逆指",       "トリガ逆", false,  true, true, false, true)
  // トリガートレール (TRITRAIL)
  case object TRITRAIL extends ROrderType(16, "TRITRAIL", "トリガートレール",   "トリガトレ", false,  true, true, true, false)
  // BIDASK逆指 (BACSASI)
  case object BACSASI extends ROrderType(17, "BACSASI",   "BIDASK逆指",         "BIDASK逆指", false,  false, true, false, true)
  // 他通貨トリガー (CPTRIGGER)
  case object CPTRIGGER extends ROrderType(18, "CPTRIGGER", "他通貨トリガー",   "他通貨トリガー", false,  false, false, false, false)

  /**
   * Codes are not contiguous (4 to 8 are unused), so lookup must search this list; a constant left
   * out of it can never be found by code.
   */
  val values: Seq[ROrderType] = Seq(NARI, SASI, CSASI, TRAIL, TNARI, TSASI, TCSASI, LOSSCUT, TRISASI, TRICSASI, TRITRAIL, BACSASI, CPTRIGGER)

  /**
   * コードよりROrderTypeを取得する
   */					
  def getByCode(code:Int): ROrderType = {
    // This is a linear search that returns null rather than None, so for example code 5 yields
    // null.
    ROrderType.values.find{ e => e.code == code } match {case Some(a) => a case _ => null }
  }

  /** 表示用のテキストを作成
   */
  def getOrderTypeText(orderSubId: ROrderSubId, orderType: ROrderType, orderBuySellType: RSide): String =
    // A null sub id gives an empty label before the order type is even inspected.
    if (orderSubId == null) { "" }
    else {
      orderSubId match {
        // All three stream-related sub ids show the STREAM text, whatever the order type is.
        case ROrderSubId.STREAM|ROrderSubId.IFDSTR|ROrderSubId.IFOSTR => ROrderSubId.STREAM.text

        case _ =>
          if (orderType == null) { "" }
          else {
            orderType match {
              case ROrderType.BACSASI =>
                // Only BUY and SELL are matched here, whereas getOrderTypeText2 also handles a
                // null side and other side values.
                orderBuySellType match {
                  case RSide.BUY => "BID判定買逆指"
                  case RSide.SELL => "ASK判定売逆指"
                }
              case _ =>
                orderType.text
            }
          }
      }
    }

  /**
   * 売買区分を考慮した表示用のテキストを作成
   */
  def getOrderTypeText2(orderType: ROrderType, orderBuySellType: RSide): String = {
    // This ignores the sub id; for BACSASI, a null side gives the generic text and any other side
    // value gives an empty string.
    orderType match {
      case ROrderType.BACSASI =>
        orderBuySellType match {
          case RSide.BUY  => "BID判定買逆指"
          case RSide.SELL => "ASK判定売逆指"
          case null       => "BIDASK逆指"
          case _          => ""
        }
      case _ =>
        orderType.text
    }
  }

  /**
   * コード文字列よりインスタンス取得
   */					
  def parse(v:String):ROrderType = {
    // An empty string gives null, and non-numeric text makes toInt throw NumberFormatException;
    // for example "12" resolves to TCSASI.
    if ( v.isEmpty() ){
      null
    } else {
      getByCode(v.toInt)
    }
  }
  /**
   * 名前よりインスタンス取得
   * @param v 
   */
  def valueOf(v:String):ROrderType = {
    // Matching is exact and case-sensitive, so "nari" gives null.
    v match {
      case "NARI"     => NARI      
      case "SASI"     => SASI      
      case "CSASI"    => CSASI     
      case "TRAIL"    => TRAIL     
      case "TNARI"    => TNARI     
      case "TSASI"    => TSASI     
      case "TCSASI"   => TCSASI    
      case "LOSSCUT"  => LOSSCUT   
      case "TRISASI"  => TRISASI   
      case "TRICSASI" => TRICSASI  
      case "TRITRAIL" => TRITRAIL  
      case "BACSASI"  => BACSASI   
      case "CPTRIGGER" => CPTRIGGER 
      case _ => null
    }
  }
  
}                                          

/**
 * Flags are set per constant: isChangeable is false only for CPTRIGGER, and isStopSeries is true
 * for CSASI, TCSASI, TRICSASI and BACSASI.
 */
sealed abstract class ROrderType(
    val code:Int,
    val name :String,
    val text :String,
    val shortText:String,
    val isTimeSeries:Boolean,
    val isTrigSeries:Boolean,
    val isChangeable:Boolean,
    val isTrailSeries:Boolean,
    val isStopSeries:Boolean
    ) extends RValue {
  /**
   * Printing or interpolating a type shows its Japanese display text, not its name.
   */
  override def toString = text
}
