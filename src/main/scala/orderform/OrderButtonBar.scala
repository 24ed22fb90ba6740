/*
 * Builds the bar with the confirm and send buttons and an optional skip-confirmation check on its
 * left. Toggling the check swaps which button is visible through setNoConfirm. A click builds a
 * ClickParam from the mouse event and server time, locks the bar when no confirmation screen
 * follows, and passes both to the onSend handler. Until unlock is called, every later click is
 * ignored.
 */
package orderform

import ui._

/**
 * 注文フォーム下の「注文確認」「注文送信」ボタンと「確認画面を省略」チェック。
 * 確認省略にすると送信ボタン、そうでなければ確認ボタンを出す。送信ボタンを押すと unlock まで自分をロックする。
 * onSend には (確認画面が要るか, クリック情報) が渡る。
 */
class OrderButtonBar(confirmText: String, sendText: String, withNoConfirm: Boolean) extends Compo {
  padding(0, 8, 0, 8)
  val gap = 12

  val noConfirmCheck: Option[CheckItem] =
    if (withNoConfirm) Some(new CheckItem('noConfirm, "確認画面を省略")) else None
  noConfirmCheck.foreach { c =>
    c.isCheck = false
    c.onClick { e => setNoConfirm(c.isCheck) }
    append(c)
  }

  private val confirmBtn = new Button('confirmOrder, Attr('text -> confirmText), 'order_btn01)
  append(confirmBtn)
  private val sendBtn = new Button('sendOrder, Attr('text -> sendText), 'order_btn01)
  sendBtn.isVisible = false
  // With a null sendText the send button is never added, and setNoConfirm keeps the confirm button
  // visible whatever the check says.
  if (sendText != null) append(sendBtn)

  private var isLocked = false
  private var sendHandler: (Boolean, ClickParam) => Unit = (_, _) => ()

  def onSend(f: (Boolean, ClickParam) => Unit): Unit = sendHandler = f

  def get(id: Symbol): Option[Compo] = children.find(_.id == id)

  def setNoConfirm(b: Boolean): Unit = {
    confirmBtn.isVisible = !b || sendText == null
    sendBtn.isVisible = b && sendText != null
    revalidate()
    repaint()
  }

  def lock(): Unit = {
    isLocked = true
    repaint()
  }

  def unlock(): Unit = {
    isLocked = false
    repaint()
  }

  private def clicked(e: Event, needConfirm: Boolean): Unit = if (!isLocked) {
    val cp = new ClickParam
    e.detail match {
      case me: MouseEvent =>
        cp.mousePos = me.posOnLocal(e.target)
        cp.btnSize = (e.target.client.w, e.target.client.h)
      case _ =>
    }
    if (tool != null) cp.clickTime = tool.raptor.getTimeOnServerTime
    // 確認画面を出すときは、取消されても戻れるようロックしない
    if (!needConfirm) lock()
    sendHandler(needConfirm, cp)
  }
  confirmBtn.onClick { e => clicked(e, true) }
  sendBtn.onClick { e => clicked(e, false) }

  onMeasure = () => {
    children.foreach(_.doMeasure())
    // Width adds one gap between each pair of visible children, and max(0) stops the gap count
    // from going negative when none is visible. Appending 0 to the heights keeps max from throwing
    // on an empty list.
    val vs = children.filter(_.isVisible).toSeq
    (vs.map(_.scroll.w).sum + gap * (vs.size - 1).max(0) + padding.left_right,
      (vs.map(_.scroll.h) :+ 0).max + padding.top_bottom)
  }

  onLayout = () => {
    val h = client.h - padding.top_bottom
    noConfirmCheck.foreach { c =>
      c.doLayout()
      c.offset(padding.left, padding.top + (h - c.client.h) / 2)
    }
    // Buttons are placed from the right edge leftward, send first, so when both show the confirm
    // button sits to the left of the send button.
    var x = client.w - padding.right
    Seq(sendBtn, confirmBtn).filter(_.isVisible).foreach { b =>
      b.doLayout()
      x -= b.client.w
      b.offset(x, padding.top + (h - b.client.h) / 2)
      x -= gap
    }
  }
}

object OrderButtonBar {
  def apply(): OrderButtonBar = new OrderButtonBar("注文確認", "注文送信", true)

  /** 全決済。isEnabled はポジションが出るまでの初期状態 */
  def forAllKessai(isEnabled: Boolean): OrderButtonBar = {
    val b = new OrderButtonBar("全決済確認", "全決済送信", true)
    // Sets isEnabled on each Button child, so the confirm and send buttons both start in the given
    // state.
    b.children.collect { case x: Button => x }.foreach(_.isEnabled = isEnabled)
    b
  }

  /** スワップ振替。確認画面は呼び出し側が出すので確認ボタンだけ */
  def forSwapTransfer: OrderButtonBar = new OrderButtonBar("振替確認", null, false)
}
