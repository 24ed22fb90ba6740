/*
 * Holds four strings that describe the system, each defaulting to "unknown", with
 * underscore-joined and space-joined forms. It also saves the OS architecture to a settings map
 * under one key and reads it back.
 */
package util

case class SystemInfo(
		osArch :String = SystemInfo.UNKNOWN,
		osEnvArchW6432 :String = SystemInfo.UNKNOWN,
		osEnvArch :String = SystemInfo.UNKNOWN,
		cpuInfo :String = SystemInfo.UNKNOWN
) {
	def toUserAgent:String = {
		osArch +"_"+ osEnvArchW6432 +"_"+ osEnvArch +"_"+ cpuInfo
	}
	override def toString():String = {
		osArch +" "+ osEnvArchW6432 +" "+ osEnvArch +" "+ cpuInfo
	}
}

object SystemInfo {
	val UNKNOWN = "unknown"
	val TIMEOUT = "timeout"
	private val KEY_OS_ARCH = "osArch"
	/**
	 * Returns the saved value only when it is a non-empty String; any other type, or an empty
	 * string, gives None.
	 */
	def savedOsArch(m:Map[String,Any]):Option[String] = {
		m.get(KEY_OS_ARCH).collect {
			case s:String if s.nonEmpty => s
		}
	}
	def toMap(osArch:String):Map[String,Any] = {
		Map(
			KEY_OS_ARCH -> osArch
		)
	}
}
