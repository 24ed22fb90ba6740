/*
 * Defines a fixed set of currency and country entries, each with a numeric code, a display text
 * and an optional parent currency text, and relates currency pairs to them. Lookups by code or
 * text scan values in order and return null on a miss. contains and getCountries both convert each
 * side of a pair through REconomicCalCurCode and compare the result with an entry's text and, when
 * present, its subText, so GER and FRA also match pairs holding EUR.
 */
package raptor

/*
Countries and currencies, matched against the economic calendar currency codes.
 */

sealed abstract class County(val code:Int,val text:String,val subText:Option[String]) extends RValue {
  override def toString = text
}

object County {
  case object USD         extends County(1,"USD",None)
  case object EUR         extends County(2,"EUR",None)
  case object GBP         extends County(3,"GBP",None)
  case object JPY         extends County(4,"JPY",None)
  case object GER         extends County(5,"GER",Option("EUR"))
  case object AUD         extends County(6,"AUD",None)
  case object NZD         extends County(7,"NZD",None)
  case object CAD         extends County(8,"CAD",None)
  case object CHF         extends County(9,"CHF",None)
  case object CNY         extends County(10,"CNY",None)
  case object FRA         extends County(11,"FRA",Option("EUR"))
  case object ZAR         extends County(12,"ZAR",None)
  case object HKD         extends County(13,"HKD",None)
  case object SGD         extends County(14,"SGD",None)
  case object BRL         extends County(15,"BRL",None)
  case object RUB         extends County(16,"RUB",None)
  case object INR         extends County(17,"INR",None)
  case object NOK         extends County(18,"NOK",None)
  case object SEK         extends County(19,"SEK",None)
  case object KRW         extends County(20,"KRW",None)
  case object MXN         extends County(21,"MXN",None)
  case object PLN         extends County(22,"PLN",None)
  case object TRY         extends County(23,"TRY",None)
  case object HUF         extends County(24,"HUF",None)
  case object CZK         extends County(25,"CZK",None)
  case object THB         extends County(26,"THB",None)
  case object ILS         extends County(27,"ILS",None)

  /**
   * Sets the order that getCountries returns its matches in.
   */
  val values = Array(USD, EUR, GBP, JPY, GER, AUD, NZD, CAD, CHF, CNY, FRA, ZAR, HKD, SGD, BRL, RUB, INR, NOK, SEK, KRW, MXN, PLN, TRY, HUF, CZK, THB, ILS).toSeq

  /**
   * Returns null rather than an Option when no entry has the code.
   */
  def getByCode(code:Int) = values.find(_.code == code) match {case Some(a) => a case None => null.asInstanceOf[County]}
  /**
   * An empty string gives null; any other string goes through toInt, which throws
   * NumberFormatException on non-numeric text.
   */
  def parse(v:String) = v match{case s if s.isEmpty => null case s => getByCode(s.toInt)}
  def getByText(txt:String) = values.find(_.text == txt) match {case Some(a) => a case None => null.asInstanceOf[County]}
  def convToID(cpStr:String) = REconomicCalCurCode.getByCpCur(cpStr).id
  /**
   * countryCodeString must be the text of a listed entry, since its result is read without a null
   * check.
   */
  def contains(cp: CP, countryCodeString: String):Boolean = {
    def containCountry(subText:String):Boolean =   {
      convToID(cp.currencyPairTexts._1) == subText  ||
        convToID(cp.currencyPairTexts._2) == subText
    }
    val county = getByText(countryCodeString)
    county.subText match {
      // For GER this is true if either side converts to "GER" or "EUR".
      case Some(s)  => containCountry(county.text) || containCountry(s)
      case None     => containCountry(county.text)
    }
  }
  def getCountries(cp:CP):Seq[String] = {
    //Return any country that matches cp.currencyPairTexts
    def match_?(text:String,cid1:String,cid2:String) = cid1 == text || cid2 == text

    val cid1 = convToID(cp.currencyPairTexts._1)
    val cid2 = convToID(cp.currencyPairTexts._2)
    // A pair whose side converts to "EUR" yields EUR, GER and FRA, in the order of values.
    values.filter( v=> v.subText match {
      case Some(s)  => match_?(v.text, cid1, cid2) || match_?(s, cid1, cid2)
      case None     => match_?(v.text, cid1, cid2)
    }).map(_.text)
  }
}
