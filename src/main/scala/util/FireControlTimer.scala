package util

/**
  * A Timer for Trigger.
  * @param _safeTime Safe Time(ms) until firecontrol trigger is turned on
  */
class FireControlTimer(_safeTime:Long = 1000L) {
  private val safeTime = _safeTime
  private var suppressTime = 0L
  /**
   * Fire is held for safeTime ms after the last suppressFire; it starts green.
   */
  def notGreen: Boolean = System.currentTimeMillis - suppressTime < safeTime
  def allGreen: Boolean = !notGreen
  def suppressFire(): Unit = suppressTime = System.currentTimeMillis
}
