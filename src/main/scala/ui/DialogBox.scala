package ui

import java.awt.Color
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities

import orderform.ClickParam
import ui.Style._
import ui.UI.Graph

/**
 * Root compo of a modal dialog: a title bar with the title and the × button closeBtn, then
 * contents, then the button bar btnBase. Enter clicks the enabled button whose id is
 * defaultButton; Escape closes with null.
 *
 * The host (UITool.showBox) puts the box alone in an undecorated modal window, sized from the
 * box's measured scroll size, and sets the two hooks: closeWindow disposes that window, onClose is
 * the showBox callback. close(c) calls both, passing c, the compo that closed the box or null.
 * Dragging the title bar moves the window.
 *
 * Style 'dialogbox: bg, border, color, font (title), title_color, divider, closebtn (image).
 */
class DialogBox extends StyleCompo with FontStyle with FocusRoot {
  styleId = 'dialogbox
  padding(16, 12, 16, 12)

  var title: String = ""
  var defaultButton: Symbol = null

  var closeWindow: () => Unit = () => ()
  var onClose: (DialogBox, Compo) => Unit = (_, _) => ()

  val closeBtn: Compo = ImageCompo.withStyleId('dialog_close, 'closebtn, 'dialogbox)
  append(closeBtn)

  val btnBase = new DialogButtonBar
  append(btnBase)

  private var _contents: Compo = null
  def contents: Compo = _contents
  def contents_=(c: Compo): Unit = {
    if (_contents != null) remove(_contents)
    _contents = c
    if (c != null) append(c)
  }

  var titleColor: Color = _
  var dividerColor: Color = _

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    titleColor = style.asColor('title_color, color)
    dividerColor = style.asColor('divider, null)
  }

  def titleHeight: Int = fm.height + 16

  private def hasButtons = btnBase.children.exists(_.isVisible)

  private def measureChildren(): Unit = {
    closeBtn.doMeasure()
    btnBase.doMeasure()
    if (contents != null) contents.doMeasure()
  }

  onMeasure = () => {
    measureChildren()
    val (cw, ch) = if (contents != null) (contents.scroll.w, contents.scroll.h) else (0, 0)
    val bh = if (hasButtons) btnBase.scroll.h else 0
    val w = (cw + padding.left_right).max(btnBase.scroll.w).max(tool.stringWidth(fm, title) + closeBtn.scroll.w + 40)
    (w, titleHeight + ch + padding.top_bottom + bh)
  }

  onLayout = () => {
    // The size may be fixed by the caller's onMeasure, so the children are measured here too.
    measureChildren()
    val th = titleHeight
    closeBtn.doLayout()
    closeBtn.offset(client.w - closeBtn.client.w - 8, (th - closeBtn.client.h) / 2)
    btnBase.isVisible = hasButtons
    val bh = if (btnBase.isVisible) btnBase.scroll.h else 0
    btnBase.doLayoutWith(client.w, bh)
    btnBase.offset(0, client.h - bh)
    if (contents != null) {
      contents.doLayoutWith(client.w - padding.left_right, client.h - th - bh - padding.top_bottom)
      contents.offset(padding.left, th + padding.top)
    }
  }

  override def paint(g: Graph): Unit = {
    super.paint(g)
    val th = titleHeight
    g.font = font
    g.color = titleColor
    g.draw(title, 12, 0, client.w - 12 - closeBtn.client.w - 16, th, LEFT, CENTER)
    if (dividerColor != null) {
      g.color = dividerColor
      g.drawLineH(0, th - 1, client.w)
    }
  }

  // A press on the title bar (not on a child) drags the window.
  onPressD { (e, me) =>
    val (_, ly) = me.posOnLocal(this)
    val win = SwingUtilities.getWindowAncestor(tool.swing)
    if (ly < titleHeight && win != null) {
      val start = win.getLocation
      dragTracer = new DragTracer {
        def onStart(): Unit = {}
        def onDrag(dx: Int, dy: Int): Unit = win.setLocation(start.x + dx, start.y + dy)
        def onExit(): Unit = {}
      }
    }
  }

  override protected[ui] def onKeyPressed(e: KeyEvent): Unit = {
    super.onKeyPressed(e)
    e.getKeyCode match {
      case KeyEvent.VK_ENTER =>
        if (defaultButton != null) iterator.find(_.id == defaultButton).foreach { c =>
          if (c.isEnabled) tool.doClick(c)
        }
      case KeyEvent.VK_ESCAPE => close(null)
      case _ =>
    }
  }

  // The × button and a caller's own handler on it may both close, so only the first close counts.
  private var isClosed = false
  def close(c: Compo): Unit = if (!isClosed) {
    isClosed = true
    closeWindow()
    onClose(this, c)
  }
}

object DialogBox {
  /** A modal error message with an OK button. */
  def showErrorMessage(tool: UITool, msg: String): Unit = showMessage(tool, "エラー", msg)(())

  /** A modal message with an OK button; onClose runs once it is closed. */
  def showMessage(tool: UITool, title: String, msg: String)(onClose: => Unit): Unit = {
    val box = new MessageDialog(title, msg, true)
    box.btnBase.addItemC1('ok, "OK")
    box.defaultButton = 'ok
    box.btnBase.onClick { e => box.close(e.target) }
    tool.showBox(box) { (d, c) => onClose }
  }

  /**
   * A modal question: the message (and body under it, if not null) with a yes and a no button.
   * onClose gets whether yes closed it; no, × and Escape give false.
   */
  def showQuestion(tool: UITool, title: String, msg: String, body: Compo = null, yes: String = "はい", no: String = "いいえ")(onClose: Boolean => Unit): Unit = {
    val box = new MessageDialog(title, msg, true)
    if (body != null) {
      box.contents = Layout.createVertical(12)
      box.contents.append(box.messageArea)
      box.contents.append(body)
    }
    box.btnBase.addItemC1('yes, yes)
    box.btnBase.addItemC2('no, no)
    box.defaultButton = 'yes
    box.btnBase.onClick { e => if (e.target.id != null) box.close(e.target) }
    tool.showBox(box) { (d, c) => onClose(c != null && c.id == 'yes) }
  }

  /**
   * Order confirmation: the message, a send and a cancel button. onOk gets the click that
   * confirmed (position on the button, its size, server time); cancel or × only closes.
   */
  def showOrderConfirm(tool: UITool, mes: String, title: String, onOk: ClickParam => Unit): Unit =
    showConfirm(tool, title, new MessageDialog(title, mes, true), onOk)

  def showOrderConfirm(tool: UITool, mes: String, title: String)(onOk: ClickParam => Unit)(implicit d: DummyImplicit): Unit =
    showOrderConfirm(tool, mes, title, onOk)

  /**
   * Order confirmation around a body compo (e.g. a grid of the orders), with the message and the
   * extra lines above and under it, at a fixed width. btnText is the title and the send button.
   */
  def showOrderConfirm(tool: UITool, mes: String, body: Compo, extra: Seq[String], btnText: String, width: Int, onOk: ClickParam => Unit): Unit = {
    val box = new SimpleDialogBox(true)
    box.title = btnText
    val top = if (mes.nonEmpty) Some(textArea(mes)) else None
    val bottom = if (extra.nonEmpty) Some(textArea(extra.mkString("\n"))) else None
    val parts = top.toSeq ++ Seq(body) ++ bottom.toSeq
    box.contents = Layout.setVerticalLayoutTo(new Compo {}, 8)
    parts.foreach(box.contents.append(_))
    val m = box.onMeasure
    box.onMeasure = () => (width, m()._2)
    showConfirm(tool, btnText, box, onOk)
  }

  private def textArea(s: String): TextArea = {
    val t = new TextArea('message) {
      onMeasure = () => {
        parseToLines()
        (padding.left_right + textWidth, padding.top_bottom + textHeight)
      }
    }
    t.setText(s)
    t
  }

  private def showConfirm(tool: UITool, btnText: String, box: DialogBox, onOk: ClickParam => Unit): Unit = {
    box.btnBase.addItemC1('send, btnText)
    box.btnBase.addItemC2('cancel, "キャンセル")
    box.defaultButton = 'send
    box.btnBase.onClick { e =>
      Option(e.target.id) match {
        case Some('send) =>
          val clickParam = new ClickParam
          clickParam.mousePos = e.detail match {
            case me: MouseEvent => me.posOnLocal(e.target)
            case _ => (e.target.client.w / 2, e.target.client.h / 2)
          }
          clickParam.btnSize = (e.target.client.w, e.target.client.h)
          clickParam.clickTime = tool.raptor.getTimeOnServerTime
          box.close(e.target)
          onOk(clickParam)
        case Some('cancel) => box.close(e.target)
        case _ =>
      }
    }
    tool.showBox(box) { (d, c) => }
  }
}
