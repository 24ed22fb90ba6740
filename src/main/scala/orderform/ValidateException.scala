package orderform

/**
 * 入力検査エラー。メッセージはそのままトーストやダイアログに表示される。
 */
class ValidateException(mes: String) extends Exception(mes)
