/*
 * Wraps an OrderBundle as a row that exposes its symbol code and order id, with mutable text
 * fields that start as null.
 */
package contents

import raptor.OrderBundle

class OrderRow (val src: OrderBundle) extends ComRow {
  val cp = src.symbolCode
  val midashi = 1
  def id = src.orderId

  //ള∫˙content
  var trigText:String = _
  var execText1:String = _
  var execText2:String = _
  var execText3:String = _
  var closeSoText:String = _

  // ள∂«≠Ã¿«“‘ OCO≈∫˙ºŔŌŃ§ň (1,1)§Ő§Ť§ļ§ň §Ť§ľ§·§›§ňőĀŤŚ text§Ú§¨ŤŕŤŕ
  var expireText1:(String, String) = _
  var expireText2:(String, String) = _

  /**
   * Nulls all seven text fields, including both expireText pairs.
   */
  def clearCache() {
    trigText = null
    execText1 = null
    execText2 = null
    execText3 = null
    closeSoText = null
    expireText1 = null
    expireText2 = null
  }
}
