/*
 * A fixed 244×30 clock that gets its settings from init, which builds designModel from the
 * "design" entry and copies every entry into param for displaytype. Its repaint timer starts on
 * attach only when visible, and stops on detach.
 */
package contents

import scala.collection.mutable.HashMap

class ClockViewPanel extends AbstractClockViewContents {
  id = 'clockPanel
  
  override val fontSize: Symbol = 'A18
  val param:HashMap[String,Any] = HashMap.empty[String,Any]
  override def displaytype:String = param.get("displaytype").collect{case x:String => x}.getOrElse("1") 
  
  def init(_param:HashMap[String,Any]) = {
    designModel = ClockDesignModel.parse(_param.get("design"))
    param ++= _param
  }
  
  styleId = 'clock

  onMeasure = () => (244,30)
  
  override def onAttached():Unit = {
    super.onAttached()
    if(isVisible) this.startTimer()
  }
  override def onDetached():Unit = {
    disposeTimer()
  }

}
