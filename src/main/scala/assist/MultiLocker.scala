/*
 * Locker that also broadcasts lock and unlock as 'lock and 'unlock events on the UI thread.
 * Listeners register with onLockEvent and onUnLockEvent. It also keeps a hash of the panel that
 * took the lock.
 */
package assist

import ui.{Event, EventDispatcher, ListenerHandler, UI}

/**
 * チャートの取引パネルとクイック注文の全画面で共有するロック。
 * panelHash はロックを掛けたレートパネル(0 はパネル以外のボタン)。ロック/解除は各画面へ UI スレッドで通知する。
 */
class MultiLocker extends Locker {
  private val dispatcher = new EventDispatcher
  @volatile private var _panelHash = 0
  def panelHash: Int = _panelHash
  def setPanelHash(h: Int): Unit = _panelHash = h

  def onLockEvent(f: => Unit): ListenerHandler = dispatcher.on('lock) { e => f }
  def onUnLockEvent(f: => Unit): ListenerHandler = dispatcher.on('unlock) { e => f }

  override protected def onLocked(): Unit = UI.runOnUI { dispatcher.dispatch(new Event('lock, null)) }
  override protected def onUnlocked(): Unit = {
    // The hash returns to 0 before the unlock event is queued, so listeners see no owning panel.
    _panelHash = 0
    UI.runOnUI { dispatcher.dispatch(new Event('unlock, null)) }
  }
}
