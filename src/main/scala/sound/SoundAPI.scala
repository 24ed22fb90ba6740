package sound

/** Settings shared by every sound of the program. */
object SoundAPI {
  /** Master volume (0..1) that scales every sound's own volume. */
  object masterVolume {
    @volatile private var volume = 1.0
    def getVolume: Double = volume
  }
}
