/*
 * Fetches the time from an NTP server over UDP and keeps the measured clock offset so callers can
 * get a corrected time. getTime runs fetchTime on a new thread, which sends a 48-byte client
 * request stamped with the local NTP time. It reads the reply into an NtpPacket that parses the
 * three server timestamps, computes offset and delay, and rejects bad replies by throwing. A
 * success overwrites the shared offset, which getCorrectedTime reads, while any failure becomes
 * NtpResult.Error.
 */
package raptor

import java.net._

import scala.util.control.NonFatal

import util._

/**
 * NTPサーバーから時刻を取得する。
 *
 */
object NtpClient {

	/** タイムアウト時間 */
	private val TIMEOUT = 3000

	/** 1900年1月1日から1970年1月1日までの秒数 */
	private val SECONDS_1900_TO_1970 = ((70L * 365) + 17) * 24 * 60 * 60

	/** 取得対象のNTPサーバー */
	def ntpServers: Seq[String] = Config.getOrElse("ntpServers", Seq("ntp.nict.jp", "jp.pool.ntp.org", "ntp.jst.mfeed.ad.jp")).asInstanceOf[Seq[String]]

	/**
	 * Both anchors are taken together at object initialisation, so getSystemTime advances with the
	 * monotonic nanoTime and ignores wall-clock changes made after that point.
	 */
	private val instantiateTime = System.currentTimeMillis
	private val elapsedReferenceTime = System.nanoTime

	/** NTPサーバーとの時刻差 */
	var offset: Option[Double] = None

	/**
	 * 時刻を取得する。インスタンス化した時刻を起点として、経過時間から割り出す。
	 */
	def getSystemTime(): Long = instantiateTime + (System.nanoTime - elapsedReferenceTime) / (1000 * 1000)

	/**
	 * NTPサーバーとの時刻差を補正した時刻を取得する。
	 */
	def getCorrectedTime(): Option[Long] = offset.map { o => getSystemTime() + (o * 1000).toLong }

	/**
	 * NTPサーバーから現在時刻を取得する。
	 */
	def getTime(ntpServer: String): MFuture = {
		// The caller gets the future at once, and the background thread later completes it with
		// either a Success or an Error.
		val comp = new Completer()
		new Thread(new Runnable {
			def run() {
				fetchTime(ntpServer) match {
					case s: NtpResult.Success => comp.complete(s)
					case e: NtpResult.Error   => comp.completeError(e)
					case _                    =>
				}
			}
		}).start()
		comp.future
	}

	/**
	 * NTPサーバーから現在時刻を取得する。
	 */
	private def fetchTime(ntpServer: String): NtpResult = {
		try {
			val socket = new DatagramSocket()
			// A silent server makes receive throw after 3000 ms, and the catch below turns that
			// into an Error.
			socket.setSoTimeout(TIMEOUT)

			try {
				val sendPacket = NtpPacket.createSendPacket(ntpServer, getCurrentNtpTime)
				socket.send(sendPacket)

				val receivePacket = NtpPacket.createReceivePacket
				socket.receive(receivePacket)

				val ntpPacket = new NtpPacket(receivePacket, getCurrentNtpTime)

				// NTPサーバーとの時刻差を更新
				offset = Some(ntpPacket.offset)
				Log.info("NtpClient", s"success : 対象サーバー=$ntpServer\n$ntpPacket")
				NtpResult.Success(ntpPacket)
			} finally {
				// The socket is closed even when send or receive throws.
				socket.close()
			}
		} catch {
			case NonFatal(e) =>
				Log.info("NtpClient", s"error : ${e.getMessage}, Host=$ntpServer")
				NtpResult.Error(e.getMessage)
		}
	}

	/**
	 * 現在時刻(UTC)をNTPの基準時刻からの秒数として取得する。
	 */
	private def getCurrentNtpTime: Double = {
		// Milliseconds are turned into seconds and shifted to the 1900 epoch, matching the
		// timestamps in the packet.
		val now = getSystemTime() / 1000.0
		now + SECONDS_1900_TO_1970
	}
}

/**
 * パケットの送受信結果を表す。
 */
sealed trait NtpResult

object NtpResult {
	case class Success(ntpPacket: NtpPacket) extends NtpResult
	case class Error(message: String) extends NtpResult
}

