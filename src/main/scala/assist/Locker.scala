/*
 * Flag against double sending: lock sets it and unlock clears it, then schedules onUnlock on the
 * UI thread. The onLocked and onUnlocked hooks run on whichever thread called.
 */
package assist

import ui.UI
import util.Log

/**
 * 即時発注ボタンの二重送信を防ぐロック。lock で掛け、送信の完了(成功・失敗とも)で unlock する。
 * 解除時は UI スレッドで onUnlock を呼ぶ。
 */
class Locker {
  var logName: String = ""
  var onUnlock: () => Unit = () => ()

  /**
   * Volatile so a change made on one thread is seen by reads on another.
   */
  @volatile private var _isLock = false
  def isLock: Boolean = _isLock

  def lock(): Unit = {
    Log.dev(s"Locker(${logName}): lock")
    _isLock = true
    onLocked()
  }

  def unlock(): Unit = {
    Log.dev(s"Locker(${logName}): unlock")
    _isLock = false
    onUnlocked()
    UI.runOnUI { onUnlock() }
  }

  protected def onLocked(): Unit = {}
  protected def onUnlocked(): Unit = {}
}
