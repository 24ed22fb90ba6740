// Stand-in for the public NTP servers the client asks (not anyone's code): an NTPv4 responder on
// 127.0.0.1, UDP port -Dstub.ntpPort (default 123, the port raptor.NtpClient sends to). It answers a
// 48-byte client packet with mode 4, stratum 2, the client's transmit time as originate time and the
// local clock as receive and transmit times.
package stubs.server

import java.net.{ DatagramPacket, DatagramSocket, InetSocketAddress }
import Common._

object Ntp {
  val port = intSetting("ntpPort", 123)
  private var socket: DatagramSocket = null
  private val SECONDS_1900_TO_1970 = ((70L * 365) + 17) * 24 * 60 * 60

  private def putTime(b: Array[Byte], at: Int, ms: Long): Unit = {
    val secs = ms / 1000 + SECONDS_1900_TO_1970
    val frac = ((ms % 1000) * (1L << 32)) / 1000
    for (i <- 0 to 3) b(at + i) = ((secs >> (24 - 8 * i)) & 0xff).toByte
    for (i <- 0 to 3) b(at + 4 + i) = ((frac >> (24 - 8 * i)) & 0xff).toByte
  }

  def start(): Unit = {
    try socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port))
    catch { case e: Exception => Common.log(s"NTP responder not started on UDP $port: ${e.getMessage}"); return }
    val t = new Thread(() => {
      val buf = new Array[Byte](1500)
      while (!socket.isClosed) try {
        val in = new DatagramPacket(buf, buf.length)
        socket.receive(in)
        val received = System.currentTimeMillis
        if (in.getLength >= 48) {
          val out = new Array[Byte](48)
          out(0) = ((4 << 3) | 4).toByte // LI 0, version 4, mode 4 (server)
          out(1) = 2 // stratum
          out(2) = in.getData()(2)
          out(3) = (-20).toByte // precision
          System.arraycopy(in.getData, 40, out, 24, 8) // originate = client's transmit
          putTime(out, 16, received) // reference
          putTime(out, 32, received)
          putTime(out, 40, System.currentTimeMillis)
          socket.send(new DatagramPacket(out, 48, in.getSocketAddress))
        }
      } catch { case e: Exception => if (!socket.isClosed) e.printStackTrace() }
    }, "stub-ntp")
    t.setDaemon(true)
    t.start()
  }

  def stop(): Unit = if (socket != null) socket.close()
}
