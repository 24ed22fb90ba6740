/*
 * Defines the buy and sell order sides, looks them up by integer code or numeric string, and flips
 * a side to its opposite.
 */
package raptor

/**
  * 売買区分。
  *
  * @param code 内部コード値。
  * @param text 表示名。
  */
sealed abstract class RSide(val code: Int, val text: String) extends RValue {
  /**
    * 文字列に変換します。
    *
    * @return 文字列。
    */
  override def toString: String = text
}

/**
  * 売買区分集合を表すコンパニオンオブジェクトです。
  */
object RSide {
  /**
    * 買い注文を表します。
    */
  case object BUY extends RSide(1, "買")

  /**
    * 売り注文を表します。
    */
  case object SELL extends RSide(2, "売")

  val values = Array(BUY, SELL).toSeq

  /**
   * Unknown codes, such as 3, return null instead of throwing.
   */
  def getByCode(code:Int):RSide = {
    values.find(_.code == code) match {
      case Some(a) => a
      case _ => null
    }
  }

  /**
   * An empty string gives null; non-numeric text makes toInt throw NumberFormatException.
   */
  def parse(v: String): RSide = {
    if(v.isEmpty) {
      null
    } else {
      getByCode(v.toInt)
    }
  }

  def opposite(side:RSide) = {
    side match {
      case BUY => SELL
      case SELL => BUY
    }
  }
}
