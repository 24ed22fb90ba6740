/*
 * Shows the current font size on a button and lets the user pick a new one from a pulldown of
 * fixed sizes; picking one stores it and fires an onChange event. The menu is rebuilt on every
 * press, with the stored size preselected. Painting draws the number centred to the left of a
 * dropdown arrow whose frame follows press and rollover state.
 */
package contents

import app.Fonts
import app.Icon
import app.Images
import ui.{Event, Focusable, FullStyle, Menu, MenuItem, Popup, Popupper}
import ui.UI.Graph

class FontSizeButton extends FullStyle with Focusable with Popupper {

  styleId = 'font_size
  private var value = 9
  def getValue = value
  def setValue(v:Int):Unit = {value = v}
  
  var launchImg: Icon = Images('cmn_dropdown_arrow)
  
  onPress {e =>
    val menu = new Menu
    menu.addSelectableItem('_9, "9", 9)
    menu.addSelectableItem('_10, "10", 10)
    menu.addSelectableItem('_11, "11", 11)
    menu.addSelectableItem('_12, "12", 12)
    menu.addSelectableItem('_14, "14", 14)
    menu.addSelectableItem('_17, "17", 17)
    menu.addSelectableItem('_22, "22", 22)
    // An item is marked selected only when its detail equals value, so a size set through setValue
    // that is not in the list (say 13) selects nothing.
    menu.children.collect{case c:MenuItem => c}.foreach {menuItem =>
      if (menuItem.detail.asInstanceOf[Int] == value) {
        menuItem.isSelected = true
      }
    }
    val popup = new Popup(menu)
    menu.onClick {e =>
      Option(e.target).foreach {c =>
        c match {
          case c:MenuItem =>
            value = c.detail.asInstanceOf[Int]
            fireEvent(new Event('onChange, FontSizeButton.this))
          case _ =>
        }
      }
      // The popup closes on any click, even one that is not on a MenuItem; in that case value
      // stays the same.
      popup.close
    }
    showAsPulldown(this, popup)
  }
 
  onMeasure = {() =>
    (48, 20)
  }
  
  override def paint(g:Graph):Unit = {
    import ui.Style
    g.color = if (isRollover) style.asColor('rollover) else background
    g.fillRoundRect(0, 0, client.w, client.h, 0)
    
    g.color = getTextColor
    g.font = Fonts('M11)
    // The text width leaves out the icon width plus 8, so the number is centred in the space left
    // of the arrow.
    g.draw(value.toString, 0, 0, client.w - launchImg.img.getIconWidth - 8, client.h, Style.CENTER,Style.CENTER)
    
    // Picks the arrow frame: 1 while pressed, 3 on rollover, otherwise 0. Press is checked first,
    // so it wins over rollover.
    val n = if (isPress) 1 else if (isRollover) 3 else 0
    // Puts the arrow 4 pixels in from the right edge and centres it vertically.
    val x = client.w - 4 - launchImg.img.getIconWidth
    val y = (client.h - launchImg.img.getIconHeight) / 2
    launchImg(n).paintIcon(tool.swing, g.sg, x, y)
  }
}
