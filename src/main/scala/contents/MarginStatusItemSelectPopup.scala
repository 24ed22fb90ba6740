/*
 * A popup panel for choosing margin status items: a list panel on top and a row of buttons below
 * to clear, select all, restore defaults, cancel or confirm. Clear, select-all and default edit
 * the inner selection view directly. OK and cancel close nothing themselves; they fire 'ok or
 * 'onCancel for the owner to handle. Clear and OK are enabled only while the selection is
 * non-empty, and the 'onChange handler refreshes them.
 */
package contents

import ui.SButton
import ui.FullStyle
import ui.Event
import ui.UI.Graph

class MarginStatusItemSelectPopup(val initalSelectedItems:Seq[String]) extends FullStyle {
  this.styleId = 'popupwindow
  
  val selectView = new MarginStatusItemSelectListPanel(initalSelectedItems)
  val clearBtn = new SButton('clearBtn, ()=> "選択のクリア", 'sbutton) {
    // Enabled state follows the current selection but is only re-read when the 'onChange handler
    // revalidates this button.
    override def isEnabled = selectedItems.nonEmpty
  }
  val selectAllBtn = new SButton('selectAllBtn, ()=> "全選択", 'sbutton)
  val defaultBtn = new SButton('default, ()=> "既定値に戻す", 'dlg_btn03)
  val okBtn = new SButton('okBtn, ()=> "OK", 'sbutton){
    override def isEnabled = selectedItems.nonEmpty
  }
  val cancelBtn = new SButton('cancelBtn, ()=> "キャンセル", 'sbutton)
  
  
  append(this.selectView)
  append(this.clearBtn)
  append(this.selectAllBtn)
  append(this.defaultBtn)
  append(this.cancelBtn)
  append(this.okBtn)
  
  
  def selectedItems = this.selectView.selectView.selectedItems
  
  clearBtn.onClick{ e=>
    selectView.selectView.clearItems()
  }
  
  selectAllBtn.onClick { e=>
    selectView.selectView.setAllItems()
  }
  
  defaultBtn.onClick { e=>
    // Swaps the inner view's starting selection for the default columns, then rebuilds its items
    // from it, discarding the current picks.
    selectView.selectView.initalSelectedItems = MarginStatus.defaultColumns
    selectView.selectView.buildItems()
    selectView.selectView.revalidate()
  }
  
  okBtn.onClick{ e=>
    fireEvent(new Event('ok, this))
  }
  
  cancelBtn.onClick{ e=>
    fireEvent(new Event('onCancel, this))
  }
  
  // Revalidates OK and clear so their isEnabled checks see the new selection, then repaints them.
  this.on('onChange){e=>
    okBtn.revalidate()
    clearBtn.revalidate()
    okBtn.repaint()
    clearBtn.repaint()
  }
  
  this.padding(0, 0, 0, 5)
  
  val gap = 5
  this.onMeasure = ()=>{
    this.children.foreach(_.doMeasure())
    val w = selectView.scroll.w 
    // Height is the list plus one button row, using clear's height for the row, plus the gap: a
    // 200-high list and 24-high buttons give 229 before padding.
    val h = selectView.scroll.h + clearBtn.scroll.h + gap
    (w + this.padding.left_right , h + this.padding.top_bottom)
  }
  
  this.onLayout = ()=>{
    var y = this.padding.top
    val w = this.client.w - padding.left_right
    selectView.doLayout()
    selectView.offset(10, y)
    y += selectView.scroll.h + gap
    
    clearBtn.doLayout()
    clearBtn.offset(10, y)
    
    selectAllBtn.doLayout()
    // The left buttons are chained, each starting 6 past the previous button's right edge.
    selectAllBtn.offset(clearBtn.offset.x + clearBtn.client.w + 6, y)
    
    defaultBtn.doLayout()
    defaultBtn.offset(selectAllBtn.offset.x + selectAllBtn.client.w + 6, y)

    // cancel and OK are right-aligned, OK to the left of cancel
    cancelBtn.doLayout()
    cancelBtn.offset(w - cancelBtn.client.w - 10 , y)
    
    okBtn.doLayout()
    // With w=400, cancel 80 wide and OK 60 wide, cancel sits at x=310 and OK at 240.
    okBtn.offset(w - cancelBtn.client.w - 10 - okBtn.client.w - 10, y)
    
  }
   
  
  /**
   * Fills the whole client area with the background colour; children are not drawn here.
   */
  override def paint(g:Graph) = {
    import g.sg
    
    g.color = background
    sg.fillRect(0, 0, client.w , client.h)
    
  }
}
