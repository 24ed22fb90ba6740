/*
 * Holds paired confirm and send buttons whose enabled state comes from canBuy and canSell, set by
 * updateButtonEnabled, and from a shared Locker. BuyBtn needs canBuy, SellBtn needs canSell,
 * AllBtn needs either, and all of them are disabled while the locker is locked. Clicking a
 * RapidBtn locks the locker, and the unlock callback repaints so the buttons re-read their state.
 * Measuring stacks the visible buttons, and layout places them in a fixed row order.
 */
package contents

import ui.Attr
import ui.Button
import ui.Compo

class ButtonBox extends Compo {
  var locker = new assist.Locker

  private var canBuy: Boolean = false
  private var canSell: Boolean = false

  trait BuyBtn extends Compo {
    override def isEnabled = canBuy && !locker.isLock
  }
  trait AllBtn extends Compo {
    override def isEnabled = (canSell || canBuy) && !locker.isLock
    /**
     * The all buttons show only when their own visibility flag is set and the quick close setting
     * equals "nari"; any other setting value hides them.
     */
    override def isVisible = _isVisible && tool.appSetting.getBSCloseOTypeForQuick == "nari"
  }
  trait SellBtn extends Compo {
    override def isEnabled = canSell && !locker.isLock
  }

  /**
   * Marker trait with no members; the click handler below matches on it to decide which buttons
   * lock the box.
   */
  trait RapidBtn {}

  override def isVisible = Seq(
    buyCloseConfirmBtn, buyCloseSendBtn, allCloseConfirmBtn, allCloseSendBtn,
    buyDotenConfirmBtn, buyDotenSendBtn).find(_.isVisible).isDefined

  def setLocker(l: assist.Locker) { locker = l }

  /**
   * Only stores the flags and does not repaint; the buttons read them on their next isEnabled
   * call.
   */
  def updateButtonEnabled(okBuy: Boolean, okSell: Boolean) {
    canSell = okSell
    canBuy = okBuy
  }

  // These settings go to the locker created with the box; a locker passed later through setLocker
  // keeps its own logName and onUnlock.
  locker.logName = "Quick"
  locker.onUnlock = () => {
    repaint()
  }
  canBuy = false
  canSell = false

  // clicking a send button locks the box until the locker is released
  onClick { e =>
    e.target match {
      case c: RapidBtn => locker.lock()
      case _ =>
    }
  }
  val buyCloseConfirmBtn = new Button('buy_close_confirm, Attr('text -> "買全決済確認", 'focus -> false), 'dlg_btn04, true) with BuyBtn
  append(buyCloseConfirmBtn)
  val buyCloseSendBtn = new Button('buy_close_send, Attr('text -> "買全決済送信", 'focus -> false), 'dlg_btn01, true) with BuyBtn with RapidBtn
  append(buyCloseSendBtn)
  val sellCloseConfirmBtn = new Button('sell_close_confirm, Attr('text -> "売全決済確認", 'focus -> false), 'dlg_btn04, true) with SellBtn
  append(sellCloseConfirmBtn)
  val sellCloseSendBtn = new Button('sell_close_send, Attr('text -> "売全決済送信", 'focus -> false), 'dlg_btn01, true) with SellBtn with RapidBtn
  append(sellCloseSendBtn)

  val allCloseConfirmBtn = new Button('all_close_confirm, Attr('text -> "全決済確認", 'focus -> false), 'dlg_btn04, true) with AllBtn
  append(allCloseConfirmBtn)

  val allCloseSendBtn = new Button('all_close_send, Attr('text -> "全決済送信", 'focus -> false), 'dlg_btn01, true) with AllBtn with RapidBtn
  append(allCloseSendBtn)

  val buyDotenConfirmBtn = new Button('buy_doten_confirm, Attr('text -> "買ドテン確認", 'focus -> false), 'dlg_btn04, true) with BuyBtn
  append(buyDotenConfirmBtn)
  val buyDotenSendBtn = new Button('buy_doten_send, Attr('text -> "買ドテン送信", 'focus -> false), 'dlg_btn01, true) with BuyBtn with RapidBtn
  append(buyDotenSendBtn)
  val sellDotenConfirmBtn = new Button('sell_doten_confirm, Attr('text -> "売ドテン確認", 'focus -> false), 'dlg_btn04, true) with SellBtn
  append(sellDotenConfirmBtn)
  val sellDotenSendBtn = new Button('sell_doten_send, Attr('text -> "売ドテン送信", 'focus -> false), 'dlg_btn01, true) with SellBtn with RapidBtn
  append(sellDotenSendBtn)

  onMeasure = () => {
    val h = Seq(
      buyCloseConfirmBtn, buyCloseSendBtn, allCloseConfirmBtn, allCloseSendBtn,
      buyDotenConfirmBtn, buyDotenSendBtn).withFilter(_.isVisible).map { c =>
        c.doMeasure
        c.scroll.h
      }
    // With no visible button the box takes no space. Otherwise the heights are joined with 12
    // between each, so three 30-pixel buttons give 30+12+30+12+30 = 114 plus vertical padding, at
    // a fixed width of 10.
    if (h.isEmpty) (0, 0)
    else (10, h.reduce(_ + 12 + _) + padding.top_bottom)
  }

  onLayout = () => {
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    var y = padding.top
    var x = padding.left

    // Fills a row only when both are visible. a gets (w1 - 12) / 2 and b gets the rest up to the
    // right padding, both at the taller of their heights from the last measure. For example,
    // client.w 210 with padding 5 on each side gives w1 200, so a gets 94 and b starts at 111 with
    // width 94.
    def lay2(a: Compo, b: Compo, w1: Int) {
      if (a.isVisible && b.isVisible) {
        var x = padding.left
        val h = Math.max(a.scroll.h, b.scroll.h)
        a.doMeasure
        a.doLayoutWith((w1 - 12) / 2, h)
        a.offset(x, y)
        x += a.client.w
        x += 12
        b.doMeasure
        b.doLayoutWith(client.w - padding.right - x, h)
        b.offset(x, y)
        y += h
        y += 12
      }
    }

    def lay1(a: Compo, w1: Int) {
      if (a.isVisible) {
        a.doMeasure
        a.doLayoutWith(w1, -1)
        a.offset(padding.left, y)
        y += a.client.h
        y += 12
      }
    }
    lay2(sellCloseConfirmBtn, buyCloseConfirmBtn, w)
    lay2(sellCloseSendBtn, buyCloseSendBtn, w)
    lay1(allCloseConfirmBtn, w)
    lay1(allCloseSendBtn, w)
    lay2(sellDotenConfirmBtn, buyDotenConfirmBtn, w)
    lay2(sellDotenSendBtn, buyDotenSendBtn, w)
  }
}
