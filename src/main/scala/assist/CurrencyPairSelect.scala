/*
 * Lists the enabled pairs with a marker before the current one, in three columns once there are
 * more than twelve; a choice hides the popup first, then calls f.
 */
package assist

import raptor.CP
import ui._

/**
 * 通貨ペアを選ぶポップアップを base の下に出す。選ぶと閉じて f を呼ぶ。
 */
object CurrencyPairSelect {
  def show(root: PopupRoot, base: Compo, cp: CP)(f: CP => Unit): Unit = {
    val cps = base.tool.raptor.enableCpList
    val c = new ChoicePopup[CP](cps.map(x => x -> ((if (x == cp) "● " else "　") + x.text)), 'onCP, if (cps.size > 12) 3 else 1)
    c.on('onCP) { e =>
      root.hidePopup()
      f(e.detail.asInstanceOf[CP])
    }
    root.showAsPulldown(base, new Popup(c))
  }
}
