package sound

/**
 * How one sound is played: muted or not, its volume (0..1), and its source: builtInSoundId names
 * an AppConfig soundData entry, or is "local" for the user's own file at pathForLocal, whose bytes
 * localData may already hold (null when not loaded).
 */
case class PlayInfo(mute: Boolean, volume: Double, builtInSoundId: String, pathForLocal: String, localData: Array[Byte]) {
  def isLocal: Boolean = builtInSoundId == PlayInfo.LOCAL

  def toMap: Map[String, Any] = Map("mute" -> mute, "volume" -> volume, "builtInSoundId" -> builtInSoundId,
    "pathForLocal" -> pathForLocal, "localData" -> localData)
}

object PlayInfo {
  /** The type key of the sound chooser lists that means "the user's own file". */
  val LOCAL = "local"

  /** Reads the map shape of AppConfig's sound entries; a missing key takes the entry default. */
  def createFromMap(m: Map[String, Any]): PlayInfo = PlayInfo(
    mute = m.get("mute").exists(_ == true),
    volume = m.get("volume") match { case Some(n: Number) => n.doubleValue; case _ => 0.5 },
    builtInSoundId = m.get("builtInSoundId").map(_.toString).getOrElse("contract"),
    pathForLocal = m.get("pathForLocal").map(_.toString).getOrElse(""),
    localData = m.get("localData") match { case Some(b: Array[Byte]) => b; case _ => null })
}
