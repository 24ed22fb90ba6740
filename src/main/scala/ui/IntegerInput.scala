/*
 * Integer input with no fraction digits that converts between Option[Int] and the shared text,
 * re-checking errors on every set.
 */
package ui

/**
 * Int型の値を入力を受け付けるコンポーネント。
 * spinがサポートされます。
 * @param _id コンポーネントのID
 */
class IntegerInput(_id:Symbol, keta:Int) extends BaseNumberInput(_id, keta, 0) {
	acceptFloat = false
	/**
	 * 値が範囲外の場合エラー状態になります
	 */
	def setValue(n:Option[Int]) = {
		_value = n match {
			case Some(n) => n.toString
			case None    => ""
		}
		swingField.setText( _value )
		checkError( _value )
	}
	/**
	 * エラーの場合指定の値が変えります
	 */
	def getValueOrError(whenError:Option[Int]):Option[Int] = {
		// When not in error, a null parse becomes None; otherwise the RDecimal is converted with
		// toInt.
		if( _isError ) whenError
		else  Option(raptor.RDecimal(_value)).map{_.toInt}
	}
}
