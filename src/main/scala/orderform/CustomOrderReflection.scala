/*
 * Finds a one-argument send method on the screen object by reflection and invokes it with the
 * event, or logs and releases the chart panel lock when none matches.
 */
package orderform

import desktop.Content
import util.Log

/**
 * レートパネルが共有ロックを掛けて送ってきた注文を、その画面の send(e) に渡す。
 * send は画面の内部メソッドなので名前で探して呼ぶ。見つからなければロックを外す。
 */
object CustomOrderReflection {
  def doOrder(c: Content, e: RatePanel.SendEvent): Unit = {
    // The parameter type must be a supertype of Tuple5. Public methods are searched before
    // declared ones, and the first match wins.
    c.getClass.getMethods.toSeq.++(c.getClass.getDeclaredMethods.toSeq)
      .find(m => m.getName == "send" && m.getParameterCount == 1 && m.getParameterTypes()(0).isAssignableFrom(classOf[Tuple5[_, _, _, _, _]])) match {
      case Some(m) =>
        m.setAccessible(true)
        m.invoke(c, e)
      case None =>
        Log.err("CustomOrderReflection", s"send not found in ${c.getClass.getName}")
        // Any link in this chain may be null, in which case Option skips the unlock.
        Option(c.tool).flatMap(t => Option(t.raptor.sonder.chartPanelLocker)).foreach(_.unlock())
    }
  }
}
