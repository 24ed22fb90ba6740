/*
 * Holds one economic calendar row as read from the server reply, with every field except the date
 * kept as a string.
 */
package raptor

class EconomicCalDto(val announceDate: RDate,
                     val announceTime: String,
                     val giCurrencyCode: String,
                     val indicatorName: String,
                     val estimateValue: String,
                     val resultValue: String,
                     val lastValue: String,
                     val importance: String,
                     val importanceName: String) {
  /**
   * Built from the date text, time, currency code and indicator name, the same way
   * EconomicCalExtDto builds its ID for the same row.
   */
  def getIDString = announceDate.asText + "_" + announceTime + "_" + giCurrencyCode + "_" + indicatorName

}
