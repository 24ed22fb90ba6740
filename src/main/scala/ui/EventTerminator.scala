/*
 * Consumes every event dispatched to it, so its own listeners still run but fireEvent bubbles no
 * further.
 */
package ui

trait EventTerminator extends Compo {
  override protected[ui] def processEvent(e:Event) = {
    e.consume()
    super.processEvent(e)
  }
}
