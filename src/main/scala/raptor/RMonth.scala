package raptor

import java.util.TimeZone
import java.util.Calendar
import java.util.Locale

/**
 * 時刻の月単位の情報を表すモデルクラスです。
 *
 * RMonthインスタンスに対する比較は年月の時系列比較です。
 * equals()メソッドによる同一判定は compare の比較結果 == 0 です。
 * Ordered を継承しているため以下の比較演算子と min, max 関数の動作は上記の実装による意味づけがされています。
 *
 * < operator   : Boolean
 * <= operator  : Boolean
 * > operator   : Boolean
 * >= operator  : Boolean
 * == operator  : Boolean
 * != operator  : Boolean
 * min operator : RMonth
 * max operator : RMonth
 *
 * 以下のように月を生成します
 * {{{
 *  val m1 = new RMonth(2013, 10) // 2013/10
 *  val m2 = RMonth.parse("2013-10") // 2013/10
 * }}}
 *
 * 文字列表現
 *
 * {{{
 * - asText: yyyy/M
 * - toStringYM: yyyy/MM
 * - toString: RMonth('asText')
 * - toRaptorFormat: yyyy.M
 * }}}
 */

class RMonth(val year: Int, val month: Int) extends RValue with Ordered[RMonth] with Equals {

  /**
   * RMonth の比較演算を定義します。
   * that が同じ年月の RMonthインスタンスの場合 0 を返します。
   *
   * @param that 比較相手のRMonthインスタンス
   * @return 比較結果 正の数: 自身のほうが大きい, 0: 等しい, 0より小さい数: thatのほうが大きい
   */
  def compare(that: RMonth): Int = _longtime compare that._longtime

  override def hashCode = _longtime.hashCode

  def canEqual(other: Any) = other.isInstanceOf[RMonth]

  override def equals(other: Any) = other match {
    case that: RMonth => compare(that) == 0
    case _ => false
  }

  /**
   * 2つの RMonth を比較し早い方を返します
   */
  def min(that: RMonth): RMonth = if (compare(that) >= 0) { that } else { this }

  /**
   * 2つの RMonth を比較し遅い方を返します
   */
  def max(that: RMonth): RMonth = if (compare(that) >= 0) { this } else { that }

  /**
   * RMonth の内容を yyyy/M の形式の文字列に変換します
   *
   * 例. new RMonth(2013, 10) => "2013/10"
   */
  def asText: String = s"${year}/${month}"

  /**
   * 月の形式を文字列に変換します
   *
   * yyyy/MM 形式で月の2桁埋めされた文字列に変換します。
   *
   * 例. new RMonth(2013, 1) => "2013/01"
   */
  def toStringYM: String = f"${year}%04d/${month}%02d"

  override def toString: String = s"RMonth(${this.asText})"

  /**
   * RaptorDBに対するクエリー文字列形式を出力します
   *
   *  "." つなぎの yyyy.M 形式で出力します
   */
  def toRaptorFormat: String = s"${year}.${month}"

  /**
   * java.util.Calendar に変換します。
   *
   * @param _jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   */
  def toCalendar(_jstCal: Calendar = null) = {
    val c = Option(_jstCal).getOrElse {
      val jst = TimeZone.getTimeZone("JST");
      Calendar.getInstance(jst, Locale.JAPAN);
    }
    c.set(Calendar.YEAR, year)
    c.set(Calendar.MONTH, month - 1)
    // Day is fixed at 1, so after() adds months from the first of the month and never clamps a
    // day.
    c.set(Calendar.DATE, 1)
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    c
  }

  /**
   * Encodes year then month as one sortable number: 2013/10 -> 20131000, and 2013/12 -> 20131200
   * sorts before 2014/1 -> 20140100. The order holds while month stays below 100, and equals,
   * compare and hashCode all rest on it.
   */
  val _longtime = year * 10000L + month * 100L

  /**
   * 含まれる開始第1日目を RDateインスタンスで返す
   */
  def getStartDate: RDate = new RDate(year, month, 1);

