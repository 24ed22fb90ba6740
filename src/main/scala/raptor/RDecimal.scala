package raptor

/** Decimal representation object constructor.
 */
object RDecimal {

    /** Zeroの実体.
     */
    val Zero = new RDecimal(0, 0)

    /** 数値を表す文字列からRDecimalを作成します.
     *
     *  @param str 数値文字列
     *  @return RDecimal値
     */
    def apply(str: String):RDecimal = {
        if (str == null || str.isEmpty) return null
        var fvalue = 0L
        var keta = 1L
        var flen = 0
        var i = 0
        var minusFlg = false
        for (c <- str.reverseIterator) c match {
            case '-' => minusFlg = true
            case '.' => flen = i
            case c =>
                // Digits are read from the right, so the digit count when '.' appears is the
                // fraction length. For example, "12.34" gives 1234 with flen 2, and a '-' anywhere
                // makes the value negative.
                val n = c.toLong - '0'.toLong
                fvalue += n * keta
                keta *= 10
                i += 1
        }
        if (minusFlg) fvalue = -fvalue
        new RDecimal(fvalue, flen)
    }

    /** 数値からRDecimalを作成します.
     *
     *  @param n 数値
     *  @return RDecimal値
     */
    def apply(n: Int):RDecimal = new RDecimal(n, 0)

    /** 64ビット実数からRDecimalを作成します.
     *
     *  @param n 実数値
     *  @param flen 小数点以下桁長
     *  @return RDecimal値
     */
    def fromDoubleByRound(n: Double, flen: Int):RDecimal = {
        // Adding half a unit with the sign of n, then letting toLong truncate, rounds halves away
        // from zero. For example, 2.5 at flen 0 becomes 3, and -2.5 becomes -3.
        val v = n * math.pow(10, flen) + (0.5 * n.signum)
        new RDecimal(v.toLong, flen)
    }

}

/**
 * 固定小数点表現型クラス
 *
 * @param value 値
 * @param flen 小数点以下桁長
 */
final class RDecimal(val value: Long, val flen: Int) extends RValue with Ordered[RDecimal] with Equals {

    /** このインスタンスの符号値を返します.
     *
     * @return 符号値.-1, 0, 1 のいずれか
     */
    def signum = value.signum

    /** 指定されたRDecimalとこのインスタンスを比較して、その大きい方を返します.
     *
     * @param that RDecimal値
     * @return RDecimal値
     */
    def max(that: RDecimal):RDecimal = if (compare(that) < 0) that else this

    /** 指定されたRDecimalとこのインスタンスを比較して、その小さい方を返します.
     *
     * @param that RDecimal値
     * @return RDecimal値
     */
    def min(that: RDecimal):RDecimal = if (compare(that) > 0) that else this

    /** このインスタンスの絶対値を返します.
     *
     * @return 絶対値
     */
    def abs:RDecimal = new RDecimal(value.abs, flen)

    /** 指定されたRDecimalをこのインスタンスに加算します.
     *
     * @param that 加算する値
     * @return 計算結果値
     * @note 加算元と加算先で少数点以下桁長が異なる場合、少数点以下桁長が長い方に丸められます
     */
    def + (that: RDecimal):RDecimal = {
        // The operand with the shorter fraction is scaled up by powers of ten, so nothing is lost.
        // For example, 1.5 (15, flen 1) plus 0.25 (25, flen 2) gives 150 + 25 = 175 at flen 2.
        if (this.flen > that.flen) {
            val a = that.float(this.flen)
            new RDecimal(this.value + a.value, this.flen)
        } else {
            val a = this.float(that.flen)
            new RDecimal(that.value + a.value, that.flen)
        }
    }
    
    /** 指定されたRDecimalをこのインスタンスから減算します.
     *
     * @param that 減算する値
     * @return 計算結果値
     * @note 減算元と減算先で少数点以下桁長が異なる場合、少数点以下桁長が長い方に丸められます
     */
    def - (that: RDecimal):RDecimal = {
        if (this.flen > that.flen) {
            val a = that.float(this.flen)
            new RDecimal(this.value - a.value, this.flen)
        } else {
            // The subtraction keeps the this-minus-that order even though this is the operand that
            // was rescaled.
            val a = this.float(that.flen)
            new RDecimal(a.value - that.value, that.flen)
        }
    }

    /** 指定された値をこのインスタンスで乗算します.
     *
     * @param that 乗数
     * @return 計算結果値
     */
    def * (that: Int):RDecimal = new RDecimal(this.value * that, this.flen)

    /** 指定されたRDecimalをこのインスタンスで乗算します.
     *
     * @param that 乗数
     * @return 計算結果値
     */
    def * (that: RDecimal):RDecimal = new RDecimal(this.value * that.value, this.flen + that.flen)

    /** このインスタンスを指定した小数点以下桁長に丸めたRDecimalを返します.
     *
     * @param newflen 小数点以下桁長
     * @return 丸められたRDecimal
     * @note 現時点では単純な切り捨てを行います。
     */
    def float(newflen: Int):RDecimal = {
        var v = value
        val shift = newflen - flen
        if (shift > 0) {
            for(i <- 1 to shift) v = v * 10
        } else if (shift < 0) {
            // Long division truncates toward zero. For example, 1.29 (129, flen 2) becomes 1.2,
            // and -1.29 becomes -1.2.
            for(i <- shift to -1) v = v / 10
        }
        new RDecimal(v, newflen)
    }

