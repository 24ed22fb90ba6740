/*
 * Holds one send record's fixed details plus a result text and status, which ok and err overwrite
 * together to mark success or error.
 */
package raptor

object SendLog {
  val STOk = 1
  val STErr = 2
}
class SendLog(val id: Int, val timeInMillis: Long, val time: RDateTime,val title:String, val detail: String, private var _result: String) {
  import SendLog._
  
  var statusOpt:Option[Int] = None
  def ok(str: String) {
    _result = str
    statusOpt = Some(STOk)
  }
  def err(str: String) {
    _result = str
    statusOpt = Some(STErr)
  }
  def result = _result
}