  /**
   * 含まれる最終日を RDateインスタンスで返す
   */
  def getLastDate: RDate = {
    val cal: Calendar = getStartDate.toCalendar()
    // getActualMaximum gives the month's real length, e.g. 29 for 2012/2.
    cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE))
    RDateTime(cal).toRDate;
  }

  /**
   * month か月後の月を取得する
   *
   * @param month スキップする月数 負数の場合は戻る
   * @param jstCal JST（日本標準時）を表す Calendar オブジェクト。指定しない場合、内部で生成します
   * @return 求めた月を持つ新しい RMonth を返します。計算の結果年をまたぐ場合も考慮されています
   */
  def after(month: Int, jstCal: Calendar = null): RMonth = {
    val cal = this.toCalendar(jstCal)
    cal.add(Calendar.MONTH, month);
    RDateTime(cal).toRMonth
  }

  /**
   *  自身の RMonth と to の RMonth の差分を計算します。
   *  単位は month単位です。
   *
   *  @return 正の場合自身が先。負の場合 to が先。ゼロの場合は同月
   */
  def diff(to: RMonth): Int = {
    // Counts months from year 0, so from 2013/11 (24167) to 2014/2 (24170) gives 3.
    val fromN = this.year * 12 + this.month
    val toN = to.year * 12 + to.month
    toN - fromN
  }

}

/**
 * companion object
 *
 */
object RMonth {

  /**
   * Each pattern must match the whole string. Months are not range-checked, so "2013-13" yields
   * month 13.
   */
  val dateRegx1 = """(\d{4})\.(\d{0,2})""".r;
  val dateRegx2 = """(\d{4})\-(\d{0,2})""".r;
  val dateRegx3 = """(\d{4})\/(\d{0,2})""".r;
  /**
   * Tried last. With no separator, "20131" reads as month 1, and "2013" alone matches with an
   * empty month, where toInt throws NumberFormatException rather than returning null.
   */
  val dateRegx4 = """(\d{4})(\d{0,2})""".r;

  /**
   * Calendar を指定しインスタンスを生成します
   */
  def apply(cal: Calendar): RMonth = new RMonth(
    cal.get(Calendar.YEAR),
    cal.get(Calendar.MONTH) + 1)

  /**
   * RDateTime を指定しインスタンスを生成します
   */
  def apply(dt: RDateTime): RMonth = new RMonth(dt.year, dt.month)

  /**
   * RDate を指定しインスタンスを生成します
   */
  def apply(d: RDate): RMonth = new RMonth(d.year, d.month)

  /**
   * RMonth を指定しインスタンスを生成します
   */
  def apply(m: RMonth): RMonth = new RMonth(m.year, m.month)

  /**
   * 様々な年月表現の文字列を解釈し RMonthを生成します
   *
   * @param str string of the month format. such as  "2013.12", "2013-12", "2013/12" or "201312".
   * @return return the RMonth object, if can't parse returns null
   */
  def parse(str: String): RMonth = {
    str match {
      case dateRegx1(year, month) => new RMonth(year.toInt, month.toInt)
      case dateRegx2(year, month) => new RMonth(year.toInt, month.toInt)
      case dateRegx3(year, month) => new RMonth(year.toInt, month.toInt)
      case dateRegx4(year, month) => new RMonth(year.toInt, month.toInt)
      case _ => null
    }
  }

  /**
   * null を考慮した RMonth の比較演算を定義します。null は他のどの RMonth より小さいとみなします。
   * 同一の年月を持つ場合 0 を返します。
   *
   * @param a, b 比較する RMonth
   * @return 比較結果 正の数: aのほうが大きい, 0: 等しい, 0より小さい数: bのほうが大きい
   */
  def compare(a: RMonth, b: RMonth): Int = {
    (a, b) match {
      // Null sorts before any RMonth, and two nulls are equal.
      case (null, null) => 0
      case (null, b) => -1
      case (a, null) => 1
      case _ => a compare b
    }
  }
}
