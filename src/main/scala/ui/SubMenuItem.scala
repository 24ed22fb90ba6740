package ui

import java.awt.Color
import javax.swing.Timer

/**
 * Menu row that pops a child menu out to its right and draws a right-aligned arrow. Entering the
 * row schedules the open after a delay of 500 and cancels any pending close. Leaving the row or
 * the popup cancels a pending open and schedules the close after a delay of 300. Re-entering the
 * popup cancels that close, which keeps the popup open.
 */
class SubMenuItem(_id:Symbol, _attr:Attr, _flg:Boolean, menuCreater:() => Menu)
extends MenuItem(_id, _attr, _flg) with Popupper with Area51 {

  private var openTimer:Timer = _
  private var closeTimer:Timer = _

  onExited { e =>
    stopToOpenSubMenu()
    closeSubMenuOnLater()
    e.consume()
  }
  onEntered{ e =>
    openSubMenuOnLater()
    e.consume()
  }
  onClick{ e =>
    e.consume()
  }

  private def stopToOpenSubMenu(): Unit = {
    if(openTimer ne null) {
      openTimer.stop()
      openTimer = null
    }
  }

  private def stopToCloseSubMenu(): Unit = {
    if(closeTimer ne null) {
      closeTimer.stop()
      closeTimer = null
    }
  }

  protected def openSubMenuOnLater(): Unit = {
    stopToCloseSubMenu()
    // The menu is built on every enter, but it opens only if it has children and no popup is
    // showing or already pending.
    val subMenu = menuCreater()
    if(!isPopupping && openTimer == null && subMenu.children.nonEmpty) {
      openTimer = UI.delay(500) {
        subMenu.onAreaExited { e =>
          closeSubMenuOnLater()
          e.consume()
        }
        subMenu.onAreaEntered { e =>
          stopToCloseSubMenu()
          e.consume()
        }
        // Clicks inside the submenu are forwarded to this row's parent, so the parent menu's click
        // handling sees them.
        subMenu.onClick(e => parent.fireEvent(e))
        pulldown(new Popup(subMenu), Popupper.Right)
      }
    }
  }

  protected def closeSubMenuOnLater(): Unit = {
    stopToOpenSubMenu()
    if(isPopupping && closeTimer == null) {
      closeTimer = UI.delay(300){
        hidePopup()
        closeTimer = null
      }
    }
  }

  override def paint(g:UI.Graph): Unit = {
    super.paint(g)

    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    g.color = (if(isEnabled) color else Color.GRAY)
    g.font = font
    g.draw("▶", x, y, w, h, Style.RIGHT, Style.CENTER)
  }
}
