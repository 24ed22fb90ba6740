/*
 * Defines a fixed catalogue of currency and region codes for the economic calendar. Each entry
 * pairs an id with a cpCur code, a Japanese label, an optional REconomicCalType and a showMini
 * flag. The text method picks the id or the label based on an application setting. getById,
 * getByCpCur and parse scan values in order and return null rather than an Option when nothing
 * matches.
 */
package raptor

import ui.UITool

/**
  * ヘッダ コードマスタ通貨
  * @param id ID
  * @param cpCur 通貨
  * @param _text テキスト
  * @param target 通貨指標
  * @param showMini ミニ時の表示
  */
sealed class REconomicCalCurCode(val id:String,val cpCur:String,_text:String,val target:REconomicCalType,val showMini:Boolean) extends RValue{
  /**
   * Returns the id, e.g. "JPY", when getCPTextType yields 1; any other setting value gives the
   * stored label instead.
   */
  def text(tool:UITool):String = {
    tool.appSetting.getCPTextType match {
      case 1 => id
      case _ => _text
    }
  }
}
object REconomicCalCurCode{
  /**
   * Lookups follow this order. target is null for most entries and REUTERS only for the last four,
   * and id differs from cpCur only for the CNY entry, whose cpCur is CNH.
   */
  val values:Seq[REconomicCalCurCode] = Seq(
    new REconomicCalCurCode("USD" , "USD" , "アメリカ" , null , true ),
    new REconomicCalCurCode("EUR" , "EUR" , "ユーロ" , null , true ),
    new REconomicCalCurCode("GBP" , "GBP" , "イギリス" , null , true ),
    new REconomicCalCurCode("JPY" , "JPY" , "日本" , null , true ),
    new REconomicCalCurCode("GER" , "GER" , "ドイツ" , null , true ),
    new REconomicCalCurCode("AUD" , "AUD" , "オーストラリア" , null , true ),
    new REconomicCalCurCode("NZD" , "NZD" , "ニュージーランド" , null , true ),
    new REconomicCalCurCode("CAD" , "CAD" , "カナダ" , null , false ),
    new REconomicCalCurCode("CHF" , "CHF" , "スイス" , null , false ),
    new REconomicCalCurCode("CNY" , "CNH" , "中国" , null , false ),
    new REconomicCalCurCode("FRA" , "FRA" , "フランス" , null , true ),
    new REconomicCalCurCode("ZAR" , "ZAR" , "南アフリカ" , null , true ),
    new REconomicCalCurCode("HKD" , "HKD" , "香港" , null , false ),
    new REconomicCalCurCode("SGD" , "SGD" , "シンガポール" , null , false ),
    new REconomicCalCurCode("BRL" , "BRL" , "ブラジル" , null , false ),
    new REconomicCalCurCode("RUB" , "RUB" , "ロシア" , null , false ),
    new REconomicCalCurCode("INR" , "INR" , "インド" , null , false ),
    new REconomicCalCurCode("NOK" , "NOK" , "ノルウェー" , null , false ),
    new REconomicCalCurCode("SEK" , "SEK" , "スウェーデン" , null , false ),
    new REconomicCalCurCode("KRW" , "KRW" , "韓国" , null , false ),
    new REconomicCalCurCode("MXN" , "MXN" , "メキシコ" , null , true ),
    new REconomicCalCurCode("PLN" , "PLN" , "ポーランド" , null , false ),
    new REconomicCalCurCode("TRY" , "TRY" , "トルコ" , null , true ),
    new REconomicCalCurCode("HUF" , "HUF" , "ハンガリー" , REconomicCalType.REUTERS , false ),
    new REconomicCalCurCode("CZK" , "CZK" , "チェコ" , REconomicCalType.REUTERS , false ),
    new REconomicCalCurCode("THB" , "THB" , "タイ" , REconomicCalType.REUTERS , false ),
    new REconomicCalCurCode("ILS" , "ILS" , "イスラエル" , REconomicCalType.REUTERS , false )
  )

  def getById(id:String):REconomicCalCurCode= {
    values.find(_.id == id) match {
      case Some(a) => a
      case None => null
    }
  }

  /**
   * Matches on cpCur rather than id, so getByCpCur("CNH") finds the CNY entry while
   * getByCpCur("CNY") returns null.
   */
  def getByCpCur(cpCur:String):REconomicCalCurCode={
    values.find(_.cpCur == cpCur) match {
      case Some(a) => a
      case None => null
    }
  }
  /**
   * An empty string yields null without any search; any other value goes to getById.
   */
  def parse(v:String):REconomicCalCurCode= v match {case _ if (v.isEmpty) => null case _ => getById(v)}
}
