/*
 * Holds one parsed access-log record: the request fields, a sequential id, parsed click
 * information, and two interval strings that updateClickInterval fills in later.
 */
package contents

import orderform.OrderClickInfo

class AnalyzeMousePosData(val id: Int, val accessTime: String, val intervalDateTime: String, val intervalMilliSec: String,
                          val hostName: String, val requestType: String, val sessionId: String, val orderResult: String,
                          val orderId: String, val userAgent: String, val method: String, val protocol: String,
                          val remoteAddr: String, val remotePort: String, val xForwadedFor: String, val orderClickInfo: OrderClickInfo) {
}
