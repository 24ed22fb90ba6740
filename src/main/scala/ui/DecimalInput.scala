/*
 * Decimal input that sets and reads its value as Option[RDecimal] through the shared text and
 * error state; with flen 0 a decimal point cannot be typed.
 */
package ui

/**
 * RDecimal型の数値を入力を受け付けるコンポーネント。
 * spinがサポートされます。
 * @param _id コンポーネントのID
 */
class DecimalInput(_id:Symbol, keta:Int, flen:Int) extends BaseNumberInput(_id, keta, flen) {
	if( flen == 0 ) acceptFloat = false

	/**
	 * 値が範囲外の場合エラー状態になります
	 */
	def setValue(dec:Option[raptor.RDecimal]) = {
		_value = dec match {
			case Some(n) => n.toString
			case None	 => ""
		}
		swingField.setText( _value )
		checkError( _value )
	}
	/**
	 * エラーの場合指定の値が変えります
	 */
	def getValueOrError(whenError:Option[raptor.RDecimal]):Option[raptor.RDecimal] = {
		// Error state wins over content, and empty text gives None.
		if( _isError ) whenError
		else if( _value.isEmpty ) None
		else Option(raptor.RDecimal(_value))
	}
}
