/*
 * Forwards toast message and close, reading empty and skipping writes when null.
 */
package raptor

import ui._

class ToastWrapper(val toast: Toast) {
  def message: String = if (toast eq null) "" else toast.message
  def message_=(s: String) { if (toast ne null) toast.message = s }
  def close() { if (toast ne null) toast.close() }
}
