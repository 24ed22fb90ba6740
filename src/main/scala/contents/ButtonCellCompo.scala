/*
 * Fills a cell with one button, sized to the cell's width minus padding and centered vertically
 * within it.
 */
package contents

import ui.{Compo, SButton}

class ButtonCellCompo extends Compo{
  
  padding(4,0,4,2)
  
  var dataId : Any = ""
  var columnId : Symbol = Symbol("")
  
  val btn = new SButton(Symbol("btn"),()=>""){
    // Defers to the enclosing cell's enabled state instead of keeping its own.
    override def isEnabled = ButtonCellCompo.this.isEnabled
  }
  
  btn.onMeasure = ()=>{
    (
       client.w - padding.left_right, 
       client.h - padding.top_bottom
    ) 
  }
  
  append( btn )
  
  onLayout = ()=>{
    btn.doLayoutWith(
       client.w - padding.left_right, 24 
    )
    btn.offset( padding.left,client.h / 2 - btn.client.h / 2 )
  }
  
  onMeasure = ()=>{  
    (client.w, client.h)
  }
  
  
  
  
}
