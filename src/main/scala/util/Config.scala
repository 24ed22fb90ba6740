/*
 * Holds application settings in one mutable string-keyed map that add merges into, and answers
 * typed lookups, version strings and company-based feature flags from it. The lazy values read the
 * map once on first access, so settings must be added before any of them is touched.
 */
package util

object Config extends Property with Log{

  /**
   * Later entries replace earlier ones with the same key.
   */
  def add(a:Map[String, Any]) { prop ++= a }
  def apply(k:Symbol = null, whenNull: => Any): Any = prop.getOrElse(k.name, whenNull)
  def apply(key:String): Any = prop(key)
  def get(key: String): Option[Any] = prop.get(key)
  def getOrElse(key: String, orElse: => Any): Any = prop.getOrElse(key, orElse)
  def dic(key:Symbol, orElse: =>String):String = prop.get("dic").map {
    // Falls back to orElse only when "dic" is absent; a key missing from the dictionary throws.
    case m:Map[Symbol, String] @unchecked => m(key)
  }.getOrElse(orElse)
  def dicOpt(key:Symbol): Option[String] = prop.get("dic").map {
    case m:Map[Symbol, String] @unchecked => m
  }.flatMap(_.get(key))
  def getCheckAppliVer(): String = {
    val myVer = getVersion().asMMmmRR()
    val apiVer = Config.getOrElse("serverAPIVer", "0000")
    // With serverAPIVer unset the result starts with "0000".
    s"${apiVer}${myVer}"
  }
  def getVersion(): VersionNo = Config.get("version").map { case s: String => VersionNo(s) }.getOrElse(null)
  def getEnvVerStr(): String = {
    import scala.collection.mutable._
    val texts = ListBuffer.empty[String]
    texts += s"${Config("appTitle")}"
    if (!isDEMO) {
      texts += s"${Config("env_text")}"
    }
    texts += s"ver${getVersion()}"
    // Dropping empty parts keeps single spaces between the title, environment text and version.
    texts.collect{case s: String => s}
      .filter(_.nonEmpty).mkString(" ")
  }
  def isDEMO = (asString('env_text, whenNull="noEnv") == "DEMO")
  def nonDEMO = !isDEMO
  def isDaikou = asBoolean('isDaikou, whenNull=false)
  def whiteLabel = apply("whiteLabel").asInstanceOf[String]
  def fxServiceName = getOrElse("fxServiceName","").asInstanceOf[String]
  def cfdServiceName = getOrElse("cfdServiceName","").asInstanceOf[String]
  def passkeyAccountLabel: String =  getOrElse("passkeyAccountLabel","").asInstanceOf[String]

  def isChangeableEconomicCalenderType(): Boolean = asBoolean('changeableEconomicCalendarType, whenNull=false)
  def isEnableEconomicCalender(): Boolean = !isDEMO && apply("companyId") != "4"

  /**
   * Each flag is true only when companyId is stored as that exact String.
   */
  def isLionFx = get("companyId") contains "1"

  def isMatrix = get("companyId") contains "2"

  def isActiveFx = get("companyId") contains "4"

  def isLionCub = get("companyId") contains "9"

  def isBeginnerFx = get("companyId") contains "10"

  def isJFX = isMatrix || isBeginnerFx
  // ALL FX Products
  def isFx = isLionFx || isMatrix || isActiveFx
  def isFxMini = isLionCub || isBeginnerFx

  // FxMini：建玉100個上限
  lazy val maxPositionCount = if (isFxMini) 100 else 1300

  lazy val lotRatioOpt = get("lotRatio").collect{case i:Int=>i}
  lazy val lotRatio = lotRatioOpt.getOrElse(1)
  lazy val lotFlen = if (lotRatioOpt.isEmpty) 0 else 1

  lazy val rateKetaOpt = get("rateKeta").collect{case i:Int=>i}
  lazy val rateKeta = rateKetaOpt.getOrElse(6)
  /**
   * With the default 6 digits this gives 999999; more than 9 digits does not fit an Int and fails.
   */
  lazy val rateKetaMax = "9" * rateKeta toInt
  lazy val pipsFlen = if (isFxMini) 1 else 0

  private var prop: Map[String, Any] = Map.empty
}
