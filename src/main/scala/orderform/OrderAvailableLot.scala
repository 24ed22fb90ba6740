/*
 * Shows one label line with how many lots can be ordered on the buy and sell side of the current
 * currency pair. The three setters only store a value and repaint. Each paint rebuilds the text
 * from the order capacity and each side's margin per lot, so the setters may be called in any
 * order.
 */
package orderform

import raptor.{Account, CP, KaikeiResult}
import ui._
import ui.UI.Graph

/**
 * 発注可能Lot数(買/売)。発注可能額(計算結果があればそれ、なければ口座情報)を1Lotあたりの必要証拠金で割る。
 */
class OrderAvailableLot extends FontStyle {
  styleId = 'label
  padding(4, 2, 4, 2)
  private var cp: CP = null
  private var account: Account = null
  private var kaikei: KaikeiResult = null

  def setCP(c: CP): Unit = { cp = c; repaint() }
  def setAccount(a: Account): Unit = { account = a; repaint() }
  def setKaikei(k: KaikeiResult): Unit = { kaikei = k; repaint() }
  /** Lot 表記の設定が変わったとき */
  def setOptionSettings(): Unit = { revalidate(); repaint() }

  private def capacity: Option[Long] =
    Option(kaikei).flatMap(k => Option(k.orderCapacity)).orElse(Option(account).flatMap(a => Option(a.orderCapacity))).map(_.asLong)

  /**
   * A zero or negative margin gives None, which shows as "-", instead of dividing by zero. For
   * example, capacity 1,000,000 with margin 40,000 gives 25 lots, and a negative capacity gives 0.
   */
  def availableLot(margin: Long): Option[Long] = for (c <- capacity if margin > 0) yield (c / margin).max(0L)

  private def text: String = Option(cp).map { c =>
    def f(m: Long) = availableLot(m).map(l => tool.raptor.fmtForUI.lot(l)).getOrElse("-")
    s"発注可能Lot数  買:${f(c.buyMargin)}  売:${f(c.sellMargin)}"
  }.getOrElse("")

  onMeasure = () => (tool.stringWidth(fm, text).max(160) + padding.left_right, fm.height + padding.top_bottom)

  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    g.color = getTextColor()
    g.draw(text, padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom, Style.LEFT, Style.CENTER)
  }
}
