/*
 * Lays out two rows for popup editors. The first is the "head" row, each child centred on its
 * tallest member. The second row holds the "tool" children from the left and the "ok" children
 * flush right. Children are gap pixels apart, and invisible ones are skipped in both measure and
 * layout.
 */
package assist

import java.awt.event.KeyEvent

import ui._

/**
 * ポップアップで開く数値入力の基底。
 * "head" に入力欄と単位、"tool" に補助ボタンを並べ、右下に OK ボタンを置く。
 * Enter/OK で閉じ、Esc は onEscape の後に閉じる。閉じたときの値は Popup の onHidden で利用側が読む。
 */
abstract class AbstractInput extends StyleCompo with FocusRoot with PopupContent with PopupLocater.PopupOffsetter {
  styleId = 'popupwindow
  padding(10, 10, 10, 10)
  val gap = 6

  def popupOffset: (Int, Int) = (0, 0)

  /** Esc で閉じる前に呼ばれる */
  def onEscape(): Unit = {}

  /**
   * While popupHandler is null, close is a no-op, so Enter and the OK button do nothing and Esc
   * only runs onEscape.
   */
  def close(): Unit = if (popupHandler != null) popupHandler.close()

  def appendUnit(text: String): Compo = append(Label(text), "head")

  def appendOKBtn(): Compo = {
    val ok = new SButton('ok, () => "OK")
    ok.onClick { e => close() }
    append(ok, "ok")
  }

  override def onKeyPressed(e: KeyEvent): Unit = e.getKeyCode match {
    case KeyEvent.VK_ENTER => close()
    case KeyEvent.VK_ESCAPE => onEscape(); close()
    case _ => super.onKeyPressed(e)
  }

  private def row(attr: String) = queryByLayout(attr).filter(_.isVisible).toSeq

  onMeasure = () => {
    children.foreach(_.doMeasure())
    val head = row("head")
    val tool = row("tool") ++ row("ok")
    // A row's width is its children's widths plus one gap between each pair, e.g. 40 and 30 with
    // gap 6 give 76; an empty second row adds neither height nor its gap.
    def w(s: Seq[Compo]) = if (s.isEmpty) 0 else s.map(_.scroll.w).sum + gap * (s.size - 1)
    def h(s: Seq[Compo]) = if (s.isEmpty) 0 else s.map(_.scroll.h).max
    val th = h(tool)
    (w(head).max(w(tool)) + padding.left_right, h(head) + (if (th > 0) gap + th else 0) + padding.top_bottom)
  }

  onLayout = () => {
    val head = row("head")
    val hh = if (head.isEmpty) 0 else head.map(_.scroll.h).max
    var x = padding.left
    head.foreach { c =>
      c.doLayout()
      c.offset(x, padding.top + (hh - c.client.h) / 2)
      x += c.client.w + gap
    }
    val y = padding.top + hh + gap
    x = padding.left
    row("tool").foreach { c =>
      c.doLayout()
      c.offset(x, y)
      x += c.client.w + gap
    }
    row("ok").foreach { c =>
      c.doLayout()
      c.offset(client.w - padding.right - c.client.w, y)
    }
  }
}
