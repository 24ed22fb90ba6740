/*
 * Immutable holder pairing a column id and text with a profit flag.
 */
package contents

class PositionSummaryColumn(val id:String, val text: String, val isProfit: Boolean)
