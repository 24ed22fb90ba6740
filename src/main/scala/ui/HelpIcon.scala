/*
 * Shows a help icon that, after a short hover, drops down a popup holding the given text. The icon
 * paints its second frame while hovered and sizes itself from the icon plus padding. Hover events
 * drive two timers: 500 ms to open and 300 ms to close. The popup's own enter and exit events
 * reuse the same timers, so the pointer can move from icon to popup without the popup closing.
 */
package ui
import ui.UI._
import javax.swing._

class HelpIcon(val text: String) extends Compo with Paintable with StyleCompo with IconStyle with Area51 with Rolloverable with PopupRoot with Popupper 
{
  styleId = 'help_icon
  // Size is the icon's size plus the summed horizontal and vertical padding.
  onMeasure = ()=>(
    icon.getIconWidth + padding.left_right, 
    icon.getIconHeight + padding.top_bottom
  )
  override def paint(g:Graph):Unit = {
    // second icon frame while the mouse is over it
    val n = if (isRollover) 1 else 0
    icon(n).paintIcon(tool.swing, g.sg, padding.left, padding.top)
  }
  onExited{e=> 
    // Cancel a pending open first, so leaving within 500 ms never shows the popup.
    stopToOpenSubMenu()
    closeSubMenuOnLater() 
    e.consume()
  }
  onEntered{ e=>
    openSubMenuOnLater()
    e.consume()
  }
  onClick{e=>
    e.consume()
  }

  // popup
  private def createView():HelpView = {
    val view = new HelpView()
    view.textArea.setText(text)
    view
  }
  class HelpView extends StyleCompo with Area51
  {
    val textArea = new TextAreaWithScroller('textArea)
    // HelpView
    padding(18, 18, 18, 18)
    styleId = 'help_view
    // textArea
    textArea.textArea.styleId = 'help_text
    append(textArea)    
    onMeasure = () => {
      // The text area is measured, but the view always reports 350 by 200 whatever the text
      // length.
      textArea.doMeasure()
      (350, 200)
    }
    onLayout = ()=>{   
      val x = this.padding.left
      val y = this.padding.top
      // With 18 padding per side, a 350-wide view leaves 314 for the text area.
      val w = this.client.w - padding.left_right
      val h = this.client.h - padding.top_bottom
      textArea.doLayoutWith(w, h)  
      textArea.offset(x, y)
    }   
    override def paint(g:Graph):Unit = {
      val x = this.padding.left
      val y = this.padding.top
      val w = this.client.w - padding.left_right
      val h = this.client.h - padding.top_bottom
      
      if (background != null){
        g.color = background
        g.fillRoundRect(0, 0, this.client.w, this.client.h, 12)
      }
      if (border != null){
        g.color = border
        g.drawRoundRect(0, 0, this.client.w, this.client.h, 12)
      }
    }
  }

  // popup window
  var helpWindow:JWindow = null
  private var openTimer:Timer = null
  private var closeTimer:Timer = null

  def openSubMenuOnLater(): Unit = {      
    // Cancel any pending close, so returning to the icon keeps an open popup.
    stopToCloseSubMenu()

    // openTimer
    if (!isPopupping && openTimer == null){
      openTimer = delay(500) {
        // subMenu              
        val subMenu = createView()
        subMenu.onAreaExited{e=>
          closeSubMenuOnLater() 
          e.consume()
        }
        subMenu.onAreaEntered{e=>  
          stopToCloseSubMenu()
          e.consume()
        }        
        pulldown(new Popup(subMenu), Popupper.Downward)
      }
    }
  }  
  def closeSubMenuOnLater():Unit = {
    stopToOpenSubMenu()

    // closeTimer
    if (isPopupping && closeTimer == null){
      // The timer clears its own field after hiding, so a later exit can schedule a new close.
      closeTimer = delay(300) {
        hidePopup()
        closeTimer = null
      }
    }
  }
  private def stopToOpenSubMenu():Unit = {
    // Nulling the field lets the null checks above start a fresh timer.
    if (openTimer != null) {
      openTimer.stop()
      openTimer = null
    }
  }
  private def stopToCloseSubMenu():Unit = {
    if (closeTimer != null) {
      closeTimer.stop()
      closeTimer = null
    }
  }
}
