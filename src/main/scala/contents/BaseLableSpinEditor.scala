/*
 * Adds a title label to the left of the spin editor's value field. Layout puts the spin buttons at
 * the right edge, splits the remaining width between label and value, and stores the label width
 * that paint then uses to draw the title.
 */
package contents

import ui._
import ui.UI._

trait BaseLableSpinEditor extends BaseSpinEditor{
  var title:String
  var preferredLabelWidth:Int = 30
  var minimumValueWidth:Int = 76
  private var labelWidth = 0
  
  onLayout = {()=>
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    upBtn.doLayout
    downBtn.doLayout
    
    val sx = client.w - padding.right - upBtn.client.w
    val sh = upBtn.client.h + downBtn.client.h + 1
    val sy = y + (h - sh)/2
    upBtn.offset(sx, sy)
    downBtn.offset(sx, sy + upBtn.client.h + 1)
    
    val cw = w - (upBtn.client.w + spinGap)
    // The label shrinks first so the value keeps minimumValueWidth. For example, cw=90 is below
    // 30+76, so the label gets 14 and the value 76. A cw below 76 gives a label of 0.
    labelWidth = {
      if(cw < preferredLabelWidth + minimumValueWidth) (cw - minimumValueWidth).max(0)
      else preferredLabelWidth
    }
    val valueWidth = cw - labelWidth
    valueCompo.doLayoutWith(valueWidth, h)
    valueCompo.offset(padding.left + labelWidth, y)
  }
  
  override def paint(g:Graph) = {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    g.font = tableFont.regularFont()
    g.color = color
    g.drawS(title, x, y, labelWidth, h, Style.LEFT, Style.CENTER)
  }
}
