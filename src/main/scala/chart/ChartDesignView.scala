package chart

import ui.SimpleDialogBox
import ui.UITool
import ui.TextInput
import chart.design.ChartDesignModel

//dialog
object ChartDesignView{
  def show(tool:UITool,model:ChartDesignModel,onApplyAll:SimpleDialogBox => Unit,onChange:() => Unit){
    val chartDesign = new ChartDesignView(model)
    // Relays the design view's 'onChange event to the caller's callback, dropping the event
    // itself.
    chartDesign.on('onChange) { e => onChange() }
    val scroller = new ChartDesignScroller(chartDesign)
    val searchText = TextInput.forSearch('searchText,chartDesign,scroller.scroller)
    
    //dialog
    val box = new SimpleDialogBox(true)
    box.title = "デザインの設定"
    box.contents = scroller
    box.btnBase.addItemSC3('way2, "カスタマイズをリセット")
    box.btnBase.append(searchText)
    box.btnBase.addItemC2('applyAll, "全てのチャートに適用")
    box.btnBase.addItemC2('close, "OK")

    // Only 'applyAll is dispatched here; the other buttons ('way2, 'close) take no action in this
    // handler.
    box.btnBase.onClick { e =>
      e.detail match {
        case 'applyAll => onApplyAll(box)
        case _ =>
      }
    }
    tool.showBox(box, () => {})
  }
}
