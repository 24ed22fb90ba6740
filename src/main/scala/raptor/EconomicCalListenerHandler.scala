/*
 * Marks its listener removed once and drops the reference. Later remove() calls do nothing.
 */
package raptor

class EconomicCalListenerHandler(var l: EconomicCalListener) {

  def remove() {
    if (l != null) {
      l.remove()
    }
    l = null
  }
}
