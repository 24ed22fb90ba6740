/*
 * Mutable carrier of a service name, keyed parameters and result lines.
 */
package raptor

import scala.collection.mutable.HashMap

class OrderPacket {
  val param = HashMap.empty[String, Any]
  var service: String = _
  var result: List[String] = _
}
