/*
 * A mutable holder that pairs a service name with keyed parameters and string results.
 */
package contents
import scala.collection.mutable.HashMap
class RequestParams{
  val params = HashMap.empty[String, Any]
  var service:String = _
  var result:List[String] = _
}
