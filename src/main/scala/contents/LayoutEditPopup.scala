package contents

import desktop.Content
import ui.UITool

/**
 * Opens the layout editor of a custom quick-order window ("レイアウトの編集" in its settings). The
 * editor works on the window's param ("customlayout"); on "決定" the window applies it again and
 * refits its size.
 */
class LayoutEditPopup(tool: UITool, c: Content) extends (() => Unit) with Runnable {
  def apply(): Unit = CustomOrderScreenEdit.show(tool, c.param, () => {
    c.applyParam(Content.PA_CLOSING_GEAR)
    c.revalidate()
    tool.getWindowControlerOpt(c).foreach(_.updateContentFitMode())
  })
  def run(): Unit = apply()
}
