/*
 * Keeps tabs in insertion order and lets a tab activate itself, which first deactivates whichever
 * tab the model reports as active, so the active flag moves from tab to tab.
 */
package util

import scala.collection.mutable.ListBuffer

trait TabModel[T <:TabNode] {

	val tabNodeList = ListBuffer.empty[T]
	def onTabChanged():Unit
	def tabCount = tabNodeList.length
	def getActiveTab():Option[T] = tabNodeList.find(_ isActive)
	def addNewTabNode(t:T):T = {
		tabNodeList append (t)
		onTabChanged()
		t
	}
	def removeTabNode(t:T){
		val isNeedActivate = t isActive
		// Matches by reference, so an equal but distinct node is not removed.
		val indexWhere = tabNodeList.indexWhere{case a => a eq t}
		if(0 <= indexWhere){
			tabNodeList remove indexWhere
			onTabChanged()
			if (isNeedActivate && tabNodeList.nonEmpty) {
				// Removing the active tab at index 2 of 3 leaves 2 tabs, so min(2, 1) = 1 makes
				// the new last tab active.
				val next = Math.min(indexWhere, tabNodeList.length-1)
				tabNodeList(next).activate()
			}
		}
	}
}
trait TabNode {
	protected val controller : TabModel[_ <:TabNode]
	def onActivate():Unit
	def onDeactivate():Unit
	private var _isActive = false
	final def isActive() = _isActive
	final def activate():Unit = {
		controller.getActiveTab() match {
			case Some(a) => a.deactivate()
			case None =>
		}
		_isActive = true
		onActivate()
	}
	final private def deactivate():Unit = {
		_isActive = false
		onDeactivate()
	}
}