/**
 * NTPのパケットを表す。
 */
class NtpPacket(packet: DatagramPacket, t4: Double) {
	val buffer = packet.getData
	// getLength is the received datagram size, so a reply of any size other than 48 bytes is
	// rejected before any field is read.
	if (packet.getLength != NtpPacket.NTP_PACKET_SIZE)
		throw new Exception(s"受信エラー: 返却されたバッファのサイズが不正, count->${ packet.getLength }")

	// NTPサーバーの時刻を取得
	val t1 = readTimestamp(24)
	/**
	 * The fields read are originate (24), receive (32) and transmit (40); t4 is the local arrival
	 * time.
	 */
	val t2 = readTimestamp(32)
	val t3 = readTimestamp(40)

	// 時刻差(秒)
	val offset = ((t2 - t1) + (t3 - t4)) / 2.0
	// 転送遅延
	val delay = (t4 - t1) - (t3 - t2)

	// stratumをチェック
	val stratum = buffer(1) & 0xFF
	// A throw here, as at the length check, is caught in fetchTime and reported as an Error.
	if (stratum < 1 || stratum > 15)
		throw new Exception(s"受信エラー: 返却された値が不正, stratum->$stratum")

	/**
	 * バッファから時刻情報を読み取り、NTPの基準時刻からの時刻(秒)に変換する。
	 */
	private def readTimestamp(offset: Int) = {
		// バッファの値をlong値に変換
		var seconds: Long = 0
		var fraction: Long = 0
		for (i <- 0 to 3)
			// The bytes are read big-endian, with four bytes of whole seconds followed by four
			// bytes of fraction, so a fraction of 0x80000000 adds 0.5 seconds.
			seconds = (seconds << 8) | (buffer(offset + i) & 0xff)
		for (i <- 4 to 7)
			fraction = (fraction << 8) | (buffer(offset + i) & 0xff)
		seconds + fraction / NtpPacket.TWO_POW_32
	}

	override def toString = f"ストラタム=${ stratum }%s\nオフセット=${ offset }%.6f秒\n遅延=${ delay }%.6f秒"
}

object NtpPacket {

	/** NTPポート */
	private val NTP_PORT = 123

	/** NTPのバージョン */
	private val NTP_VERSION = 4

	/** NTPのモード(3=client) */
	private val NTP_MODE_CLIENT = 3

	/** NTPのパケットサイズ */
	private val NTP_PACKET_SIZE = 48

	private val MTU = 1500

	/**
	 * Scales the 32-bit fraction field to and from seconds.
	 */
	private val TWO_POW_32 = (1L << 32).toDouble

	/**
	 * NTPサーバー向けの送信パケットを作成する。
	 */
	def createSendPacket(ntpServer: String, t1: Double): DatagramPacket = {
		// バッファの全ビットをゼロで初期化
		val buffer = Array.fill[Byte](NTP_PACKET_SIZE)(0)

		// バージョンとモードをセットし、NTPサーバーへリクエスト
		buffer(0) = ((NTP_VERSION << 3) | NTP_MODE_CLIENT).toByte

		// Transmit Timestampをセット
		// バイト配列に送信時刻をセットする
		val offset = 40

		val seconds = math.floor(t1).toLong // 整数部
		// Example: t1 = 100.25 gives seconds = 100 and fraction = 0.25 × 2^32 = 0x40000000.
		val fraction = ((t1 - seconds) * TWO_POW_32).toLong // 小数部
		for (i <- 3 to 0 by -1) buffer(offset + i) = ((seconds >> ((3 - i) * 8)) & 0xff).toByte
		for (i <- 7 to 4 by -1) buffer(offset + i) = ((fraction >> ((7 - i) * 8)) & 0xff).toByte

		// NTPサーバー宛のUDPパケットを作成
		new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ntpServer), NTP_PORT)
	}

	/**
	 * NTPサーバー向けの受信パケットを作成する。
	 */
	def createReceivePacket(): DatagramPacket = {
		// The buffer is larger than 48 bytes, so an oversized reply keeps its true length and then
		// fails the size check.
		val buffer = new Array[Byte](MTU)
		new DatagramPacket(buffer, buffer.length)
	}
}
