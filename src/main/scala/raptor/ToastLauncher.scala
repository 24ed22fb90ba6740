/*
 * Declares one method per kind of toast, each taking a UITool and text and returning a
 * ToastWrapper.
 */
package raptor

import ui.UITool

trait ToastLauncher {
  def progress(tool:UITool, text:String):ToastWrapper
  def result(tool:UITool, text:String):ToastWrapper
  def resultTO(tool:UITool, text:String):ToastWrapper
  def contract(tool:UITool, text:String):ToastWrapper
  def reject(tool:UITool, text:String):ToastWrapper
  def error(tool:UITool, text:String):ToastWrapper
}
