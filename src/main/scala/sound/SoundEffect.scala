package sound

import java.io.{BufferedInputStream, ByteArrayInputStream, File}
import java.nio.file.Files
import javax.sound.sampled.{AudioSystem, BooleanControl, Clip, FloatControl, LineEvent}
import util.{Config, Log}

/**
 * Plays the program's sounds through javax.sound: the configured ones (AppConfig entries such as
 * "AL"), the built-in ones of AppConfig's soundData, and a user's local file.
 */
object SoundEffect extends Log {
  logTitle = "SoundEffect"

  val SND_ALERT = "AL"
  val SND_REPEAT_ALERT = "REPEAT_AL"

  /** The PlayInfo configured under key; plays nothing. */
  def playConfig(key: String): PlayInfo = PlayInfo.createFromMap(Config(key).asInstanceOf[Map[String, Any]])

  /** Plays the sound configured under key. */
  def play(key: String): Unit = play(playConfig(key), SoundAPI.masterVolume.getVolume)

  /** Plays the soundData entry id at full volume. */
  def playBuiltIn(id: String): Unit =
    play(PlayInfo(mute = false, volume = 1.0, builtInSoundId = id, pathForLocal = "", localData = null), SoundAPI.masterVolume.getVolume)

  /** Resource path of a soundData entry, if there is one. */
  def builtInPath(id: String): Option[String] =
    Config.get("soundData").flatMap(_.asInstanceOf[Map[String, String]].get(id))

  /**
   * The bytes to play for p: none when muted; the local data or file for a local sound, otherwise
   * the built-in resource.
   */
  def soundData(p: PlayInfo): Option[Array[Byte]] =
    if (p.mute) None
    else if (p.isLocal) {
      if (p.localData != null) Some(p.localData)
      else Option(p.pathForLocal).map(new File(_)).filter(_.isFile).map(f => Files.readAllBytes(f.toPath))
    } else builtInPath(p.builtInSoundId).flatMap(path => Option(getClass.getResourceAsStream(path))).map { in =>
      try in.readAllBytes() finally in.close()
    }

  /** Gain in dB for a linear volume (0..1); silence below the control's minimum. */
  def gainDb(volume: Double): Float =
    if (volume <= 0) Float.NegativeInfinity else (20 * math.log10(volume)).toFloat

  /** Plays p at p.volume scaled by master, on a background thread; errors are only logged. */
  def play(p: PlayInfo, master: Double): Unit = soundData(p).foreach { bytes =>
    val volume = p.volume * master
    val t = new Thread(() => {
      try {
        val in = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)))
        val clip: Clip = AudioSystem.getClip()
        clip.open(in)
        if (volume <= 0 && clip.isControlSupported(BooleanControl.Type.MUTE))
          clip.getControl(BooleanControl.Type.MUTE).asInstanceOf[BooleanControl].setValue(true)
        else if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
          val gain = clip.getControl(FloatControl.Type.MASTER_GAIN).asInstanceOf[FloatControl]
          gain.setValue(math.max(gain.getMinimum, math.min(gain.getMaximum, gainDb(volume))))
        }
        clip.addLineListener(e => if (e.getType == LineEvent.Type.STOP) clip.close())
        clip.start()
      } catch {
        case e: Exception => err(s"cannot play sound: ${e.getMessage}")
      }
    }, "SoundEffect")
    t.setDaemon(true)
    t.start()
  }
}
