/*
 * A mixin that lays a component out horizontally and turns clicks into 'menuclick events carrying
 * the target row id and click details.
 */
package ui

import orderform.ClickParam

/**
 * テーブルの行に表示するためのメニュー
 */
trait RowMenu extends Compo with Unclickable {
  padding(5,0,5,0)
  private var _targetId:Option[Any] = None
  def targetId = _targetId

  /**
   * Re-setting the same target does nothing, and setting None stores it without calling
   * onChangeTarget.
   */
  def targetId_= (target:Option[Any]) = if(_targetId != target){
    _targetId = target
    if(onChangeTarget != null) target.foreach(onChangeTarget)
  }

  Layout.setHorizontalLayoutTo(this, 5)
  onClick{ev => 
    // With no target row, the click is dropped and no menuclick fires.
    if(targetId.isDefined){
      val clickParam = new ClickParam
      clickParam.mousePos = ev.detail.asInstanceOf[MouseEvent].posOnLocal(ev.target)
      clickParam.btnSize = (ev.target.client.w, ev.target.client.h)
      clickParam.clickTime = tool.raptor.getTimeOnServerTime
      
      fireEvent(new Event('menuclick, ev.target, (targetId.get, clickParam)))
    }
  }
  var onChangeTarget:(Any) => Unit = _
  def onMenuClick(f:(Event, Any) => Unit) = {
    on('menuclick){e:Event => f(e, e.detail)}
  }
  /**
   * Callers may omit clickParam, so handlers can receive a null second element.
   */
  def sendMenuClickEvent(target:Compo, rowId:Any, clickParam:ClickParam = null) = {
    fireEvent(new Event('menuclick, target, (rowId, clickParam)))
  }
}
