/*
 * Holds drag-and-drop state shared by every SwingPanel: the current DragSender and the drop
 * receiver under the pointer. While a drag runs, a repeating timer sends importLocationExited once
 * the pointer has left that receiver's tool.
 */
package ui

import javax.swing.Timer

object SwingDnDHelper
{
    var lastSender:DragSender = _
    var lastImportCompo:DropReceiver = _
    var timer:Timer = _
    def startCheck(){
        if( timer != null ){
            stopCheck()
        }
        timer = UI.repeat( 100)((t:Timer)=>{
            if( lastImportCompo != null ){
            // getMousePosition returns null when the pointer is outside that Swing component.
            if( lastImportCompo.isAttached && lastImportCompo.tool.swing.getMousePosition(true) == null ){
                lastImportCompo.importLocationExited()
                lastImportCompo = null
            }
            }
        } )
    }
    def stopCheck(){
        if( timer != null ){
            timer.stop()
        }
        timer = null
    }
}
