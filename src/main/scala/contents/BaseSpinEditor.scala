/*
 * A value component with up and down buttons stacked at the right edge; the buttons call spinUnit
 * with +1 and -1. Measuring measures all three children but reports the fixed prefferedSize.
 * Layout centers the buttons vertically and gives the value field the remaining width.
 */
package contents

import orderform._
import ui._
import ui.UI._

trait BaseSpinEditor extends Compo with StyleCompo{
  val valueCompo:ValueCompoNumber
  var tableFont:TableFont
  
  styleId = 'table_row
  padding(4,4,4,4)
  def spinUnit(unit:Int):Unit
  
  protected val upBtn = new SpinnerBtn.SUp{
    spin = ()=> spinUnit(1)
  }
  append(upBtn)
  protected val downBtn = new SpinnerBtn.SDown{
    spin = ()=> spinUnit(-1)
  }
  append(downBtn)
  
  protected val spinGap = 2
  
  val prefferedSize = new Size
  prefferedSize.set(10, 10)
  onMeasure = {()=>
    upBtn.doMeasure
    downBtn.doMeasure
    valueCompo.doMeasure
    prefferedSize.asTuple2
  }
  
  onLayout =  {()=>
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
    
    // Clamped at zero so a narrow editor never gives the value field a negative width.
    val vw = (w - upBtn.client.w - spinGap).max(0)
    valueCompo.doLayoutWith(vw, h)
    valueCompo.offset(padding.left, y)
  }
  
  override def paint(g:Graph) = {/*do nothing*/}
}