    /** floatと同じだが、切り捨てではなく四捨五入で丸めます（例: 1.25 → 1.3）. */
    def float_(newflen: Int):RDecimal = if (newflen >= flen) float(newflen) else {
        val d = math.pow(10, flen - newflen).toLong
        val q = value / d
        new RDecimal(if ((value % d).abs * 2 >= d) q + value.signum else q, newflen)
    }

    /** このインスタンスを整数値に変換します.
     *
     * @return 整数値
     */
    def toInt():Int = toLong.toInt

    /** このインスタンスを整数値に変換します.
     *
     * @return 整数値
     */
    def toLong():Long = {
        var v = value
        val shift = -flen
        if (shift > 0) {
            for(i <- 1 to shift) v = v * 10
        } else if (shift < 0) {
            // A fraction is dropped toward zero, and a negative flen multiplies instead.
            for(i <- shift to -1) v = v / 10
        }
        v
    }

    /** このインスタンスと指定されたRDecimalの値を比較します.
     *
     * @param that 比較対象のRDecimal
     * @return 比較値.-1: this < that, 0: this == that, 1: this > that
     */
    def compare(that: RDecimal) = {
        // Both values are brought to the longer fraction length before subtracting, so 0.2 and
        // 0.20 compare as equal.
        val dlen = this.flen - that.flen
        if (dlen > 0) {
            (this.value - that.float(this.flen).value).signum
        } else if (dlen < 0) {
            (this.float(that.flen).value - that.value).signum
        } else {
            (this.value - that.value).signum
        }
    }

    /** このインスタンスのハッシュコードを返します.
     *
     * @return ハッシュコード
     * @note 例えば RDecimal(0.2) と RDecimal(0.20) のように、同じ値で少数点以下桁長が異なるRDecimalは
     * 異なるハッシュ値を返すが、このメソッドは同じ値を返すように調整されています。
     */
    override def hashCode(): Int = {
        var h = value
        // Stripping trailing zeros gives 0.20 (20, flen 2) and 0.2 (2, flen 1) the same hash h =
        // 2.
        while ((h % 10) == 0 && h != 0) h = h / 10
        (527 + h).toInt
    }

    /** 同じ型のインスタンスとの比較が可能であることを示します.
     * @param other 比較対象の値
     */
    def canEqual(other: Any) = other.isInstanceOf[RDecimal]

    /** このインスタンスと指定されたRDecimalの値が等しいかを比較します.
     *
     * @param other 比較対象のRDecimal
     * @return 等しい場合にtrue
     */
    override def equals(other: Any) = other match {
        // Equality is by value, not by representation, which is why hashCode must ignore trailing
        // zeros.
        case that: RDecimal => this.compare(that) == 0
        case _ => false
    }

    /** このインスタンスをBigDecimalに変換to BigDecimal.
     *
     * @return BigDecimalオブジェクト値
     */
    def toBigDecimal():BigDecimal = flen match {
        case 0 => BigDecimal(value)
        case n => BigDecimal(value) * BigDecimal(10).pow(-flen)
    }

    /** このインスタンスをDoubleに変換to Double.
     *
     * @return Double値
     */
    def toDouble:Double = flen match {
        case 0 => value.toDouble
        case n => value.toDouble * Math.pow(10, -flen).toDouble
    }

    /** このインスタンスを文字列に変換to String.
     *
     * @return 数値文字列
     */
    override def toString(): String = {
        val zero = '0'.toInt
        val buf = new StringBuilder()
        var h = value.abs
        if (flen > 0) {
            // Exactly flen fraction digits are emitted, including leading zeros. For example, (5,
            // flen 2) prints "0.05".
            for(i <- 1 to flen) {
                val c = (h % 10).toInt + zero
                buf.append(c.toChar)
                h /= 10
            }
            buf.append(".")
        }
        do {
            val c = (h % 10).toInt + zero
            buf.append(c.toChar)
            h /= 10
        } while (h > 0)
        if (value < 0) buf.append("-")
        buf.reverse.toString
    }

    /** このインスタンスを3桁カンマ編集された文字列に変換to String.
     *
     * @return 数値文字列
     */
    def formatString(): String = {
        val zero = '0'.toInt
        val buf = new StringBuilder()
        var h = value.abs
        if (flen > 0) {
            for(i <- 1 to flen) {
                val c = (h % 10).toInt + zero
                buf.append(c.toChar)
                h /= 10
            }
            buf.append(".")
        }
        var k = 0
        do {
            // The comma goes in before the fourth, seventh and later digits, so no leading comma
            // appears. For example, 1234567 prints "1,234,567".
            if (k == 3) { k = 0; buf.append(',') }
            val c = (h % 10).toInt + zero
            buf.append(c.toChar)
            k += 1
            h /= 10
        } while (h > 0)
        if (value < 0) buf.append("-")
        buf.reverse.toString
    }

}
