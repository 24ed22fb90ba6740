/*
 * Immutable per-CP and per-side summary whose figures are all strings.
 */
package contents

import raptor.{CP, RSide}

class SideSumValue(
  val cp: CP, val side: RSide,
  val lot: String,
  val avr: String,
  val profit: String,
  val swap: String,
  val totalProfit: String)
