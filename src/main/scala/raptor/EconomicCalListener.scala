/*
 * Receives stream results and errors. remove() only sets a flag, which the DB and the stream check
 * before calling back.
 */
package raptor

trait EconomicCalListener {

  def onReceive(mode:EconomicCalDB.ReqMode, stream: EconomicCalStream)
  def onError(mode:EconomicCalDB.ReqMode, stream: EconomicCalStream, error: Web.PostError)

  private var _isRemoved = false
  def isRemoved = _isRemoved
  final def remove() {_isRemoved = true}

}
