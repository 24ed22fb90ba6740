/*
 * Shows the PIN code message box with one confirm button that is also the default. Clicking that
 * button closes the box, and the callback passed to showBox does nothing.
 */
package contents

import ui.Compo
import ui.MessageDialog
import ui.UITool
import ui.Event

object SendPinRequestDlg {
  def show(tool: UITool) {
    val box = new MessageDialog("PINコード送信", MoneyInOut.pinCodeMsg, true)
    box.btnBase.addItemC1('ok, "確認")
    box.defaultButton = 'ok
    box.onMeasure = { () => (440, 200) }
    box.btnBase.onClick { e: Event =>
      
      Option(e.target.id) match {
        case Some('ok) =>
          box.close(e.target)
        case _ =>
      }
    }

    tool.showBox(box, { (sender, ctrl:Compo) =>
    })
  }
}
