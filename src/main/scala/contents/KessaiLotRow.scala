/*
 * Declares a row contract with a source Position and a mutable kessaiLot.
 */
package contents

import raptor.{Position, RInt}

trait KessaiLotRow {

  def src: Position
  var kessaiLot:RInt
}
