/*
 * Holds a popup's content and its close channel: building a Popup links PopupContent content back
 * to it, and close() raises an 'onCloseRequest event that listeners added with onCloseRequest
 * handle.
 */
package ui

class Popup(val content:Compo,val onHidden:Popup => Unit = { _ => } ,val isUseKeyEvent:Boolean = false) {
  content match {
    case c:PopupContent => c.popupHandler = this
    case _ =>
  }

  private val eventDispather = new EventDispatcher
  def close(): Unit = {
    eventDispather.dispatch(new Event('onCloseRequest,null))
  }
  def onCloseRequest(f:Event => Unit):ListenerHandler = 
    eventDispather.on('onCloseRequest)(f)

  /**
    *  内部的な再計算メソッド（再レイアウトを指示するもので基本的にユーザーが呼び出すべきものではない）
    */
  var revalidateWindow:() => Unit = { () => {} }
}
