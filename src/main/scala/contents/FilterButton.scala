/*
 * Paints a button used on filter bars, such as the update button. It draws the style's background
 * renderer first, then a focus rectangle inside the padding. Next comes centred text in the normal
 * or disabled colour, and last the optional icon at the right edge.
 */
package contents

import ui._

// フィルター用ボタンアイテム(更新用ボタンなど)
class FilterButton(_id:Symbol, attr:Attr=Attr(), _styleID:Symbol='filterbutton) extends Button(_id, attr, _styleID) {
  
  override def paint(g:Graph){
    style.asRender('bgrender).foreach(_.apply(this, g))
    
    val x = padding.left
    val y = padding.top 
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    if (isFocus && focusBorder != null){
      g.color = focusBorder
      // The rectangle is one pixel short on each side, so its right and bottom edges stay inside
      // the padded area.
      g.sg.drawRect(x, y, w - 1, h - 1)
    }
    
    if (isEnabled) {
      g.color = color
      g.font = font
      g.draw(text, x, y, w, h, Style.CENTER, Style.CENTER)
    } else {
      g.color = disableColor
      g.font = font
      g.draw(text, x, y, w, h, Style.CENTER, Style.CENTER)
    }
    
    if (icon!=null) {
      val ix = client.w - (4 + icon.getIconWidth())
      g.draw(icon(this), ix, y, icon.getIconWidth(), h, Style.RIGHT, Style.CENTER)
    }
  }
}
