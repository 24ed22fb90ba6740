/*
 * Draws recorded click positions as orange circles over a rate panel. setClickParamList keeps the
 * click maps and repaints. paint draws nothing until setRatePanel gives a panel, and it maps each
 * click from the button size it was recorded with onto the current bid or ask button.
 */
package orderform

import java.awt.Color

import raptor.RSide
import ui._
import ui.UI.Graph

object MousePosPlotter {
  /** 印の半径 */
  val plotR = 6
}

/**
 * 解析モードで、記録されたクリック位置(ClickParam.toMap の一覧)をレートパネルの上に丸印で示す。
 * 位置は押されたボタン(売=BID側、買=ASK側)の中の位置を、今のボタンの大きさに合わせて写す。
 * 自分の領域はレートパネルより plotR だけ上下に広い。
 */
class RatePanelPlotter extends Compo with Paintable with Unclickable {
  z = 10
  private var clicks: Seq[Map[String, Any]] = Nil
  private var ratePanel: Option[RatePanel] = None

  def setClickParamList(l: Any): Unit = {
    clicks = l match {
      case s: Seq[_] => s.collect { case m: collection.Map[_, _] => m.asInstanceOf[collection.Map[String, Any]].toMap }
      case _ => Nil
    }
    repaint()
  }

  def setRatePanel(o: Option[RatePanel]): Unit = ratePanel = o

  override def paint(g: Graph): Unit = ratePanel.foreach { rp =>
    import MousePosPlotter.plotR
    def num(m: Map[String, Any], k: String) = m.get(k).map(_.toString).filter(_.nonEmpty).map(_.toDouble).getOrElse(0.0)
    clicks.foreach { m =>
      val isSell = m.get("sd").map(_.toString).contains(RSide.SELL.code.toString)
      val btn = if (isSell) rp.bidBtn else rp.askBtn
      // The floor of 1 keeps a missing or zero recorded width from dividing by zero.
      val bw = num(m, "bw") max 1
      val bh = num(m, "bh") max 1
      // Scales linearly: mx 50 in a recorded width of 100, on a button now 200 wide, gives
      // offset.x + 100.
      val x = btn.offset.x + (num(m, "mx") * btn.client.w / bw).toInt
      val y = plotR + btn.offset.y + (num(m, "my") * btn.client.h / bh).toInt
      g.color = new Color(255, 140, 0, 160)
      g.sg.fillOval(x - plotR, y - plotR, plotR * 2, plotR * 2)
      g.color = Color.DARK_GRAY
      g.sg.drawOval(x - plotR, y - plotR, plotR * 2, plotR * 2)
    }
  }
}
