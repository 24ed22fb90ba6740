package contents
import scala.collection.mutable.Stack
import _root_.util.Log
import orderform.OpenOrderForm
import raptor.CP
import desktop.ScalableWindowContent
import ui._
import desktop.OptionSettingListener
import desktop.AnalyzeMousePosContent
import desktop.EmptySettinger
import desktop.FitModeContent
import desktop.AutoSavableOnClose

class OpenOrder(paramJson:String, isRepeatTimeOrder:Boolean) extends Log with EmptySettinger with FitModeContent
    with OptionSettingListener with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {
  changeTitle("新規注文")
  setParamAsJson(paramJson, Map("rateanimetype"->"icon" 
      , "closeAutoSave"->"confirm", "windowScale"->Map("t"->"0","s"->100)
    ))
  
  private val handlerStack = Stack.empty[ListenerHandler]
  var openModel:OpenModel = _
  val inputForm = new OpenOrderForm(isRepeatTimeOrder)
  var rateHandler:ListenerHandler = _
  append(inputForm)
  
  // Must follow setParamAsJson so the form receives the parsed parameters rather than unset ones.
  inputForm.param = param
  
  // fixed width; height follows the form's content
  onMeasure = () => {
    // Runs before reading scroll.h so the height reflects the current content.
    inputForm.doMeasure
    (514, inputForm.scroll.h + padding.top_bottom)
  }
  
  onLayout = () => {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    inputForm.doLayoutWith(client.w, -1)
    inputForm.offset(0, y)
  }
  
  on('onCloseOpenExit){(e:Event) =>
    tool.closeContent(this)
    e.consume
  }
  
  on('onCPChange){(e:Event) => 
    // openModel starts unassigned, so it must be set before any onCPChange event arrives.
    if(openModel.nonChangeMode){
      val cp = e.detail[CP]
      if(inputForm.isRepeatTimeOrder)
        changeTitle(s"リピート時間指定成行注文(${cp.text})")
      else
        changeTitle(s"新規注文(${cp.text})")
    }
    // Consumed whether or not the title changed.
    e.consume
  }
}
